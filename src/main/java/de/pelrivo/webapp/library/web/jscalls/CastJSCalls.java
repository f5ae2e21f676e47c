/*
 * Builds javascript: calls that report cast device discovery, connection and disconnection to
 * AppEventBridge. Each is returned as a pooled Message, with what set to 1 and the script string
 * in obj.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Message;

import com.google.gson.Gson;

import de.pelrivo.chromecast.model.KonsoleCastDevice;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CastJSCalls {

    Message createDevicesAvailableMessage(List deviceList) {

        String payload = new Gson().toJson(deviceList);

        String jsCall = String.format("javascript:AppEventBridge.castDevicesAvailable(%s)", payload);

        Message jsMessage = Message.obtain();
        jsMessage.what = 1;
        jsMessage.obj = jsCall;
        return jsMessage;
    }

    Message createDeviceConnectedMessage(KonsoleCastDevice device) {
        String deviceJson = new Gson().toJson(device);
        // A device whose deviceId and name are both empty is sent as an empty object {}. A null
        // device stays as Gson's null literal, giving castDeviceConnected(null).
        if(null != device && StringUtils.isEmpty(device.deviceId) && StringUtils.isEmpty(device.name)) {
            deviceJson = "{}";
        }

        String jsCall = String.format("javascript:AppEventBridge.castDeviceConnected(%s)", deviceJson);

        Message jsMessage = Message.obtain();
        jsMessage.what = 1;
        jsMessage.obj = jsCall;

        return jsMessage;
    }

    Message createDeviceDisconnectedMessage(KonsoleCastDevice device) {
        // A null device or an empty id yields {"deviceId":""}, so the page always receives the
        // key.
        String deviceId = (null != device && StringUtils.isNotEmpty(device.deviceId)) ? device.deviceId : "";

        JSONObject data = new JSONObject();

        try {
            data.put("deviceId", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null is returned only if the put failed, so callers must expect a null Message.
        if(data.length() <= 0) {
            return null;
        }

        String payload = data.toString();

        String jsCall = String.format("javascript:AppEventBridge.castDeviceDisconnected(%s)", payload);

        Message jsMessage = Message.obtain();
        jsMessage.what = 1;
        jsMessage.obj = jsCall;
        return jsMessage;
    }

    CastJSCalls() {}
}
