package com.sl.driver.android;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * Not one of the tests (its name keeps it out of `mvn test`): `mvn test -Dtest=RunApp` starts both
 * stand-ins, opens MainActivity under Robolectric pointed at them and prints what the screen holds,
 * first logged out, then after the driver -Dphone (default 9876543210) has logged in with the code
 * the sl-backend sent and tapped Retry.
 */
public class RunApp extends DriverAppTestBase {

    @Test
    public void run() throws Exception {
        System.out.println("sl-backend stand-in: " + backend.baseUrl()
                + "\nDraneTec API stand-in: " + System.getProperty("dranetec.api.url"));
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        print("MainActivity, logged out", main);
        loggedInAs(System.getProperty("phone", PHONE));
        main.findViewById(R.id.start_book_button).performClick();
        waitFor(() -> !shown(main, R.id.progress_bar_layout));
        controller.pause().resume();
        print("MainActivity, logged in as " + System.getProperty("phone", PHONE), main);
    }

    private static void print(String title, Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        System.out.println("== " + title + " ==");
        print(root);
        System.out.println("  drawer:");
        print(((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0));
        System.out.println("  " + ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_login_logout).getTitle());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
