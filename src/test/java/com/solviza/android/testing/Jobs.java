package com.solviza.android.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solviza.android.SolvizaApplication;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Runs a job as the app does: on the stub server, as its seeded test user, letting AsyncTasks finish. */
public final class Jobs {
    private Jobs() {}

    /** Starts the stub server once per JVM and puts it back to its seed. */
    public static StubServer server() {
        StubServer server = StubServer.ensureStarted();
        server.reset();
        return server;
    }

    /** Stores the seeded test user's login, as the login screen does. */
    public static SolvizaApplication logIn() {
        SolvizaApplication app = (SolvizaApplication) RuntimeEnvironment.getApplication();
        app.setUserAuthToken(StubServer.TEST_TOKEN);
        app.setUserId(String.valueOf(StubServer.TEST_USER_ID));
        return app;
    }

    /** Lets background work and the main looper run until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for the job");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
