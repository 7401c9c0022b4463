package com.dranetec.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.activity.ActivityDetector;
import com.dranetec.lib.activity.BaseActivityDetector;
import com.dranetec.lib.activity.MockActivityDetector;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.data.SDKDataManager;
import com.dranetec.lib.databases.SDKDatabaseHelper;
import com.dranetec.lib.health.DeviceHealth;
import com.dranetec.lib.health.HealthDetector;
import com.dranetec.lib.internal.common.network.NetworkManager;
import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.common.util.Utils;
import com.dranetec.lib.internal.transmitter.controls.SDKControls;
import com.dranetec.lib.internal.transmitter.controls.SDKControlsManager;
import com.dranetec.lib.internal.transmitter.controls.UpdateControlsCallback;
import com.dranetec.lib.internal.transmitter.models.DraneTecEvent;
import com.dranetec.lib.internal.transmitter.models.SensorLog;
import com.dranetec.lib.internal.transmitter.models.UserActivity;
import com.dranetec.lib.internal.transmitter.utils.BroadcastManager;
import com.dranetec.lib.listeners.ActivityChangeListener;
import com.dranetec.lib.listeners.ActivityRecognitionUpdateListener;
import com.dranetec.lib.listeners.BroadcastIntentListener;
import com.dranetec.lib.listeners.HealthChangedListener;
import com.dranetec.lib.listeners.LocationChangeListener;
import com.dranetec.lib.listeners.LocationUpdateListener;
import com.dranetec.lib.listeners.SensorChangeListener;
import com.dranetec.lib.listeners.SensorUpdateListener;
import com.dranetec.lib.models.ActivitySegment;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.DraneTecLocation;
import com.dranetec.lib.models.SuccessResponse;
import com.dranetec.lib.models.UnknownActivityReason;

import io.dranetec.smart_scheduler.Job;
import io.dranetec.smart_scheduler.SmartScheduler;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/*
***** WARNING: Changing the order of scheduledJobs using ID's will require migration steps *****
 */

