package config;

import android.content.Context;

import de.pelrivo.webapp.library.datasources.DatabaseConfig;

/**
 * All members are static and keep no state, so call order does not matter.
 */
public abstract class DatabaseConfigUtils {

    /** Check if a DatabaseConfig source is enabled (always true). */
    public static boolean isEnabled(DatabaseConfig source) {
        // The source argument is ignored here and in every method below.
        return true;
    }

    /** Initialize configuration (stub). */
    public static void init(DatabaseConfig source, Context context) {
        // no-op
    }

    /** Get data files directory. */
    public static String getDataFilesDir(DatabaseConfig source) {
        // A fixed relative name, the same for every source.
        return "data_files";
    }

    /** Get override data directory (none by default). */
    public static String getOverrideDir(DatabaseConfig source) {
        // Callers must handle null, which every call returns.
        return null;
    }

    /** Get images directory. */
    public static String getImagesDir(DatabaseConfig source) {
        return "images";
    }

    /** Get local data directory. */
    public static String getLocalDataDir(DatabaseConfig source) {
        return "local_data";
    }

    /** Whether legacy mode is enabled (always false). */
    public static boolean isLegacyMode(DatabaseConfig source) {
        return false;
    }

    /** Reset configuration (stub). */
    public static void reset(DatabaseConfig source) {
        // no-op
    }

    /** Migrate configuration (stub). */
    public static void migrate(DatabaseConfig source, Context context) {
        // no-op
    }
}
