/*
 * Drives the sign-up screen end to end under Robolectric against a stub server: each test opens
 * the form from the splash screen, fills it, picks a photo and a school, then checks what the
 * server stored and what the app keeps as its login. setUp gives every test a fresh server, resets
 * the Facebook SDK's statics through StartJobsTest, and seeds the shadowed telephony and GPS
 * services so the form has a phone number and a last known location to send. Child screens started
 * for a result are built by hand with started, and returnResult carries their results back,
 * innermost screen first. Jobs.until is called wherever a condition depends on background work.
 */
package com.solviza.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.testing.Gallery;
import com.solviza.android.testing.Jobs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The sign-up job: the form, a gallery photo, a school from the nearby or the full list. */
@RunWith(RobolectricTestRunner.class)
public class SignupJobsTest {
    /**
     * Reassigned in every setUp; the tests read the users and uploaded pictures it stored to check
     * what the form sent.
     */
    private StubServer server;
    private SolvizaApplication app;

    @Before
    public void setUp() {
        server = Jobs.server();
        // Run before any screen is built so no Facebook session left by an earlier test carries
        // into the splash or the form here.
        StartJobsTest.forgetFacebookSession();
        app = (SolvizaApplication) RuntimeEnvironment.getApplication();
        // The phone's own number and id, as the host has them.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15550177");
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // The device's location, near Point Loma (seeded school 14).
        LocationManager lm = app.getSystemService(LocationManager.class);
        // The provider must be enabled as well as seeded, or the last known location set below is
        // not what the app gets for GPS.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The first test expects these exact coordinates on the stored user (to within 1e-6) and
        // the nearby list ordered from this point.
        here.setLatitude(32.72);
        here.setLongitude(-117.25);
        here.setAccuracy(30);
        // Stamped with the current time so the fix is current when the app reads it.
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The sign-up screen as the splash's "Sign up with email" button opens it. */
    private SignupActivity signupFromSplash() {
        // setup runs create, start and resume, but the buttons only turn visible after the
        // splash's own startup work, hence the wait.
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Jobs.until(() -> s.findViewById(R.id.splash_buttons).getVisibility() == View.VISIBLE);
        s.findViewById(R.id.signup_button).performClick();
        // getNextStartedActivity takes the splash's intent off the queue, and the form is built
        // from that intent so any extras it carries reach it.
        return Robolectric.buildActivity(SignupActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
    }

    /**
     * Casts to EditText, so the id must name an editable field; text() accepts any TextView.
     */
    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the activity the caller started for a result and returns it, started. */
    private static <T extends Activity> T started(Activity caller, Class<T> cls) {
        // Peeks rather than takes, leaving the request queued so returnResult can later take the
        // same request; the class check fails early if the caller started some other screen.
        Intent i = shadowOf(caller).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Hands the finished activity's result back to its caller, as the platform does. */
    private static void returnResult(Activity caller, Activity finished) {
        // The child sets its result before finishing, so waiting for isFinishing ensures the code
        // and intent read next are final.
        Jobs.until(finished::isFinishing);
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        // receiveResult matches the request intent to the request code the caller used, so the
        // caller's onActivityResult runs as it would on a device.
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Taps the list row showing this school and confirms it in the dialog. */
    private static void pickSchool(Activity list, String name) {
        ListView lv = list.findViewById(android.R.id.list);
        // The row is found by its name, not its position; indexOf gives -1 when the school is
        // absent, which the next assert reports.
        int row = names(lv).indexOf(name);
        assertTrue(name + " listed", row >= 0);
        shadowOf(lv).performItemClick(row);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is a fixed title; the school's name is shown in a label of the
        // dialog's own view and checked against the tapped row.
        assertEquals("Confirm School", shadowOf(confirm).getMessage().toString());
        assertEquals(name, ((TextView) confirm.findViewById(R.id.schoolNameDialogLabel)).getText().toString());
        // Only the positive button confirms; returnResult then waits for the list screen to finish
        // with the pick.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String nameAt(ListView lv, int i) {
        // A null convertView makes the adapter build a fresh row each call, so the name comes from
        // the adapter's data rather than from rows that were never laid out.
        View row = lv.getAdapter().getView(i, null, lv);
        return ((TextView) row.findViewById(R.id.schoolName)).getText().toString();
    }

    private static List<String> names(ListView lv) {
        List<String> out = new ArrayList<>();
        // Names come back in adapter order, so list index 0 is the first row on screen.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(nameAt(lv, i));
        return out;
    }

    /** A 300x200 PNG on storage with no EXIF orientation tag, in the gallery. */
    private Uri galleryPicture() throws Exception {
        // The first test also builds a plain file URI from this same path, which the form refuses.
        File f = new File(app.getCacheDir(), "beach.png");
        // A blank 300 by 200 RGB image, wider than tall, so the 200 by 200 result the tests check
        // shows the form squared it to its shorter side.
        ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
        return Gallery.picture(f);
    }

    @Test
    public void signUpWithAPhotoAndANearbySchoolOpensTheMainTabs() throws Exception {
        SignupActivity form = signupFromSplash();
        assertEquals(View.VISIBLE, form.findViewById(R.id.mainView).getVisibility());
        fill(form, R.id.firstName, "Dana");
        fill(form, R.id.lastName, "Reyes");
        fill(form, R.id.email, "dana@example.com");
        Spinner gender = form.findViewById(R.id.genderSpinner);
        // Position 2 of the spinner's entries is "female", the value the server later stores.
        gender.setSelection(2);
        assertEquals("female", gender.getSelectedItem().toString());

        form.findViewById(R.id.signupPickImage).performClick();
        // The form wraps its pick intent in a chooser; the pick itself travels in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // a file URI as File.toURI writes it (file:/...) has no host: refused with a toast
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(new File(app.getCacheDir(), "beach.png").toURI().toString())));
        assertEquals("Error selecting photo, please try another.", ShadowToast.getTextOfLatestToast());
        // The result is delivered against the chooser intent, the one the form actually started,
        // this time with the gallery's URI.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
        assertEquals(View.GONE, form.findViewById(R.id.signup_image_text).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) form.findViewById(R.id.signupPickImage)).getDrawable()).getBitmap();
        // 300 by 200 in, 200 by 200 shown: the picture is cut to a square whose side is the
        // shorter edge.
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());

