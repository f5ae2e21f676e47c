package de.pelrivo.webapp.library.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.utils.PushUtils;

import java.util.HashSet;

/**
 * Singleton around runtime permission checks and requests; it also records in preferences that the
 * notification prompt was attempted.
 */
public class PermissionHelper {
    private static final PermissionHelper instance = new PermissionHelper();

    /**
     * Preferences key written by requestNotificationPermission and read by
     * isNotificationPermissionAsked.
     */
    final private String notificationPermissionAskedKey = "notification.permission.asked";


    private PermissionHelper() {
    }

    /**
     * Request Permissions which are not granted
     *
     * @param activity       current activity
     * @param REQUEST_CODE   request code for callback handling
     * @param permissionList list of permissions
     * @return false if there are missing permissions, so will have to wait the request process.
     */
    private boolean requestMissingPermissions(Activity activity, final int REQUEST_CODE, String... permissionList) {
        // A set, so a permission listed twice is still requested only once.
        HashSet<String> permissionsToRequest = new HashSet<>();

        for (String permission : permissionList) {
            if (!permissionGranted(activity, permission)) {
                if (!permissionsToRequest.contains(permission)) {
                    permissionsToRequest.add(permission);
                }
            }
        }
        if (permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(
                    activity,
                    permissionsToRequest.toArray(new String[permissionsToRequest.size()]), // request the missing permissions
                    REQUEST_CODE
            );
            // False means a system dialog is pending; the outcome arrives in the activity's
            // permission callback under REQUEST_CODE.
            return false;
        }
        return true;
    }

    public static PermissionHelper getInstance() {
        synchronized (instance) {
            return instance;
        }
    }

    /**
     * @param context activity context
     * @return return if all given permissions are granted
     */
    public boolean arePermissionsGranted(Context context, String[] permissions) {
        // A null or empty list counts as all granted.
        if (null == permissions || permissions.length == 0) {
            return true;
        }
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /**
     * if in required permission array there are missing permissions, they are requested
     *
     * @param activity     Current activity showing the question (probably your splash activity)
     * @param requestCode  Code needed for callback-requests
     * @param permissions  the required permission, all
     * @return false is missing permissions were asked
     * true if no permissions are required or all permissions are granted
     */
    public boolean askAndRequestPermission(Activity activity, int requestCode, String... permissions) {

        boolean granted = true;
        // Below API 23 permissions are granted at install time, so nothing is requested and true
        // is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            granted = requestMissingPermissions(activity, requestCode, permissions);
        }
        return granted;
    }

    public boolean isNotificationPermissionAsked(@NonNull Context context){
        return SettingsHelper.getBoolean(context, notificationPermissionAskedKey, false);
    }

    /**
     * @param context
     * @param permission
     * @return true, if permission is granted
     */

    public boolean permissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * requests notification permission. What else?
     *
     * @param activity
     */

    public void requestNotificationPermission(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!PushUtils.hasNotificationPermission(activity)) {
                // Callers handling the result must match request code 100009.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        ConfigurationManager.NOTIFICATION_PERMISSION_REQUEST_CODE);
            }
            // Set on every call from API 33 on, even when the permission was already held; below
            // API 33 the flag is never written.
            SettingsHelper.set(activity, notificationPermissionAskedKey, true);
        }
    }
}
