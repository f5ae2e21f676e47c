/*
 * Plain holder that copies the id, version, friendly name, model and local-network flag from a
 * Cast SDK device.
 */
package de.pelrivo.chromecast.model;

import com.google.android.gms.cast.CastDevice;

public class KonsoleCastDevice {
    public String deviceId;
    public String deviceVersion;
    public String name;
    public String model;
    public boolean isOnLocalNetwork;

    public KonsoleCastDevice(CastDevice device) {
        // A null device gives an object whose strings are null and whose isOnLocalNetwork is
        // false, instead of throwing.
        if (device == null) return;
        deviceId = device.getDeviceId();
        deviceVersion = device.getDeviceVersion();
        name = device.getFriendlyName();
        model = device.getModelName();
        isOnLocalNetwork = device.isOnLocalNetwork();
    }

    public KonsoleCastDevice() {
    }
}
