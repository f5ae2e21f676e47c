// Stand-in for net.gotev:uploadservice 4.x (not served by Maven Central), written from the callers
// in this project: title and message of the upload notification in one state. The placeholder
// [[PROGRESS]] in either is replaced by the percentage.
package net.gotev.uploadservice.data;

public class UploadNotificationStatusConfig {

    public final String title;
    public final String message;

    public UploadNotificationStatusConfig(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
