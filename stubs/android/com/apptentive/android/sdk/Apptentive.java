// Stand-in for com.apptentive.android.sdk.Apptentive (Apptentive feedback SDK): every call does
// nothing; no rating prompt or message center is shown.
package com.apptentive.android.sdk;

import android.app.Activity;

public class Apptentive {

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    /** No interaction is configured, so nothing is shown. */
    public static boolean engage(Activity activity, String event) {
        return false;
    }

    public static void showMessageCenter(Activity activity) {
    }
}
