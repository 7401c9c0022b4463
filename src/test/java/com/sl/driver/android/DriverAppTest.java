/*
 * Runs the driver app's screens under Robolectric against the local backend and tracking API
 * servers the base class starts, acting on views as a driver would and then idling the main looper
 * until the screen, the stored preferences or the servers' records show the outcome. Tests that
 * need a logged-in driver call loggedInAs before any screen starts; the others begin with empty
 * preferences, so the app starts logged out. Robolectric only records the activities a screen
 * starts. Each test therefore takes the started Intent with nextStarted and builds the next
 * activity from it by hand. The private helpers read the drawer, the route list and the stop rows,
 * and build a received SMS PDU.
 */
package com.sl.driver.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.dranetec.lib.DraneTec;
import com.dranetec.lib.DraneTecService;
import com.google.gson.JsonObject;
import com.sl.driver.android.utils.UserPreference;
import com.sl.driver.android.view.FullScannerActivity;
import com.sl.driver.android.view.LoginActivity;
import com.sl.driver.android.view.LoginVerificationActivity;
import com.sl.driver.android.view.RouteDetailActivity;
import com.sl.driver.android.view.customviews.CustomDialogBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import me.scanner.stub.ScannerView;
import standin.slbackend.BackendServer;

/** The driver app's jobs, each started from MainActivity as a driver starts the app, then the rules they rest on. */
public class DriverAppTest extends DriverAppTestBase {

    /**
     * Both unknown-token tests compare the toast against this string exactly, newline included.
     */
    private static final String AUTH_FAILED = "Authentication Failed.\nPlease Login.";

    @Test
    public void loggedOutStartPromptsLoginWithSdkFontsAndDensityReady() {
        // Nothing is stored in the preferences, so MainActivity starts as logged out.
        MainActivity main = startMain().get();
        assertTrue(shown(main, R.id.error_container));
        assertEquals("Login", text(main, R.id.no_results_title));
        assertEquals("Login", navItem(main).getTitle());
        assertEquals("Welcome", drawerText(main, R.id.drawer_tv_name));
        // nextStarted consumes the recorded start. The second check below therefore proves that
        // the check-in tap started a new LoginActivity, not the one recorded at startup.
        nextStarted(main, LoginActivity.class);
        main.findViewById(R.id.btn_checkin).performClick();
        nextStarted(main, LoginActivity.class);
        assertEquals("YOUR_DRANETEC_PUBLISHABLE_KEY", DraneTec.getPublishableKey(main));
        assertNotNull(MyApplication.getTypeFaceBold());
        assertNotNull(MyApplication.getTypeFaceRegular());
        assertNotNull(MyApplication.getTypefaceIconFont());
        // The same density bucket is later sent to the backend with each route request, as checked
        // in the no-routes test.
        assertEquals("density_medium", MyApplication.getScreenDensity());
    }

    @Test
    public void loginRefusesEmptyNumberAndShortOrWrongCodeThenLogsIn() {
        // Granted before any screen starts, so the verification screen already holds SMS access
        // when it is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        ActivityController<MainActivity> mainController = startMain();
        // Robolectric does not run the LoginActivity that MainActivity started at launch, so it is
        // built here from the recorded Intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                nextStarted(mainController.get(), LoginActivity.class)).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        // An empty number is refused locally with a toast, and nothing is started.
        assertEquals("Please enter your mobile number", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.et_mobile)).setText(PHONE);
        login.findViewById(R.id.btn_login).performClick();
        // Verification is started for a result, which the test hands back to LoginActivity further
        // down.
        ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(PHONE, forResult.intent.getStringExtra(LoginVerificationActivity.EXTRA_MOBILE));

