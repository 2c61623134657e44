/*
 * Drives the Activity tab against the stub server under Robolectric. Each test logs in, opens the
 * tab or the activity on its own, waits with Jobs.until for the list to load, then checks the
 * profile header, list rows, row clicks or the picture upload. The expected picture URLs are built
 * from the stub server's stored picture id and extension. Row texts and started intents come from
 * PlansTabJobsTest's rows and nextStarted helpers.
 */
package com.solviza.android.activities;

import static com.solviza.android.activities.PlansTabJobsTest.day;
import static com.solviza.android.activities.PlansTabJobsTest.nextStarted;
import static com.solviza.android.activities.PlansTabJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.testing.Gallery;
import com.solviza.android.testing.Jobs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Jobs of the Activity tab: my profile and activities, and changing my picture. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTabJobsTest {

    @Test
    public void activityTabShowsMyProfileAndActivitiesOpensRowsAndClearsTheBadge() {
        StubServer server = Jobs.server();
        SolvizaApplication app = Jobs.logIn();
        // The badge count is set before the tabs are built, so tab 1's badge shows 2 at start and
        // is expected to be gone once that tab is shown.
        app.setActivityBadgeCount(2);
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        TextView badge = main.getTabHost().getTabWidget().getChildTabViewAt(1).findViewById(R.id.tab_badge);
        assertEquals("2", badge.getText().toString());
        main.getTabHost().setCurrentTab(1);
        UserActivityActivity tab = (UserActivityActivity) main.getLocalActivityManager().getActivity("history");
        // Waits until the adapter exists and holds more than three rows, so the server's data has
        // arrived before anything is read.
        Jobs.until(() -> tab.getListAdapter() != null && tab.getListAdapter().getCount() > 3);
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals("Test User", text(tab, R.id.TextViewProfileFullName));
        assertEquals("La Jolla, CA", text(tab, R.id.TextViewProfileLocation));
        assertEquals("UC San Diego", text(tab, R.id.TextViewProfileOrganization));
        assertEquals(pictureUrl(server, 1L), shownPicture(tab));
        List<String> rows = rows(tab);
        // Thirteen rows in order: the Notifications header and its eight rows, then Going with one
        // plan, then History with one plan. The day helper gives dates relative to today, so the
        // expectation does not depend on when the test runs.
        assertEquals(List.of("Notifications", "Maria invited you | Open mic", "James is going | Study group", "Maria is going | Coffee catch-up",
                "James invited you | Beach volleyball", "James commented on Taco night | Count me in!", "Maria commented on Taco night | Who's in?",
                "Maria invited you | Taco night", "Win two concert tickets | Invite three friends to Solviza and enter the draw.",
                "Going", "Coffee catch-up |  @ Gaslamp Coffee House | " + day(3) + " @ 9:00 AM | w/ Test & 1 other",
                "History", "Study group |  @ Geisel Library | " + day(-2) + " @ 3:00 PM | w/ Test & 1 other"), rows);

        // a notification row shows everyone who acted on its plan: James, then Maria
        ViewGroup actors = tab.getListAdapter().getView(5, null, tab.getListView()).findViewById(R.id.actor_image_container);
        // Row 5 has two actor images, and the second shows user 2's picture URL.
        assertEquals(2, actors.getChildCount());
        assertEquals(pictureUrl(server, 2L), ReflectionHelpers.getField(actors.getChildAt(1), "mUrl"));

        // Clicking that notification row opens the detail screen of its plan, post 101.
        shadowOf(tab.getListView()).performItemClick(5);
        Intent open = nextStarted();
        assertEquals(PostDetailTabActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("PostId"));
        PostDetailTabActivity detail = Robolectric.buildActivity(PostDetailTabActivity.class, open).setup().get();
        detail.findViewById(R.id.title_bar_hide_btn).performClick();
        assertTrue(detail.isFinishing());
        // After the menu refresh, the opened comment row must disappear, leaving 12 rows, one
        // fewer than the 13 above.
        shadowOf(tab).clickMenuItem(R.id.refreshListView);
        Jobs.until(() -> !rows(tab).contains("James commented on Taco night | Count me in!"));
        assertEquals(12, rows(tab).size());

        // With that row gone, later indexes shift down by one. Row 7 is now the contest promotion,
        // formerly row 8, and it opens ContestActivity with promotion id 1.
        shadowOf(tab.getListView()).performItemClick(7);
        Intent contest = nextStarted();
        assertEquals(ContestActivity.class.getName(), contest.getComponent().getClassName());
        assertEquals(1L, contest.getLongExtra("PromotionId", 0));
        // Row 9 is now the plan under Going, formerly row 10. It opens post 107 with FromProfile
        // set.
        shadowOf(tab.getListView()).performItemClick(9);
        Intent going = nextStarted();
        assertEquals(PostDetailTabActivity.class.getName(), going.getComponent().getClassName());
        assertEquals("107", going.getStringExtra("PostId"));
        assertTrue(going.getBooleanExtra("FromProfile", false));
    }

    @Test
    public void changingMyPictureUploadsItAndShowsIt() throws Exception {
        StubServer server = Jobs.server();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // A real 400 by 300 JPEG is written so the upload has bytes to send.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Uri picked = Gallery.picture(photo);
        UserActivityActivity tab = openActivityTab();
        // The picture id before the change. The wait below ends once the server stores a new id
        // and the view shows its URL.
        long before = server.users.get(1L).pictureId;

        // Tapping the profile picture must start a chooser that wraps an ACTION_PICK intent.
        tab.findViewById(R.id.ImageViewProfilePicture).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a file URI as File.toURI writes it (file:/...) has no host: refused with a toast
        shadowOf(tab).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse(photo.toURI().toString())));
        assertEquals("Error selecting photo, please try another.", ShadowToast.getTextOfLatestToast());
        // The URI from Gallery.picture is returned as the picked result, which should start the
        // upload.
        shadowOf(tab).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        Jobs.until(() -> server.users.get(1L).pictureId != before
                && pictureUrl(server, 1L).equals(shownPicture(tab)));
        // The newly stored picture must hold bytes, showing the file content reached the server.
        assertTrue(server.pictures.get(server.users.get(1L).pictureId).bytes.length > 0);
    }

    @Test
    public void myActivityOpenedOnItsOwnShowsMyProfile() {
        Jobs.server();
        Jobs.logIn();
        UserActivityActivity own = Robolectric.buildActivity(UserActivityActivity.class).setup().get();
        Jobs.until(() -> own.getListAdapter() != null && own.getListAdapter().getCount() > 3);
        // Opened outside the tabs, the activity still shows the logged-in user's profile.
        assertEquals("Test User", text(own, R.id.TextViewProfileFullName));
    }

    @Test
    public void aSponsoredPlanShowsItsLabelInARowLeftByAPlanWithoutAPlace() {
        StubServer server = Jobs.server();
        // Post 107 is the Going plan opened from row 10 in the first test. Removing post 108's
        // place makes the History row at index 12 placeless.
        server.posts.get(107L).sponsored = true;
        server.posts.get(108L).placeId = null;
        UserActivityActivity tab = openActivityTab();
        View studyGroup = tab.getListAdapter().getView(12, null, tab.getListView());
        // Without a place, the where line of the row is hidden.
        assertEquals(View.GONE, studyGroup.findViewById(R.id.activity_where).getVisibility());
        // the list hands the study group's row back for the coffee plan
        TextView where = tab.getListAdapter().getView(10, studyGroup, tab.getListView()).findViewById(R.id.activity_where);
        // Reusing the hidden-state row for row 10 checks that the adapter makes the where line
        // visible again and sets the sponsored label.
        assertEquals(View.VISIBLE, where.getVisibility());
        assertEquals("Sponsored", where.getText().toString());
    }

    /**
     * Logs in, builds the main tabs, switches to tab 1 (registered as "history") and waits for its
     * list to load, as the first test does step by step.
     */
    static UserActivityActivity openActivityTab() {
        Jobs.logIn();
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        main.getTabHost().setCurrentTab(1);
        UserActivityActivity tab = (UserActivityActivity) main.getLocalActivityManager().getActivity("history");
        Jobs.until(() -> tab.getListAdapter() != null && tab.getListAdapter().getCount() > 3);
        return tab;
    }

    /** The URL the profile picture view was given (Volley keeps it in a private field). */
    static String shownPicture(UserActivityActivity tab) {
        return ReflectionHelpers.getField(tab.findViewById(R.id.ImageViewProfilePicture), "mUrl");
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String pictureUrl(StubServer server, long userId) {
        long pictureId = server.users.get(userId).pictureId;
        // Example: picture id 7 with extension jpg gives the base URL followed by /pictures/7.jpg.
        return server.baseUrl() + "/pictures/" + pictureId + "." + server.pictures.get(pictureId).extension;
    }
}
