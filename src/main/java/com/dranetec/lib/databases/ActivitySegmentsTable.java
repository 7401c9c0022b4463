/*
 * Stores activity segments as JSON in a SQLite table, with a few plain columns kept beside the
 * JSON for lookup and counting. Static hooks create, drop or recreate the table through the shared
 * helpers of BaseSDKTable. Instance methods write, count and delete rows. A write first looks for
 * an open segment (ended_at is null) with the same lookup id: if one exists the open row is
 * rewritten, otherwise a new row is inserted. Deletion removes either only ended segments or every
 * row.
 */
package com.dranetec.lib.databases;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.models.ActivitySegment;

import java.lang.reflect.Type;

class ActivitySegmentsTable extends BaseSDKTable {

    private final static String TAG = ActivitySegmentsTable.class.getSimpleName();

    static final String TABLE_NAME = "ActivitySegments";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_STARTED_AT = "started_at";
    private static final String COLUMN_RECORDED_AT = "recorded_at";
    private static final String COLUMN_ENDED_AT = "ended_at";
    private static final String COLUMN_USER_ID = "user_id";
    static final String COLUMN_LOOKUP_ID = "lookup_id";
    static final String COLUMN_ACTIVITY_SEGMENT = "activity_segment";

    /**
     * Timestamps are stored as TEXT, so filters and ordering on them compare strings. Only the
     * JSON column is required to be non-null.
     */
    private static final String TABLE_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " +
            TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_STARTED_AT + " TEXT," +
            COLUMN_RECORDED_AT + " TEXT," +
            COLUMN_ENDED_AT + " TEXT," +
            COLUMN_USER_ID + " TEXT, " +
            COLUMN_LOOKUP_ID + " TEXT, " +
            COLUMN_ACTIVITY_SEGMENT + " TEXT NOT NULL);";

    private static final int REQUEST_QUERY_LIMIT = 50;

    /**
     * Gson target type used to turn the stored JSON column back into an ActivitySegment when the
     * open segment is read.
     */
    protected final Type type = new TypeToken<ActivitySegment>() {
    }.getType();

    static void onClearTable(SQLiteDatabase db) {
        onClearTable(TABLE_NAME, db);
    }
    
