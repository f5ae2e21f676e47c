package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Energy and data saving modes of the device, as sent to the page with
 * AppEventBridge.batteryAndDataSaverStatusChanged and answered to system.getBatteryAndDataSaverSettings.
 */
public class BatteryHelper {

    /**
     * {"energySaver": battery saver on, "dataSaver": data saver restricts this app in the
     * background}
     */
    public static Map<String, Object> getEnergyAndDataSavingsStatus(Context context) {
        Map<String, Object> status = new HashMap<>();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        status.put("energySaver", powerManager != null && powerManager.isPowerSaveMode());

        boolean dataSaver = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dataSaver = connectivityManager.getRestrictBackgroundStatus()
                    == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        }
        status.put("dataSaver", dataSaver);

        return status;
    }
}
