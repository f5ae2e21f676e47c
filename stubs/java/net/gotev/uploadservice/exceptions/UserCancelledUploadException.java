// Stand-in for net.gotev:uploadservice 4.x (not served by Maven Central), written from the callers
// in this project: the upload was stopped with UploadService.stopUpload.
package net.gotev.uploadservice.exceptions;

public class UserCancelledUploadException extends Exception {

    public UserCancelledUploadException() {
        super("User cancelled upload");
    }
}
