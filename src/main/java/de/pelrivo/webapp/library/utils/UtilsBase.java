/*
 * Empty abstract class: it declares no members and can only be subclassed.
 */
package de.pelrivo.webapp.library.utils;

public abstract class UtilsBase {
}