    static void onCreate(SQLiteDatabase db){
        onCreate(TABLE_NAME, db, TABLE_CREATE_QUERY);
    }

    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        onUpgrade(TABLE_NAME, db, TABLE_CREATE_QUERY, oldVersion, newVersion);
    }

    /**
     * Counts rows whose recorded_at is at or before the given value. Through getCount, a null or
     * empty recordedAt drops the filter, so the total row count comes back instead.
     */
    long getCountBeforeTimestamp(SQLiteDatabase db, String recordedAt){
        return super.getCount(TABLE_NAME, db, COLUMN_RECORDED_AT + " <= ?", new String[]{recordedAt});
    }
    
    long getTotalCount(SQLiteDatabase db){
        return super.getTotalCount(TABLE_NAME, db);
    }

    /**
     * A null database or segment is ignored without logging. Any exception thrown while
     * serialising or writing is logged, not rethrown.
     */
    void addOrUpdateActivitySegment(SQLiteDatabase db, ActivitySegment activitySegment){
        if (db != null && activitySegment != null) {
            try {
                ContentValues contentValues = new ContentValues();

                String activitySegmentJSON = gson.toJson(activitySegment);

                // Missing start and recorded times default to the current time at write, so those
                // columns are always filled. A missing end time stays null, which is what marks
                // the row as open.
                contentValues.put(COLUMN_STARTED_AT, activitySegment.getStartedAt() != null ? activitySegment.getStartedAt() : DateTimeUtility.getCurrentTime());
                contentValues.put(COLUMN_RECORDED_AT, activitySegment.getRecordedAt() != null ? activitySegment.getRecordedAt() : DateTimeUtility.getCurrentTime());
                contentValues.put(COLUMN_ENDED_AT, activitySegment.getEndedAt());
                contentValues.put(COLUMN_USER_ID, activitySegment.getUserId());
                contentValues.put(COLUMN_LOOKUP_ID, activitySegment.getLookupId());
                contentValues.put(COLUMN_ACTIVITY_SEGMENT, activitySegmentJSON);

                addOrUpdateActivitySegment(db, activitySegment, contentValues);

            } catch (Exception exception) {
                HyperLog.exception(TAG, "ActivitySegments.addOrUpdateActivitySegment: " + exception.getMessage());
            }
        }
    }

    private void addOrUpdateActivitySegment(SQLiteDatabase db,
                                            ActivitySegment activitySegment,
                                            ContentValues contentValues){
        // Gives null when the lookup id is null or empty, so segments without a lookup id always
        // become new rows.
        ActivitySegment currentActivitySegment = getCurrentActivitySegment(db, activitySegment.getLookupId());
        if ((currentActivitySegment != null)) {
            // The update matches every open row with this lookup id, not only the row that was
            // found. Writing a segment that carries an end time closes that row, so later writes
            // with the same lookup id start a new row.
            int rowsAffected = db.update(TABLE_NAME, contentValues, COLUMN_LOOKUP_ID + " = ? AND "+ COLUMN_ENDED_AT + " IS NULL",
                    new String[]{String.valueOf(activitySegment.getLookupId())});
            
            // If the update changed nothing, the same values are inserted as a new row instead.
            if ((rowsAffected <= 0)) {
                db.insert(TABLE_NAME, null, contentValues);
            }
        } else {
            //New activitySegment
            db.insert(TABLE_NAME, null, contentValues);
        }
    }

    private ActivitySegment getCurrentActivitySegment(SQLiteDatabase db, String activityLookupId) {
        ActivitySegment currentActivitySegment = null;

        if (db == null) {
            HyperLog.e(TAG, "ActivitySegmentsgetCurrentActivitySegment: DB instance is null. Please try again.");
        } else if (HTTextUtils.isEmpty(activityLookupId)) {
            HyperLog.e(TAG, "ActivitySegmentsgetCurrentActivitySegment: Please check arguments. " +
                    "Activity lookupId can't be null.");
        } else {
            // At most one open row is read, ordered by recorded_at ascending. When several open
            // rows share a lookup id, the one with the smallest recorded_at string is returned.
            Cursor cursor = db.query(TABLE_NAME,
                    new String[]{COLUMN_ID, COLUMN_ACTIVITY_SEGMENT},
                    COLUMN_LOOKUP_ID + " = ? AND " + COLUMN_ENDED_AT + " IS NULL",
                    new String[]{activityLookupId},
                    null,
                    null,
                    COLUMN_RECORDED_AT,
                    "1");
            
            if ((cursor != null) && !cursor.isClosed()) {
                try {
                    if (cursor.moveToFirst()) {
                        ActivitySegment activitySegment = gson.fromJson(cursor.getString(1), type);
                        // The stored row id is parsed from the _id column and set on the
                        // deserialised segment.
                        Integer activitySegmentId = Integer.valueOf(cursor.getString(0));
                        activitySegment.setId(activitySegmentId != null ? activitySegmentId : -1);
                        currentActivitySegment = activitySegment;
                    }
                } catch (Exception exception) {
                    HyperLog.exception(TAG, "ActivitySegments.getCurrentActivitySegment: " + exception.getMessage());
                } finally {
                    cursor.close();
                }
            } else {
                HyperLog.e(TAG, "ActivitySegmentsCursor is closed. Please try again.");
            }
        }
        return currentActivitySegment;
    }

    /**
     * Only closed segments are removed. Open rows stay, so later writes can still find and update
     * them.
     */
    void deleteAllEndedActivitySegments(SQLiteDatabase db){
        if (db != null){
            try {
                db.delete(TABLE_NAME, COLUMN_ENDED_AT + " IS NOT NULL", null);
            } catch (Exception exception) {
                HyperLog.e(TAG, "ActivitySegments.deleteActivitySegments: " + exception.getMessage());
            }
        }
    }

    /**
     * Empties the table but keeps its schema, unlike onClearTable, which drops the table.
     */
    void deleteAllActivitySegments(SQLiteDatabase db) {
        if (db != null){
            try {
                db.delete(TABLE_NAME, null, null);
            } catch (Exception exception) {
                HyperLog.exception(TAG, "ActivitySegments.deleteAllActivitySegments: " + exception.getMessage());
            }
        }
    }

}
