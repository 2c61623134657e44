/*
 * Robolectric tests drive the plan screen, the profile screen and the web screen against the stub
 * HTTP server, checking what the user sees and what reaches the server. Each test first builds the
 * intent the way a plans list does, by fetching the plan from the server (listIntent). It then
 * starts PostDetailTabActivity (open) and waits with Jobs.until for the background loads to fill
 * the details tab. Child tab activities are looked up by their ids "details", "chat", "people" and
 * "map". Assertions read the stub server's maps (posts, users, notifications) and the local
 * DataLayer, as well as dialogs, toasts, broadcasts and started intents. Some tests stop or change
 * the server and put it back before they end.
 */
package com.solviza.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.solviza.android.Extras.ContactModel;
import com.solviza.android.Extras.DateHelper;
import com.solviza.android.Extras.FriendModel;
import com.solviza.android.Extras.PostModel;
import com.solviza.android.Extras.SolvizaItemizedOverlay;
import com.solviza.android.R;
import com.solviza.android.data.DataLayer;
import com.solviza.android.testing.Jobs;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The jobs on a plan's screen (details, RSVP, edit, cancel, hide, share, directions, tabs), a profile, web pages. */
@RunWith(RobolectricTestRunner.class)
public class PlanScreenJobsTest {
    /**
     * Set before each test and shared by its helpers; tests change its posts directly to arrange a
     * case, then read them back to check what the screen sent.
     */
    private StubServer server;
    private Application app;

    /**
     * Runs before every test: gets the stub server, logs the test user in, and keeps the
     * Robolectric application used to build intents and open the local database.
     */
    @Before
    public void setUp() {
        server = Jobs.server();
        Jobs.logIn();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void viewPlanAsInviteeThenRsvp() throws Exception {
        PostDetailTabActivity a = open(listIntent(101));
        assertEquals("Taco night", text(a, R.id.activity_title_header_textview));
        TabWidget tabs = a.getTabHost().getTabWidget();
        List<String> labels = new ArrayList<>();
        // Reads each tab indicator's tabsText label in index order, so the expected list also
        // fixes the tab indices the other tests use: 1 is Chat, 2 is Who, 3 is Where.
        for (int i = 0; i < tabs.getTabCount(); i++) labels.add(text(tabs.getChildTabViewAt(i), R.id.tabsText));
        assertEquals(List.of("Details", "Chat", "Who", "Where"), labels);

        Activity d = tab(a, "details");
        // The start time comes from the server rather than a literal, so the expected day and date
        // strings come from the same DateHelper call the screen uses; element 0 is the day line
        // and element 1 is the date line.
        long start = server.posts.get(101L).start;
        assertEquals("Taco night", text(d, R.id.TextViewPostDetailTitle));
        assertEquals(DateHelper.formatWhenDetailSection(start, true)[0], text(d, R.id.TextViewPostDetailWhenDay));
        assertEquals(DateHelper.formatWhenDetailSection(start, true)[1], text(d, R.id.TextViewPostDetailWhenDate));
        // A separate check that the time of day appears on the date line, whatever the formatter
        // returns.
        assertTrue(text(d, R.id.TextViewPostDetailWhenDate).contains("7:00"));
        assertEquals("North Park Taproom", text(d, R.id.TextViewPostDetailWhereLocationName));
        assertEquals("3000 University Ave\nSan Diego, CA 92104", text(d, R.id.TextViewPostDetailWhereLocationAddress));
        assertEquals("Tacos and board games, bring a friend.", text(d, R.id.TextViewPostDetailDescription));
        // Tapping the owner's picture starts ProfileActivity with the owner's id as a String
        // extra, here "2".
        d.findViewById(R.id.ImageViewPostDetailOwnerImage).performClick();
        Intent host = shadowOf(d).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), host.getComponent().getClassName());
        assertEquals("2", host.getStringExtra("PersonId"));

