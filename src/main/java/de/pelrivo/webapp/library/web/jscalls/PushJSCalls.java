/*
 * Turns a push-permission result Bundle into a "javascript:" call of the bundle's callback,
 * wrapped in a Message with what set to 1.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Bundle;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class PushJSCalls {
    Message createPushPermissionMessage(Bundle args) {
        String callback = args.getString("callback", "");

        JSONObject result = new JSONObject();
        try {
            // The raw result value is stored as it is. A missing result leaves {}, and a missing
            // callback yields javascript:({}).
            result.put("result", args.get("result"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = "javascript:" + callback + "(%s)";
        String resultString = String.format(jsonString, result);
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = resultString;

        return msg;
    }
}
