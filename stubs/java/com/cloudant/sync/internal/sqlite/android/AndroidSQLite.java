/*
 * Stand-in for com.cloudant.sync.internal.sqlite.android.AndroidSQLite of Cloudant Sync's
 * cloudant-sync-datastore-android 2.x (not served by Maven Central): the SQLite backend that
 * cloudant-sync-datastore-core 2.0.0 loads by name at run time (SQLDatabaseFactory). Written here
 * from core's calls, over android.database.sqlite.
 */
package com.cloudant.sync.internal.sqlite.android;

import android.database.sqlite.SQLiteDatabase;

import com.cloudant.sync.internal.android.ContentValues;
import com.cloudant.sync.internal.sqlite.Cursor;
import com.cloudant.sync.internal.sqlite.SQLDatabase;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

public class AndroidSQLite extends SQLDatabase {

    private final File file;
    private SQLiteDatabase database;

    /**
     * Opens (creating if needed) the database file; null opens an in-memory database.
     */
    public static SQLDatabase open(File file) {
        AndroidSQLite db = new AndroidSQLite(file);
        db.open();
        return db;
    }

    protected AndroidSQLite(File file) {
        this.file = file;
        this.filename = file == null ? ":memory:" : file.getAbsolutePath();
    }

    @Override
    public void open() {
        if (database == null || !database.isOpen()) {
            database = file == null ? SQLiteDatabase.create(null)
                    : SQLiteDatabase.openOrCreateDatabase(file, null);
        }
    }

    @Override
    public void close() {
        database.close();
    }

    @Override
    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        try {
            database.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        try {
            database.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void compactDatabase() {
        database.execSQL("VACUUM");
    }

    @Override
    public int getVersion() {
        return database.getVersion();
    }

    @Override
    public void beginTransaction() {
        database.beginTransaction();
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, toAndroid(values), whereClause, whereArgs);
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) throws SQLException {
        try {
            return new AndroidCursor(database.rawQuery(sql, selectionArgs));
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    /**
     * -1 on failure, as android's insert.
     */
    @Override
    public long insert(String table, ContentValues values) {
        return database.insert(table, null, toAndroid(values));
    }

    /**
     * Core's CONFLICT_* constants have android's values.
     */
    @Override
    public long insertWithOnConflict(String table, ContentValues values, int conflictAlgorithm) {
        return database.insertWithOnConflict(table, null, toAndroid(values), conflictAlgorithm);
    }

    private static android.content.ContentValues toAndroid(ContentValues values) {
        android.content.ContentValues result = new android.content.ContentValues(values.size());
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                result.putNull(key);
            } else if (value instanceof String) {
                result.put(key, (String) value);
            } else if (value instanceof Long) {
                result.put(key, (Long) value);
            } else if (value instanceof Integer) {
                result.put(key, (Integer) value);
            } else if (value instanceof Short) {
                result.put(key, (Short) value);
            } else if (value instanceof Byte) {
                result.put(key, (Byte) value);
            } else if (value instanceof Double) {
                result.put(key, (Double) value);
            } else if (value instanceof Float) {
                result.put(key, (Float) value);
            } else if (value instanceof Boolean) {
                result.put(key, (Boolean) value);
            } else {
                result.put(key, (byte[]) value);
            }
        }
        return result;
    }

    /**
     * Core's cursor over an android cursor; core's FIELD_TYPE_* have android's values.
     */
    private static class AndroidCursor implements Cursor {
        private final android.database.Cursor cursor;

        AndroidCursor(android.database.Cursor cursor) {
            this.cursor = cursor;
        }

        @Override public int getCount() { return cursor.getCount(); }
        @Override public int getColumnCount() { return cursor.getColumnCount(); }
        @Override public int columnType(int index) { return cursor.getType(index); }
        @Override public String columnName(int index) { return cursor.getColumnName(index); }
        @Override public boolean moveToFirst() { return cursor.moveToFirst(); }
        @Override public String getString(int index) { return cursor.getString(index); }
        @Override public int getInt(int index) { return cursor.getInt(index); }
        @Override public long getLong(int index) { return cursor.getLong(index); }
        @Override public float getFloat(int index) { return cursor.getFloat(index); }
        @Override public byte[] getBlob(int index) { return cursor.getBlob(index); }
        @Override public boolean isAfterLast() { return cursor.isAfterLast(); }
        @Override public boolean moveToNext() { return cursor.moveToNext(); }
        @Override public void close() { cursor.close(); }
        @Override public int getColumnIndex(String name) { return cursor.getColumnIndex(name); }

        @Override
        public int getColumnIndexOrThrow(String name) throws IllegalArgumentException {
            return cursor.getColumnIndexOrThrow(name);
        }
    }
}
