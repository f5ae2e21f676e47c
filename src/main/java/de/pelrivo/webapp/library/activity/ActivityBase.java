/*
 * An empty abstract class that declares no fields or methods.
 */
package de.pelrivo.webapp.library.activity;

public abstract class ActivityBase {

}
