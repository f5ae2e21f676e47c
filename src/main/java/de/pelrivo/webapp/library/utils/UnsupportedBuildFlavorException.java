/*
 * Checked exception that carries the name of a rejected build flavor, alongside the usual message
 * and cause variants of Exception.
 */
package de.pelrivo.webapp.library.utils;

public class UnsupportedBuildFlavorException extends Exception {

    private String buildFlavor;

    /**
     * The no-argument super call leaves the message and cause null, so only the flavor identifies
     * the failure.
     */
    public UnsupportedBuildFlavorException(String buildFlavor) {

        super();
        this.buildFlavor = buildFlavor;
    }

    public String getUnsupportedBuildFlavor() {

        return buildFlavor;
    }

    public UnsupportedBuildFlavorException(String message, String buildFlavor) {

        super(message);
        this.buildFlavor = buildFlavor;
    }

    public UnsupportedBuildFlavorException(String message, Throwable cause, String buildFlavor) {

        super(message, cause);
        this.buildFlavor = buildFlavor;
    }

    public UnsupportedBuildFlavorException(Throwable cause, String buildFlavor) {

        super(cause);
        this.buildFlavor = buildFlavor;
    }
}