        form.findViewById(R.id.schools).performClick();
        UniversityGeoActivity near = started(form, UniversityGeoActivity.class);
        ListView list = near.findViewById(android.R.id.list);
        // The adapter is only set once the nearby schools have loaded, so reading rows earlier
        // would fail.
        Jobs.until(() -> list.getAdapter() != null);
        assertEquals("Point Loma Nazarene University", names(list).get(0)); // nearest first
        assertEquals(View.GONE, near.findViewById(R.id.loadingView).getVisibility());
        // A school other than the first row is chosen, so the stored school id proves the tapped
        // row, not the default, was sent.
        pickSchool(near, "University of San Diego");
        returnResult(form, near);
        assertEquals("University of San Diego", text(form, R.id.text_schools_subtext));
        // The arrow hides once a school is chosen, with the name shown in the subtext instead.
        assertEquals(View.GONE, form.findViewById(R.id.more_arrow_schools).getVisibility());

        form.findViewById(R.id.finish).performClick();
        Jobs.until(form::isFinishing);
        StubServer.User u = server.userByEmail("dana@example.com");
        assertEquals("Dana", u.firstName);
        assertEquals("Reyes", u.lastName);
        assertEquals("female", u.gender);
        // 13 is the id the stub server gives the chosen school; phone and coordinates come from
        // the values seeded in setUp.
        assertEquals(Long.valueOf(13), u.schoolId);
        assertEquals("+15550177", u.phone);
        assertEquals(32.72, u.lat, 1e-6);
        assertEquals(-117.25, u.lng, 1e-6);
        // The upload is decoded as a real image: 200 by 200 shows the squared picture was sent,
        // not the 300 by 200 file.
        java.awt.image.BufferedImage photo = ImageIO.read(new ByteArrayInputStream(server.pictures.get(u.pictureId).bytes));
        assertEquals(200, photo.getWidth());
        assertEquals(200, photo.getHeight());
        // Signing up also logs in: the app keeps the new user's token and id.
        assertEquals(u.authToken, app.getUserAuthToken());
        assertEquals(String.valueOf(u.id), app.getLoggedInUserId());

