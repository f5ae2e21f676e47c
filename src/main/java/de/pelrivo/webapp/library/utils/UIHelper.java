package de.pelrivo.webapp.library.utils;

/**
 * UI customisation hook of an app, handed to the library by Application.getUiHelperInternal().
 */
public interface UIHelper {
}
