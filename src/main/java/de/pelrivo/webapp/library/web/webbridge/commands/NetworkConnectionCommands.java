package de.pelrivo.webapp.library.web.webbridge.commands;

import java.util.Map;

/**
 * The "networkconnection" command group. It has no sub commands yet, so every one is answered as
 * not found (the page's network status is system.getNetworkStatus).
 */
public class NetworkConnectionCommands extends SubCommandInterface {

    public NetworkConnectionCommands() {
    }

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        return getResponseNotFound(subCommand);
    }
}
