/*
 * Shows the logged-in driver's routes for the day in a list, with a navigation drawer for login
 * and logout and a button that opens the QR scanner. onCreate wires up the views, then either
 * opens the login screen or runs the location checks and fetches the routes. onResume refreshes
 * the drawer through switchLoginLogoutButton, which runs the same checks once after a new login,
 * guarded by the loggedInSetUp flag. The location chain goes from permission to location services,
 * then to a DraneTec user (created when no id is stored, with its id saved to the backend and to
 * preferences), then to tracking; permission and activity results re-enter
 * checkForLocationSettings to continue it. Each route fetch replaces allRouteList, rebuilds the
 * adapter and switches between the list, the progress overlay and the shared error panel.
 */
package com.sl.driver.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dranetec.lib.DraneTec;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.SuccessResponse;
import com.dranetec.lib.models.User;
import com.dranetec.lib.models.UserParams;
import com.sl.driver.android.model.Route;
import com.sl.driver.android.network.NetworkUtil;
import com.sl.driver.android.utils.UserPreference;
import com.sl.driver.android.utils.Utilties;
import com.sl.driver.android.view.FullScannerActivity;
import com.sl.driver.android.view.LoginActivity;
import com.sl.driver.android.view.RouteDetailActivity;
import com.sl.driver.android.view.adapter.AdapterRoutes;
import com.sl.driver.android.view.customviews.CustomDialogBox;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        AdapterRoutes.ClickListener {
    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult matches it and
     * starts the scanner when the permission is granted.
     */
    private final static int ZBAR_CAMERA_PERMISSION = 1;

    /**
     * Backing list for the route adapter. fetchRoutes replaces this reference with each parsed
     * response rather than filling it, so the adapter built in onCreate only ever holds the
     * initial empty list.
     */
    private ArrayList<Route> allRouteList = new ArrayList<>();

    private NavigationView navigationView;

    private RecyclerView routeListView;
    private TextView welcomeTextView;
    private TextView phoneNumberTextView;
    /**
     * Rebuilt on each successful fetch, because the list it wraps is replaced, not mutated.
     */
    private AdapterRoutes mAdapter;
    private View progressBarLayout;
    /**
     * Shared error and empty panel. fetchRoutes and launchLoginScreen reuse it with their own
     * title and message texts, and retryButton inside it reruns fetchRoutes.
     */
    private View errorLayout;
    private TextView errorTitleView;
    private TextView errorMessageView;
    /**
     * Drawer item whose title and icon switch between Login and Logout in switchLoginLogoutButton.
     * onNavigationItemSelected picks its action from the stored login state, not from the title.
     */
    private MenuItem navLoginLogout;
    private View retryButton;
    /**
     * Whether the location checks and the routes have run for the driver now logged in; a resume
     * after a login runs them once.
     */
    private boolean loggedInSetUp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Current Duty");
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        progressBarLayout = findViewById(R.id.progress_bar_layout);
        errorLayout = findViewById(R.id.error_container);
        errorTitleView = findViewById(R.id.no_results_title);
        errorMessageView = findViewById(R.id.booking_info_text);
        retryButton = findViewById(R.id.start_book_button);
        // Retry goes through fetchRoutes, which itself sends a logged-out user back to the login
        // screen.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchRoutes();
            }
        });


        routeListView = findViewById(R.id.list_routes);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        routeListView.setLayoutManager(mLayoutManager);

        routeListView.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new AdapterRoutes(allRouteList, this);
        routeListView.setAdapter(mAdapter);

        navigationView = findViewById(R.id.nav_view);

        // The menu item and the header views are looked up once here so switchLoginLogoutButton
        // can update them on every resume.
        navLoginLogout = navigationView.getMenu()
                .findItem(R.id.nav_login_logout);

        View headerView = navigationView.getHeaderView(0);
        welcomeTextView = headerView.findViewById(R.id.drawer_tv_name);
        phoneNumberTextView = headerView.findViewById(R.id.drawer_tv_phone);


        navigationView.setNavigationItemSelectedListener(this);

        findViewById(R.id.btn_checkin).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchBarcodeScanActivity();
                    }
                }
        );


        // Setting loggedInSetUp here stops the onResume that follows onCreate from running the
        // location checks and the route fetch a second time.
        if (UserPreference.isLoggedIn(this)) {
            loggedInSetUp = true;
            checkForLocationSettings();
            fetchRoutes();
        } else {
            launchLoginScreen();
        }
    }

    /**
     * The drawer is refreshed on every resume so a login finished in LoginActivity shows up on
     * return, with its location checks and routes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        switchLoginLogoutButton();
    }

    /**
     * Moves the location chain forward one step at a time. Without permission it only asks for it
     * and returns, and onRequestPermissionsResult calls back in after a grant. With permission it
     * asks for location services if they are off, then either creates the DraneTec user when no id
     * is stored or starts tracking. The services request does not stop the rest, so the tracker
     * login or tracking start runs while that prompt may still be showing.
     */
    private void checkForLocationSettings() {
        if (!DraneTec.checkLocationPermission(this)) {
            DraneTec.requestPermissions(this);
        } else {
            if (!DraneTec.checkLocationServices(this)) {
                DraneTec.requestLocationServices(this);
            }
             // An empty stored id means no tracker user has been saved yet; attemptDraneTecLogin
             // creates one, saves it and then starts tracking.
             if (TextUtils.isEmpty(UserPreference.getHyperTrackuserId(this))) {
                attemptDraneTecLogin();
            } else {
                Log.d("Arjun", "Dranetec User Id " + UserPreference.getHyperTrackuserId(this));
                startTracking();
            }
        }
    }

    /**
     * Opens the scanner only when the driver is logged in and the camera permission is granted.
     * Otherwise it opens login, or asks for the permission with ZBAR_CAMERA_PERMISSION and leaves
     * onRequestPermissionsResult to start the scanner on a grant.
     */
    public void launchBarcodeScanActivity() {
        if (!UserPreference.isLoggedIn(this)) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, ZBAR_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(this, FullScannerActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array counts as a denial in both cases.
        switch (requestCode) {
            // Code 0 is handled as the location permission answer. A grant reruns
            // checkForLocationSettings, which then goes on to the services check and the tracker
            // user.
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkForLocationSettings();
                } else {
                    Toast.makeText(this, "Location Permission denied.", Toast.LENGTH_SHORT).show();
                }
                break;
            case ZBAR_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, FullScannerActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is handled as the location services prompt. RESULT_OK reruns the chain,
        // and because startTracking checks isTracking, running it again does not start tracking
        // twice.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                checkForLocationSettings();
            } else {
                Toast.makeText(this, "Enable Location Services request denied.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Gets or creates the DraneTec user from the stored name, with the stored phone number used as
     * both phone and lookup id. On success the user id is sent to the backend and tracking starts;
     * a null user does neither. The progress overlay is hidden in both callbacks.
     */
    private void attemptDraneTecLogin() {
        Log.d("Arjun", "In attemptDraneTecLogin");

        showProgressBar();
        UserParams userParams =
                new UserParams().setName(UserPreference.getName(this)).setPhone(UserPreference.getPhoneNumber(this))
                        .setLookupId(UserPreference.getPhoneNumber(this));
        DraneTec.getOrCreateUser(userParams, new DraneTecCallback() {
            @Override
            public void onSuccess(@NonNull SuccessResponse successResponse) {
                hideProgressBar();
                User user = (User) successResponse.getResponseObject();
                if (user != null) {
                    saveDraneTecUserID(user.getId());
                    startTracking();
                }

            }

            @Override
            public void onError(@NonNull ErrorResponse errorResponse) {
                hideProgressBar();
                Toast.makeText(MainActivity.this, "Dranetec Login Failed " + errorResponse.getErrorMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the tracker id to the backend and stores it locally only when the response carries no
     * error. Until a save succeeds, checkForLocationSettings keeps taking the attemptDraneTecLogin
     * path. An invalid-token code logs the driver out and opens login, other codes show the server
     * message, and a parsing exception or a network failure shows a generic toast.
     */
    private void saveDraneTecUserID(final String id) {

        NetworkUtil.saveDraneTecUserID(this, id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // org.json isNull is true both when the key is absent and when it holds JSON null,
                // so either case counts as success.
                if (response != null && response.isNull("error")) {

                    Utilties.showToastWithMessage("Tracking ID saved successfully", MainActivity.this);

                    UserPreference.saveDraneTecUserId(id, MainActivity.this);

                } else {
                    // A missing error object, a missing code or a null response all throw here and
                    // end in the generic toast.
                    try {

                        if (response.getJSONObject("error").getString("code").equalsIgnoreCase(NetworkUtil.ERROR_CODE_INVALID_TOKEN)) {

                            Utilties.doLogout(MainActivity.this);

                            Utilties.showToastWithMessage("Authentication Failed.\nPlease Login.", MainActivity.this);

                            launchLoginScreen();

                        } else {

                            Utilties.showToastWithMessage(response.getJSONObject("error").getString
                                    ("message"), MainActivity.this);
                        }
                    } catch (Exception e) {
                        Utilties.showToastWithMessage("Tracking ID could not be saved", MainActivity.this);
                    }


                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utilties.showToastWithMessage("Tracking ID could not be saved", MainActivity.this);
            }
        });


    }

    /**
     * The isTracking guard makes repeated calls no-ops while tracking is running, as when a
     * location services result reruns the checks.
     */
    private void startTracking() {
        if (!DraneTec.isTracking()) {
            Log.d("Arjun", "In startTracking");
            showProgressBar();
            // The overlay stays up until either callback runs. A failure shows the login-failed
            // string followed by the error message.
            DraneTec.startTracking(new DraneTecCallback() {
                @Override
                public void onSuccess(@NonNull SuccessResponse successResponse) {
                    hideProgressBar();
                    Toast.makeText(MainActivity.this, "Tracking Started", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(@NonNull ErrorResponse errorResponse) {
                    hideProgressBar();
                    Toast.makeText(MainActivity.this, getString(R.string.dranetec_login_failed) + " " + errorResponse.getErrorMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * While logged in after a login that has not been set up yet, this also runs the location checks
     * and fetches the routes; the resume right after onCreate and one after a denied request skip them.
     */
    private void switchLoginLogoutButton() {
        if (UserPreference.isLoggedIn(this)) {
            navLoginLogout.setTitle("Logout");
            navLoginLogout.setIcon(R.drawable.ic_logout);
            welcomeTextView.setText(UserPreference.getName(this));
            phoneNumberTextView.setVisibility(View.VISIBLE);
            phoneNumberTextView
                    .setText(UserPreference.getPhoneNumber(this));
            if (!loggedInSetUp) {
                loggedInSetUp = true;
                checkForLocationSettings();
                fetchRoutes();
            }
        } else {
            // Clearing the flag on logout makes the first resume after the next login run the
            // setup again.
            loggedInSetUp = false;
            navLoginLogout.setTitle("Login");
            navLoginLogout.setIcon(R.drawable.ic_login);
            welcomeTextView.setText(getString(R.string.str_welcome));
            phoneNumberTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The tracker calls and the route fetch all share this one overlay, so whichever callback
     * finishes first hides it for every request.
     */
    private void showProgressBar() {
        progressBarLayout.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBarLayout.setVisibility(View.GONE);
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Only the login and logout item has an action. Every other item still closes the drawer
        // and is reported as handled.
        if (item.getItemId() == R.id.nav_login_logout) {
            if (UserPreference.isLoggedIn(this)) {
                // Logout asks for confirmation first. On Yes the stored session is cleared and the
                // drawer is refreshed at once, which also resets loggedInSetUp.
                CustomDialogBox customDialogBox = new CustomDialogBox();
                customDialogBox.setDialogListener(new CustomDialogBox.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        Utilties.doLogout(MainActivity.this);
                        switchLoginLogoutButton();
                        dialog.dismiss();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        dialog.dismiss();
                    }

                    // The neutral callback is empty, so that choice has no effect.
                    @Override
                    public void onDialogNeutralClick(DialogFragment dialog) {

                    }
                });
                Bundle args = new Bundle();
                args.putString("title", "Logout");
                args.putString("message", "Are you sure you want to logout");
                args.putString("icon", getString(R.string.icon_off));
                args.putString("positive", "Yes");
                args.putString("negative", "No");
                args.putString("neutral", null);
                customDialogBox
                        .setArguments(args);
                customDialogBox
                        .show(getSupportFragmentManager(), "Enable Locality Services");

            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Loads the driver's routes. A logged-out user is sent to login instead; otherwise the error
     * panel is hidden and the progress overlay shows until the response arrives. A response with
     * no error is parsed with Gson from its data array into a new list, and an empty list or any
     * parse failure shows the no-trips panel. An error response logs the driver out on an invalid
     * token or shows the no-routes panel otherwise, and a Volley failure shows the no-connection
     * texts.
     */
    private void fetchRoutes() {
        if (!UserPreference.isLoggedIn(this)) {
            launchLoginScreen();
        } else {
            progressBarLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            NetworkUtil.getRoutes(MainActivity.this, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject routeResponse) {

                    progressBarLayout.setVisibility(View.GONE);
                    if (routeResponse != null && routeResponse.isNull("error")) {

                        try {
                            // getJSONArray throws when data is missing or is not an array. That
                            // lands in the catch, which shows the same no-trips panel as an empty
                            // list.
                            JSONArray routesArray = routeResponse.getJSONArray("data");

                            Gson gson = new Gson();
                            allRouteList = gson.fromJson(routesArray.toString(), new TypeToken<ArrayList<Route>>() {
                            }.getType());

                            System.out.println(allRouteList.size());
                            // A new adapter is built because allRouteList was replaced. An empty
                            // list also shows the empty-state text and retry button.
                            mAdapter = new AdapterRoutes(allRouteList, MainActivity.this);
                            routeListView.setAdapter(mAdapter);
                            if (allRouteList.isEmpty()) {

                                errorLayout.setVisibility(View.VISIBLE);
                                errorTitleView
                                        .setText("No Trips Found");
                                errorMessageView
                                        .setText
                                                ("You are not having any trips for today");
                                retryButton.setVisibility(View.VISIBLE);
                            }

                        } catch (Exception e) {

                            errorLayout.setVisibility(View.VISIBLE);
                            retryButton.setVisibility(View.VISIBLE);
                            errorTitleView
                                    .setText("No Trips Found");
                            errorMessageView
                                    .setText
                                            ("You are not having any trips for today");
                            retryButton
                                    .setVisibility(View.VISIBLE);
                        }


                    } else {
                        try {
                            // If the error object or its code is missing, the exception is
                            // swallowed and the screen keeps the overlay hidden with no panel
                            // shown.
                            if (routeResponse.getJSONObject("error").getString("code").equalsIgnoreCase(NetworkUtil.ERROR_CODE_INVALID_TOKEN)) {

                                Utilties.doLogout(MainActivity.this);

                                Utilties.showToastWithMessage("Authentication Failed.\nPlease Login.", MainActivity.this);

                                launchLoginScreen();

                            } else {
                                errorLayout.setVisibility(View.VISIBLE);
                                retryButton.setVisibility(View.VISIBLE);
                                errorTitleView
                                        .setText("No Routes Found");
                                errorMessageView
                                        .setText("Sorry! No routes are available right now.");
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Network failures reuse the error panel with the connection texts from
                    // resources.
                    progressBarLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    errorTitleView.setText(R.string.no_internet_connection);
                    errorMessageView
                            .setText(R.string.check_your_connection);

                }
            });


        }


    }

    @Override
    public void onClick(Route route){
        startActivity(RouteDetailActivity.getCallingIntent(this, route));
    }

    /**
     * Resets loggedInSetUp so that the resume after a successful login runs the location checks
     * and the route fetch. It also leaves a login prompt with a retry button in the error panel
     * behind the LoginActivity it opens.
     */
    private void launchLoginScreen() {
        loggedInSetUp = false;
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        errorTitleView.setText("Login");
        errorMessageView
                .setText("Please login to view your current trips");

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
}
