package de.pelrivo.webapp.library.web.jscalls;

import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Banner results for the page: the callback given to ads.admobShowBanner is called with
 * {"success":{...}} or {"error":{...}}, the inner object holding the banner's bundle data (id,
 * adunit, ...) without the callback.
 */
public class AdMobJsCalls {

    Message createBannerLoadSuccess(Bundle params) {
        return createBannerMessage(params, "success", null);
    }

    /**
     * The ad module may add its own error details to the bundle; they are passed on as they are.
     */
    Message createBannerLoadFailed(Bundle params) {
        return createBannerMessage(params, "error", null);
    }

    /**
     * Sent by the bridge itself when admobShowBanner comes without an ad unit.
     */
    Message createBannerLoadFailedRequest(Bundle params) {
        return createBannerMessage(params, "error", "Missing Required Param :: 'adunit'");
    }

    private Message createBannerMessage(Bundle params, String resultKey, String message) {
        String callbackFunction = params.getString("callback", "");

        JSONObject data = Utils.bundleToJSON(params);
        data.remove("callback");

        JSONObject object = new JSONObject();
        try {
            if (message != null) {
                data.put("message", message);
            }
            object.put(resultKey, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsCall = "javascript:" + callbackFunction + "(" + object + ")";

        Message jsMessage = Message.obtain();
        jsMessage.what = 1;
        jsMessage.obj = jsCall;

        return jsMessage;
    }
}
