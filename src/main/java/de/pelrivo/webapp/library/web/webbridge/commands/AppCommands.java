package de.pelrivo.webapp.library.web.webbridge.commands;

import java.util.Map;

/**
 * The "app" command group. It has no sub commands yet, so every one is answered as not found.
 */
public class AppCommands extends SubCommandInterface {

    public AppCommands() {
    }

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        return getResponseNotFound(subCommand);
    }
}
