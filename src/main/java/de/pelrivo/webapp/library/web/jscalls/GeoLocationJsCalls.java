/*
 * Turns location results or errors held in a Bundle into calls of the page callback named by its
 * callback entry. The single argument passed is {"success":{...}} or {"error":{...}}.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Bundle;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocationJsCalls {

    Message createPositionMessage(Bundle posData) {
        // If the Bundle has no callback entry, the name defaults to the empty string.
        String callbackFunction = posData.getString("callback", "");
        JSONObject coords = new JSONObject();
        JSONObject object = new JSONObject();

        try {
            // The Bundle's lng value is published as lon. An absent entry reads as null, which put
            // drops, so lat 52.5, lng 13.4 and no alt give {"success":{"lat":52.5,"lon":13.4}}.
            coords.put("lat", posData.get("lat"));
            coords.put("lon", posData.get("lng"));
            coords.put("alt", posData.get("alt"));

            object.put("success", coords);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsCall = String.format("javascript:" + callbackFunction + "(%s)", object);

        Message jsMessage = Message.obtain();
        jsMessage.what = 1;
        jsMessage.obj = jsCall;

        return jsMessage;
    }

    Message createErrorMessage(Bundle posData) {
        String callbackFunction = posData.getString("callback", "");
        JSONObject error = new JSONObject();
        JSONObject object = new JSONObject();

        try {
            // Message and status are copied as whatever type the Bundle holds, and absent entries
            // are left out of the error object.
            error.put("message", posData.get("message"));
            error.put("status", posData.get("status"));

            object.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsCall = String.format("javascript:" + callbackFunction + "(%s)", object);

        Message jsMessage = Message.obtain();
        jsMessage.what = 1;
        jsMessage.obj = jsCall;

        return jsMessage;
    }
}
