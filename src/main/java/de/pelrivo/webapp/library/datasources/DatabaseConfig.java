package de.pelrivo.webapp.library.datasources;

import android.content.Context;

import config.DatabaseConfigUtils;

/**
 * Names of the local Cloudant stores and the hooks around them. The defaults are those of
 * config.DatabaseConfigUtils; an app overrides single methods (see KonsoleDatabaseConfig).
 */
public interface DatabaseConfig {

    /**
     * true lets the first sync finish without the image store when the base config has an
     * alternative image URL.
     */
    default boolean canSkipImageDbFirstSync() {
        return DatabaseConfigUtils.isLegacyMode(this);
    }

    /**
     * Removes stores left from former store names; run by the background sync.
     */
    default void deleteOldDatabases(Context context) {
        DatabaseConfigUtils.migrate(this, context);
    }

    default String getDataFilesStoreName() {
        return DatabaseConfigUtils.getDataFilesDir(this);
    }

    /**
     * Name of the read-only copy of the file store; null or empty means no copy.
     */
    default String getFileStoreCopyDBName() {
        return DatabaseConfigUtils.getOverrideDir(this);
    }

    default String getImagesStoreName() {
        return DatabaseConfigUtils.getImagesDir(this);
    }

    default String getLocalDataStoreName() {
        return DatabaseConfigUtils.getLocalDataDir(this);
    }

    default boolean isFileStoreCopyEnabled() {
        return DatabaseConfigUtils.isEnabled(this);
    }

    default void onSyncSuccess() {
        DatabaseConfigUtils.reset(this);
    }

    /**
     * Renews the file store copy while no sync writes to the file store.
     */
    default void refreshFileStoreDBCopy(Context context) {
        DatabaseConfigUtils.init(this, context);
    }
}
