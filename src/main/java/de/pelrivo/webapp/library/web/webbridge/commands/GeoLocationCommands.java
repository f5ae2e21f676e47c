/*
 * Turns location sub-commands into Messages for generalHandler, for either a single position or
 * repeated positions. Each call returns success as soon as the message is queued, so the response
 * never holds a location. The optional callback name travels in the Bundle for the code that
 * handles the message.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.utils.Constants;

import java.util.Map;

public class GeoLocationCommands extends SubCommandInterface {

    public static final String WEBBRIDGE_PARAM_LOCATION_ENFORCE_PRECISE_LOCATION = "enforcepreciselocation";

    // MESSAGE PARAMETERS
    public static final String GEO_POS_CALLBACK = "callback";
    public static final String GEO_POS_ERROR = "error";
    public static final String GEO_POS_ERROR_CODE = "status";
    public static final String GEO_POS_ERROR_MESSAGE = "message";
    public static final String GEO_POS_LATITUDE = "lat";
    public static final String GEO_POS_LONGITUDE = "lng";
    public static final String GEO_POS_ALTITUDE = "alt";

    /**
     * A null cmdObj throws. The precise-location flag is forwarded only when its key is present,
     * with false as the fallback given to convertToBoolean.
     */
    Map getPositionOneTime(Map cmdObj) {
        Message message = Message.obtain(generalHandler);
        message.what = Constants.ACTION_GET_USER_LOCATION;
        Bundle bundle = new Bundle();
        if (cmdObj.containsKey(GEO_POS_CALLBACK)) {
            bundle.putString(GEO_POS_CALLBACK, convertToString(cmdObj.get(GEO_POS_CALLBACK)));
        }
        if (cmdObj.containsKey(WEBBRIDGE_PARAM_LOCATION_ENFORCE_PRECISE_LOCATION)) {
            bundle.putBoolean(WEBBRIDGE_PARAM_LOCATION_ENFORCE_PRECISE_LOCATION, convertToBoolean(cmdObj.get(WEBBRIDGE_PARAM_LOCATION_ENFORCE_PRECISE_LOCATION), false));
        }
        message.setData(bundle);
        generalHandler.sendMessage(message);
        return getResponseSuccessful();
    }

    /**
     * Only the callback is forwarded; enforcepreciselocation is not read for periodic requests.
     */
    Map getPositionPeriodically(Map cmdObj) {
        Message message = Message.obtain(generalHandler);
        message.what = Constants.ACTION_GET_USER_LOCATION_PERIODICALLY;
        Bundle bundle = new Bundle();
        if (cmdObj.containsKey(GEO_POS_CALLBACK)) {
            bundle.putString(GEO_POS_CALLBACK, convertToString(cmdObj.get(GEO_POS_CALLBACK)));
        }
        message.setData(bundle);
        generalHandler.sendMessage(message);
        return getResponseSuccessful();
    }

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        Map<String, Object> returnObj;
        // Matching ignores case, and any other name gets the not-found response for that
        // sub-command.
        switch (subCommand.toLowerCase()) {
            case "getpositiononetime":
                returnObj = getPositionOneTime(params);
                break;
            case "getpositionperiodically":
                returnObj = getPositionPeriodically(params);
                break;
            default:
                returnObj = getResponseNotFound(subCommand);
        }
        return returnObj;
    }
}
