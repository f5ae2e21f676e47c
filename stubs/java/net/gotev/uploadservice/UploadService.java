// Stand-in for net.gotev:uploadservice 4.x (not served by Maven Central), written from the callers
// in this project: runs the uploads on background threads and stops them by id.
package net.gotev.uploadservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UploadService {

    /**
     * A running upload, as far as stopUpload needs it.
     */
    public interface Task extends Runnable {
        void cancel();
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Map<String, Task> running = new ConcurrentHashMap<>();

    private UploadService() {
    }

    /**
     * Stops the upload with this id; the observer hears a UserCancelledUploadException. An unknown
     * or finished id does nothing.
     */
    public static void stopUpload(String uploadId) {
        Task task = running.get(uploadId);
        if (task != null) {
            task.cancel();
        }
    }

    public static void start(String uploadId, Task task) {
        running.put(uploadId, task);
        executor.execute(() -> {
            try {
                task.run();
            } finally {
                running.remove(uploadId, task);
            }
        });
    }
}
