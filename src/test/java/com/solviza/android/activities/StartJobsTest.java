/*
 * Covers where the splash screen leads: the choice buttons without a login, the main tabs with
 * one, a retry when the server is down, email login by a mailed PIN, the privacy and terms pages,
 * and two Facebook paths. Each test gets a fresh stub server and resets the Facebook SDK's statics
 * both before and after, through forgetFacebookSession, which SignupJobsTest also calls. Screens
 * are built by hand from the intents the previous screen started, and results are handed back with
 * receiveResult. Logins a test needs are seeded before the splash starts, through Jobs.logIn or a
 * token written into the SDK's cache.
 */
package com.solviza.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.testing.Jobs;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The jobs from the splash screen: start, email login, Facebook login, the web links. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Replaced, not just restarted, in the retry test after it stops the server.
     */
    private StubServer server;
    private SolvizaApplication app;

    @Before
    public void setUp() {
        server = Jobs.server();
        app = (SolvizaApplication) RuntimeEnvironment.getApplication();
        forgetFacebookSession();
    }

    /** The SDK keeps its session, its context and its broadcast hub in statics, which outlive one test's application. */
    @After
    public void tearDown() {
        forgetFacebookSession();
    }

    /**
     * Package-private and static so the sign-up tests can reset the same state in their own setUp.
     */
    static void forgetFacebookSession() {
        // Reflection writes these fields by name: the active session, the context the SDK saved,
        // and the broadcast manager's singleton, which holds on to an earlier test's context.
        ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
        ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private SplashActivity splash() {
        // The launcher's intent, so the splash starts as it would from the home screen.
        return Robolectric.buildActivity(SplashActivity.class, app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private static boolean shown(Activity a, int id) {
        // Only VISIBLE counts; both GONE and INVISIBLE give false.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A Facebook login the SDK kept from an earlier run, in the SDK's own token cache. */
    private void cachedFacebookToken(String token) {
        Bundle b = new Bundle();
        TokenCachingStrategy.putToken(b, token);
        // 86,400,000 ms is one day, so the cached token is not yet expired when the splash reads
        // it.
        TokenCachingStrategy.putExpirationDate(b, new Date(System.currentTimeMillis() + 86_400_000L));
        TokenCachingStrategy.putLastRefreshDate(b, new Date());
        // Saved where the SDK itself looks on startup, so the splash finds the login without any
        // test code in between.
        new SharedPreferencesTokenCachingStrategy(app).save(b);
    }

    @Test
    public void startShowsTheChoicesWithoutALoginAndTheMainTabsWithOne() {
        SplashActivity s = splash();
        Jobs.until(() -> shown(s, R.id.splash_buttons));
        assertTrue(shown(s, R.id.splash_footer) && shown(s, R.id.we_text));
        assertEquals(View.GONE, s.findViewById(R.id.activity_details_progress_spinner).getVisibility());
        // Without a login the splash starts nothing and waits for a choice.
        assertNull(shadowOf(s).getNextStartedActivity());

        // With a login stored, a second splash goes straight to the tabs and finishes itself.
        Jobs.logIn();
        SplashActivity again = splash();
        Intent tabs = shadowOf(again).getNextStartedActivity();
        assertEquals(MainTabsActivity.class.getName(), tabs.getComponent().getClassName());
        assertTrue(again.isFinishing());
        // This phone reports no number of its own, so the contacts account takes the app's name.
        assertEquals(app.getString(R.string.app_name),
                AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0].name);
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class, tabs).setup().get();
        // The tabs open on "plans", whose content is a PlansActivity.
        assertEquals("plans", main.getTabHost().getCurrentTabTag());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof PlansActivity);
    }

    @Test
    public void startWithoutTheServerShowsRetryAndRetryLogsIn() {
        // The test user's own Facebook token, so the splash tries to log in silently and that
        // request meets the stopped server.
        cachedFacebookToken(StubServer.TEST_FB_TOKEN);
        server.stop();
        SplashActivity s;
        try {
            s = splash();
            Jobs.until(() -> shown(s, R.id.ButtonRetrySplash));
        } finally {
            // In finally so a failed wait still leaves a running server for later tests; the field
            // now holds the new instance.
            server = Jobs.server();
        }
        assertEquals("There was a problem with your connection. Please try again.", ShadowToast.getTextOfLatestToast());
        // While the connection is down, only retry is offered, not the sign-up or login buttons.
        assertTrue(!shown(s, R.id.splash_buttons));

        // Retrying against the restarted server logs in with the same cached token and opens the
        // tabs.
        s.findViewById(R.id.ButtonRetrySplash).performClick();
        Jobs.until(() -> shadowOf(s).peekNextStartedActivity() != null);
        assertEquals(MainTabsActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertEquals(server.users.get(StubServer.TEST_USER_ID).authToken, app.getUserAuthToken());
    }
    @Test
    public void logInByEmailWithThePinTheServerMailed() {
        // The controller is kept so the splash can later receive the login screen's intent through
        // newIntent.
        ActivityController<SplashActivity> sc = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity s = sc.get();
        Jobs.until(() -> shown(s, R.id.splash_footer));
        s.findViewById(R.id.splash_login).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        EditText field = login.findViewById(R.id.email);
        field.setText(StubServer.TEST_EMAIL);
        login.findViewById(R.id.button_login).performClick();
        Jobs.until(() -> shown(login, R.id.button_verify));
        assertFalse(shown(login, R.id.button_login));
        assertEquals("Enter the PIN we just emailed you", ((TextView) login.findViewById(R.id.login_instructions_text)).getText().toString());
        // The same field is reused: emptied after the email is sent, ready for the PIN.
        assertEquals("", field.getText().toString());

        // lastPin returns the PIN the stub server mailed for this address.
        field.setText(server.lastPin(StubServer.TEST_EMAIL));
        login.findViewById(R.id.button_verify).performClick();
        Jobs.until(login::isFinishing);
        assertEquals(server.users.get(StubServer.TEST_USER_ID).authToken, app.getUserAuthToken());
        assertEquals(String.valueOf(StubServer.TEST_USER_ID), app.getLoggedInUserId());
        Intent back = shadowOf(login).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), back.getComponent().getClassName());
        sc.newIntent(back); // singleTop: the splash under the login screen gets the intent
        assertEquals(MainTabsActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailLoginRefusesAnUnknownEmailABadAddressAndAWrongPin() {
        // Built directly, with no splash under it; only the refusals matter here.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText field = login.findViewById(R.id.email);
        field.setText("nobody@example.com");
        login.findViewById(R.id.button_login).performClick();
        // Waits for the first toast; the later steps wait on the toast count instead, since the
        // latest text may be unchanged.
        Jobs.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("User does not exist for this email address.", ShadowToast.getTextOfLatestToast());
        // A malformed address gets its own message and never shows the verify button.
        field.setText("not an address");
        login.findViewById(R.id.button_login).performClick();
        Jobs.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Invalid email address.", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(login, R.id.button_verify));

        field.setText(StubServer.TEST_EMAIL);
        login.findViewById(R.id.button_login).performClick();
        Jobs.until(() -> shown(login, R.id.button_verify));
        String pin = server.lastPin(StubServer.TEST_EMAIL);
        // Any PIN but the mailed one: "0001" if the mailed PIN is "0000", else "0000", so the
        // guess always differs.
        field.setText(pin.equals("0000") ? "0001" : "0000");
        login.findViewById(R.id.button_verify).performClick();
        Jobs.until(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("A problem occured during login.", ShadowToast.getTextOfLatestToast());
        // A wrong PIN leaves the login screen open and stores no token.
        assertFalse(login.isFinishing());
        assertNull(app.getUserAuthToken());
    }

    @Test
    public void privacyPolicyAndTermsOpenInTheWebScreen() {
        SplashActivity s = splash();
        Jobs.until(() -> shown(s, R.id.splash_footer));
        s.findViewById(R.id.splash_privacy).performClick();
        // Each link starts the web screen; loadedPage checks it loads the URL from the app's
        // string resources.
        assertEquals(app.getString(R.string.privacy_url), loadedPage(shadowOf(s).getNextStartedActivity()));
        s.findViewById(R.id.splash_terms).performClick();
        assertEquals(app.getString(R.string.tos_url), loadedPage(shadowOf(s).getNextStartedActivity()));
    }

    @Test
    public void facebookLoginStopsAtFacebooksLoginPageThatCannotBeReached() {
        SplashActivity s = splash();
        Jobs.until(() -> shown(s, R.id.splash_buttons));
        s.findViewById(R.id.facebook_button).performClick();
        Intent sdkLogin = shadowOf(s).getNextStartedActivity();
        // The app hands the login to the Facebook SDK's own screen instead of handling it itself.
        assertEquals(com.facebook.LoginActivity.class.getName(), sdkLogin.getComponent().getClassName());

        // The host's part: the SDK's login screen, called by the app, may use the network.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<com.facebook.LoginActivity> fc = Robolectric.buildActivity(com.facebook.LoginActivity.class, sdkLogin);
        // Set before setup so the SDK screen sees the app as its caller when it is created.
        shadowOf(fc.get()).setCallingPackage(app.getPackageName());
        fc.setup();
        // The SDK shows its login page in a dialog holding a web view.
        Jobs.until(() -> ShadowDialog.getLatestDialog() != null);
        // The web view is found by walking the dialog's views, as it has no id to look up.
        WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL is passed as the failure message so a wrong page shows what was loaded.
        assertTrue(url, url.contains("facebook.com") && url.contains("oauth"));
        // Facebook's servers cannot be reached from here: the web view reports it, as it would on a device.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        Jobs.until(() -> fc.get().isFinishing());

        // The SDK screen's result goes back to the splash as the platform would deliver it.
        shadowOf(s).receiveResult(sdkLogin, shadowOf(fc.get()).getResultCode(), shadowOf(fc.get()).getResultIntent());
        Jobs.until(() -> "There was an issue reaching Facebook".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(app.getUserAuthToken());
        // The failed login starts no further screen and stores no token.
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void facebookTokenUnknownToTheServerLeadsToSignUp() {
        // A token the stub server does not know, so the SDK session opens from the cache while the
        // app's own login fails.
        cachedFacebookToken("fb-token-of-a-new-user");
        SplashActivity s = splash();
        Jobs.until(() -> shown(s, R.id.splash_buttons)); // the server answered 404 to the silent login
        assertTrue(Session.getActiveSession().isOpened());
        s.findViewById(R.id.facebook_button).performClick();
        Jobs.until(() -> shadowOf(s).peekNextStartedActivity() != null);
        Intent signup = shadowOf(s).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        // Without the "noFB" extra the form takes its Facebook path and fetches the profile.
        assertFalse(signup.hasExtra("noFB"));
        assertNull(app.getUserAuthToken());

        // The sign-up form asks Facebook for the profile; the request fails here (no Facebook).
        SignupActivity form = Robolectric.buildActivity(SignupActivity.class, signup).setup().get();
        // The loading view covers the form while the profile is fetched.
        assertEquals(View.VISIBLE, form.findViewById(R.id.loadingView).getVisibility());
        Jobs.until(form::isFinishing);
        Jobs.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failed fetch closes the form and explains why in a toast.
        assertEquals("A problem occured retrieving your profile's details.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first: the first WebView found in the tree wins; null when there is none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** Starts the web screen with the intent the app sent and returns the page its web view loads. */
    static String loadedPage(Intent intent) {
        // Fails early if the intent targets a screen other than the web screen.
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The page is read from the web view's last loaded URL, so the check covers what it
        // actually loaded.
        return shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
    }
}
