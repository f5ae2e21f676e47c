/*
 * Builds "javascript:" call Messages, with what set to 1, for system events: a quoted string
 * result, battery and data-saver status from a map, and an HTTP response with status, body and
 * headers.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Message;

import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemJSCalls {


    Message createQuotedStringMessage(String callback, String value) {
        String callJavascriptString = "javascript:" + callback + "('%s')";
        // The value is escaped for a single-quoted script literal, e.g. O'Neil becomes O\'Neil. A
        // null value is formatted as the text null, giving cb('null').
        String jsOnSuccess = String.format(callJavascriptString, value == null ? null : StringEscapeUtils.escapeEcmaScript(value));
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = jsOnSuccess;
        return msg;

    }

    Message createBatteryStatusMessage(Map values) {
        String jsCall = "javascript:AppEventBridge.batteryAndDataSaverStatusChanged(%s)";
        String jsOnSuccess = String.format(jsCall, JSONUtils.mapToJSON(values));
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = jsOnSuccess;
        return msg;

    }

    Message createHttpResponseMessage(String webCallback, String responseBodyText, int statusCode, String headerJSON) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", statusCode);
            result.put("content", responseBodyText);
            // headerJSON is stored as a string, not parsed, so headers reaches the callback as
            // text. A null body or null headers drops that key.
            result.put("headers", headerJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = "javascript:" + webCallback + "(%s)";
        String resultString = String.format(jsonString, result.toString());
        Message jsMessage = Message.obtain();
        jsMessage.what = 1;
        jsMessage.obj = resultString;
        return jsMessage;
    }


}
