package de.pelrivo.webapp.library.web.webbridge.commands;

import java.util.Map;

/**
 * The "device" command group. It has no sub commands yet, so every one is answered as not found.
 */
public class DeviceCommands extends SubCommandInterface {

    public DeviceCommands() {
    }

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        return getResponseNotFound(subCommand);
    }
}