        LoginVerificationActivity verify = Robolectric.buildActivity(LoginVerificationActivity.class,
                forResult.intent).setup().get();
        assertEquals("+91 " + PHONE, text(verify, R.id.tv_phone));
        // On arrival the verification screen asks the backend to send a code. waitFor idles the
        // looper until the backend has recorded it.
        waitFor(() -> backend.lastCodeSentTo(PHONE) != null);
        JsonObject before = backend.lastRequest();
        verify.findViewById(R.id.tv_resend).performClick();
        // A resend is detected by object identity: any new request replaces the backend's last
        // recorded request object.
        waitFor(() -> backend.lastRequest() != before);
        EditText code = verify.findViewById(R.id.et_enter_code);
        code.setText("123");
        verify.findViewById(R.id.verify_next_text).performClick();
        // Three digits fail a local check: the toast is asserted straight after the click, with no
        // wait for the backend.
        assertEquals("Please enter the valid code", ShadowToast.getTextOfLatestToast());
        code.setText("0000");
        verify.findViewById(R.id.verify_next_text).performClick();
        // Four digits pass the local check but not the backend's, so the test waits for the
        // backend's error toast.
        waitFor(() -> "The verification code is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        code.setText(backend.lastCodeSentTo(PHONE));
        verify.findViewById(R.id.verify_next_text).performClick();
        waitFor(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());

        // Robolectric does not deliver activity results, so the OK result is passed to
        // LoginActivity by hand, which then finishes.
        shadowOf(login).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        // Pausing and resuming makes MainActivity show the driver that verification just stored.
        MainActivity main = mainController.pause().resume().get();
        assertEquals("Logout", navItem(main).getTitle());
        assertEquals("Ravi Kumar", drawerText(main, R.id.drawer_tv_name));
        assertEquals(PHONE, drawerText(main, R.id.drawer_tv_phone));
        // The backend has three routes for PHONE.
        laidOutList(main, 3);
        assertFalse(shown(main, R.id.error_container));
    }

