/*
 * Runs the app under Robolectric with PageShadow and checks one background sync from end to end.
 * The page first stores a podcast entry "demo" with an empty autoDl list and sets
 * cfgDownloadWlanOnly to 0. The activity is then paused and stopped, and the periodic sync work
 * must be enqueued with its tag. A document is put on the test data server and the scheduled work
 * is run once. The test then checks three things: that the podcast check filled autoDl, that the
 * pulled document reached the file store, and that the episode's download record matches the
 * single DownloadManager request.
 */
package de.pelrivo.webapp.library.workers.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.pelrivo.webapp.library.datasources.DataServerDocs;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class DataSyncWorkerTest {

    @Test
    public void theBackgroundSyncPullsChangesAndDownloadsNewPodcastEpisodes() throws Exception {
        AppSession session = AppSession.start();
        // the page keeps podcast "demo" downloaded automatically, also over mobile data
        session.call("localdata.setDoc", "{\"id\":\"demo\",\"typ\":\"autoDl\",\"autoDl\":[]}");
        session.call("localdata.setConfig", "{\"k\":\"cfgDownloadWlanOnly\",\"v\":0}");

        // The work is only checked after pause and stop, so it must already be enqueued at that
        // point and not yet running.
        session.controller.pause().stop();
        List<WorkInfo> scheduled = WorkManager.getInstance(session.activity)
                .getWorkInfosForUniqueWork(DatabaseSyncWorker.PERIODIC_WORK_NAME).get();
        assertEquals(1, scheduled.size());
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.get(0).getState());
        assertTrue(scheduled.get(0).getTags().contains(DatabaseSyncWorker.TAG));

        // Closing DataServerDocs ends the block even when an assertion inside it fails.
        try (DataServerDocs docs = new DataServerDocs()) {
            // Both the id and the typ use the server's prefix.
            String id = docs.prefix + "-bg";
            docs.put(id, "{\"typ\":\"" + docs.prefix + "\",\"title\":\"while away\"}");
            // Exactly one work item must run under the unique periodic name.
            assertEquals(1, session.runScheduledWork(DatabaseSyncWorker.PERIODIC_WORK_NAME).size());

            // the podcast check is the worker's last step
            LocalDocumentStore local = DocumentStoreManager.getLocalDataStore();
            // The test waits up to 60000 for autoDl, which started as [], to become exactly
            // ["e1-demo"].
            assertTrue(session.await(() -> local.getDoc("demo") != null
                    && Collections.singletonList("e1-demo").equals(local.getDoc("demo").get("autoDl")), 60000));
            assertEquals("while away", DocumentStoreManager.getFileDataStoreWithoutCopy().getDoc(id).get("title"));
        }

        // The first config entry stored under the episode key "e1-demo" is the download record.
        Map<String, Object> download = DocumentStoreManager.getLocalDataStore().getConfig("e1-demo").get(0);
        assertEquals("local_downloads", download.get("typ"));
        assertEquals("auto", download.get("mode"));
        assertEquals("Demo Podcast - 1", download.get("title"));
        DownloadManager downloads = (DownloadManager) session.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertNotNull(download.get("url"));
        // The id is read through Number, so any numeric type stored in the record works.
        DownloadManager.Request request = shadowOf(downloads).getRequest(((Number) download.get("downloadManagerId")).longValue());
        assertEquals(download.get("url"), ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getUri().toString());
    }
}
