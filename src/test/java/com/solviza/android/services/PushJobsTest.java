/*
 * Drives push registration and push messages under Robolectric, with ServicesByAction letting the
 * app start services by action alone. setUp starts the server, logs in, sets the line number and
 * grants the push SEND permission so the test's broadcasts pass the receiver's permission check.
 * Each test sends the push service's intents with broadcast, then runNextService resolves the
 * service the app asked for through the manifest and runs it. Waits on alarms, started services,
 * notifications and server state all go through Jobs.until. The tests cover scheduling
 * registration, sending the id to the server, a retry on SERVICE_NOT_AVAILABLE, and the screens
 * that comment, promotion and URL pushes open.
 */
package com.solviza.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.solviza.android.Extras.Promotion;
import com.solviza.android.R;
import com.solviza.android.activities.ContestActivity;
import com.solviza.android.activities.MainTabsActivity;
import com.solviza.android.activities.MarketUpdateActivity;
import com.solviza.android.activities.PostDetailTabActivity;
import com.solviza.android.activities.SplashActivity;
import com.solviza.android.testing.Jobs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.StubServer;

/** Push registration and push messages; the push service's broadcasts are sent here as that service sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushJobsTest.ServicesByAction.class)
public class PushJobsTest {
    /**
     * The package name, used both as the category of every push intent and as the prefix of the
     * app's own actions.
     */
    private static final String PKG = "com.solviza.android";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server from Jobs.server(); tests read registrationIds, posts and promotions from it.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = Jobs.server();
        Jobs.logIn();
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("5550100");
        // Only the push service holds the permission C2DMReceiver requires of its senders.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    @Test
    public void enteringTheMainTabsSchedulesPushRegistration() {
        // Entering the main tabs broadcasts SCHEDULE_SYNC_C2DM, which leads to two alarms that
        // both fire SYNC_C2DM.
        enterMainTabs();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> (PKG + ".intent.action.SCHEDULE_SYNC_C2DM").equals(i.getAction())));
        // The first alarm is a one-shot that is already due (interval 0); the second repeats every
        // 12 hours, 12 * 3600 * 1000 = 43,200,000 ms.
        Jobs.until(() -> alarms().size() == 2);
        long now = System.currentTimeMillis();
        for (ScheduledAlarm a : alarms()) {
            assertEquals(PKG + ".intent.action.SYNC_C2DM", shadowOf(a.operation).getSavedIntent().getAction());
        }
        assertTrue("registration runs now", alarms().get(0).triggerAtTime <= now && alarms().get(0).interval == 0);
        assertEquals(12 * 3600 * 1000L, alarms().get(1).interval);
    }

    @Test
    public void theSyncAlarmRegistersForPushAndTheIdReachesTheServer() throws Exception {
        enterMainTabs();
        Jobs.until(() -> !alarms().isEmpty());
        // Firing the first alarm starts the service that asks the push service for a registration
        // id.
        alarmManager().fireAlarm(alarms().get(0));
        runNextService(); // the registerer asks the push service for an id
        Intent register = waitForStartedService();
        // The REGISTER intent names the sender id and carries a PendingIntent under "app" whose
        // creator package identifies this app.
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals(app.getString(R.string.sender_id), register.getStringExtra("sender"));
        assertEquals(PKG, ((PendingIntent) register.getParcelableExtra("app")).getCreatorPackage());

        // The push service's answer; running the service it starts sends "reg-42" to the server,
        // which keeps it under the test user.
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(PKG)
                .putExtra("registration_id", "reg-42"));
        runNextService();
        Jobs.until(() -> server.registrationIds.containsKey(StubServer.TEST_USER_ID));
        assertEquals(List.of("reg-42"), server.registrationIds.get(StubServer.TEST_USER_ID));
    }

    @Test
    public void serviceNotAvailableSchedulesARetryOfTheRegistration() throws Exception {
        // No main tabs are entered here, so any alarm found afterwards comes from handling this
        // error, and firing it must ask for a registration again.
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(PKG)
                .putExtra("error", "SERVICE_NOT_AVAILABLE"));
        runNextService();
        Jobs.until(() -> !alarms().isEmpty());
        alarmManager().fireAlarm(alarms().get(0));
        Intent register = waitForStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals(app.getString(R.string.sender_id), register.getStringExtra("sender"));
    }

    @Test
    public void aPushAboutACommentOpensThePlansChatAndCountsOnTheActivityTab() throws Exception {
        // Built from the intent the splash screen started, so the tab badge can be watched while
        // the push is handled.
        MainTabsActivity tabs = Robolectric.buildActivity(MainTabsActivity.class, enterMainTabs()).setup().get();
        // Taken from the server's post 101 so the notification and the plan header can both be
        // compared with it.
        String title = server.posts.get(101L).title;
        // A "Comment" push for PostId "101" is posted under notification id 101, the post id.
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PKG)
                .putExtra("message", "Ann: see you there").putExtra("PostId", "101")
                .putExtra("Title", title).putExtra("Type", "Comment"));
        runNextService();
        Notification n = waitForNotification(101);
        assertEquals(title, shadowOf(n).getContentTitle());
        assertEquals("Ann: see you there", shadowOf(n).getContentText());

        // The badge on tab index 1 turns visible and shows a count of "1" for the one comment.
        TextView badge = (TextView) tabs.getTabHost().getTabWidget().getChildTabViewAt(1).findViewById(R.id.tab_badge);
        Jobs.until(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());

        // The tap starts MainTabsActivity together with the plan, which opens on its "chat" tab
        // showing the post's title.
        Map<String, Intent> opened = tap(n);
        assertTrue(opened.containsKey(MainTabsActivity.class.getName()));
        PostDetailTabActivity plan = open(opened, PostDetailTabActivity.class);
        assertEquals("chat", plan.getTabHost().getCurrentTabTag());
        assertEquals(title, ((TextView) plan.findViewById(R.id.activity_title_header_textview)).getText().toString());
    }

    @Test
    public void aPushAboutAPromotionOpensTheActiveContest() throws Exception {
        // PromotionId "1" gives notification id 1.
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PKG)
                .putExtra("message", "New contest!").putExtra("PromotionId", "1").putExtra("Title", "Contest"));
        runNextService();
        Notification n = waitForNotification(1);
        assertEquals("New contest!", shadowOf(n).getContentText());
        Map<String, Intent> opened = tap(n);
        assertTrue(opened.containsKey(MainTabsActivity.class.getName()));
        // Not built here: the contest screen sizes its image from the view, and a fast image can beat its first layout.
        Intent contest = opened.get(ContestActivity.class.getName());
        assertNotNull("the contest screen was not opened", contest);
        // The Contest extra holds the promotion as JSON; its header must match the server's first
        // promotion.
        Promotion shown = new Promotion(new JSONObject(contest.getStringExtra("Contest")));
        assertEquals(server.promotions.get(0).get("Header").getAsString(), shown.getHeader());
    }

    @Test
    public void twoPromotionPushesInARowEachPostTheirOwnNotification() {
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PKG)
                .putExtra("message", "New contest!").putExtra("PromotionId", "1").putExtra("Title", "First"));
        // The first started-service intent is taken before the second broadcast, so each push is
        // kept as its own intent.
        Intent first = waitForStartedService();
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PKG)
                .putExtra("message", "Another contest!").putExtra("PromotionId", "2").putExtra("Title", "Second"));
        // One service takes both in turn, as Android queues them, before either contest is fetched.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // Calling onHandleIntent directly, twice on one instance, handles both intents in turn
        // before either notification is checked.
        service.onHandleIntent(first);
        service.onHandleIntent(waitForStartedService());
        assertEquals("First", shadowOf(waitForNotification(1)).getContentTitle());
        assertEquals("Second", shadowOf(waitForNotification(2)).getContentTitle());
    }

    @Test
    public void aPushWithAUrlOpensTheStorePageOfTheApp() throws Exception {
        // A push with only a Url and no post or promotion id is posted under id 1 with the default
        // title, the app name followed by " default notification".
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PKG)
                .putExtra("message", "A new version is out").putExtra("Url", "http://example.com/app"));
        runNextService();
        Notification n = waitForNotification(1);
        assertEquals("A new version is out", shadowOf(n).getContentText());
        assertEquals(app.getString(R.string.app_name) + " default notification", shadowOf(n).getContentTitle());
        // MarketUpdateActivity sends ACTION_VIEW for the app's market details page and finishes
        // itself.
        Activity update = open(tap(n), MarketUpdateActivity.class);
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + PKG), store.getData());
        assertTrue(update.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the app as a logged-in user and returns the intent it starts the main tabs with. */
    private Intent enterMainTabs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainTabsActivity.class.getName(), main.getComponent().getClassName());
        Jobs.until(() -> true);
        return main;
    }

    /** Sends a broadcast as the push service does (it holds the SEND permission). */
    private void broadcast(Intent intent) {
        // Each broadcast here is expected to start a service; peeking leaves that intent queued
        // for runNextService or waitForStartedService.
        app.sendBroadcast(intent);
        Jobs.until(() -> shadowOf(app).peekNextStartedService() != null);
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<ScheduledAlarm> alarms() {
        return alarmManager().getScheduledAlarms();
    }

    private Intent waitForStartedService() {
        // getNextStartedService takes the intent off the queue, so each call consumes exactly one
        // started service.
        Jobs.until(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    private Notification waitForNotification(int id) {
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits until a notification with this id has been posted, then returns it.
        Jobs.until(() -> nm.getNotification(id) != null);
        return nm.getNotification(id);
    }

    /** Taps the notification: returns the activities its content intent starts, by class name. */
    private Map<String, Intent> tap(Notification n) throws Exception {
        // Sends the content intent as a tap would, then drains every activity it started into a
        // map; a later start of the same class replaces the earlier one.
        n.contentIntent.send();
        Jobs.until(() -> true);
        Map<String, Intent> started = new HashMap<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.put(i.getComponent().getClassName(), i);
        return started;
    }

    private <T extends Activity> T open(Map<String, Intent> started, Class<T> cls) {
        Intent intent = started.get(cls.getName());
        // Fails with the class's simple name if that activity was not started; otherwise builds
        // and sets it up from the started intent.
        assertNotNull(cls.getSimpleName() + " was not opened", intent);
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        Jobs.until(() -> true);
        return a;
    }

    /** Starts the next service the app asked for, as Android does: the manifest names the class for the action. */
    private void runNextService() throws Exception {
        // Takes the next started-service intent and resolves it by action through the manifest;
        // asSubclass throws if the named class is not a Service.
        Intent intent = waitForStartedService();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertNotNull("no service answers " + intent.getAction(), info);
        Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        // Creates the service and delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** Android lets an app that targets API 20 or lower start a service by its action alone; Robolectric always refuses. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ServicesByAction extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            // With a target of 21 or more the default check runs; with 20 or lower it is skipped,
            // so an intent with only an action can start a service.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 20) super.validateServiceIntent(service);
        }
    }
}
