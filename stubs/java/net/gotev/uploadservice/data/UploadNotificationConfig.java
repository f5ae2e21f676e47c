// Stand-in for net.gotev:uploadservice 4.x (not served by Maven Central), written from the callers
// in this project: the notification channel and the texts for progress, success, error and cancel.
package net.gotev.uploadservice.data;

public class UploadNotificationConfig {

    public final String notificationChannelId;
    public final boolean isRingToneEnabled;
    public final UploadNotificationStatusConfig progress;
    public final UploadNotificationStatusConfig success;
    public final UploadNotificationStatusConfig error;
    public final UploadNotificationStatusConfig cancelled;

    public UploadNotificationConfig(String notificationChannelId, boolean isRingToneEnabled,
                                    UploadNotificationStatusConfig progress, UploadNotificationStatusConfig success,
                                    UploadNotificationStatusConfig error, UploadNotificationStatusConfig cancelled) {
        this.notificationChannelId = notificationChannelId;
        this.isRingToneEnabled = isRingToneEnabled;
        this.progress = progress;
        this.success = success;
        this.error = error;
        this.cancelled = cancelled;
    }
}
