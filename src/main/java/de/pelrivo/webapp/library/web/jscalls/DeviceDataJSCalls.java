/*
 * Builds AppEventBridge notifications for a finished sync and for changed data of one typ, as
 * javascript: strings carried in Messages with what set to 1.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDataJSCalls {

    Message createSyncSuccessfulMessage() {
        // An empty JSONObject renders as {}, so the call becomes onSyncSuccessful({}).
        String payload = new JSONObject().toString();
        String jsCall = String.format("javascript:AppEventBridge.onSyncSuccessful(%s)", payload);
        Message jsMessage = Message.obtain();
        jsMessage.what = 1;
        jsMessage.obj = jsCall;
        return jsMessage;
    }

    Message createTypDataChangedMessage(String forTyp) {
        JSONObject data = new JSONObject();

        try {
            data.put("typ", forTyp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // JSONObject.put with a null value removes the key. A null forTyp therefore leaves the
        // object empty, and the method returns null instead of a Message.
        if(data.length() <= 0) {
            return null;
        }

        String payload = data.toString();

        String jsCall = String.format("javascript:AppEventBridge.typDataChanged(%s)", payload);

        Message jsMessage = Message.obtain();
        jsMessage.what = 1;
        jsMessage.obj = jsCall;
        return jsMessage;
    }

    DeviceDataJSCalls() {}
}
