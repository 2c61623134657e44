package com.solviza.android;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solviza.android.activities.SplashActivity;
import com.solviza.android.testing.Jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Starts the app as a person would, with Robolectric as the Android host: the stub server, then the
 * launcher activity through its lifecycle; prints what the screen shows. Run with
 * {@code mvn -q test -Dtest=Launch} (README, "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        StubServer server = Jobs.server();
        System.out.println("Stub server on " + server.baseUrl());
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The splash checks the login in the background; its spinner goes when it is done.
        Jobs.until(() -> splash.findViewById(R.id.activity_details_progress_spinner).getVisibility() != View.VISIBLE);
        System.out.println(launcher.getComponent().getShortClassName() + " shows:");
        print(splash.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof Button) {
            System.out.println("  [button] " + ((Button) v).getText());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        } else if (v instanceof ImageButton) {
            System.out.println("  [button] " + v.getContentDescription());
        } else if (v instanceof ProgressBar) {
            System.out.println("  [spinner]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
