package com.sl.driver.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dranetec.lib.SdkTestBase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sl.driver.android.utils.UserPreference;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import standin.dranetec.ApiServer;
import standin.slbackend.BackendServer;

/**
 * Both stand-ins on free loopback ports, with the app's settings pointed at them before NetworkUtil
 * (whose address is a static final) is loaded; plus the few steps every driver-app test takes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DriverAppTestBase {

    static final String PHONE = "9876543210";
    static final String PHONE_NO_ROUTES = "9123456780";

    static BackendServer backend = BackendServer.start(0);
    static final ApiServer api = ApiServer.start(0);

    static {
        System.setProperty("sl.backend.url", backend.baseUrl());
        System.setProperty("dranetec.api.url", "http://127.0.0.1:" + api.port() + "/api/v1/");
    }

    @After
    public void dropSdkSingletons() throws Exception {
        SdkTestBase.dropSdkSingletons();
    }

    Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper (where Volley delivers) until the condition holds, for up to 10 s. */
    static void waitFor(BooleanSupplier condition) {
        waitFor(Duration.ZERO, condition);
    }

    /** The same, letting the main looper's clock run on by the step each round (for timed jobs). */
    static void waitFor(Duration step, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The next activity the given one started, checked to be of the given class. */
    static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return intent;
    }

    /** A driver who logged in earlier: a code asked for and verified on the backend, stored as the app stores it. */
    void loggedInAs(String phone) throws Exception {
        post("registration", "{\"data\":{\"mobile_number\":\"" + phone + "\"}}");
        JsonObject data = post("verification", "{\"data\":{\"mobile_number\":\"" + phone + "\",\"otp\":\""
                + backend.lastCodeSentTo(phone) + "\"}}").getAsJsonObject("data");
        UserPreference.savePhoneNumber(phone, app());
        UserPreference.saveDriverId(data.get("driver_id").getAsString(), app());
        UserPreference.saveName(data.get("name").getAsString(), app());
        UserPreference.saveUserToken(data.get("token").getAsString(), app());
    }

    static JsonObject post(String call, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "index.php/api/" + call).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
