/*
 * Keeps one shared SQLite helper that owns the SDK database and serves both activity-segment and
 * event storage by handing each call to an ActivitySegmentsTable or EventsTable object. Every data
 * method first calls initializeDatabase, so the writable connection and table objects are created
 * lazily, and are created again after onDestroy has closed and nulled the connection. Schema
 * creation, upgrade and clearing go to static methods on both table classes, always segments
 * first, then events. Deleting events can cascade: once the events table is empty, ended activity
 * segments are removed as well.
 */
package com.dranetec.lib.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.internal.transmitter.models.DraneTecEvent;
import com.dranetec.lib.models.ActivitySegment;

import java.util.List;

public class SDKDatabaseHelper extends SQLiteOpenHelper implements ActivitySegmentsDataSource, EventsDataSource {
    private static final String TAG = SDKDatabaseHelper.class.getSimpleName();

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed helper to
     * other threads.
     */
    private static volatile SDKDatabaseHelper instance;
    private static final String DATABASE_NAME = "com.dranetec.lib.db";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade with the old and
     * new values the next time the database is opened.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Writable connection cached by initializeDatabase; null before first use and again after
     * onDestroy.
     */
    private SQLiteDatabase database;
    private ActivitySegmentsTable activitySegmentsTable;
    private EventsTable eventsTable;

    /**
     * Package-private setters let a caller supply table objects; initializeDatabase only creates a
     * table when its field is still null, so supplied ones are kept.
     */
    void setActivitySegmentsTable(ActivitySegmentsTable activitySegmentsTable) {
        this.activitySegmentsTable = activitySegmentsTable;
    }

    void setEventsTable(EventsTable eventsTable) {
        this.eventsTable = eventsTable;
    }

