package com.pelrivo.breakingpush.libraryconfiguration;

/**
 * Set by the host activity: the library asks it to request runtime permissions. The result comes
 * back through BreakingPush.onRequestPermissionsResult with the same request code.
 */
public interface PermissionRequestListener {

    void onRequestPermissions(String[] permissions, int requestCode);
}
