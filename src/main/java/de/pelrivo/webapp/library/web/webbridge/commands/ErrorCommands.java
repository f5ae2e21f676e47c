package de.pelrivo.webapp.library.web.webbridge.commands;

import java.util.Map;

/**
 * Taken for every command group WebBridgeManager does not know. It answers each sub command with
 * the not-found response and sends no message.
 */
public class ErrorCommands extends SubCommandInterface {

    public ErrorCommands() {
    }

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        return getResponseNotFound(subCommand);
    }
}
