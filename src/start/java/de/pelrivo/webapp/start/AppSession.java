package de.pelrivo.webapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.airbnb.lottie.LottieAnimationView;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.player.notification.MediaNotification;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.webview.AjaxWebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowValueAnimator;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric: starts the local servers and
 * MainActivity, and plays the page, whose requests go through the WebView client that MainActivity
 * installs, as a WebView would send them. Run with {@code @Config(shadows = PageShadow.class)}.
 */
public class AppSession implements AutoCloseable {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final ServiceController<ExoPlayerService> playerService;
    private final List<String> unclaimed = new ArrayList<>();
    private int requestCount = 0;
    private int startId = 0;
    /** The real time (System.nanoTime()) up to which the main looper's clock has been run. */
    private long clockRunUntil = System.nanoTime();
    private static AppSession last;

    private AppSession(ActivityController<MainActivity> controller, ServiceController<ExoPlayerService> playerService) {
        this.controller = controller;
        this.activity = controller.get();
        this.playerService = playerService;
    }

    /** Starts the servers and MainActivity, and waits until the first sync has loaded the page. */
    public static AppSession start() throws IOException, InterruptedException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        LocalServers.start(app);
        // What Android does at process start: create the manifest's content providers
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // A device has free storage (Robolectric's shows none): 1 GB on the external volume
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        // ... and a camera
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Each test is a new process for the app, but static singletons outlive Robolectric's reset:
        // drop those that hold the previous run's player service, player or notification manager
        ReflectionHelpers.setStaticField(Player.class, "instance", null);
        ReflectionHelpers.setStaticField(PlayerSaveStateHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(MediaNotification.class, "instance", null);
        ReflectionHelpers.setStaticField(MediaNotification.class, "notificationManager", null);
        // What Android does on bindService: create the player service and hand over its binder
        Intent intent = new Intent(app, ExoPlayerService.class);
        ServiceController<ExoPlayerService> service = Robolectric.buildService(ExoPlayerService.class, intent).create();
        IBinder binder = service.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        // What a device has that Robolectric leaves out: WorkManager runs work in the app's own
        // process (named after the package), started anew with each app (the static one would still
        // serve an earlier test's app), and waits for a connected network
        app.getApplicationInfo().processName = app.getPackageName();
        Configuration work = ((Configuration.Provider) app).getWorkManagerConfiguration();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, work, new WorkManagerTaskExecutor(work.getTaskExecutor())));
        // (unless the run starts offline)
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        if (connectivity.getActiveNetworkInfo() != null) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        }
        // A new process has no document stores open and no earlier activity listening: the static
        // manager and listener lists would still hold an earlier run's
        DocumentStoreManager.cleanUp();
        if (last != null) {
            NetworkConnectionHelper.removeListener(last.activity);
        }
        AppSession session = new AppSession(Robolectric.buildActivity(MainActivity.class).setup(), service);
        last = session;
        // What the window's first traversal does on a device: tell the views they are visible
        session.showViews(session.activity.getWindow().getDecorView());
        if (!session.await(session::pageLoaded, 60000)) {
            throw new IllegalStateException("the first sync did not load the page: " + session.screen());
        }
        return session;
    }

    private void showViews(View view) {
        if (view instanceof LottieAnimationView) {
            // Robolectric cuts an infinite repeat to one; a device repeats until it is stopped
            ValueAnimator animator = ReflectionHelpers.getField(((LottieAnimationView) view).getDrawable(), "animator");
            int repeatCount = Shadow.<ShadowValueAnimator>extract(animator).getActualRepeatCount();
            ReflectionHelpers.setField(ValueAnimator.class, animator, "mRepeatCount", repeatCount);
        }
        if (view.isShown()) {
            view.onVisibilityAggregated(true);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public boolean pageLoaded() {
        return SettingsHelper.getBoolean(activity, "first_sync_status", false)
                && getPages().contains(mainUrl());
    }

    public String mainUrl() {
        return activity.getString(R.string.main_url);
    }

    /**
     * Runs the main looper, its clock going with real time, until the condition holds or the time
     * is up.
     */
    public boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // 50 ms in small steps, so that the threads that wait for the clock (e.g. the
            // player's) run as often as on a device
            long step = System.nanoTime() + 50_000_000L;
            long now;
            do {
                now = System.nanoTime();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clockRunUntil));
                clockRunUntil = now;
                Thread.sleep(2);
            } while (now < step);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    /**
     * What JobScheduler does when the job of a unique work falls due: WorkManager runs the work now
     * (as SystemJobService.onStartJob does). Returns the ids of the work started.
     */
    public List<String> runScheduledWork(String uniqueWorkName) throws ExecutionException, InterruptedException {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(activity);
        List<String> started = new ArrayList<>();
        for (WorkInfo info : workManager.getWorkInfosForUniqueWork(uniqueWorkName).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                workManager.startWork(info.getId().toString());
                started.add(info.getId().toString());
            }
        }
        return started;
    }

    /**
     * What Android does with the intents of startService/startForegroundService (e.g. from a
     * media button) for the running player service: hands each to its onStartCommand.
     */
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && ExoPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                playerService.withIntent(intent).startCommand(0, ++startId);
                if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                    // ... and what the system's session service does with the media key that the
                    // session's controller sends (Robolectric's sessions drop it): the session's callback gets it
                    Object session = ReflectionHelpers.getField(ReflectionHelpers.getField(playerService.get(), "mediaSession"), "mImpl");
                    Object callback = ReflectionHelpers.callInstanceMethod(session, "getCallback");
                    ((android.media.session.MediaSession.Callback) ReflectionHelpers.getField(callback, "mCallbackFwk"))
                            .onMediaButtonEvent(intent);
                }
            }
        }
    }

    /** Ends the run as the user leaving the app does: the activity is paused, stopped and destroyed. */
    @Override
    public void close() {
        controller.pause().stop().destroy();
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and the main looper run for the given time. */
    public void settle(long millis) throws InterruptedException {
        await(() -> false, millis);
    }

    public WebView page() {
        return activity.findViewById(R.id.local_webview);
    }

    private PageShadow pageShadow() {
        return Shadow.extract(page());
    }

    public List<String> getPages() {
        return pageShadow().getLoadedPages();
    }

    /** The JavaScript calls sent to the page since last taken. */
    public List<String> takeJavaScriptCalls() {
        List<String> calls = new ArrayList<>(unclaimed);
        unclaimed.clear();
        calls.addAll(pageShadow().takeJavaScriptCalls());
        return calls;
    }

    /** Waits for the page's call that starts with the prefix and takes it; the others stay to be taken. */
    public String awaitJavaScriptCall(String prefix) throws InterruptedException {
        String[] found = new String[1];
        await(() -> {
            unclaimed.addAll(pageShadow().takeJavaScriptCalls());
            for (String call : unclaimed) {
                if (call.startsWith(prefix)) {
                    found[0] = call;
                    unclaimed.remove(call);
                    return true;
                }
            }
            return false;
        }, 12000);
        if (found[0] == null) {
            throw new AssertionError("no " + prefix + " in " + unclaimed);
        }
        return found[0];
    }

    /** Requests a file of the page, as the WebView does for the page and what it links. */
    public WebResourceResponse fetch(String url) {
        return client().shouldInterceptRequest(page(), new Request(url, "GET"));
    }

    /**
     * Sends an AppBridge call the way the page's script does: the JSON body is handed to the
     * client's JavaScript interface under the request's id, then the POST goes out.
     */
    public String call(String command, String json) throws IOException, InterruptedException {
        AjaxWebViewClient client = client();
        String id = "start-" + (++requestCount);
        client.storeBody(id, json);
        String url = Uri.parse(mainUrl()).buildUpon().path(Uri.parse(mainUrl()).getPath()
                        .replaceFirst("[^/]*$", "AppBridge/" + command))
                .appendQueryParameter(AjaxWebViewClient.BODY_ID_PARAM, id).build().toString();
        // The WebView asks its client on a background thread while the main thread runs on
        // (answers that wait for the main thread, e.g. PlayerBroker's, need both)
        WebView view = page();
        FutureTask<String> request = new FutureTask<>(() -> {
            WebResourceResponse response = client.shouldInterceptRequest(view, new Request(url, "POST"));
            return response == null ? null : read(response);
        });
        new Thread(request, "WebView request " + id).start();
        while (!request.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        try {
            return request.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IOException(e.getCause());
        }
    }

    private AjaxWebViewClient client() {
        return (AjaxWebViewClient) shadowOf(page()).getWebViewClient();
    }

    public static String read(WebResourceResponse response) throws IOException {
        try (InputStream in = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Names what the app shows on top: splash, onboarding, app browser, camera, sync screen or the page. */
    public String screen() {
        if (visible(R.id.animation_splash)) return "splash animation";
        if (visible(R.id.onboarding)) return "onboarding";
        if (visible(R.id.app_browser)) return "app browser";
        if (visible(R.id.camera_fragment) && activity.<ViewGroup>findViewById(R.id.camera_fragment).getChildCount() > 0) return "camera";
        if (visible(R.id.no_internet_icon)) return "sync screen (no internet)";
        if (visible(R.id.sync_screen)) return "sync screen";
        String url = page().getUrl();
        StringBuilder page = new StringBuilder("page " + (url == null ? "(none)" : url));
        // what the app puts over the page (e.g. an ad banner)
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 1; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).isShown() && content.getChildAt(i) instanceof TextView) {
                page.append(", \"").append(((TextView) content.getChildAt(i)).getText()).append("\" over it");
            }
        }
        return page.toString();
    }

    private boolean visible(int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    public static Application app() {
        return Application.getInstance();
    }

    /** A request as the WebView makes it, for a link or a file. */
    public static final class Request implements WebResourceRequest {
        private final Uri url;
        private final String method;

        public Request(String url, String method) {
            this.url = Uri.parse(url);
            this.method = method;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return false; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return method; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }
}
