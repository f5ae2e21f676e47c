/*
 * Broadcast receiver that classifies the active network as Wi-Fi, mobile or none and pushes the
 * result to a static list of listeners. onReceive and checkState both store the classification in
 * the shared static connectionState, but only onReceive notifies listeners; the isConnected
 * helpers query ConnectivityManager directly and leave that state untouched.
 */
package de.pelrivo.webapp.library.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NetworkConnectionHelper extends BroadcastReceiver {

    /**
     * Shared by all receiver instances; listeners stay registered until removeListener is called.
     */
    protected static List<NetworkStateReceiverListener> listeners = new ArrayList<>();
    /**
     * Starts as CONNECTION_NOT_DETERMINED (0); positive values mean connected, negative means not
     * connected.
     */
    protected static int connectionState = 0;

    public static int CONNECTION_NOT_DETERMINED = 0;
    public static int CONNECTED_VIA_MOBILE = 1;
    public static int CONNECTED_VIA_WIFI = 2;
    public static int NOT_CONNECTED = -1;

    private static int getConnectionType(Context context) {
        // Network types other than Wi-Fi and mobile, such as Ethernet, leave the result at
        // NOT_CONNECTED even when a network is active.
        int result = NOT_CONNECTED; // Returns connection type. -1: none; 1: mobile data; 2: wifi
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                result = CONNECTED_VIA_WIFI;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE){
                result = CONNECTED_VIA_MOBILE;
            }
        }
        return result;
    }

    public static void addListener(NetworkStateReceiverListener l) {
        // Duplicates are not added, so each listener is notified at most once per broadcast.
        if (listeners.contains(l)) {
            Objects.requireNonNull("listener already added " + l.getClass().getSimpleName());
        } else {
            listeners.add(l);
        }
    }

    private static void notifyListener(NetworkStateReceiverListener listener) {
        if (listener == null) {
            return;
        }
        // A state of 0 notifies nothing; an exception from one listener is printed and does not
        // stop the others.
        if (connectionState > 0) {
            try {
                listener.networkAvailable();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (connectionState < 0) {
            try {
                listener.networkUnavailable();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyListeners() {
        for (NetworkStateReceiverListener listener : listeners) {
            notifyListener(listener);
        }
    }

    public static int checkState(Context context) {
        // Refreshes the shared state and returns it, but notifies no listeners.
        return connectionState = getConnectionType(context);
    }

    public static boolean isConnected(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // Also true while a connection is still being set up, unlike the type checks below,
            // which only look at the network type.
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static boolean isConnectedViaMobile(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isConnectedViaWiFi(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void removeListener(NetworkStateReceiverListener l) {
        listeners.remove(l);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        /**
         * If triggered by a state change, check current state and notify listeners.
         */
        try {
            // Listeners are notified on every broadcast, even when the state is unchanged; if
            // reading the state throws, the old state is kept and nobody is notified.
            connectionState = getConnectionType(context);
            notifyListeners();
        } catch (Exception e) {
            // errors while checking the state are ignored
        }
    }

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }
}
