/*
 * Holds the app's own C2D_MESSAGE permission name as a string constant.
 */
package com.sl.driver.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.sl.driver.android.permission.C2D_MESSAGE";
    }
}