        // The form restarts the splash, which, now that a login is stored, goes straight to the
        // main tabs.
        Intent splash = shadowOf(form).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        assertEquals(MainTabsActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }
    @Test
    public void aSchoolFromTheFullListFilteredByWordsOrByItsInitials() {
        SignupActivity form = signupFromSplash();
        form.findViewById(R.id.schools).performClick();
        UniversityGeoActivity near = started(form, UniversityGeoActivity.class);
        near.findViewById(R.id.button_See_All_Universities).performClick();
        UniversityActivity all = started(near, UniversityActivity.class);
        ListView list = all.findViewById(android.R.id.list);
        Jobs.until(() -> list.getAdapter() != null);
        // Six schools in the stub server's full list before any filter.
        assertEquals(6, list.getAdapter().getCount());
        // Both words must match, in any order: three of the six names contain both "san" and
        // "diego".
        fill(all, R.id.schoolFilter, "diego san");
        Jobs.until(() -> list.getAdapter().getCount() == 3);
        assertEquals(List.of("San Diego State University", "UC San Diego", "University of San Diego"), names(list));
        // Initials match too: "sdsu" leaves only the school whose words start with those letters.
        fill(all, R.id.schoolFilter, "sdsu");
        Jobs.until(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("San Diego State University"), names(list));

        pickSchool(all, "San Diego State University");
        // Returned innermost first: the nearby screen finishes only after it receives the full
        // list's pick, and only then does it have a result for the form.
        returnResult(near, all);
        returnResult(form, near);
        assertEquals("San Diego State University", text(form, R.id.text_schools_subtext));
        // Only the required fields are filled; no photo or gender, and the sign-up still succeeds.
        fill(form, R.id.firstName, "Lee");
        fill(form, R.id.lastName, "Park");
        fill(form, R.id.email, "lee@example.com");
        form.findViewById(R.id.finish).performClick();
        Jobs.until(form::isFinishing);
        assertEquals(Long.valueOf(12), server.userByEmail("lee@example.com").schoolId);
    }

    @Test
    public void signUpAsNotAStudentAfterASchoolAndTheFormsErrors() {
        SignupActivity form = signupFromSplash();
        form.findViewById(R.id.schools).performClick();
        UniversityGeoActivity near = started(form, UniversityGeoActivity.class);
        Jobs.until(() -> ((ListView) near.findViewById(android.R.id.list)).getAdapter() != null);
        pickSchool(near, "University of San Diego");
        returnResult(form, near);
        form.findViewById(R.id.schools).performClick();
        UniversityGeoActivity again = started(form, UniversityGeoActivity.class);
        // The nearby screen ends on this button without any row being tapped.
        again.findViewById(R.id.buttonNotAStudent).performClick();
        returnResult(form, again);
        assertEquals("Not a student", text(form, R.id.text_schools_subtext));

        // Kept to prove the three refused submits below create no user.
        int users = server.users.size();
        fill(form, R.id.firstName, "Zoë");
        // With only the first name filled, the email is checked first.
        form.findViewById(R.id.finish).performClick();
        Jobs.until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        // A valid email moves the check on to the names; the last name is still empty.
        fill(form, R.id.email, "sam@example.com");
        form.findViewById(R.id.finish).performClick();
        Jobs.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Please enter a valid first and last name", ShadowToast.getTextOfLatestToast());
        fill(form, R.id.lastName, "Ito");
        // An address the server already has passes the form's checks and is refused by the server
        // itself.
        fill(form, R.id.email, StubServer.TEST_EMAIL);
        form.findViewById(R.id.finish).performClick();
        Jobs.until(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("An account already exists for " + StubServer.TEST_EMAIL + ".", ShadowToast.getTextOfLatestToast());
        assertEquals(users, server.users.size());
        assertFalse(form.isFinishing());
        // After the refusal the form stays open and no login is kept.
        assertNull(app.getUserAuthToken());

        fill(form, R.id.email, "sam@example.com");
        form.findViewById(R.id.finish).performClick();
        Jobs.until(form::isFinishing);
        StubServer.User u = server.userByEmail("sam@example.com");
        assertEquals("Zoë", u.firstName);
        // Choosing "not a student" cleared the earlier school, and with the spinner left alone no
        // gender is sent.
        assertNull(u.schoolId);
        assertNull(u.gender);
        // A mobile id reaches the server though the form never asked for one.
        assertNotNull(u.mobileId);
        assertEquals(u.authToken, app.getUserAuthToken());
    }
}
