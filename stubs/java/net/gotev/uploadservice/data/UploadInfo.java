// Stand-in for net.gotev:uploadservice 4.x (not served by Maven Central), written from the callers
// in this project: the state of one upload as the observer sees it.
package net.gotev.uploadservice.data;

public class UploadInfo {

    private final String uploadId;
    private final long uploadedBytes;
    private final long totalBytes;

    public UploadInfo(String uploadId, long uploadedBytes, long totalBytes) {
        this.uploadId = uploadId;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    /**
     * 0 to 100; 0 while the total size is not known.
     */
    public int getProgressPercent() {
        return totalBytes > 0 ? (int) (uploadedBytes * 100 / totalBytes) : 0;
    }
}
