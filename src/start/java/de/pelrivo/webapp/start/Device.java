package de.pelrivo.webapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;

import de.pelrivo.webapp.library.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What Android and the user do around the app in the start (bin/start): Android creates the
 * app's own activities that it starts and hands the results of other apps back; the user taps
 * views and notifications, presses back and answers permission requests. Runs on the main thread.
 */
public class Device {

    private final AppSession session;
    /** The app's own activities over MainActivity, the top one first. */
    private final Deque<ActivityController<? extends Activity>> above = new ArrayDeque<>();
    /** The other apps that the app opened for a result (picker, camera app, crop), the newest first. */
    private final Deque<ShadowActivity.IntentForResult> waiting = new ArrayDeque<>();
    private final Map<String, String> notifications = new HashMap<>();
    private ShadowActivity.PermissionsRequest asked;
    private ShadowActivity.PermissionsRequest answered;

    public Device(AppSession session) {
        this.session = session;
    }

    private ActivityController<? extends Activity> top() {
        return above.isEmpty() ? session.controller : above.peek();
    }

    /** The dialog that the app shows over its screen, or null. */
    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The views of a window that the user sees, in their order on the screen. */
    private static List<View> shownViews(View view, List<View> views) {
        if (view.isShown()) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownViews(((ViewGroup) view).getChildAt(i), views);
            }
        }
        return views;
    }

    /**
     * Names what the user sees: a dialog with its texts and buttons over the app's own activity on
     * top, or over what MainActivity shows.
     */
    public String screen() {
        if (session.activity.isFinishing()) {
            return "home screen (the app has finished)";
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            List<String> texts = new ArrayList<>();
            List<CharSequence> buttons = new ArrayList<>();
            for (View view : shownViews(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                if (view instanceof Button) {
                    buttons.add(((Button) view).getText());
                } else if (view instanceof TextView && ((TextView) view).length() > 0) {
                    texts.add(((TextView) view).getText().toString());
                }
            }
            return "dialog " + String.join(" / ", texts) + " " + buttons + " over " + screenBelow();
        }
        return screenBelow();
    }

    private String screenBelow() {
        if (!above.isEmpty()) {
            return above.peek().get().getClass().getSimpleName().replace("Activity", "")
                    .replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase();
        }
        return session.screen();
    }

    /**
     * Android's part since the last step: starts the activities the app asked for (its own are
     * created and resumed, other apps are named) and closes own activities that finished. Returns
     * what the user sees of it: the other apps opened, the jobs printed and each new or changed
     * notification.
     */
    public List<String> step() throws ReflectiveOperationException {
        List<String> seen = new ArrayList<>();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(session.activity).getNextStartedActivityForResult()) != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the same start, listed twice
            Intent intent = started.intent;
            ResolveInfo resolved = session.activity.getPackageManager().resolveActivity(intent, 0);
            String component = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : resolved != null ? resolved.activityInfo.name : "";
            if (component.equals(MainActivity.class.getName())) {
                // singleTask: the activities over it are closed and it gets the intent
                while (!above.isEmpty()) {
                    close();
                }
                session.controller.pause().newIntent(intent).resume();
            } else if (component.startsWith(session.activity.getPackageName())) {
                ActivityController<? extends Activity> below = top();
                below.pause();
                above.push(Robolectric.buildActivity(Class.forName(component).asSubclass(Activity.class), intent).setup());
                below.stop();
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) { // asked below
                seen.add("opens: " + describe(intent));
                if (started.requestCode >= 0) {
                    waiting.push(started);
                }
            }
        }
        while (!above.isEmpty() && above.peek().get().isFinishing()) {
            close();
        }
        ShadowActivity.PermissionsRequest request = shadowOf(top().get()).getLastRequestedPermission();
        if (request != null && request != asked) {
            asked = request;
            seen.add("asks: " + Arrays.toString(request.requestedPermissions));
        }
        seen.addAll(PrintServiceShadow.takePrinted());
        for (StatusBarNotification shown : notificationManager().getActiveNotifications()) {
            String line = describe(shown.getNotification());
            if (!line.equals(notifications.put(shown.getTag() + "/" + shown.getId(), line))) {
                seen.add(line);
            }
        }
        return seen;
    }

    private void close() {
        ActivityController<? extends Activity> closing = above.pop();
        closing.pause();
        top().restart().resume();
        closing.stop().destroy();
        session.idle();
    }

    private static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) && inner != null ? inner : intent;
        String action = shown.getAction() != null ? shown.getAction()
                : shown.getComponent() != null ? shown.getComponent().getClassName() : "(no action)";
        String target = shown.getData() != null ? shown.getData().toString() : shown.getType();
        return action + (target == null ? "" : " " + target);
    }

    private static String describe(Notification notification) {
        StringBuilder line = new StringBuilder("notification: ")
                .append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (notification.actions != null && notification.actions.length > 0) {
            List<CharSequence> buttons = new ArrayList<>();
            for (Notification.Action action : notification.actions) {
                buttons.add(action.title);
            }
            line.append(" ").append(buttons);
        }
        return line.toString();
    }

    private static NotificationManager notificationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** The back key on the dialog or the screen on top. */
    public void back() {
        Window.Callback window = dialog() != null ? dialog() : top().get();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The user's tap: on the button of that text of the dialog shown, or else on the view of that
     * id name on the screen on top; "notification" on the app's newest notification; otherwise on the
     * button of that title of the newest notification that has one. Returns what could not be
     * tapped, or null.
     */
    public String tap(String name) throws PendingIntent.CanceledException {
        Dialog dialog = dialog();
        if (dialog != null) {
            for (View view : shownViews(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                if (view instanceof Button && name.contentEquals(((Button) view).getText())) {
                    view.performClick();
                    return null;
                }
            }
        }
        Activity activity = top().get();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 || dialog != null ? null : activity.findViewById(id); // the dialog covers the views
        if (view != null) {
            return view.isShown() && view.performClick() ? null : name + " does not take a tap";
        }
        StatusBarNotification[] shown = notificationManager().getActiveNotifications();
        for (int i = shown.length - 1; i >= 0; i--) {
            Notification notification = shown[i].getNotification();
            if (name.equals("notification")) {
                notification.contentIntent.send();
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    notificationManager().cancel(shown[i].getTag(), shown[i].getId());
                }
                return null;
            }
            for (Notification.Action button : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                if (name.contentEquals(button.title)) {
                    shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
                    button.actionIntent.send();
                    session.idle();
                    session.deliverStartedServices();
                    return null;
                }
            }
        }
        return "no view, dialog button, notification or notification button " + name;
    }

    /**
     * The user's answer to the app's pending permission request (Allow or Don't allow); an Allow
     * that names permissions (e.g. ACCESS_COARSE_LOCATION, the approximate location) allows only
     * those.
     */
    public String answerPermission(boolean allow, String... only) {
        Activity activity = top().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return "no permission request is waiting";
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (allow && (only.length == 0 || Arrays.stream(only).anyMatch(permission::endsWith))) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        // the answer ends the pending request, as Android's does (else the next request is refused at once)
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return null;
    }

    /**
     * The user's choice in the other app that waits for it: the file (written to the output the
     * app gave, if any), or null to cancel.
     */
    public String pick(File file) throws IOException {
        ShadowActivity.IntentForResult request = waiting.poll();
        if (request == null) {
            return "no other app waits for a choice";
        }
        if (file == null) {
            shadowOf(session.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return null;
        }
        Intent result = new Intent().setData(Uri.fromFile(file));
        for (String key : new String[]{MediaStore.EXTRA_OUTPUT, UCrop.EXTRA_OUTPUT_URI}) {
            Uri output = request.intent.getParcelableExtra(key);
            if (output != null) {
                try (OutputStream out = session.activity.getContentResolver().openOutputStream(output)) {
                    Files.copy(file.toPath(), out);
                }
                result.setData(output).putExtra(key, output);
            }
        }
        shadowOf(session.activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        return null;
    }
}
