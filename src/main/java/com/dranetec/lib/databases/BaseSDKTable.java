/*
 * Shared helpers for the SDK's SQLite tables. Static hooks drop, create, or drop and recreate a
 * table from its create statement. Instance methods count rows and read a single column value from
 * the first row of an ordered query. Every helper skips the work when the database is null, and
 * exceptions inside the try blocks are logged through HyperLog rather than thrown, so callers
 * receive 0 or null instead.
 */
package com.dranetec.lib.databases;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.internal.common.util.HTTextUtils;

class BaseSDKTable {

    /**
     * Used by subclasses to serialise their models into JSON text columns and to parse them back.
     */
    protected final Gson gson = new Gson();

    static void onClearTable(String tableName, SQLiteDatabase db) {
        if (db != null) {
            try {
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
            } catch (Exception exception) {
                HyperLog.exception(tableName, tableName + ".clearTable: " + exception.getMessage());
            }
        }
    }

    static void onCreate(String tableName, SQLiteDatabase db, String tableCreateQuery){
        if (db != null) {

            try {
                db.execSQL(tableCreateQuery);
            } catch (Exception exception) {
                HyperLog.exception(tableName, tableName + ".onCreate: " + exception);
            }
        }
    }

    /**
     * There is no migration: the table is dropped and recreated, so every stored row is lost
     * whatever the old and new version numbers are.
     */
    static void onUpgrade(String tableName, SQLiteDatabase db, String tableCreateQuery, int oldVersion, int newVersion){
        if (db != null) {
            try {
                HyperLog.i(tableName, tableName + ".onUpgrade called.");
                onClearTable(tableName, db);
                onCreate(tableName, db, tableCreateQuery);
            } catch (Exception exception) {
                HyperLog.exception(tableName, tableName + ".onUpgrade: " + exception);
            }
        }
    }

    /**
     * Counts every row, returning 0 when the database is null or the query fails.
     */
    long getTotalCount(String tableName, SQLiteDatabase db){
        long totalCount = 0;

        if (db != null) {
            try {
                totalCount = DatabaseUtils.queryNumEntries(db, tableName, null, null);
            } catch (Exception exception) {
                HyperLog.exception(tableName, tableName + ".getTotalCount: " + exception);
            }
        }

        return totalCount;
    }

    long getCount(String tableName, SQLiteDatabase db, String queryClause, String[] whereArgs){
        long count = 0;

        if (db != null) {
            try {
                // A filtered count runs only when both a clause and at least one argument are
                // given; otherwise every row is counted.
                if (!HTTextUtils.isEmpty(queryClause) && (whereArgs != null) && (whereArgs.length != 0)) {
                    for (String whereArg :
                            whereArgs) {
                        // A single null or empty argument discards the whole filter. For example,
                        // passing "" as the timestamp returns the total count rather than 0.
                        if (HTTextUtils.isEmpty(whereArg)) {
                            return getTotalCount(tableName, db);
                        }
                    }
                    
                    count = DatabaseUtils.queryNumEntries(db, tableName, queryClause, whereArgs);
                } else {
                    count = getTotalCount(tableName, db);
                }
            } catch (Exception exception) {
                // The failure is only logged, and count stays at 0.
                HyperLog.e(tableName, tableName + ".getCount: " + exception);
            }
        }

        return count;
    }

    /**
     * Returns recordedColumn from the first row of the query. It is the latest value only when
     * orderBy sorts that column descending. Returns null on a null database, an empty column name,
     * no matching row or a read error.
     */
    String getLatestRecordedAt(String tableName, SQLiteDatabase db,
                               String recordedColumn,
                               String queryClause,
                               String[] whereArgs,
                               String orderBy) {

        String lastEventRecordedAt = null;

        if ((db != null) && !HTTextUtils.isEmpty(recordedColumn)) {
            Cursor latestRecordedAtCursor = db.query(tableName, new String[]{recordedColumn}, queryClause, whereArgs, null, null, orderBy, "1");
            if ((latestRecordedAtCursor != null) && !latestRecordedAtCursor.isClosed()) {
                try {
                    if (latestRecordedAtCursor.moveToFirst() && !latestRecordedAtCursor.isClosed()) {
                        lastEventRecordedAt = latestRecordedAtCursor.getString(0);
                    }
                } catch (Exception exception) {
                    HyperLog.e(tableName, tableName + "getLastEventRecordedAt: " + exception);
                } finally {
                    latestRecordedAtCursor.close();
                }
            }
        }

        return lastEventRecordedAt;
    }
}