    /**
     * Opens the writable database during construction, so building the helper can trigger onCreate
     * or onUpgrade on first install or after a version change.
     */
    SDKDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        initializeDatabase();
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the helper exists, and
     * the second check inside the lock stops two threads that both saw null from building two
     * helpers. Only the first caller's context is used; contexts passed on later calls are
     * ignored.
     */
    public static SDKDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (SDKDatabaseHelper.class) {
                if (instance == null) {
                    instance = new SDKDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Idempotent: each piece is created only when null, so callers can run it before every
     * operation at little cost.
     */
    private void initializeDatabase() {
        if (database == null) {
            database = getWritableDatabase();
        }

        if (activitySegmentsTable == null) {
            activitySegmentsTable = new ActivitySegmentsTable();
        }

        if (eventsTable == null) {
            eventsTable = new EventsTable();
        }
    }

    /**
     * Closes and forgets the connection; any later data call reopens it through
     * initializeDatabase. Failures are logged, not thrown.
     */
    void onDestroy() {
        try {
            if (database != null) {
                database.close();
                database = null;
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "onDestroy: " + e.getMessage());
        }
    }

    /**
     * Clears each table with onClearTable and then rebuilds the schema with onCreate on the same
     * connection. Any failure is logged and the method returns without rethrowing, which can leave
     * the tables partly cleared.
     */
    void onClearAndRecreateDatabase() {
        try {
            initializeDatabase();
            ActivitySegmentsTable.onClearTable(database);
            EventsTable.onClearTable(database);
            HyperLog.i(TAG, "SDKDatabaseHelper onClearAndRecreateDatabase called.");
            onCreate(database);
        } catch (Exception e) {
            HyperLog.exception(TAG, "onClearAndRecreateDatabase: " + e.getMessage());
        }
    }

    /**
     * Called by SQLiteOpenHelper when the database file is first created, and directly by
     * onClearAndRecreateDatabase after clearing.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        ActivitySegmentsTable.onCreate(sqLiteDatabase);
        EventsTable.onCreate(sqLiteDatabase);
        HyperLog.i(TAG, "SDKDatabaseHelper onCreate called.");
    }

    /**
     * Each table decides its own migration from oldVersion to newVersion.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        ActivitySegmentsTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        EventsTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        HyperLog.i(TAG, "SDKDatabaseHelper onUpgrade called.");
    }


    //Activity Segments----------------------------------------------------------------------------
    @Override
    public long getActivitySegmentsTotalCount() {
        // Unlike the write methods, the count methods catch nothing, so database errors reach the
        // caller.
        initializeDatabase();
        return activitySegmentsTable.getTotalCount(database);
    }

    @Override
    public long getActivitySegmentsCountBeforeTimestamp(@NonNull String recordedAt) {
        initializeDatabase();
        return activitySegmentsTable.getCountBeforeTimestamp(database, recordedAt);
    }

    @Override
    public void addOrUpdateActivitySegment(ActivitySegment activitySegment) {
        // Errors are logged and swallowed, so callers get no signal that the write failed.
        try {
            initializeDatabase();
            activitySegmentsTable.addOrUpdateActivitySegment(database, activitySegment);
        } catch (Exception e) {
            HyperLog.exception(TAG, "addOrUpdateActivitySegment: " + e.getMessage());
        }
    }

    /**
     * Also called by deleteEvents and deleteAllEvents once no events remain.
     */
    @Override
    public void deleteAllEndedActivitySegments() {
        try {
            initializeDatabase();
            activitySegmentsTable.deleteAllEndedActivitySegments(database);
        } catch (Exception e) {
            HyperLog.exception(TAG, "deleteAllEndedActivitySegments: " + e.getMessage());
        }
    }

    @Override
    public void deleteAllActivitySegments() {
        try {
            initializeDatabase();
            activitySegmentsTable.deleteAllActivitySegments(database);
        } catch (Exception e) {
            HyperLog.exception(TAG, "deleteAllActivitySegments: " + e.getMessage());
        }
    }

    //Events---------------------------------------------------------------------------------------
    @Override
    public long getEventsTotalCount() {
        initializeDatabase();
        return eventsTable.getTotalCount(database);
    }

    @Override
    public long getEventsCountBeforeTimestamp(@NonNull String recordedAt) {
        initializeDatabase();
        return eventsTable.getCountBeforeTimestamp(database, recordedAt);
    }

    @Override
    public void addEvent(DraneTecEvent draneTecEvent) {
        // No try/catch here, so insert failures reach the caller, unlike in
        // addOrUpdateActivitySegment.
        initializeDatabase();
        eventsTable.addEvent(database, draneTecEvent);
    }

    @Override
    public String getEventLastRecordedAt() {
        try {
            initializeDatabase();
            return eventsTable.getLastRecordedAt(database);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            HyperLog.exception(TAG, "getEventLastRecordedAt: " + e.getMessage());
        }
        return null;
    }

    @Override
    public List<DraneTecEvent> getEvents() {
        try {
            initializeDatabase();
            // Returns null rather than an empty list when the table has no rows, so callers must
            // check for null; the count query runs first, and the full read runs only when rows
            // exist.
            return getEventsTotalCount() > 0 ? eventsTable.getEvents(database) : null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            HyperLog.e(TAG, "getEvents: " + e.getMessage());
        }
        return null;
    }

    @Override
    public List<DraneTecEvent> getEventsBeforeTimestamp(@NonNull String recordedAt) {
        try {
            initializeDatabase();
            // Same null-for-empty rule as getEvents; with rows present, the result for recordedAt
            // comes unchanged from the table method.
            return getEventsTotalCount() > 0 ? eventsTable.getEventsBeforeTimestamp(database, recordedAt) : null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            HyperLog.exception(TAG, "getEventsBeforeTimestamp: " + e.getMessage());
        }
        return null;
    }

    @Override
    public void deleteEvents(List<DraneTecEvent> draneTecEventList) {
        initializeDatabase();
        eventsTable.deleteEvents(database, draneTecEventList);
        // After the given events are removed, a recount of zero triggers removal of ended activity
        // segments. Example: deleting 3 of 5 events leaves 2, so no segments are touched.
        if (getEventsTotalCount() == 0) {
            this.deleteAllEndedActivitySegments();
        }
    }

    @Override
    public void deleteAllEvents() {
        initializeDatabase();
        eventsTable.deleteAllEvents(database);
        // The count is rechecked rather than assumed to be zero, so ended segments go only when
        // the table really ends up empty.
        if (getEventsTotalCount() == 0) {
            this.deleteAllEndedActivitySegments();
        }
    }

}
