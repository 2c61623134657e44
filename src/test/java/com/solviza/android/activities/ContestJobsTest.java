/*
 * Runs the contest screen under Robolectric against the stub server, opened in two ways: with a
 * whole promotion as JSON under the "Contest" extra, or with only a PromotionId and a
 * NotificationId. Each test starts the screen through startLaidOut, which holds the server's lock
 * while the first frames run, then passes shown() to Jobs.until to wait for the picture. The first
 * test follows the invite button into InviteActivity and back, passing each screen's result on by
 * hand, and checks the entry the server records. The second dismisses the contest and checks that
 * no entry is made.
 */
package com.solviza.android.activities;

import static com.solviza.android.activities.GroupJobsTest.intent;
import static com.solviza.android.activities.GroupJobsTest.row;
import static com.solviza.android.activities.GroupJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solviza.android.Extras.Promotion;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.data.DataLayer;
import com.solviza.android.testing.Jobs;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** The contest screen: shown from the plans list's header or the activity feed, entered through the SMS invite, dismissed. */
@RunWith(RobolectricTestRunner.class)
public class ContestJobsTest {
    /**
     * Set in setUp; JUnit builds a fresh instance for each test, so nothing carries over between
     * the two tests.
     */
    private SolvizaApplication app;
    private StubServer server;

    @Before
    public void setUp() {
        // The server comes first and the login second, matching the order the other job tests use.
        server = Jobs.server();
        app = Jobs.logIn();
        // InviteActivity, opened from the contest's button, lists these phone contacts; Ann Lee's
        // number 555-0101 is the one the SMS link must carry.
        GroupJobsTest.fillPhoneContacts();
    }

    private static String text(Activity a, int id) {
        // Reads the text of a view already on screen; the id must name a TextView or the cast
        // fails.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Starts the screen and lets the host run its first frames before the picture can arrive, as on a phone, where the
     * picture's download takes longer than a frame (the server answers nothing while its lock is held).
     */
    private ContestActivity startLaidOut(Intent intent) {
        // The lock is released when this method returns, so the server can answer only after the
        // 100 ms of frames have run; callers then wait with Jobs.until.
        synchronized (server) {
            ContestActivity screen = start(intent, ContestActivity.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen;
        }
    }

    /** The promotion's picture is shown, with its drop shadow drawn at the view's size. */
    private static boolean shown(ContestActivity screen) {
        ImageView image = screen.findViewById(R.id.contest_image);
        // All three checks must hold: the view is visible, it holds a bitmap, and the bitmap is as
        // wide as the view's laid-out width.
        return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == image.getWidth();
    }

    @Test
    public void enteringTheContestGoesThroughTheSmsInviteAndIsRecorded() throws Exception {
        GroupJobsTest.installSmsApp();
        // The plans list's contest header sends the promotion it fetched, as JSON.
        String contest = new Promotion(new JSONObject(server.promotions.get(0).toString())).toJSONString();
        ContestActivity screen = startLaidOut(intent(ContestActivity.class).putExtra("Contest", contest));
        // The texts are checked only once the picture is shown, so the fetched promotion has been
        // applied to the views.
        Jobs.until(() -> shown(screen));
        assertEquals("Win two concert tickets", text(screen, R.id.TextViewCustomTitle));
        assertEquals("Invite 3 friends Get entered in the draw", text(screen, R.id.contest_text_1));
        assertEquals("Concert ticket giveaway", text(screen, R.id.contest_text_2));
        Button button = screen.findViewById(R.id.contest_button);
        assertEquals("Invite friends", button.getText().toString());

        button.performClick();
        // The button starts InviteActivity for a result; Robolectric does not run it, so the test
        // starts it from this intent itself.
        ShadowActivity.IntentForResult toInvite = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(InviteActivity.class.getName(), toInvite.intent.getComponent().getClassName());
        InviteActivity invite = start(toInvite.intent, InviteActivity.class);
        // Picking only Ann Lee yields one number in the sms: link, each number followed by a
        // semicolon.
        row(invite.getListView(), R.id.ContactName, "Ann Lee").performClick();
        invite.findViewById(R.id.btn_next).performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals("sms:555-0101;", sms.getDataString());
        assertEquals("Join me on Solviza and make plans with friends!", sms.getStringExtra("sms_body"));
        // The messaging app's answer is handed back to the invite screen, which then finishes with
        // RESULT_OK.
        shadowOf(invite).receiveResult(sms, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());

        // Forwarding the invite screen's own code and intent is what makes the contest screen
        // record the entry with the server.
        shadowOf(screen).receiveResult(toInvite.intent, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
        Jobs.until(() -> !server.promotionEntries.isEmpty());
        StubServer.PromotionEntry entry = server.promotionEntries.get(0);
        assertEquals(1, entry.promotionId);
        assertEquals(StubServer.TEST_USER_ID, entry.personId);
        assertEquals("You're entered, good luck!", text(screen, R.id.contest_text_1));
        assertEquals(View.GONE, screen.findViewById(R.id.contest_text_2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.contest_dismiss).getVisibility());
        // Entering also stores promotion 1 as the dismissed contest, the same value the dismiss
        // button stores in the second test.
        assertEquals(1, app.getDismissedContestId());
        assertEquals("Close", button.getText().toString());
        // After entry the same button reads "Close" and finishes the screen instead of inviting
        // again.
        button.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void contestFromTheFeedIsFetchedByIdAndDismissedForGood() {
        // The list is changed under the same lock the server holds while answering, so no request
        // sees it half-edited.
        synchronized (server) { // another active promotion comes first in the server's list
            // The copy differs from promotion 1 only in PromotionId and Header, and is put first
            // so that taking the list's first entry would show the wrong one.
            JsonObject other = server.promotions.get(0).deepCopy();
            other.addProperty("PromotionId", 2);
            other.addProperty("Header", "Win a bike");
            server.promotions.add(0, other);
        }
        // The activity feed sends the promotion's id and its notification's id.
        ContestActivity screen = startLaidOut(intent(ContestActivity.class).putExtra("PromotionId", 1L).putExtra("NotificationId", 900001L));
        // Both the fetched text and the picture are waited for, since the screen gets the
        // promotion by its id rather than from the intent.
        Jobs.until(() -> text(screen, R.id.contest_text_2).equals("Concert ticket giveaway") && shown(screen));
        assertEquals("Win two concert tickets", text(screen, R.id.TextViewCustomTitle));

        screen.findViewById(R.id.contest_dismiss).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(1, app.getDismissedContestId());
        // The NotificationId passed in the intent ends up in the stored exclusion list once the
        // contest is dismissed.
        assertTrue(new DataLayer(app).getExcludedNotificationIds().contains(900001L));
        // Dismissing records no entry with the server, unlike the invite path.
        assertTrue(server.promotionEntries.isEmpty());
    }
}
