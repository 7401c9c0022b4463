package com.dranetec.lib;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.databases.SDKDatabaseHelper;
import com.dranetec.lib.internal.common.util.UserPreferencesImpl;
import com.dranetec.lib.internal.transmitter.models.DraneTecEvent;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.SuccessResponse;
import com.dranetec.lib.models.User;
import com.dranetec.lib.models.UserParams;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.dranetec.smart_scheduler.SmartScheduler;
import standin.dranetec.ApiServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Common set-up of the SDK tests: the DraneTec API stand-in on a free loopback port with the SDK
 * pointed at it, location permission granted and location on, and the SDK's singletons cleared
 * (they outlive a test in Robolectric's sandbox).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    static {
        // A phone's HttpURLConnection sends PATCH (updateUser, updateAction); the desktop JVM's
        // refuses it unless it is in its list of methods.
        try {
            Class.forName("java.net.HttpURLConnection", true, null);
            Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
            Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            Object base = unsafe.staticFieldBase(methods);
            long offset = unsafe.staticFieldOffset(methods);
            String[] known = (String[]) unsafe.getObject(base, offset);
            String[] withPatch = java.util.Arrays.copyOf(known, known.length + 1);
            withPatch[known.length] = "PATCH";
            unsafe.putObject(base, offset, withPatch);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected ApiServer api;
    protected Application app;
    protected LocationManager locationManager;

    @Before
    public void setUpSdk() throws Exception {
        api = ApiServer.start(0);
        System.setProperty("dranetec.api.url", "http://127.0.0.1:" + api.port() + "/api/v1/");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        dropSdkSingletons();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * The SDK keeps what it built on a test's application in statics that outlive the test in
     * Robolectric's sandbox: drop them, so that the next test builds its own.
     */
    public static void dropSdkSingletons() throws Exception {
        clear(DraneTecImpl.class, "draneTecImpl");
        clear(DraneTec.class, "consumerClient");
        clear(UserPreferencesImpl.class, "sInstance");
        Field helper = SDKDatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        if (helper.get(null) != null)
            ((SDKDatabaseHelper) helper.get(null)).close();
        helper.set(null, null);
        clear(SmartScheduler.class, "instance");
        clear(LocalBroadcastManager.class, "mInstance");
        DraneTecService.draneTecService = null;
        HyperLog.deleteLogs(HyperLog.getDeviceLogsAsStringList().size());
    }

    private static void clear(Class<?> owner, String field) throws Exception {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (NoSuchFieldException ignored) {
        }
    }

    /** Initializes the SDK and makes a new user of the stand-in (by lookup id) the SDK's user. */
    protected User initializeWithUser(String lookupId) {
        DraneTec.initialize(app, "pk_test_sl_driver");
        Answer answer = new Answer();
        DraneTec.getOrCreateUser(new UserParams().setName("Driver " + lookupId).setPhone(lookupId).setLookupId(lookupId), answer);
        await(answer);
        assertNotNull(answer.error == null ? "" : answer.error.getErrorMessage(), answer.success);
        return (User) answer.success.getResponseObject();
    }

    /** Starts tracking and runs the DraneTecService it started, as Android would. */
    protected void startTrackingWithService() {
        Answer answer = new Answer();
        DraneTec.startTracking(answer);
        assertNotNull(answer.error == null ? "no answer" : answer.error.getErrorMessage(), answer.success);
        runStartedService(DraneTecService.class);
    }

    /** Runs the last start of this service that the SDK asked for; fails when there was none. */
    protected <T extends android.app.Service> T runStartedService(Class<T> serviceClass) {
        Intent intent = null;
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (serviceClass.getName().equals(next.getComponent().getClassName()))
                intent = next;
        }
        assertNotNull(serviceClass.getSimpleName() + " not started", intent);
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    protected boolean wasStarted(Class<?> serviceClass) {
        Intent next;
        boolean started = false;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            started |= serviceClass.getName().equals(next.getComponent().getClassName());
        }
        return started;
    }

    /** A GPS fix at this point, fed to the platform's location shadow. */
    protected void feedLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    /** How many of the SDK's kept log lines contain this text. */
    protected int logged(String text) {
        int count = 0;
        for (String line : HyperLog.getDeviceLogsAsStringList())
            if (line.contains(text))
                count++;
        return count;
    }

    /**
     * Waits until both answers to an assigned action have come: the assigned broadcast (active
     * mode for 300 s) and the SDK controls that starting tracking fetched.
     */
    protected void awaitAssignedControls() {
        waitUntil(() -> logged("Action Assigned broadcast received") > 0 && logged("Updated SDK controls") > 0);
    }

    /** The types of the events stored on the device, not yet posted. */
    protected List<String> storedEventTypes() {
        List<String> types = new ArrayList<>();
        List<DraneTecEvent> events = SDKDatabaseHelper.getInstance(app).getEvents();
        if (events != null) {
            for (DraneTecEvent event : events)
                types.add(event.getEventType());
        }
        return types;
    }

    /** Waits (delivering Volley's answers on the main looper) until every stored event is posted. */
    protected void awaitEventsPosted() {
        waitUntil(() -> storedEventTypes().isEmpty());
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected void waitUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.nanoTime() > end)
                fail("condition not met in 10 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected Answer await(Answer answer) {
        waitUntil(() -> answer.success != null || answer.error != null);
        return answer;
    }

    /** A callback that keeps what it hears. */
    protected static class Answer extends DraneTecCallback {
        volatile SuccessResponse success;
        volatile ErrorResponse error;

        @Override
        public void onSuccess(@NonNull SuccessResponse response) {
            success = response;
        }

        @Override
        public void onError(@NonNull ErrorResponse errorResponse) {
            error = errorResponse;
        }
    }
}
