/*
 * An empty abstract class with no fields or methods.
 */
package de.pelrivo.webapp.library;

public abstract class LayoutIdTable {

}