    @Test
    public void codeInAnSmsFromStlineIsVerified() throws Exception {
        // The SMS broadcast comes from the system, which holds BROADCAST_SMS, as the receiver demands.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.BROADCAST_SMS);
        // Built directly with the mobile extra, skipping the login screen.
        LoginVerificationActivity verify = Robolectric.buildActivity(LoginVerificationActivity.class,
                new Intent(app(), LoginVerificationActivity.class)
                        .putExtra(LoginVerificationActivity.EXTRA_MOBILE, PHONE)).setup().get();
        waitFor(() -> backend.lastCodeSentTo(PHONE) != null);
        String code = backend.lastCodeSentTo(PHONE);
        // Sent with the pdus and format extras the platform uses for a received SMS. The app's
        // receiver takes the code from the body and submits it without a tap.
        verify.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("STLINE", "Your STLINE code is " + code)})
                .putExtra("format", "3gpp"));
        waitFor(verify::isFinishing);
        // The code field was filled from the SMS body.
        assertEquals(code, text(verify, R.id.et_enter_code));
        assertTrue(UserPreference.isLoggedIn(app()));
        assertEquals("Ravi Kumar", UserPreference.getName(app()));
    }

    @Test
    public void noRoutesShowsNoTripsFoundAndRetryFetchesAgainWithDensity() throws Exception {
        loggedInAs(PHONE);
        MainActivity main = startMain().get();
        laidOutList(main, 3);
        // The backend now has no routes for the stored driver: the earlier ones go.
        loggedInAs(PHONE_NO_ROUTES);
        // The retry button fetches again with the new stored driver.
        main.findViewById(R.id.start_book_button).performClick();
        waitFor(() -> "No Trips Found".equals(text(main, R.id.no_results_title)));
        assertTrue(shown(main, R.id.error_container));
        // The earlier three rows are cleared, not left on screen.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.list_routes)).getAdapter().getItemCount());
        JsonObject before = backend.lastRequest();
        main.findViewById(R.id.start_book_button).performClick();
        // The wait ends only when a new request has reached the backend and the progress layout is
        // hidden again.
        waitFor(() -> backend.lastRequest() != before && !shown(main, R.id.progress_bar_layout));
        assertEquals("density_medium", backend.lastRequest().get("screen_density").getAsString());
        // Every route request carries the stored token.
        assertEquals(UserPreference.getUserToken(app()), backend.lastRequest().get("token").getAsString());
        assertTrue(shown(main, R.id.error_container));
    }

    @Test
    public void unknownTokenLogsOutAndOpensLogin() {
        UserPreference.savePhoneNumber(PHONE, app());
        // The backend has never issued this token, so the route fetch at startup is rejected.
        UserPreference.saveUserToken("expired", app());
        MainActivity main = startMain().get();
        waitFor(() -> AUTH_FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserPreference.isLoggedIn(app()));
        nextStarted(main, LoginActivity.class);
        assertEquals("Login", text(main, R.id.no_results_title));
    }

    @Test
    public void noConnectionShowsTheNoInternetMessage() throws Exception {
        loggedInAs(PHONE);
        // The port is kept because the backend URL system property is fixed once at class load, so
        // the restarted server must listen on the same port.
        int port = backend.port();
        backend.stop();
        try {
            MainActivity main = startMain().get();
            waitFor(() -> "No Internet Connection".equals(text(main, R.id.no_results_title)));
            assertTrue(shown(main, R.id.error_container));
            assertEquals("Please check your connection and try again.", text(main, R.id.booking_info_text));
        } finally {
            // Restarted in finally because backend is static and shared by every later test in the
            // class.
            backend = BackendServer.start(port);
        }
    }

    @Test
    public void routesAreListedAndATappedRouteShowsItsStopsPickupFirstDropLast() throws Exception {
        loggedInAs(PHONE);
        MainActivity main = startMain().get();
        RecyclerView list = laidOutList(main, 3);
        assertFalse(shown(main, R.id.error_container));
        // Position 2 is the third route.
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Route 503", ((TextView) row.findViewById(R.id.tv_route_name)).getText().toString());
        assertEquals("KA01CD5678 (Ashok Leyland Viking)", ((TextView) row.findViewById(R.id.tv_route_bus)).getText().toString());
        assertEquals("Electronic City - MG Road", ((TextView) row.findViewById(R.id.tv_route_stops)).getText().toString());
        // Tapping the second route opens its detail screen.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        RouteDetailActivity detail = Robolectric.buildActivity(RouteDetailActivity.class,
                nextStarted(main, RouteDetailActivity.class)).setup().get();
        LinearLayout stops = detail.findViewById(R.id.layout_stops);
        assertEquals(3, stops.getChildCount());
        // The first stop is labelled Pickup and the last Drop. A middle row has no kind view, so
        // assertStop expects null for it.
        assertStop(stops.getChildAt(0), "Pickup", "MG Road", "01:00 PM", "(5 Pax)");
        assertStop(stops.getChildAt(1), null, "Indiranagar", "01:20 PM", "(2 Pax)");
        assertStop(stops.getChildAt(2), "Drop", "Whitefield", "02:05 PM", "(0 Pax)");
    }

    @Test
    public void checkInAsksForTheCameraThenScansAndShowsTheAnswer() throws Exception {
        loggedInAs(PHONE);
        MainActivity main = startMain().get();
        main.findViewById(R.id.btn_checkin).performClick();
        // Check-in asks for the camera first because the permission is not yet held.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests, so the test grants the permission and
        // calls the callback itself. Request code 1 is used for check-in, while the location
        // request at startup uses 0.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        FullScannerActivity scanner = Robolectric.buildActivity(FullScannerActivity.class,
                nextStarted(main, FullScannerActivity.class)).setup().get();
        ScannerView scannerView = scanner.findViewById(R.id.scanner_view);
        assertTrue(scannerView.onDecoded("STL-501-0002"));
        // The backend's check-in answer is shown on the scanner screen.
        waitFor(() -> text(scanner, R.id.tv_scan_result).equals("Checked in: Vikram Shetty, seat 7"));
        scannerView.onDecoded("STL-999");
        // A code the backend does not know is reported with the code itself.
        waitFor(() -> text(scanner, R.id.tv_scan_result).equals("Invalid code: STL-999"));
    }

    @Test
    public void checkInWithAnUnknownTokenLogsOutAndOpensLogin() {
        UserPreference.savePhoneNumber(PHONE, app());
        UserPreference.saveUserToken("expired", app());
        // The scanner is opened directly, with the unknown token already stored.
        FullScannerActivity scanner = Robolectric.buildActivity(FullScannerActivity.class).setup().get();
        ((ScannerView) scanner.findViewById(R.id.scanner_view)).onDecoded("STL-501-0001");
        waitFor(scanner::isFinishing);
        assertEquals(AUTH_FAILED, ShadowToast.getTextOfLatestToast());
        assertFalse(UserPreference.isLoggedIn(app()));
        nextStarted(scanner, LoginActivity.class);
    }

    @Test
    public void logoutAsksThenClearsTheDriverAndTheDrawerShowsLogin() throws Exception {
        loggedInAs(PHONE);
        MainActivity main = startMain().get();
        assertEquals("Logout", navItem(main).getTitle());
        main.onNavigationItemSelected(navItem(main));
        // The logout dialog is found under this tag, which is the one MainActivity gives it.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("Enable Locality Services") != null);
        CustomDialogBox dialog = (CustomDialogBox) main.getSupportFragmentManager()
                .findFragmentByTag("Enable Locality Services");
        View view = dialog.getView();
        assertEquals("Are you sure you want to logout", ((TextView) view.findViewById(R.id.tv_dialog_message)).getText().toString());
        // Only yes and no are offered: the neutral button is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.btn_dialog_neutral).getVisibility());
        view.findViewById(R.id.btn_dialog_positive).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("Enable Locality Services") == null);
        assertFalse(UserPreference.isLoggedIn(app()));
        // The phone number is cleared to an empty string, not removed.
        assertEquals("", UserPreference.getPhoneNumber(app()));
        assertEquals("Login", navItem(main).getTitle());
        assertEquals("Welcome", drawerText(main, R.id.drawer_tv_name));
    }

    @Test
    public void trackingCreatesTheDriverOnTheApiSavesItsIdAndSendsLocations() throws Exception {
        loggedInAs(PHONE);
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so the tracking SDK has a location source.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        // Asked once at start; a denial is not asked again when the dialog closes and the screen resumes.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The location request at startup uses request code 0.
        assertEquals(0, asked.requestCode);
        main.onRequestPermissionsResult(0, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        // The same request object shows that closing the dialog and resuming did not ask again
        // after the denial.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(0, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Three results must all hold: the toast, the tracking id the backend recorded for the
        // driver under test, and the id stored in the preferences.
        waitFor(() -> ShadowToast.showedToast("Tracking Started") && backend.trackingIdOf("101") != null
                && !UserPreference.getHyperTrackuserId(app).isEmpty());
        String id = DraneTec.getUserId();
        // The SDK user is created with the driver's phone as its lookup_id.
        assertEquals(PHONE, api.user(id).get("lookup_id").getAsString());
        assertEquals(id, backend.trackingIdOf("101"));
        assertEquals(id, UserPreference.getHyperTrackuserId(app));

        // Android would run the tracking service the SDK started; here the test does.
        Intent service = shadowOf(app).getNextStartedService();
        // Other services may have been started first, so the loop skips past them to the tracking
        // service.
        while (!service.getComponent().getClassName().equals(DraneTecService.class.getName())) {
            service = shadowOf(app).getNextStartedService();
        }
        // Runs onStartCommand with flags 0 and start id 1, as the system would.
        Robolectric.buildService(DraneTecService.class, service).create().startCommand(0, 1);
        // Three fixes at latitudes 12.970, 12.971 and 12.972. After each, the looper clock moves
        // on 6 s so the SDK's timed work can run.
        for (int i = 0; i < 3; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(12.97 + i * 0.001);
            location.setLongitude(77.75);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
        // Each round moves the looper clock on by 20 s. The wait ends when the API's last location
        // is the final fix. GeoJSON stores coordinates as longitude first, so index 1 is latitude:
        // 12.97 + 2 × 0.001 = 12.972, within 1e-6.
        waitFor(Duration.ofSeconds(20), () -> api.user(id).get("last_location").isJsonObject() && Math.abs(api.user(id).getAsJsonObject("last_location")
                .getAsJsonObject("geojson").getAsJsonArray("coordinates").get(1).getAsDouble() - 12.972) < 1e-6);
        // The API recorded more events than the three locations alone.
        assertTrue(api.eventCount() > 3);
    }

    private static MenuItem navItem(MainActivity main) {
        // The title of this drawer item switches between Login and Logout with the login state.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_login_logout);
    }

    private static String drawerText(MainActivity main, int id) {
        return ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(id)).getText().toString();
    }

    /**
     * The test first waits for the adapter to hold the given number of rows. It then measures and
     * lays out the list at 480 by 1600 pixels; without a layout there are no view holders, and
     * findViewHolderForAdapterPosition returns null.
     */
    private static RecyclerView laidOutList(MainActivity main, int rows) {
        RecyclerView list = main.findViewById(R.id.list_routes);
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static void assertStop(View row, String kind, String name, String time, String pax) {
        TextView kindView = row.findViewById(R.id.tv_stop_kind);
        // A missing kind view is read as null, so rows without a label can be matched.
        assertEquals(kind, kindView == null ? null : kindView.getText().toString());
        assertEquals(name, ((TextView) row.findViewById(R.id.tv_stop_name)).getText().toString());
        assertEquals(time, ((TextView) row.findViewById(R.id.tv_arr_time)).getText().toString());
        assertEquals(pax, ((TextView) row.findViewById(R.id.tv_pax)).getText().toString());
    }

    /** A received SMS (3GPP SMS-DELIVER) from an alphanumeric sender, as the radio hands it on. */
    private static byte[] pdu(String sender, String body) throws Exception {
        // The sender and the body are each packed into 7-bit units with the platform's own GSM
        // alphabet.
        byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender);
        byte[] text = GsmAlphabet.stringToGsm7BitPacked(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length is (n × 7 + 3) / 4, the packed sender's size in 4-bit units rounded up. For a
        // six-letter sender: (42 + 3) / 4 = 11.
        out.write(new byte[]{0x00, 0x04, (byte) ((sender.length() * 7 + 3) / 4), (byte) 0xD0});
        // The packed sender is written without its first byte. The packed body below is written
        // whole, leading byte included.
        out.write(address, 1, address.length - 1);
        out.write(new byte[]{0x00, 0x00, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00});
        out.write(text);
        return out.toByteArray();
    }
}