public class CoreManager implements ActivityRecognitionUpdateListener,
        LocationUpdateListener, HealthChangedListener, BroadcastIntentListener,
        SensorUpdateListener, SmartScheduler.JobScheduledCallback {
    private static final String TAG = CoreManager.class.getSimpleName();

    /**
     * Job IDs are handed to SmartScheduler and matched again in onJobScheduled to choose the work
     * to run, so the two values must stay distinct; the same ID is passed every time a job is
     * rescheduled.
     */
    private static final int JOB_ID_POST_DATA = 21;

    private static final int JOB_ID_POST_LOG = 23;
    /**
     * Used for alarms, service starts, local broadcasts and the log shared preferences.
     */
    private Context context;

    /**
     * Created in the constructor with this instance as its HealthChangedListener, then shared with
     * the data manager, service manager and both API services.
     */
    HealthDetector healthDetector;

    SDKDataManager dataManager;
    private UserPreferences userPreferences;
    DraneTecServiceManager serviceManager;
    UserAPIService userAPIService;
    ActionAPIService actionAPIService;

    /**
     * Source of every SDKControls read here; processSDKControlsUpdate writes new controls into it
     * and receives the resulting commands.
     */
    SDKControlsManager controlsManager;

    private SmartScheduler scheduler;

    private BroadcastManager broadcastManager;

    /**
     * Optional app listeners; each stays null until its setter is called, and every callback
     * checks for null before forwarding.
     */
    private ActivityChangeListener activityChangeListener;
    private LocationChangeListener locationChangeListener;
    private SensorChangeListener sensorChangeListener;

    /**
     * Null until initializeActivityDetector runs; each call replaces it with a new mock or real
     * detector.
     */
    BaseActivityDetector activityDetector;

    /**
     * Static, so shared by all instances; starts at 600000 ms (10 minutes) and is overwritten by
     * setLogPushTime before the log job is scheduled.
     */
    private static long LOG_PUSH_TIME = 600000L;

    CoreManager(Context context, UserPreferences userPreferences,
                SmartScheduler smartScheduler, NetworkManager networkManager,
                BroadcastManager broadcastManager, SDKDatabaseHelper sdkDatabaseHelper,
                SDKControlsManager sdkControlsManager) {
        this.context = context;
        this.userPreferences = userPreferences;
        this.scheduler = smartScheduler;
        this.controlsManager = sdkControlsManager;
        this.broadcastManager = broadcastManager;

        // The health detector is built first because the data manager, service manager and both
        // API services take it; the data manager must exist before the API services that receive
        // it.
        this.healthDetector = new HealthDetector(context, userPreferences, this);
        dataManager = new SDKDataManager(this.context, sdkDatabaseHelper, sdkDatabaseHelper,
                networkManager, healthDetector, userPreferences, broadcastManager);
        serviceManager = new DraneTecServiceManager(context, smartScheduler, userPreferences, healthDetector);
        userAPIService = new UserAPIService(context, userPreferences, networkManager,
                dataManager, healthDetector);
        actionAPIService = new ActionAPIService(context,
                userPreferences, networkManager, dataManager, serviceManager,
                healthDetector, broadcastManager);

        // Registered last, because the resumed callback uses userAPIService, which is assigned by
        // this point.
        setApplicationLifecycleCallbacks(context);
    }

    /**
     * Restores a session after startup. If tracking or a mock session is flagged, it recreates the
     * detector and restarts tracking when the static service reference is null or the service is
     * not running. Otherwise, for a known user with pending events, it only schedules the posting
     * job. Log scheduling and the heartbeat are updated in every case.
     */
    void initTrackingSession() {
        if (userPreferences.isTracking() || userPreferences.isMockSession()) {
            initializeActivityDetector();
            boolean isDraneTecServiceRunning = Utils.isMyServiceRunning(context, DraneTecService.class);
            if (DraneTecService.draneTecService == null || !isDraneTecServiceRunning) {
                // DraneTecService is not running while tracking is turned on, Start Tracking!
                if (!isDraneTecServiceRunning) {
                    HyperLog.i(TAG, "DraneTec Service restarted.");
                }
                // Check for SDK IN Active only when debugger is not connected
                if (!Debug.isDebuggerConnected() && userPreferences.getHeartbeat() != null
                        && (System.currentTimeMillis() - userPreferences.getHeartbeat()) > 60000L) {
                    activityDetector.checkForSDKINActive();
                }

                // The tracking flag may already be true here, so startTracking skips session
                // creation and only restarts the service and reschedules jobs.
                startTracking(true);
            }
        } else if (!HTTextUtils.isEmpty(userPreferences.getUserId())) {
            if (dataManager.hasPendingEvents(null)) {
                initPostDataJob();
            }
        }
        // Must run before initPostDeviceLogJob, which reads the static interval this sets.
        setLogPushTime();
        initPostDeviceLogJob(false);
        // Written last, so the next call measures the gap from this moment.
        userPreferences.setHeartbeat(System.currentTimeMillis());
    }

    void setActivityChangeListener(ActivityChangeListener activityChangeListener) {
        this.activityChangeListener = activityChangeListener;
    }

    void setLocationChangeListener(LocationChangeListener locationChangeListener) {
        this.locationChangeListener = locationChangeListener;
    }

    void setSensorChangeListener(SensorChangeListener sensorChangeListener) {
        this.sensorChangeListener = sensorChangeListener;
    }

    /**
     * On a fresh start it sets the tracking flag, opens a new session id, creates the detector,
     * records the start and opens an UNKNOWN activity segment. Then, whether or not tracking was
     * already on, it optionally starts the service with the current controls, saves device health,
     * reschedules the data job and registers the action receiver once. Any exception is logged and
     * swallowed, so callers never see a failure.
     */
    synchronized void startTracking(boolean startService) {
        try {
            // Captured before the flag is flipped, so the !isTracking passed to getSDKControls
            // below is true only when this call started the session.
            boolean isTracking = userPreferences.isTracking();
            if (!isTracking) {
                userPreferences.setIsTracking(true);
                userPreferences.setSessionId(UUID.randomUUID().toString());

                // Runs after setIsTracking(true), because outside a mock session
                // initializeActivityDetector only builds a detector when the tracking flag is set.
                initializeActivityDetector();
                dataManager.onTrackingStartedEvent();

                // Every new session begins with an UNKNOWN segment with reason NO_REASON that
                // starts now, until the detector reports a real activity.
                UserActivity userActivity = new UserActivity(UserActivity.ActivityType.UNKNOWN, 100);
                ActivitySegment unknownActivitySegment = new ActivitySegment(userActivity);
                unknownActivitySegment.setUnknownReason(UnknownActivityReason.NO_REASON);
                unknownActivitySegment.setStartedAt(DateTimeUtility.getCurrentTime());
                /*
                ******* WARNING *******
                Update start and end time if unknown reason is changed
                 */
                dataManager.onActivitySegmentStartedEvent(unknownActivitySegment);

                broadcastManager.userTrackingStartedBroadcast(userPreferences.getUserId());
                HyperLog.i(TAG, "StartTracking for user: " + userPreferences.getUserId() +
                        " | SessionId: " + userPreferences.getSessionId());
            }

            if (startService) {
                // Fetch current SDK Control Options and pass to DraneTecService
                SDKControls sdkControls = controlsManager.getSDKControls(!isTracking);

                // The start-service alarm is re-armed on every service start, cancelling any
                // earlier one first.
                setStartServiceAlarm();
                Intent draneTecServiceIntent = new Intent(context, DraneTecService.class);
                draneTecServiceIntent.putExtra("com.dranetec:SDKControls", sdkControls);
                context.startService(draneTecServiceIntent);
            }
            // Health is saved on every call, including restarts where tracking was already on.
            healthDetector.saveDeviceHealth();

            // Rescheduling here is how batch duration and TTL changes reach the posting job after
            // processSDKControlsUpdate calls back into startTracking.
            initPostDataJob();

            // Assigned, completed and cancelled action broadcasts are routed to mMessageReceiver,
            // registered once however often this runs; stopTracking unregisters it.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dranetec:onActionAssignedIntent");
            intentFilter.addAction("com.dranetec:onActionCompletedIntent");
            intentFilter.addAction("com.dranetec:onActionCancelledIntent");
            if (!isMessageReceiverRegistered) {
                LocalBroadcastManager.getInstance(context).
                        registerReceiver(mMessageReceiver, intentFilter);
                isMessageReceiverRegistered = true;
            }

        } catch (Exception ex) {
            // Errors are only logged; the preference flags set before the failure stay set.
            HyperLog.exception(TAG, "Error in StartTracking for user: " + ex.getMessage());
        }
    }

    /**
     * Switches to the active-mode default controls for 300 seconds. Marking them as from the
     * server makes setSDKControlsForActivityChange keep them until that TTL has run out.
     */
    public void onActionExpectedPlaceGeofenceTriggered() {
        HyperLog.i(TAG, "Action Expected Place Geofence triggered");
        SDKControls activeSdkControls = controlsManager.getActiveModeDefaultSDKControls();
        activeSdkControls.setTtl(300);
        activeSdkControls.setFromServer(true);
        processSDKControlsUpdate(activeSdkControls);
    }

    /**
     * The mock session takes precedence; if neither flag is set, the field keeps whatever detector
     * it already held, possibly null.
     */
    private void initializeActivityDetector() {
        if (userPreferences.isMockSession()) {
            this.activityDetector = new MockActivityDetector(context, userPreferences, dataManager, this);
        } else if (userPreferences.isTracking()) {
            this.activityDetector = new ActivityDetector(context, userPreferences, dataManager, this);
        }
    }

    /**
     * Arms a one-shot alarm that asks DraneTecAlarmReceiver to start the service again. The delay
     * is 10 minutes while the current segment is a STOP and 5 minutes otherwise, for example
     * 600,000 ms after now at a stop.
     */
    void setStartServiceAlarm() {
        try {
            removeStartServiceAlarm();

            Intent alarmIntent = new Intent(context, DraneTecAlarmReceiver.class);
            alarmIntent.setAction("com.dranetec:StartServiceAlarm");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    4, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar calendar = Calendar.getInstance();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Fire start service alarm less often while the user is at a stop
            ActivitySegment activitySegment = userPreferences.getCurrentActivitySegment();
            long triggerAtMillis = calendar.getTimeInMillis();
            // A null current segment falls to the shorter 5-minute delay.
            if (activitySegment != null && activitySegment.getType().equals(UserActivity.ActivityType.STOP)) {
                triggerAtMillis += (10 * 60) * 1000L;
            } else {
                triggerAtMillis += (5 * 60) * 1000L;
            }

            // From M the alarm may fire exactly even in idle mode; KitKat through L get an exact
            // alarm, and older versions the plain set call.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                }
            }
        } catch (Exception e) {
            HyperLog.e(TAG, "Exception occurred while setting alarm for start service: " + e);
        }
    }

    /**
     * Builds a PendingIntent with the same receiver, action and request code 4 as
     * setStartServiceAlarm, so AlarmManager.cancel matches the armed alarm; the PendingIntent
     * itself is then cancelled too.
     */
    private void removeStartServiceAlarm() {
        try {
            Intent alarmIntent = new Intent(context, DraneTecAlarmReceiver.class);
            alarmIntent.setAction("com.dranetec:StartServiceAlarm");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    4, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        } catch (Exception e) {
            HyperLog.e(TAG, "Exception occurred while removeStartServiceAlarm: " + e);
        }
    }


    /**
     * Schedules the event-posting job from the current controls. The batch duration is in seconds
     * and becomes the period in ms; a flex window of a quarter of the period is added only above
     * the active default. For example, 1200 s gives a 1,200,000 ms period and, if that exceeds the
     * default, a 300,000 ms flex. The TTL alarm is then cancelled and, when the controls carry a
     * non-zero TTL, re-armed.
     */
    private void initPostDataJob() {
        SDKControls sdkControls = controlsManager.getSDKControls(false);
        long jobInterval = sdkControls.getBatchDuration();
        Job.Builder builder = new Job.Builder(JOB_ID_POST_DATA, this, "com.dranetec:PostData").
                setPeriodic(jobInterval * 1000L).
                setRequiredNetworkType(0);
        if (jobInterval > SDKControls.ACTIVE_DEFAULT_BATCH_DURATION) {
            long interval = jobInterval / 4;
            long flexDuration = interval * 1000L;
            builder.setFlex(flexDuration);
        }
        scheduler.addJob(builder.build());

        // Set/Remove Alarm based on SDKControls State to get the callback when batchDuration is reset.
        removeBatchDurationTTLAlarm();

        // A null or zero TTL leaves no TTL alarm, so those controls stay in force until something
        // else replaces them.
        if (sdkControls.getTtl() != null && sdkControls.getTtl() != 0)
            setBatchDurationTTLAlarm(sdkControls.getTtl());

    }

    /**
     * Chooses controls once the TTL runs out. At a STOP with server-set controls,
     * setSDKControlsForActivityChange re-evaluates them from the current segment, which is passed
     * as its UserActivity; in every other case, including no segment, the controls manager's
     * TTL-expired controls are applied.
     */
    void onBatchDurationTTLExpired() {

        SDKControls currentSDKControls = controlsManager.getSDKControls(false);
        // Get the current Active SDKControls based on User current Activity Segment
        ActivitySegment activitySegment = userPreferences.getCurrentActivitySegment();
        if (activitySegment != null &&
                UserActivity.ActivityType.STOP.equals(activitySegment.getType()) &&
                currentSDKControls.isFromServer()) {

            // Stop SDK Controls
            setSDKControlsForActivityChange(activitySegment);

        } else {
            // Active SDK Control
            SDKControls sdkControls = controlsManager.getTTLExpiredSDKControls();
            processSDKControlsUpdate(sdkControls);
        }
    }

    /**
     * Arms the one-shot TTL alarm with request code 3 and action SDKControlsTTLAlarm, ttl seconds
     * from now; a TTL of 300 fires 300,000 ms later.
     */
    private void setBatchDurationTTLAlarm(int ttl) {
        try {

            Intent alarmIntent = new Intent(context, DraneTecAlarmReceiver.class);
            alarmIntent.setAction("com.dranetec:SDKControlsTTLAlarm");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    3, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar calendar = Calendar.getInstance();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long triggerAtMillis = calendar.getTimeInMillis() + ttl * 1000;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                }
            }
        } catch (Exception e) {
            HyperLog.e(TAG, "Exception occurred while SDK Controls TTL timeout set Batch Duration: " + e);
        }
    }

    /**
     * Matches the PendingIntent from setBatchDurationTTLAlarm by receiver, action and request code
     * 3 so the pending TTL alarm is cancelled.
     */
    private void removeBatchDurationTTLAlarm() {
        try {
            Intent alarmIntent = new Intent(context, DraneTecAlarmReceiver.class);
            alarmIntent.setAction("com.dranetec:SDKControlsTTLAlarm");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    3, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            HyperLog.e(TAG, "Exception occurred while removeBatchDurationTTLAlarm: " + e);
        }
    }


    /**
     * Ends a session. The service is stopped and health saved even when the tracking flag is
     * already off; only with the flag set does it record the end event, clear session, state and
     * health from preferences, drop pending commands and geofences, unregister the action
     * receiver, reset controls, cancel the stop-mode alarm and broadcast the end. Exceptions are
     * logged and swallowed.
     */
    synchronized void stopTracking() {
        try {
            healthDetector.saveDeviceHealth();

            if (DraneTecService.draneTecService != null) {
                DraneTecService.draneTecService.stopSelfService();
            }

            if (userPreferences.isTracking()) {
                dataManager.onTrackingEndedEvent();

                // Clear UserSessions and UserState
                userPreferences.clearUserSession();
                userPreferences.clearCurrentState();
                userPreferences.clearCurrentDeviceHealth();

                serviceManager.clearPendingCommands();
                serviceManager.removeActionGeofence("");
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
                // Reset so the next startTracking registers the receiver again.
                isMessageReceiverRegistered = false;

                // Reset SDK controls and remove the stop alarm
                controlsManager.clearControls();
                removeAlarmForSDKControlChange();


                broadcastManager.userTrackingEndedBroadcast(userPreferences.getUserId());
                HyperLog.i(TAG, "StopTracking for user: " + userPreferences.getUserId());
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "stopTracking: " + e.getMessage());
        }
    }

    /**
     * Fetches controls from the server and applies them only if their batch duration is not longer
     * than the current one. For example, with a current duration of 300, a new 90 is applied and a
     * new 600 ignored. Fetch errors are ignored and the current controls stay.
     */
    void updateSDKControls(Context mContext, final String userID) {

        userAPIService.fetchSDKControls(mContext, userID, new DraneTecCallback() {
            @Override
            public void onSuccess(@NonNull SuccessResponse response) {
                SDKControls currentControls = controlsManager.getSDKControls(false);
                SDKControls newControls = (SDKControls) response.getResponseObject();

                if (currentControls.getBatchDuration() >= newControls.getBatchDuration()) {

                    // Go-online controls are not flagged as from the server, so the TTL check in
                    // setSDKControlsForActivityChange treats them as replaceable on the next
                    // activity change.
                    if (!newControls.isGoOnlineCommand()) {
                        newControls.setFromServer(true);
                    }

                    // Cancelled before applying so a pending stop-mode alarm cannot replace the
                    // server controls.
                    removeAlarmForSDKControlChange();
                    processSDKControlsUpdate(newControls);
                }
            }

            @Override
            public void onError(@NonNull ErrorResponse errorResponse) {
            }
        });
    }

    /**
     * Hands new controls to the controls manager, which answers with one of three commands. An
     * update restarts tracking while a real or mock session is on, starting the service again only
     * if it has no instance or collection settings changed; flush posts all pending events; go
     * offline ends whichever session is running.
     */
    private void processSDKControlsUpdate(final SDKControls updatedSDKControls) {

        controlsManager.setSDKControls(updatedSDKControls, new UpdateControlsCallback() {
            @Override
            public void onUpdateControlsCommand(boolean shouldUpdateScheduling, boolean shouldUpdateCollection) {

                HyperLog.i(TAG, "on SDK Controls Updated called with controls: " + shouldUpdateCollection +
                        ", resetSchedulingControls: " + shouldUpdateScheduling + " : " + updatedSDKControls);

                if (DraneTec.isTracking() || DraneTec.isMockTracking()) {

                    // boolean for restart DraneTecService
                    boolean startService = (DraneTecService.draneTecService == null) || shouldUpdateCollection;

                    // startTracking also reschedules the data job, so scheduling changes are
                    // applied even when the service is not restarted.
                    startTracking(startService);
                }
            }

            @Override
            public void onFlushDataCommand() {
                dataManager.flushEvents(null);
            }

            @Override
            public void onGoOfflineCommand() {
                HyperLog.i(TAG, "onSDKControlsUpdated: Received Go Offline Command");
                if (DraneTec.isMockTracking()) {
                    DraneTec.stopMockTracking();
                } else if (DraneTec.isTracking()) {
                    DraneTec.stopTracking();
                }
            }
        });
    }

    /**
     * Picks the log upload interval: 10 minutes when the publishable key contains "test", 3 hours
     * (10,800,000 ms) when neither push token is stored, and 24 hours (86,400,000 ms) otherwise.
     * The result goes to the static field read by the log job methods.
     */
    private void setLogPushTime() {

        if (DraneTec.getPublishableKey(context) != null && DraneTec.getPublishableKey(context).contains("test")) {
            // Ten minutes for test keys
            LOG_PUSH_TIME = 10 * 60 * 1000;

        } else if (HTTextUtils.isEmpty(userPreferences.getFcmToken()) && HTTextUtils.isEmpty(userPreferences.getGcmToken())) {
            // Three Hours for No Tokens Keys
            LOG_PUSH_TIME = 3 * 60 * 60 * 1000;
        } else {
            // Twenty-Four Hours for With Tokens Keys
            LOG_PUSH_TIME = 24 * 60 * 60 * 1000;
        }
    }

    /**
     * With createAfterOneInterval true the log job is always added with the full interval, as
     * after a finished upload. With false it is added only when the scheduler has no log job,
     * using the remaining time from lastLogPushTime. The job needs charging and has a flex of a
     * quarter of its period; a 3-hour interval gives a 2,700,000 ms flex.
     */
    private void initPostDeviceLogJob(boolean createAfterOneInterval) {

        long postLogTime = LOG_PUSH_TIME;
        if (!createAfterOneInterval) {
            if (!scheduler.contains(JOB_ID_POST_LOG)) {
                postLogTime = lastLogPushTime();
            } else {
                postLogTime = LOG_PUSH_TIME;
            }
        }

        if (createAfterOneInterval || !scheduler.contains(JOB_ID_POST_LOG)) {
            scheduler.addJob(new Job.Builder(JOB_ID_POST_LOG, this, "com.dranetec:PostDeviceLog").
                    setPeriodic(postLogTime).setRequiresCharging(true).setFlex(postLogTime / 4).
                    setRequiredNetworkType(0).build());
        }
    }

    /**
     * Works out the delay before the next log upload from the stored time of the last one. With no
     * stored time it returns two minutes. If less than one interval has passed it returns the
     * remainder, for example 6 minutes when the interval is 10 and the last push was 4 minutes
     * ago. If a full interval has passed it returns the full interval when no logs are pending,
     * and two minutes when some are.
     */
    private long lastLogPushTime() {
        // Overdue with pending logs: retry in two minutes
        long nextInterval = 2 * 60 * 1000L;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.dranetec:Log", Context.MODE_PRIVATE);
        if (!HTTextUtils.isEmpty(sharedPreferences.getString("com.dranetec:LastLogPushTime", null))) {
            Date logPushTime = DateTimeUtility.getFormattedDate(sharedPreferences.getString("com.dranetec:LastLogPushTime", null));
            Date now = new Date();
            long timeDiff = (now.getTime() - logPushTime.getTime());

            if (timeDiff < LOG_PUSH_TIME) {
                nextInterval = LOG_PUSH_TIME - timeDiff;
            } else if (!HyperLog.hasPendingDeviceLogs()) {
                nextInterval = LOG_PUSH_TIME;
            }

        }
        return nextInterval;
    }

    /**
     * Uploads cached device logs, or reschedules when there are none. With nothing pending it
     * reports success, stamps the time and schedules a full interval. With logs pending during a
     * real or mock session it uploads, stamping and scheduling a full interval on success, or on
     * failure re-adding the job only if it is missing. With logs pending and no session it removes
     * the log job.
     */
    private void postCachedDeviceLogToServer(DraneTecCallback callback) {
        if (userPreferences.isTracking() || userPreferences.isMockSession() || !HyperLog.hasPendingDeviceLogs()) {
            if (!HyperLog.hasPendingDeviceLogs()) {
                if (callback != null)
                    callback.onSuccess(null);
                HyperLog.i(TAG, "No logs available for post.");
                updateLogPushTime();
                initPostDeviceLogJob(true);
            } else {
                DraneTecImpl.getInstance().postCachedDeviceLogToServer(new DraneTecCallback() {
                    @Override
                    public void onSuccess(@NonNull SuccessResponse response) {
                        updateLogPushTime();
                        initPostDeviceLogJob(true);
                    }

                    @Override
                    public void onError(@NonNull ErrorResponse errorResponse) {
                        initPostDeviceLogJob(false);
                    }
                });
            }
        } else {
            scheduler.removeJob(JOB_ID_POST_LOG);
        }
    }

    /**
     * Stores the current time under the same key lastLogPushTime reads; apply writes it
     * asynchronously.
     */
    private void updateLogPushTime() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.dranetec:Log", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.dranetec:LastLogPushTime", DateTimeUtility.getCurrentTime());
        editor.apply();
    }

    /**
     * Runs the work for whichever job fired; a null job or an unknown ID does nothing.
     */
    @Override
    public void onJobScheduled(Context context, Job job) {
        if (job != null) {
            switch (job.getJobId()) {
                case JOB_ID_POST_DATA:
                    dataManager.flushEvents(null);
                    break;
                case JOB_ID_POST_LOG:
                    postCachedDeviceLogToServer(null);
                    break;
            }
        }
    }

    /////////////////////
    // Request callbacks
    /////////////////////

    @Override
    public void onActivityRecognitionUpdate(UserActivity userActivity) {
        // The listener and broadcast also receive null activities, but only a known, non-UNKNOWN
        // activity can change the SDK controls.
        if (activityChangeListener != null)
            activityChangeListener.onActivityChanged(userActivity);

        broadcastManager.userCurrentActivityChange(userActivity, userPreferences.getUserId());

        if (userActivity != null && !UserActivity.ActivityType.UNKNOWN.equals(userActivity.getType())) {
            setSDKControlsForActivityChange(userActivity);
        }
    }

    @Override
    public void onLocationUpdate(Location location, String time) {
        if (locationChangeListener != null) {
            locationChangeListener.onLocationChanged(location, time);
        }

        DraneTecLocation draneTecLocation = new DraneTecLocation(location);

        userPreferences.setCurrentLocation(draneTecLocation);

        broadcastManager.userCurrentLocationBroadcast(draneTecLocation, userPreferences.getUserId());

        SDKControls currentSDKControls = controlsManager.getSDKControls(false);

        // Get the current Active SDKControls based on User current Activity Segment
        ActivitySegment activitySegment = userPreferences.getCurrentActivitySegment();
        if ((currentSDKControls.isGoPassiveCommand() || currentSDKControls.isGoOnlineCommand()) &&
                (activitySegment == null ||
                        UserActivity.ActivityType.STOP.equals(activitySegment.getType()))) {
            return;
        }

        dataManager.onLocationChangedEvent(draneTecLocation);
    }

    @Override
    public void onSensorDataUpdated(SensorLog sensorLog) {
        // Null logs are dropped; every non-null log is forwarded to the sensor listener when one
        // is set.
        if (sensorLog != null) {
            if (sensorChangeListener != null)
                sensorChangeListener.onSensorChanged(sensorLog);
            if (sensorLog.getType() == SensorLog.Type.ACTIVITY_SENSOR_LOG) {

            } else if (sensorLog.getType() == SensorLog.Type.ACCELEROMETER_SENSOR_LOG) {

            } else if (sensorLog.getType() == SensorLog.Type.GYROSCOPE_SENSOR_LOG) {

            } else if (sensorLog.getType() == SensorLog.Type.STEP_COUNTER_SENSOR_LOG) {

            } else if (sensorLog.getType() == SensorLog.Type.STEP_DETECTOR_SENSOR_LOG) {
            }
        }
    }

    @Override
    public void onBroadcastReceived(Intent intent) {
        // Broadcasts are handled only while the tracking flag is set. Health is saved before
        // dispatch, after the previous location state is read.
        if (userPreferences.isTracking()) {

            final boolean lastKnownLocationEnabledState =
                    healthDetector.lastKnownLocationEnabledState();
            healthDetector.saveDeviceHealth();

            // Health has already been saved by now, even for an intent without an action.
            if (intent != null && intent.getAction() != null) {
                handleBroadcastReceived(context, intent, lastKnownLocationEnabledState);
            }
        }
    }

    @Override
    public void onHealthChanged(DeviceHealth deviceHealth) {
        if (userPreferences.isTracking() && deviceHealth != null && !deviceHealth.isEmpty()) {
            // Check for Unknown Activity Segment
            if (activityDetector != null) {
                activityDetector.checkUnknownActivitySegment(deviceHealth);
            }

            DraneTecEvent draneTecEvent = new DraneTecEvent().
                    setUserSessionData(userPreferences,
                            Utils.getDeviceId(context));

            if (deviceHealth != null && deviceHealth.locationHealth != null) {
                this.userPreferences.setCurrentLocationHealth(deviceHealth.locationHealth);
                draneTecEvent.setEventType("health.location.changed");
                draneTecEvent.setDeviceHealth(deviceHealth.locationHealth);
            }

            if (deviceHealth != null && deviceHealth.radioHealth != null) {
                this.userPreferences.setCurrentRadioHealth(deviceHealth.radioHealth);
                draneTecEvent.setEventType("health.radio.changed");
                draneTecEvent.setDeviceHealth(deviceHealth.radioHealth);
            }

            if (deviceHealth != null && deviceHealth.powerHealth != null) {
                this.userPreferences.setCurrentPowerHealth(deviceHealth.powerHealth);
                draneTecEvent.setEventType("health.power.changed");
                draneTecEvent.setDeviceHealth(deviceHealth.powerHealth);
            }

            if (deviceHealth != null && deviceHealth.deviceInfoHealth != null) {
                this.userPreferences.setCurrentDeviceInfoHealth(deviceHealth.deviceInfoHealth);
                draneTecEvent.setEventType("health.info.changed");
                draneTecEvent.setDeviceHealth(deviceHealth.deviceInfoHealth);
            }

            dataManager.onHealthChangedEvent(draneTecEvent);

        }
    }

    /**
     * Dispatches on the action: boot starts the boot service, the two power-off actions mark the
     * device off, and a location provider change goes to the settings handler; other actions are
     * ignored.
     */
    private void handleBroadcastReceived(Context context, @NonNull Intent intent,
                                         boolean lastKnownLocationEnabledState) {

        // The previous enabled state was captured before health was saved.
        // handleLocationSettingsChangedIntent acts only on a change from disabled to enabled.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            HyperLog.i(TAG, "handleDevicePoweredOnIntent called");
            handleDevicePoweredOnIntent(context);

        } else if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
            HyperLog.i(TAG, "handleDevicePoweredOffIntent called");
            handleDevicePoweredOffIntent(true);

        } else if (intent.getAction().equals("android.intent.action.QUICKBOOT_POWEROFF")) {
            HyperLog.i(TAG, "handleDevicePoweredOffIntent called");
            handleDevicePoweredOffIntent(false);

        } else if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            handleLocationSettingsChangedIntent(context, lastKnownLocationEnabledState);
        }
    }

    // device boot completed: initiate tracking if tracking was previously initiated
    private void handleDevicePoweredOnIntent(Context context) {
        // Boot is handled by starting BootReceiverService, not by restarting tracking here.
        Intent startDraneTecServiceIntent = new Intent(context, BootReceiverService.class);
        context.startService(startDraneTecServiceIntent);
    }

    // device shutdown / restart: create gap
    private void handleDevicePoweredOffIntent(boolean shutdown) {

        UserActivity userActivity = new UserActivity(UserActivity.ActivityType.UNKNOWN, 100);
        /*
        ******* WARNING *******
        Update start and end time if unknown reason is changed
         */
        activityDetector.startDetectedActivity(null, userActivity, UnknownActivityReason.DEVICE_OFF);

        if (DraneTecService.draneTecService != null) {
            DraneTecService.draneTecService.stopSelfService();
        }
    }

    // location settings changed
    private void handleLocationSettingsChangedIntent(Context context, Boolean
            lastKnownLocationEnabledState) {
        if (DraneTecUtils.isLocationEnabled(context)) {

            if (!lastKnownLocationEnabledState) {
                // Location Settings was disabled earlier
                HyperLog.i(TAG, "Location Settings enabled");
                startTracking(true);
            }
        } else {
            HyperLog.i(TAG, "Location Settings disabled");
            userPreferences.clearCurrentState();

            dataManager.flushEvents(null);
        }
    }

    /**
     * Expects a non-null segment; it is stamped with the current time as its end and reported as
     * ended.
     */
    void endDeviceOffActivitySegment(ActivitySegment activitySegment) {
        activitySegment.setEndedAt(DateTimeUtility.getCurrentTime());
        dataManager.onActivitySegmentEndedEvent(activitySegment);
    }

    /**
     * Replaces the current controls with aggressive-mode controls at a 90 s batch unless
     * server-set controls with a TTL are still within it. Elapsed seconds come from the controls'
     * stored start time; with a TTL of 300, controls started 200 s ago are kept and at 300 s they
     * are replaced. After a switch, a STOP arms the stop-mode alarm and any other activity cancels
     * it.
     */
    private void setSDKControlsForActivityChange(UserActivity userActivity) {

        SDKControls currentSDKControls = controlsManager.getSDKControls(false);
        if (currentSDKControls != null) {
            // Check if ttl set by action is expired
            Date sdkControlsStartedAt = DateTimeUtility.getFormattedDate(currentSDKControls.getStartedAt());
            if (currentSDKControls != null && (!currentSDKControls.isFromServer()
                    || currentSDKControls.getTtl() == null ||
                    ((System.currentTimeMillis() - sdkControlsStartedAt.getTime()) / 1000) >= currentSDKControls.getTtl())) {
                SDKControls sdkControls = controlsManager.getAggressiveModeSDKControls();

                sdkControls.setBatchDuration(90);
                processSDKControlsUpdate(sdkControls);

                if (UserActivity.ActivityType.STOP.equals(userActivity.getType())) {
                    long alarmDuration = getAlarmDurationForStopStarts(sdkControls.getNumberOfUpdates(), sdkControls.getMaxDuration());
                    setAlarmForSDKControlChange(alarmDuration);
                } else {
                    removeAlarmForSDKControlChange();
                }
            }
        }
    }

    /**
     * Halves maxDuration once per update and rounds to minutes; maxDuration 60 with 3 updates
     * gives 60 / 8 = 7.5, rounded to 8.
     */
    private long getAlarmDurationForStopStarts(int numberOfUpdates, int maxDuration) {
        return Math.round(maxDuration / (Math.pow(2, numberOfUpdates)));
    }

    /**
     * Arms the one-shot stop-mode alarm, request code 5, after at least 5 minutes; 8 minutes fires
     * 480,000 ms from now and 3 is raised to 5. The clamped minutes travel as the
     * interval_duration extra, so the alarm carries the interval it was set with.
     */
    private void setAlarmForSDKControlChange(long minutes) {
        try {

            removeAlarmForSDKControlChange();
            minutes = Math.max(minutes, 5);
            Intent alarmIntent = new Intent(context, DraneTecAlarmReceiver.class);
            alarmIntent.setAction("com.dranetec:StopSDKControlsAlarm");
            alarmIntent.putExtra("interval_duration", minutes);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    5, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar calendar = Calendar.getInstance();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long triggerAtMillis = calendar.getTimeInMillis() + minutes * 60 * 1000;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                }
            }
        } catch (Exception e) {
            HyperLog.e(TAG, "Exception occurred while setting alarm for SDK Controls at stop: " + e);
        }
    }

    /**
     * Same receiver, action and request code 5 as setAlarmForSDKControlChange, so the cancel
     * matches; the PendingIntent is cancelled as well.
     */
    private void removeAlarmForSDKControlChange() {
        try {
            Intent alarmIntent = new Intent(context, DraneTecAlarmReceiver.class);
            alarmIntent.setAction("com.dranetec:StopSDKControlsAlarm");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    5, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        } catch (Exception e) {
            HyperLog.e(TAG, "Exception occurred while remove alarm for SDK Controls at stop: " + e);
        }
    }

    /**
     * Runs when the stop-mode alarm fires. With no real or mock session the alarm is cancelled. At
     * a STOP it reapplies aggressive controls at a 90 s batch and re-arms the alarm with the
     * doubled interval, so 8 minutes becomes 16, 32 and so on up to maxDuration, and the 5-minute
     * floor in setAlarmForSDKControlChange still applies. An interval of -1, no segment or a
     * non-STOP segment returns without re-arming, which ends the chain.
     */
    void SDKControlsChangedAlarmInvoked(long originalIntervalDuration) {

        if (!userPreferences.isTracking() && !userPreferences.isMockSession()) {
            removeAlarmForSDKControlChange();
            return;
        }

        // Get the current Active SDKControls based on User current Activity Segment
        ActivitySegment activitySegment = userPreferences.getCurrentActivitySegment();
        if (originalIntervalDuration == -1 || activitySegment == null ||
                (!UserActivity.ActivityType.STOP.equals(activitySegment.getType()))) {
            return;
        }

        SDKControls sdkControls = controlsManager.getAggressiveModeSDKControls();

        sdkControls.setBatchDuration(90);
        processSDKControlsUpdate(sdkControls);

        // Double the interval, capped at the max duration
        setAlarmForSDKControlChange(Math.min(originalIntervalDuration * 2, sdkControls.getMaxDuration()));
    }

    /**
     * Registers on the application context, so the registration token is posted each time any
     * activity of the app resumes. A null context is skipped, and a failed cast or registration is
     * only logged.
     */
    private void setApplicationLifecycleCallbacks(Context context) {
        if (context != null) {
            try {
                Application application = (Application) context.getApplicationContext();
                application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                    }

                    @Override
                    public void onActivityStarted(Activity activity) {

                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        userAPIService.postRegistrationToken();
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {

                    }

                    @Override
                    public void onActivityStopped(Activity activity) {

                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {

                    }
                });
            } catch (Exception e) {
                HyperLog.exception(TAG, "setApplicationLifecycleCallbacks: " + e.getMessage());
            }
        }
    }

    /**
     * Guards against registering mMessageReceiver twice; startTracking sets it and stopTracking
     * clears it. Field initializers run before the constructor body, so this is already false when
     * construction begins.
     */
    private boolean isMessageReceiverRegistered = false;

    /**
     * Handles the action broadcasts registered in startTracking. An assigned action switches to
     * the active-mode defaults flagged as from the server with a 300 s TTL. A completed or
     * cancelled action removes the geofence for the ActionID extra and leaves the controls
     * unchanged.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {

                SDKControls sdkControls = null;
                if (intent.getAction().equals("com.dranetec:onActionAssignedIntent")) {
                    HyperLog.i(TAG, "Action Assigned broadcast received");
                    // On Action Assigned switch to the active mode SDKControls
                    sdkControls = controlsManager.getActiveModeDefaultSDKControls();
                    sdkControls.setFromServer(true);
                    sdkControls.setTtl(300);

                } else if (intent.getAction().equals("com.dranetec:onActionCompletedIntent") ||
                        intent.getAction().equals("com.dranetec:onActionCancelledIntent")) {
                    HyperLog.i(TAG, "Action Completed broadcast received");
                    String actionId = intent.getStringExtra("com.dranetec:ActionID");
                    serviceManager.removeActionGeofence(actionId);
                }

                if (sdkControls != null) {
                    processSDKControlsUpdate(sdkControls);
                }
            }
        }
    };

}
