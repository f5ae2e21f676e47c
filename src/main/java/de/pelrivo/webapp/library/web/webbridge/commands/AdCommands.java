/*
 * Handles the ads bridge command: the method name is matched case-insensitively, and show and hide
 * banner requests become messages on the generalHandler field of SubCommandInterface. Each request
 * first checks that the application supports AdMob and otherwise returns the
 * feature-not-implemented response. The key constants name both the JSON fields read from the post
 * data and the Bundle entries the receiving handler gets, so both sides must agree on them.
 * Successful calls return an empty map, so the banner result is not part of the response.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.HashMap;
import java.util.Map;

public class AdCommands extends SubCommandInterface {

    public static final String BANNER_ID = "id";
    public static final String BANNER_AD_UNIT_ID = "adunit";
    public static final String BANNER_POSITION_X = "positionX";
    public static final String BANNER_POSITION_Y_FROM_BOTTOM = "positionYFromBottom";
    public static final String BANNER_POSITION_Y_FROM_TOP = "positionYFromTop";
    public static final String BANNER_CALLBACK = "callback";

    @Override
    public Map<String, Object> handleSubCommand(String method, Map<String, Object> postData) {

        // Lowering the name lets admobShowBanner, ADMOBSHOWBANNER and similar spellings reach the
        // same case.
        String lowerMethod = method.toLowerCase();

        switch (lowerMethod){
            case "admobshowbanner":
                return showBanner(postData);
            case "admobhidebanner":
                return hideBanner(postData);
        }

        // Unmatched methods get the not-found response with the name as originally given.
        return SubCommandInterface.getResponseNotFound(method);
    }

    /**
     * Display a banner on the screen.
     *
     * @param postData the command data
     */
    private Map showBanner(Map postData){
        Map<String, Object> returnValue = new HashMap<>();

        if(Application.getInstance().getAdMob().isAppSupportedAdMob()){

            // send new message (701: show banner)
            Message msg = Message.obtain(generalHandler);
            msg.what = Constants.ACTION_SHOW_BANNER;
            Bundle data = new Bundle();

            // get callback value
            data.putString(BANNER_CALLBACK, convertToString(postData.get(BANNER_CALLBACK)));

            // get id value
            data.putString(BANNER_ID, convertToString(postData.get(BANNER_ID)));

            // An ad unit is required; without it no message is sent, and the bundle, holding only
            // callback and id, goes to the dispatcher as a banner load failure.
            if(postData.containsKey(BANNER_AD_UNIT_ID)) {
                data.putString(BANNER_AD_UNIT_ID, convertToString(postData.get(BANNER_AD_UNIT_ID)));

                // get positionX value
                if (postData.containsKey(BANNER_POSITION_X)) {
                    // Position values are optional and are copied only when present, as integers.
                    data.putInt(BANNER_POSITION_X, convertToInteger(postData.get(BANNER_POSITION_X)));
                }

                // get positionYFromBottom value
                if (postData.containsKey(BANNER_POSITION_Y_FROM_BOTTOM)) {
                    data.putInt(BANNER_POSITION_Y_FROM_BOTTOM, convertToInteger(postData.get(BANNER_POSITION_Y_FROM_BOTTOM)));
                }

                // get positionYFromTop value
                if (postData.containsKey(BANNER_POSITION_Y_FROM_TOP)) {
                    data.putInt(BANNER_POSITION_Y_FROM_TOP, convertToInteger(postData.get(BANNER_POSITION_Y_FROM_TOP)));
                }

                msg.setData(data);
                // The raw post data map travels along as msg.obj in addition to the bundle.
                msg.obj = postData;
                generalHandler.sendMessage(msg);
            } else {
                JavaScriptDispatcher.getInstance().dispatchAdsBannerLoadFailedRequest(data);
            }


        } else {
            return SubCommandInterface.getFeatureNotImplementedResponse("ADMOB");
        }

        // Empty on both the sent and the load-failed paths.
        return returnValue;
    }

    /**
     * Hide a banner.
     *
     * @param postData the command data
     */
    private  Map hideBanner(Map postData){
        Map<String, Object> returnValue = new HashMap<>();

        if(Application.getInstance().getAdMob().isAppSupportedAdMob()){

            // send new message (702: hide banner)
            Message msg = Message.obtain(generalHandler);
            msg.what = Constants.ACTION_HIDE_BANNER;
            Bundle data = new Bundle();

            // Without an id nothing is sent, and the empty map is still returned.
            if(postData.containsKey(BANNER_ID)) {
                data.putString(BANNER_ID, convertToString(postData.get(BANNER_ID)));
                msg.setData(data);
                msg.obj = postData;
                generalHandler.sendMessage(msg);
            }

        } else {
            return SubCommandInterface.getFeatureNotImplementedResponse("ADMOB");
        }

        return returnValue;
    }
}
