package de.pelrivo.webapp.library.web.webbridge.commands;

import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The "networkconnection" command group. getNetworkStatus answers like system.getNetworkStatus,
 * {"status":"wifi"|"cellular"|"none"}, but from NetworkConnectionHelper.checkState, which also
 * refreshes the helper's shared state. A network that is neither wifi nor mobile counts as none.
 */
public class NetworkConnectionCommands extends SubCommandInterface {

    public NetworkConnectionCommands() {
    }

    private Map<String, Object> getNetworkStatus() {
        int state = NetworkConnectionHelper.checkState(generalHandler.mContext);

        String status;
        if (state == NetworkConnectionHelper.CONNECTED_VIA_WIFI) {
            status = SystemCommands.GET_NETWORK_STATUS_WIFI;
        } else if (state == NetworkConnectionHelper.CONNECTED_VIA_MOBILE) {
            status = SystemCommands.GET_NETWORK_STATUS_CELLULAR;
        } else {
            status = SystemCommands.GET_NETWORK_STATUS_NONE;
        }

        Map<String, Object> res = new HashMap<>();
        res.put(SystemCommands.GET_NETWORK_STATUS_KEY, status);
        return res;
    }

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        Map<String, Object> returnObj;
        switch (subCommand.toLowerCase()) {
            case "getnetworkstatus":
                returnObj = getNetworkStatus();
                break;
            default:
                returnObj = getResponseNotFound(subCommand);
        }
        return returnObj;
    }
}