        // an invitee gets RSVP, not Edit
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_bar_rsvp_btn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.title_bar_edit_btn).getVisibility());

        a.findViewById(R.id.title_bar_rsvp_btn).performClick();
        AlertDialog rsvp = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are You In?", shadowOf(rsvp).getTitle().toString());
        shadowOf(rsvp).clickOnItem(0);
        Jobs.until(() -> "Interested".equals(server.posts.get(101L).rsvps.get(1L)) && visible(a, R.id.title_bar_imin_btn));
        assertFalse(visible(a, R.id.title_bar_rsvp_btn) || visible(a, R.id.title_bar_cant_btn));

        a.findViewById(R.id.title_bar_imin_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Jobs.until(() -> "NotInterested".equals(server.posts.get(101L).rsvps.get(1L)) && visible(a, R.id.title_bar_cant_btn));
        assertFalse(visible(a, R.id.title_bar_rsvp_btn) || visible(a, R.id.title_bar_imin_btn));
    }

    @Test
    public void failedLoadClosesTheScreenWithTheConnectionToast() throws Exception {
        // The intent is built before the server stops, because listIntent itself fetches the plan
        // over HTTP.
        Intent intent = listIntent(101);
        server.stop();
        try {
            PostDetailTabActivity a = Robolectric.buildActivity(PostDetailTabActivity.class, intent).setup().get();
            Jobs.until(a::isFinishing);
            assertTrue(ShadowToast.showedToast("Sorry we had a problem with your connection - please try again."));
        } finally {
            // Runs even when an assertion fails, so the stopped server is not left behind for the
            // tests that follow.
            StubServer.ensureStarted();
        }
    }

    @Test
    public void ownerEditsOrCancelsTheirPlan() throws Exception {
        // The test user owns plan 107, so the title bar shows Edit in place of RSVP.
        PostDetailTabActivity a = open(listIntent(107));
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_bar_edit_btn).getVisibility());
        assertFalse(visible(a, R.id.title_bar_rsvp_btn));
        a.findViewById(R.id.title_bar_edit_btn).performClick();
        // Item 0 of the edit menu starts PlanActivity in EditMode with the id as a String, and
        // finishes this screen at once, with no wait.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent edit = shadowOf((Activity) a).getNextStartedActivity();
        assertEquals(PlanActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("EditMode", false));
        assertEquals("107", edit.getStringExtra("PostId"));
        assertTrue(a.isFinishing());

        // A second screen is opened because the first one is already finishing; item 1 of the same
        // menu asks for confirmation before cancelling.
        PostDetailTabActivity b = open(listIntent(107));
        b.findViewById(R.id.title_bar_edit_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Cancelation", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.until(b::isFinishing);
        // The screen finishes and the cancel broadcast goes out only after the server request, so
        // both are waited for before the server's posts map is checked.
        Jobs.until(() -> broadcast("com.solviza.android.plans.cancel") != null);
        assertFalse(server.posts.containsKey(107L));
        assertEquals("107", broadcast("com.solviza.android.plans.cancel").getStringExtra("PostId"));
    }

    @Test
    public void hidingAPlanOpenedFromANotificationKeepsItOutOfTheFeed() throws Exception {
        // Picks the seeded notification for user 1 about plan 101; get() throws if the server
        // holds none.
        long notificationId = server.notifications.stream().filter(n -> n.userId == 1 && n.postId == 101).findFirst().get().id;
        Intent intent = new Intent(app, PostDetailTabActivity.class); // as the activity feed opens a notification
        intent.putExtra("PostId", "101");
        intent.putExtra("NotificationId", notificationId);
        intent.putExtra("FromProfile", true);
        PostDetailTabActivity a = open(intent);
        a.findViewById(R.id.title_bar_rsvp_btn).performClick();
        AlertDialog rsvp = ShadowAlertDialog.getLatestAlertDialog();
        // Opened this way, the RSVP menu has "Hide this" as its third item.
        assertEquals("Hide this", shadowOf(rsvp).getItems()[2].toString());
        shadowOf(rsvp).clickOnItem(2);
        // Hiding finishes the screen without a wait and stores the notification's id in the local
        // excluded list, which then holds that one id.
        assertTrue(a.isFinishing());
        assertEquals(List.of(notificationId), new DataLayer(app).getExcludedNotificationIds());
    }

    @Test
    public void sharingSendsPickedContactsAndGroupMembersAsInvitees() throws Exception {
        DataLayer db = new DataLayer(app);
        // The group is stored only in the local database, with one member. Its id is read back as
        // the first group, so the database is expected to start with no groups.
        db.insertGroup("Climbing", List.of(new FriendModel("Ana Ruiz", null, null, "5550001111", "Mobile", null, 7)));
        long groupId = Long.parseLong(db.selectAllGroups().get(0).getId());
        PostDetailTabActivity a = open(listIntent(101));

        shadowOf((Activity) a).clickMenuItem(R.id.post_activity_share);
        IntentForResult picker = shadowOf((Activity) a).getNextStartedActivityForResult();
        assertEquals(ContactsActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The default passed here is true, so the assertion also fails when the extra is missing;
        // it must be set to false explicitly.
        assertFalse(picker.intent.getBooleanExtra("SupressGroups", true));
        // what the contact picker returns for one person and one group ticked
        ArrayList<String> picked = new ArrayList<>(List.of(
            new ContactModel("Lee Park", "Mobile", "5550002222", ContactModel.CONTACT_TYPE_INDIVIDUAL, 9).toJSONString(),
            new ContactModel("Climbing", null, null, ContactModel.CONTACT_TYPE_GROUP, groupId).toJSONString()));
        // The picker result is a list of ContactModel JSON strings under "ContactData": one person
        // with a phone number, and one group given only by its id. The screen must expand the
        // group into its members.
        shadowOf((Activity) a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("ContactData", picked));

        Jobs.until(a::isFinishing);
        List<String> invitees = new ArrayList<>();
        // Turns each invitee id into "first last phone" so the check reads by person. containsAll
        // ignores invitees the plan already had, and the message prints the whole list on failure.
        for (long id : server.posts.get(101L).invitees) {
            StubServer.User u = server.users.get(id);
            invitees.add(u.firstName + " " + u.lastName + " " + u.phone);
        }
        assertTrue(invitees.toString(), invitees.containsAll(List.of("Lee Park 5550002222", "Ana Ruiz 5550001111")));
        assertTrue(ShadowToast.showedToast("Your plan has been shared."));
    }

    @Test
    public void directionsOpenTheMapsUrlOrSayThereIsNoPlace() throws Exception {
        PostDetailTabActivity a = open(listIntent(101));
        // Directions start an ACTION_VIEW intent whose URL carries the place's latitude and
        // longitude as the destination.
        shadowOf((Activity) a).clickMenuItem(R.id.post_activity_directions);
        Intent maps = shadowOf((Activity) a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?daddr=32.7484,-117.1302", maps.getDataString());

        // The place is cleared on the server before plan 107 is fetched, so the loaded plan has
        // none; the screen shows a toast and starts nothing.
        server.posts.get(107L).placeId = null;
        PostDetailTabActivity b = open(listIntent(107));
        shadowOf((Activity) b).clickMenuItem(R.id.post_activity_directions);
        assertEquals("No location has been selected yet.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((Activity) b).getNextStartedActivity());
    }

    @Test
    public void postingASuggestedPlanMakesMyCopyAndKeepsTheBookmark() throws Exception {
        PostDetailTabActivity a = open(listIntent(103));
        Activity d = tab(a, "details");
        // Plan 103 shows the bookmark button, which open() accepts as the sign that loading has
        // finished.
        assertEquals(View.VISIBLE, d.findViewById(R.id.bookmark_btn).getVisibility());
        d.findViewById(R.id.bookmark_btn).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.bookmark_dialog_message), shadowOf(choice).getMessage().toString());
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Post It"

        // Long.valueOf(103).equals(...) copes with posts whose parentPostId is null. The copy is
        // owned by user 1 and keeps the original's title, place and start, and it is only looked
        // up after the wait, so findFirst().get() finds it.
        Jobs.until(() -> server.postsOf(1).stream().anyMatch(p -> Long.valueOf(103).equals(p.parentPostId)));
        StubServer.Post mine = server.postsOf(1).stream().filter(p -> Long.valueOf(103).equals(p.parentPostId)).findFirst().get();
        assertEquals("Jazz in the Park", mine.title);
        assertEquals(Long.valueOf(21), mine.placeId);
        assertEquals(server.posts.get(103L).start, mine.start);
        // The bookmark is saved after the post is created, so the test waits until the list
        // exists; it must then hold just the new copy's id, not 103.
        Jobs.until(() -> new DataLayer(app).getPostBookmarkIds() != null);
        assertEquals(List.of(mine.id), new DataLayer(app).getPostBookmarkIds());
    }

    @Test
    public void whereTabShowsThePlaceWithItsMarker() throws Exception {
        PostDetailTabActivity a = open(listIntent(101));
        // Tapping the place section on the details tab switches the host to tab 3, the map.
        tab(a, "details").findViewById(R.id.ActivityDetailsInfoSection2).performClick(); // the place on the details tab
        assertEquals(3, a.getTabHost().getCurrentTab());
        MapView map = tab(a, "map").findViewById(R.id.mapview);
        // The marker overlay is filled in the background; marker() stays null until an itemized
        // overlay has at least one item.
        Jobs.until(() -> marker(map) != null);
        // GeoPoint holds microdegrees, so dividing by 1E6 gives degrees; 1E-5 degrees of tolerance
        // absorbs the integer rounding.
        assertEquals(32.7484, map.getMapCenter().getLatitudeE6() / 1E6, 1E-5);
        assertEquals(-117.1302, map.getMapCenter().getLongitudeE6() / 1E6, 1E-5);
        assertEquals(15, map.getZoomLevel());

        // Projects the map centre to screen pixels. The tap goes 10 px higher because the marker
        // image is drawn above its anchor point.
        Point place = map.getProjection().toPixels(map.getMapCenter(), null);
        tap(map, place.x, place.y - 10); // on the marker, which stands above its point
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location", shadowOf(shown).getTitle().toString());
        assertEquals("North Park Taproom\n\n3000 University Ave,\nSan Diego, CA 92104", shadowOf(shown).getMessage().toString());
    }

    @Test
    public void whereTabShowsOnlyThePlaceTheServerNowHolds() throws Exception {
        PostDetailTabActivity a = open(listIntent(101));
        // The list intent already carries the old place, so only a fresh load from the server can
        // show the new one.
        server.posts.get(101L).placeId = 21L; // the plan moved after the list was read
        a.getTabHost().setCurrentTab(3);
        MapView map = tab(a, "map").findViewById(R.id.mapview);
        List<String> shown = new ArrayList<>();
        Jobs.until(() -> {
            shown.clear();
            // Collects every item snippet over all itemized overlays on each poll; clearing first
            // keeps earlier polls from piling up. A final size of 1 shows the old place was not
            // drawn as well.
            for (Overlay o : map.getOverlays()) if (o instanceof SolvizaItemizedOverlay) for (int i = 0; i < ((SolvizaItemizedOverlay) o).size(); i++) shown.add(((SolvizaItemizedOverlay) o).getItem(i).getSnippet());
            return shown.contains("Balboa Park\n\n1549 El Prado,\nSan Diego, CA 92101");
        });
        assertEquals(1, shown.size());
    }

    @Test
    public void leavingWhileThePlanLoadsLoadsItOnReturnOnce() throws Exception {
        Intent intent = listIntent(109);
        // AsyncTask work is held in this executor until runAll, so the loads are still pending
        // while the host and the tab go through pause and resume.
        PausedExecutorService background = new PausedExecutorService(); // the loads wait until the user is back
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<PostDetailTabActivity> c = Robolectric.buildActivity(PostDetailTabActivity.class, intent).setup();
        c.get().getTabHost().setCurrentTab(2);
        Activity who = tab(c.get(), "people");
        // Pausing and resuming the host is not passed on to the tab, so the tab's callbacks are
        // called by hand below.
        c.pause().resume();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(who); // the test host does not pass these on to its tab
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(who);
        // Runs every held load at once; the expected list has each status header once, which shows
        // the people were not added twice.
        background.runAll();
        Jobs.until(() -> true);
        assertTrue(visible(c.get(), R.id.title_bar_rsvp_btn));
        assertTrue(visible(tab(c.get(), "details"), R.id.invite_btn));
        // Header rows hold none of the given ids, so rows() falls back to the header's own text,
        // for example "Going".
        assertEquals(List.of("Invited", "Test User", "Going", "Maria Lopez", "Not Going", "James Chen"),
            rows(who.findViewById(android.R.id.list), R.id.TextViewInviteeFirstName, R.id.TextViewInviteeLastName));
    }

    @Test
    public void whoTabListsThePeopleByStatusAndOpensTheirProfile() throws Exception {
        // Adding user 2 as checked in adds a Checked In section; she still appears under Going
        // too.
        server.posts.get(109L).checkedIn.add(2L);
        PostDetailTabActivity a = open(listIntent(109));
        a.getTabHost().setCurrentTab(2);
        ListView list = tab(a, "people").findViewById(android.R.id.list);
        Jobs.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(List.of("Checked In", "Maria Lopez", "Invited", "Test User", "Going", "Maria Lopez", "Not Going", "James Chen"),
            rows(list, R.id.TextViewInviteeFirstName, R.id.TextViewInviteeLastName));

        // Counting rows: 0 Checked In, 1 Maria, 2 Invited, 3 Test User, 4 Going, 5 Maria, 6 Not
        // Going, 7 James, so position and id 7 are James, whose profile id is "3".
        int james = 7;
        list.performItemClick(list.getAdapter().getView(james, null, list), james, james);
        Intent profile = shadowOf(tab(a, "people")).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("3", profile.getStringExtra("PersonId"));
    }

    @Test
    public void chatTabShowsTheCommentsAndSendsANewOneButNotAnEmptyOne() throws Exception {
        Activity chat = chat(101);
        ListView list = chat.findViewById(android.R.id.list);
        Jobs.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Each chat row is read as poster and message joined by a space.
        assertEquals(List.of("Maria Who's in?", "James Count me in!"), rows(list, R.id.chat_poster, R.id.chat_message));

        EditText field = chat.findViewById(R.id.chat_submit_text);
        View send = chat.findViewById(R.id.chat_submit_button);
        // Text that is only spaces is cleared, and nothing is sent: the button stays enabled and
        // the server still holds two comments.
        field.setText("   ");
        send.performClick();
        Jobs.until(() -> true);
        assertEquals("", field.getText().toString());
        assertTrue(send.isEnabled()); // nothing went out
        assertEquals(2, server.posts.get(101L).comments.size());

        field.setText("See you at 7");
        send.performClick();
        Jobs.until(() -> list.getAdapter().getCount() == 3);
        // The new comment is the third one on the server, from person 1, and the row shows the
        // poster's first name "Test".
        StubServer.Comment added = server.posts.get(101L).comments.get(2);
        assertEquals(1, added.personId);
        assertEquals("See you at 7", added.text);
        assertEquals("Test See you at 7", rows(list, R.id.chat_poster, R.id.chat_message).get(2));
        assertEquals("", field.getText().toString());
    }

    @Test
    public void aFailedCommentCanBeSentAgainAndTheEmptyNoteGoesWithTheFirst() throws Exception {
        Activity chat = chat(107);
        ListView list = chat.findViewById(android.R.id.list);
        Jobs.until(() -> list.getAdapter() != null);
        // Plan 107 has no comments, so the adapter's only row is the empty-state note.
        assertEquals(1, list.getAdapter().getCount()); // the empty-state note

        EditText field = chat.findViewById(R.id.chat_submit_text);
        View send = chat.findViewById(R.id.chat_submit_button);
        // Without the plan on the server, the comment request fails. Field and button come back
        // enabled and the text stays, which is why the second click below sends it without
        // setText.
        StubServer.Post plan = server.posts.remove(107L); // the server refuses the comment
        field.setText("Running late");
        send.performClick();
        Jobs.until(() -> ShadowToast.showedToast("An issue occured sending your message, please to try again."));
        assertTrue(field.isEnabled() && send.isEnabled());

        // The same Post object goes back, so plan.comments sees the comment the retry adds. The
        // final list has just that row, so the empty note was replaced rather than kept.
        server.posts.put(107L, plan);
        send.performClick();
        Jobs.until(() -> plan.comments.size() == 1 && rows(list, R.id.chat_poster, R.id.chat_message).contains("Test Running late"));
        assertEquals(List.of("Test Running late"), rows(list, R.id.chat_poster, R.id.chat_message));
    }

    @Test
    public void profileShowsThePersonAndTheirPlansByDay() throws Exception {
        Intent intent = new Intent(app, ProfileActivity.class); // as the Who tab opens it
        intent.putExtra("PersonId", "2");
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // A non-empty name is the sign that the profile has loaded.
        Jobs.until(() -> text(p, R.id.TextViewProfileFullName).length() > 0);
        assertEquals("Maria Lopez", text(p, R.id.TextViewProfileFullName));
        assertEquals("San Diego, CA", text(p, R.id.TextViewProfileLocation));
        assertEquals("San Diego State University", text(p, R.id.TextViewProfileOrganization));
        // The picture view keeps its URL in a private field named mUrl, read here by reflection;
        // it is built from the server base URL and the user's pictureId.
        assertEquals(server.baseUrl() + "/pictures/" + server.users.get(2L).pictureId + ".png",
            ReflectionHelpers.getField(p.findViewById(R.id.ImageViewProfilePicture), "mUrl"));

        ListView list = p.getListView();
        DateHelper dates = new DateHelper();
        long openMic = server.posts.get(109L).start, tacos = server.posts.get(101L).start;
        // Each day gets a header row (day and date joined by a space) followed by its plan titles.
        assertEquals(List.of(dates.formatPlanRowHeaderDay(openMic) + " " + dates.formatPlanRowHeaderDate(openMic), "Open mic",
                dates.formatPlanRowHeaderDay(tacos) + " " + dates.formatPlanRowHeaderDate(tacos), "Taco night"),
            rows(list, R.id.plan_header_row_day, R.id.plan_header_row_date, R.id.profile_plans_title));
        // Header rows are disabled and plan rows are enabled.
        assertFalse(list.getAdapter().isEnabled(0));
        assertTrue(list.getAdapter().isEnabled(3));

        // Row 3 is "Taco night"; tapping it starts the plan screen with PostId "101", and open()
        // can start that intent directly.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        Intent plan = shadowOf(p).getNextStartedActivity();
        assertEquals("101", plan.getStringExtra("PostId"));
        PostDetailTabActivity opened = open(plan);
        assertEquals("Taco night", text(tab(opened, "details"), R.id.TextViewPostDetailTitle));
    }

    @Test
    public void profileRefreshedWhileLoadingShowsEachPlanOnce() throws Exception {
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // Blocks the AsyncTask serial executor, so the profile's first load queues behind this
        // task and is still waiting when refresh is tapped.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { slowNetwork.await(); } catch (InterruptedException e) { } });
        ProfileActivity p;
        try {
            p = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("PersonId", "2")).setup().get();
            shadowOf(p).clickMenuItem(R.id.refreshListView); // while the first load waits on the network
        } finally {
            // Releases the blocked executor even if setup fails, so no task is left waiting on the
            // latch.
            slowNetwork.countDown();
        }
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks in order, so this flag is set only after both profile
        // loads have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        Jobs.until(done::get);
        Jobs.until(() -> true);
        assertEquals(4, p.getListAdapter().getCount()); // two days, one plan each, as in the test above
    }

    @Test
    public void webPagesShowTheUrlTheyAreGiven() throws Exception {
        server.posts.get(104L).ticketingUrl = "example.com/tickets/104";
        PostDetailTabActivity a = open(listIntent(104));
        Activity d = tab(a, "details");
        d.findViewById(R.id.ticketing_btn).performClick();
        WebActivity tickets = Robolectric.buildActivity(WebActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        assertEquals("http://example.com/tickets/104", shadowOf((WebView) tickets.findViewById(R.id.web_view)).getLastLoadedUrl());

        Intent intent = new Intent(app, WebActivity.class); // as the settings links open it, with a plans-list click-through
        intent.putExtra("Url", app.getString(R.string.privacy_url));
        // With NoGuess, the URL is loaded as given. ClickthruUrl is loaded into a separate
        // clickthru_loader WebView.
        intent.putExtra("NoGuess", true);
        intent.putExtra("ClickthruUrl", server.baseUrl() + "/click/1");
        WebActivity privacy = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.privacy_url), shadowOf((WebView) privacy.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(server.baseUrl() + "/click/1", shadowOf((WebView) privacy.findViewById(R.id.clickthru_loader)).getLastLoadedUrl());
    }

    // ---------------------------------------------------------------- helpers

    /** The intent the plans lists send: the id and the plan as the list read it from the server. */
    private Intent listIntent(long id) throws Exception {
        String body;
        // Fetches the plan over plain HTTP with the test token and reads the whole body as UTF-8
        // before parsing.
        try (InputStream in = new URL(server.baseUrl() + "/posts/" + id + "?authToken=" + StubServer.TEST_TOKEN).openStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The plan sits under the "Data" key of the response. It goes into the intent both as its
        // id and as a full JSON copy, the way a plans list sends it.
        PostModel post = new PostModel(new JSONObject(body).getJSONObject("Data"));
        Intent intent = new Intent(app, PostDetailTabActivity.class);
        intent.putExtra("PostId", post.getId());
        intent.putExtra("Post", post.toJSONString());
        return intent;
    }

    /** Starts the plan screen and waits until the plan from the server reached the details tab. */
    private PostDetailTabActivity open(Intent intent) {
        // setup() returns before the plan's background load finishes. A loaded details tab shows
        // either the invite or the bookmark button, so the wait ends once either one is visible.
        PostDetailTabActivity a = Robolectric.buildActivity(PostDetailTabActivity.class, intent).setup().get();
        Activity d = tab(a, "details");
        Jobs.until(() -> d.findViewById(R.id.invite_btn).getVisibility() == View.VISIBLE
            || d.findViewById(R.id.bookmark_btn).getVisibility() == View.VISIBLE);
        return a;
    }

    /** Opens the plan's screen on its Chat tab. */
    private Activity chat(long id) throws Exception {
        PostDetailTabActivity a = open(listIntent(id));
        a.getTabHost().setCurrentTab(1);
        return tab(a, "chat");
    }

    private static Activity tab(PostDetailTabActivity a, String id) {
        // Looks up a tab's child activity by the id it was added under in the host.
        return a.getLocalActivityManager().getActivity(id);
    }

    private static SolvizaItemizedOverlay marker(MapView map) {
        // Returns the first itemized overlay that has at least one item, or null while none do.
        for (Overlay o : map.getOverlays()) if (o instanceof SolvizaItemizedOverlay && ((SolvizaItemizedOverlay) o).size() > 0) return (SolvizaItemizedOverlay) o;
        return null;
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Sends a down and an up at the same point 50 ms apart, then calls Jobs.until(() -> true)
        // so the dialog the tap opens can be read right after.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Jobs.until(() -> true);
    }

    private Intent broadcast(String action) {
        // Returns the first broadcast sent with the action, or null if none has been sent yet.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return i;
        return null;
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Each list row as the user reads it: the given text views of the row (or the header itself) joined by spaces. */
    private static List<String> rows(ListView list, int... ids) {
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            StringBuilder s = new StringBuilder();
            for (int id : ids) {
                View v = row.findViewById(id);
                if (v instanceof TextView) s.append(s.length() > 0 ? " " : "").append(((TextView) v).getText());
            }
            out.add(s.length() > 0 || !(row instanceof TextView) ? s.toString() : ((TextView) row).getText().toString());
        }
        return out;
    }
}
