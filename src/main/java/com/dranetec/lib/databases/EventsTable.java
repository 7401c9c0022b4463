package com.dranetec.lib.databases;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.dranetec.lib.internal.transmitter.models.DraneTecEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores one row per event waiting to be posted, with the whole event as JSON in event. The row
 * id becomes the event's id when it is read back, which is how posted events are deleted.
 */
class EventsTable extends BaseSDKTable {

    private final static String TAG = EventsTable.class.getSimpleName();

    static final String TABLE_NAME = "Events";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_RECORDED_AT = "recorded_at";
    private static final String COLUMN_EVENT = "event";

    private static final String TABLE_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " +
            TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_RECORDED_AT + " TEXT, " +
            COLUMN_EVENT + " TEXT NOT NULL);";

    static void onClearTable(SQLiteDatabase db) {
        onClearTable(TABLE_NAME, db);
    }

    static void onCreate(SQLiteDatabase db) {
        onCreate(TABLE_NAME, db, TABLE_CREATE_QUERY);
    }

    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(TABLE_NAME, db, TABLE_CREATE_QUERY, oldVersion, newVersion);
    }

    long getTotalCount(SQLiteDatabase db) {
        return super.getTotalCount(TABLE_NAME, db);
    }

    /**
     * Counts events recorded at or before the given time (compared as text, which the
     * DateTimeUtility format sorts correctly). An empty or null time counts every row.
     */
    long getCountBeforeTimestamp(SQLiteDatabase db, String recordedAt) {
        return super.getCount(TABLE_NAME, db, COLUMN_RECORDED_AT + " <= ?", new String[]{recordedAt});
    }

    /**
     * recorded_at falls back to the current time when the event has none.
     */
    void addEvent(SQLiteDatabase db, DraneTecEvent draneTecEvent) {
        if (db != null && draneTecEvent != null) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_RECORDED_AT, draneTecEvent.getRecordedAt() != null ?
                        draneTecEvent.getRecordedAt() : DateTimeUtility.getCurrentTime());
                contentValues.put(COLUMN_EVENT, gson.toJson(draneTecEvent));
                db.insert(TABLE_NAME, null, contentValues);
            } catch (Exception exception) {
                HyperLog.exception(TAG, "Events.addEvent: " + exception.getMessage());
            }
        }
    }

    /**
     * The newest recorded_at, or null when the table is empty.
     */
    String getLastRecordedAt(SQLiteDatabase db) {
        return getLatestRecordedAt(TABLE_NAME, db, COLUMN_RECORDED_AT, null, null, COLUMN_RECORDED_AT + " DESC");
    }

    List<DraneTecEvent> getEvents(SQLiteDatabase db) {
        return getEvents(db, null, null);
    }

    /**
     * Events recorded at or before the given time, oldest first.
     */
    List<DraneTecEvent> getEventsBeforeTimestamp(SQLiteDatabase db, String recordedAt) {
        return getEvents(db, COLUMN_RECORDED_AT + " <= ?", new String[]{recordedAt});
    }

    /**
     * Deletes the rows of the given events, by id, in one transaction.
     */
    void deleteEvents(SQLiteDatabase db, List<DraneTecEvent> draneTecEventList) {
        if (db != null && draneTecEventList != null) {
            try {
                db.beginTransaction();
                try {
                    for (DraneTecEvent draneTecEvent : draneTecEventList) {
                        db.delete(TABLE_NAME, COLUMN_ID + " = ?", new String[]{String.valueOf(draneTecEvent.getId())});
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception exception) {
                HyperLog.exception(TAG, "Events.deleteEvents: " + exception.getMessage());
            }
        }
    }

    void deleteAllEvents(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.delete(TABLE_NAME, null, null);
            } catch (Exception exception) {
                HyperLog.exception(TAG, "Events.deleteAllEvents: " + exception.getMessage());
            }
        }
    }

    /**
     * Rows that can't be parsed are skipped.
     */
    private List<DraneTecEvent> getEvents(SQLiteDatabase db, String queryClause, String[] whereArgs) {
        List<DraneTecEvent> events = new ArrayList<>();
        if (db == null) {
            return events;
        }
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_EVENT}, queryClause, whereArgs,
                null, null, COLUMN_RECORDED_AT + " ASC, " + COLUMN_ID + " ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    try {
                        DraneTecEvent draneTecEvent = gson.fromJson(cursor.getString(1), DraneTecEvent.class);
                        draneTecEvent.setId(cursor.getLong(0));
                        events.add(draneTecEvent);
                    } catch (Exception exception) {
                        HyperLog.exception(TAG, "Events.getEvents: " + exception.getMessage());
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return events;
    }
}
