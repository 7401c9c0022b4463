/*
 * When the process starts, initializes the DraneTec SDK, loads the bold, regular and icon
 * typefaces into static fields, and registers lifecycle callbacks that record the screen density
 * bucket of the first activity to start. Other code reads these values through the static getters.
 * The fonts are set only after onCreate has run, and getScreenDensity returns null until an
 * activity has started.
 */
package com.sl.driver.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.dranetec.lib.DraneTec;
import com.sl.driver.android.utils.Utilties;

public class MyApplication extends Application {

    // Debugging switch
    public static final boolean DEBUG = false;


    private static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    public enum TrackerName {
        APP_TRACKER,
    }

    /**
     * Density bucket name, set once by onActivityStarted; null before the first activity starts.
     */
    private static String density;
    private static Typeface typefaceBold;
    private static Typeface typeFaceRegular;
    private static Typeface typefaceIconFont;


    public static String getScreenDensity() {
        return density;
    }

    /**
     * Returns Bold Font
     *
     * @return Typeface
     */
    public static Typeface getTypeFaceBold() {
        return typefaceBold;
    }

    /**
     * Returned Regular Font
     *
     * @return Typeface
     */
    public static Typeface getTypeFaceRegular() {
        return typeFaceRegular;
    }

    /**
     * Returns Icon font
     *
     * @return Typeface
     */
    public static Typeface getTypefaceIconFont() {
        return typefaceIconFont;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the DraneTec SDK
        DraneTec.initialize(this, "YOUR_DRANETEC_PUBLISHABLE_KEY");

        // The fonts are created once here and shared through the static getters, so callers do not
        // rebuild them from assets each time.
        typefaceBold = Utilties.getTypeFaceBold(getApplicationContext());
        typeFaceRegular = Utilties.getTypeFaceRegular(getApplicationContext());
        // Reads assets/fonts/custom.ttf; createFromAsset throws a RuntimeException if that asset
        // is missing.
        typefaceIconFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/custom.ttf");
        // onActivityStarted is the only callback that does any work; the others are empty because
        // the interface requires them.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                //to calculate the screen size for the requirment of any image
                //so that we can display exact size image
                if (density == null) {
                    DisplayMetrics dm = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

                    // Each listed densityDpi maps to a fixed name, and any other value, such as
                    // DENSITY_TV at 213 dpi or a 420 dpi screen, falls back to density_high. For
                    // example, a 480 dpi screen matches DENSITY_XXHIGH and yields density_xxhigh.
                    switch (dm.densityDpi) {
                        case DisplayMetrics.DENSITY_LOW:
                            density = "density_low";
                            break;
                        case DisplayMetrics.DENSITY_MEDIUM:
                            density = "density_medium";
                            break;
                        case DisplayMetrics.DENSITY_HIGH:
                            density = "density_high";
                            break;
                        case DisplayMetrics.DENSITY_XHIGH:
                            density = "density_xhigh";
                            break;
                        case DisplayMetrics.DENSITY_XXHIGH:
                            density = "density_xxhigh";
                            break;
                        case DisplayMetrics.DENSITY_560:
                            density = "density_560";
                            break;
                        case DisplayMetrics.DENSITY_XXXHIGH:
                            density = "density_xxxhigh";
                            break;
                        case DisplayMetrics.DENSITY_400:
                            density = "density_400";
                            break;
                        default:
                            density = "density_high";
                            break;
                    }
                }

            }


            @Override
            public void onActivityResumed(Activity activity) {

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
    }


}
