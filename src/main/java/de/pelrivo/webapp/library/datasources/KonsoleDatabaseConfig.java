/*
 * Database configuration in which each override only delegates to the DatabaseConfig default
 * through DatabaseConfig.super, so its behaviour equals the interface defaults.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.Context;

/**
 *     Database configuration that uses the default settings of DatabaseConfig
 */

public class KonsoleDatabaseConfig implements DatabaseConfig {

    /**
     * Each delegating override is where this configuration can change a single setting without
     * affecting the others.
     */
    @Override
    public boolean canSkipImageDbFirstSync() {
        return DatabaseConfig.super.canSkipImageDbFirstSync();
    }

    @Override
    public void deleteOldDatabases(Context context) {
        DatabaseConfig.super.deleteOldDatabases(context);
    }

    @Override
    public String getDataFilesStoreName() {
        return DatabaseConfig.super.getDataFilesStoreName();
    }

    @Override
    public String getFileStoreCopyDBName() {
        return DatabaseConfig.super.getFileStoreCopyDBName();
    }

    @Override
    public String getImagesStoreName() {
        return DatabaseConfig.super.getImagesStoreName();
    }

    @Override
    public String getLocalDataStoreName() {
        return DatabaseConfig.super.getLocalDataStoreName();
    }

    /**
     * Together with getFileStoreCopyDBName, this decides whether DocumentStoreManager.init creates
     * a file store copy. The copy is created only when this returns true and the name is
     * non-empty.
     */
    @Override
    public boolean isFileStoreCopyEnabled() {
        return DatabaseConfig.super.isFileStoreCopyEnabled();
    }

    @Override
    public void onSyncSuccess() {
        DatabaseConfig.super.onSyncSuccess();
    }

    @Override
    public void refreshFileStoreDBCopy(Context context) {
        DatabaseConfig.super.refreshFileStoreDBCopy(context);
    }
}
