/*
 * Stand-in for com.cloudant.sync.internal.sqlite.sqlite4java.SQLiteWrapper of Cloudant Sync's
 * cloudant-sync-datastore-javase 2.x (not served; built on sqlite4java). Core 2.0.0 loads this
 * name when java.runtime.name is not Android's, as under Robolectric; it opens the
 * android.database.sqlite backend of AndroidSQLite.
 */
package com.cloudant.sync.internal.sqlite.sqlite4java;

import com.cloudant.sync.internal.sqlite.SQLDatabase;
import com.cloudant.sync.internal.sqlite.android.AndroidSQLite;

import java.io.File;

public final class SQLiteWrapper {

    private SQLiteWrapper() {
    }

    public static SQLDatabase open(File file) {
        return AndroidSQLite.open(file);
    }
}
