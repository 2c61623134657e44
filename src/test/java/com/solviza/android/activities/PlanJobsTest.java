/*
 * Robolectric tests that drive the plan screens (create, edit, start from a suggestion or a
 * contact) and the place pickers, then check what the stub server holds. Each test starts with a
 * server and logged-in app from Jobs, registered phone contacts and an empty AddressBook, which
 * stands in for the platform geocoder. Robolectric only records activities that are started for a
 * result, so the tests build each child screen from the recorded intent themselves. They then hand
 * its result intent back to the parent with receiveResult, which chains screens such as plan,
 * place picker, name search and map. Work that finishes later on the app's side is awaited through
 * Jobs.until before anything is asserted.
 */
package com.solviza.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.solviza.android.DateTimePickerDialog;
import com.solviza.android.Extras.ContactModel;
import com.solviza.android.Extras.FriendModel;
import com.solviza.android.Extras.PlaceModel;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.data.DataLayer;
import com.solviza.android.testing.Jobs;
import com.solviza.android.testing.PhoneContacts;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import widget.picker.DateTimePicker;

import stubserver.StubServer;

/**
 * The Config shadow makes Robolectric route every Geocoder lookup in these tests to AddressBook,
 * so addresses come only from what a test adds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlanJobsTest.AddressBook.class)
public class PlanJobsTest {

    /**
     * MIME type of the custom contacts data row; startAPlanFromAContact inserts a row of this type
     * and resolves which activity handles it.
     */
    private static final String PROFILE = "vnd.android.cursor.item/vnd.solviza.android.profile";

    /**
     * Stub backend whose posts, users and places maps the tests read after a save, and sometimes
     * change under its lock.
     */
    private StubServer server;
    private SolvizaApplication app;
    /**
     * Registered in setUp and shut down in tearDown, so each test sees only the contacts it adds.
     */
    private PhoneContacts contacts;

    /**
     * AddressBook keeps its addresses in a static list that outlives a test, so it is emptied here
     * before every test.
     */
    @Before
    public void setUp() {
        server = Jobs.server();
        app = Jobs.logIn();
        contacts = PhoneContacts.register();
        AddressBook.reset();
    }

    @After
    public void tearDown() {
        contacts.shutdown();
    }

    @Test
    public void createPlan() {
        // Adds contacts with ids 7 and 8; the email helper below attaches an address to id 7,
        // which appears in Ann's invite at the end.
        PhoneContacts.add(7, "Ann Lee", "5550100", Phone.TYPE_MOBILE, null);
        email(7, "ann@example.com");
        PhoneContacts.add(8, "Bob Ray", "5550200", Phone.TYPE_HOME, null);
        // A local group; its second member has no name, so the phone book shows the number as the name.
        new DataLayer(app).insertGroup("Climbers", Arrays.asList(new FriendModel("Cara Diaz", null, null, "5550300", null, null, 9),
                new FriendModel("5550400", null, null, "5550400", null, null, 10)));
        // The device location must be set before the plan screen opens, because the place picker
        // lists nearby places from it.
        at(32.7105, -117.1600);

        PlanActivity plan = newPlan();
        assertEquals("Create Plan", text(plan, R.id.activity_title_header_textview));
        type(plan, R.id.plan_activity_what_edit_text, "Climbing");
        type(plan, R.id.plan_activity_description_edit_text, "Bring shoes");

        // When: the picker, 14 March next year at 19:30.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        plan.findViewById(R.id.plan_activity_rl_4).performClick();
        DateTimePickerDialog dialog = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        DateTimePicker picker = dialog.findViewById(R.id.dateTimePicker);
        // Next year's date, so 14 March lies ahead of today whenever the test runs.
        picker.setCurrentYear(year);
        picker.setCurrentMonth(Calendar.MARCH);
        picker.setCurrentDay(14);
        picker.setCurrentHour(19);
        picker.setCurrentMinute(30);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Only the time field is checked here; 19:30 is shown in 12-hour form as "7:30 PM".
        assertEquals("7:30 PM", text(plan, R.id.plan_activity_time_text_view));

        // Where: a nearby place from the picker screen.
        plan.findViewById(R.id.plan_activity_rl_5).performClick();
        // The click only records the start request; the picker is built by hand from that intent
        // and its result is passed back at 138.
        ShadowActivity.IntentForResult pick = shadowOf(plan).getNextStartedActivityForResult();
        PostPickLocationActivity places = Robolectric.buildActivity(PostPickLocationActivity.class, pick.intent).setup().get();
        choosePlace(places, "Petco Park");
        shadowOf(plan).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(places).getResultIntent());
        assertEquals("Petco Park", text(plan, R.id.plan_activity_where_edit_text));

        // Who: picked from the contacts screen (a contact and the local group), then one typed.
        plan.findViewById(R.id.contacts_plus_button).performClick();
        ShadowActivity.IntentForResult pickContacts = shadowOf(plan).getNextStartedActivityForResult();
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, pickContacts.intent).setup().get();
        tick(contacts, "Bob Ray");
        tick(contacts, "Climbers");
        // The title bar action confirms the ticked rows and sets the result intent read on the
        // next line.
        contacts.findViewById(R.id.title_bar_action).performClick();
        shadowOf(plan).receiveResult(pickContacts.intent, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
        AutoCompleteTextView who = plan.findViewById(R.id.plan_activity_contact_auto_complete);
        who.requestFocus();
        who.setText("ann");
        who.showDropDown(); // the widget opens it itself once the window is shown, which it is not under Robolectric
        // The popup field is private to AutoCompleteTextView, so it is read by reflection to reach
        // the suggestion list.
        ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(who, "mPopup")).getListView();
        assertEquals("Ann Lee", ((ContactModel) dropDown.getItemAtPosition(0)).getFullName());
        // The click needs a real row view, so one is made through the adapter at position 0.
        dropDown.performItemClick(dropDown.getAdapter().getView(0, null, dropDown), 0, 0); // the tapped row
        // Chips are expected in this order: the group's two members, then Bob, who was ticked
        // directly, then Ann, who was typed last.
        assertEquals(Arrays.asList("Cara Diaz", "5550400", "Bob Ray", "Ann Lee"), chips(plan));

        StubServer.Post post = post(plan, "Climbing");
        assertEquals("Bring shoes", post.description);
        // Both sides are divided down to whole minutes, so seconds and milliseconds in the stored
        // start are ignored; 19:30:42 and 19:30:00 give the same minute count.
        assertEquals(LocalDateTime.of(year, 3, 14, 19, 30).toInstant(ZoneOffset.UTC).toEpochMilli() / 60000, post.start / 60000);
        // 22 is the id the stub server holds for the place chosen above.
        assertEquals(Long.valueOf(22), post.placeId);
        List<String> invited = new ArrayList<>();
        for (long id : post.invitees) {
            // Each invitee id is looked up as a server user; trim drops the spaces left by empty
            // parts, so the unnamed member with no email reads just "5550400".
            StubServer.User u = server.users.get(id);
            invited.add((u.phone + " " + u.firstName + " " + u.lastName + " " + (u.email == null ? "" : u.email)).trim());
        }
        // An invite list equal to this proves that group members, picked contacts and typed
        // contacts each became one user, in chip order.
        assertEquals(Arrays.asList("5550300 Cara Diaz", "5550400", "5550200 Bob Ray", "5550100 Ann Lee ann@example.com"), invited);
    }

    @Test
    public void pickAPlaceNearbyRecentOrByName() {
        at(32.7105, -117.1600);
        PlanActivity plan = newPlan();
        type(plan, R.id.plan_activity_what_edit_text, "Lunch");
        plan.findViewById(R.id.plan_activity_rl_5).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(plan).getNextStartedActivityForResult();
        PostPickLocationActivity places = Robolectric.buildActivity(PostPickLocationActivity.class, pick.intent).setup().get();
        // The picker fills its list after it opens, so the test waits until both the nearby and
        // the recent sections are present.
        Jobs.until(() -> sections(places).size() == 2);
        Map<String, List<String>> shown = sections(places);
        assertEquals("Gaslamp Coffee House", shown.get("Nearby Locations").get(0)); // the nearest of all seven
        assertEquals(7, shown.get("Nearby Locations").size());
        // The recent places are compared as a set, so their order is not part of the check.
        assertEquals(new HashSet<>(Arrays.asList("Gaslamp Coffee House", "Geisel Library")), new HashSet<>(shown.get("Recent Locations")));

        // A search by name, on its own screen.
        type(places, R.id.EditTextPostPickLocationSearch, "taproom");
        // Typing into the search box reveals the search options, which include the search-by-name
        // row clicked next.
        assertEquals(View.VISIBLE, places.findViewById(R.id.location_search_options).getVisibility());
        places.findViewById(R.id.search_by_name_row).performClick();
        ShadowActivity.IntentForResult search = shadowOf(places).getNextStartedActivityForResult();
        PostLocationSearchActivity found = Robolectric.buildActivity(PostLocationSearchActivity.class, search.intent).setup().get();
        choosePlace(found, "North Park Taproom");
        shadowOf(places).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(found).getResultIntent());
        // When the name search returns its result, the picker finishes itself and forwards the
        // choice, so its own result intent goes back to the plan screen.
        assertTrue(places.isFinishing());
        shadowOf(plan).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(places).getResultIntent());
        assertEquals("North Park Taproom", text(plan, R.id.plan_activity_where_edit_text));

        // 26 is the place id the stub server holds for North Park Taproom.
        assertEquals(Long.valueOf(26), post(plan, "Lunch").placeId);
    }

    @Test
    public void placeATypedAddressOnTheMap() {
        at(32.7105, -117.1600);
        // Both addresses lie close to the device; the typed search below matches only the first,
        // and the map tap matches only the second.
        AddressBook.add("1 Market Pl", "San Diego", "CA", "92101", 32.7090, -117.1680);
        AddressBook.add("600 Front St", "San Diego", "CA", "92101", 32.7140, -117.1660);
        PlanActivity plan = newPlan();
        type(plan, R.id.plan_activity_what_edit_text, "Lunch");
        plan.findViewById(R.id.plan_activity_rl_5).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(plan).getNextStartedActivityForResult();
        PostPickLocationActivity places = Robolectric.buildActivity(PostPickLocationActivity.class, pick.intent).setup().get();
        // AddressBook lowercases both sides before matching, so this lower-case text still finds
        // "1 Market Pl San Diego, CA 92101".
        type(places, R.id.EditTextPostPickLocationSearch, "1 market pl");
        places.findViewById(R.id.search_by_address_row).performClick();
        ShadowActivity.IntentForResult add = shadowOf(places).getNextStartedActivityForResult();
        PostAddLocationActivity map = Robolectric.buildActivity(PostAddLocationActivity.class, add.intent).setup().get();

        // The typed address is looked up and offered; choosing it puts the marker there.
        Jobs.until(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.list) != null);
        // The list appears in a dialog once the lookup returns, which is why the test waits for it
        // before reading the dialog.
        ListView offered = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The offered text is the two address lines joined by a space.
        assertEquals("1 Market Pl San Diego, CA 92101", text(offered.getAdapter().getView(0, null, offered).findViewById(R.id.TextViewLocationName)));
        shadowOf(offered).performItemClick(0);
        TextView address = map.findViewById(R.id.edittext_post_add_location_address);
        Jobs.until(() -> address.getText().toString().equals("1 Market Pl San Diego, CA 92101"));
        MapView mapView = map.findViewById(R.id.mapview_add_location);
        // GeoPoint takes microdegrees: 32.7090 × 1E6 = 32709000 and -117.1680 × 1E6 = -117168000.
        assertEquals(new GeoPoint(32709000, -117168000), marker(mapView));

        // A tap on the map moves the marker there and looks up the address at that point.
        Point at = mapView.getProjection().toPixels(new GeoPoint(32714000, -117166000), null);
        // The pixel point comes from the map projection, so the tap lands at 32.714, -117.166.
        // There, 600 Front St is at distance 0 and 1 Market Pl is at about 0.0054 degrees, so the
        // reverse lookup picks Front St.
        tap(mapView, at.x, at.y);
        Jobs.until(() -> address.getText().toString().equals("600 Front St San Diego, CA 92101"));
        GeoPoint tapped = marker(mapView);
        // A tap lands on a whole pixel, so the marker can sit slightly off the target point; a
        // tolerance of 0.0005 degrees allows for that.
        assertEquals(32.714, tapped.getLatitudeE6() / 1E6, 0.0005);

        type(map, R.id.edittext_post_add_location_name, "Harbor lunch spot");
        map.findViewById(R.id.title_bar_action).performClick();
        assertTrue(map.isFinishing());
        // The map result is passed to the picker, and the picker's forwarded result is passed to
        // the plan screen, in that order.
        shadowOf(places).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        shadowOf(plan).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(places).getResultIntent());
        assertEquals("Harbor lunch spot", text(plan, R.id.plan_activity_where_edit_text));

        StubServer.Place place = server.places.get(post(plan, "Lunch").placeId);
        assertEquals("Harbor lunch spot", place.name);
        assertEquals("600 Front St", place.streetAddress);
        assertEquals("92101", place.postcode);
        // The server stores the coordinates as text; they must match the marker position to the
        // microdegree.
        assertEquals(tapped.getLatitudeE6() / 1E6, Double.parseDouble(place.lat), 1E-6);
        assertEquals(tapped.getLongitudeE6() / 1E6, Double.parseDouble(place.lng), 1E-6);
    }

    @Test
    public void aPinSavesOnlyTheAddressFoundAtIt() throws Exception {
        AddressBook.add("600 Front St", "San Diego", "California", "92101", 32.7140, -117.1660);
        // The map screen is started directly here, with no plan or picker screen in front of it.
        Intent intent = new Intent(app, PostAddLocationActivity.class).putExtra("location_name", "Harbor lunch spot"); // as a name search offers a new place
        PostAddLocationActivity map = Robolectric.buildActivity(PostAddLocationActivity.class, intent).setup().get();
        MapView mapView = map.findViewById(R.id.mapview_add_location);
        TextView address = map.findViewById(R.id.edittext_post_add_location_address);
        // With only one known address, a reverse lookup returns it wherever the tap lands, because
        // getFromLocation sorts every known address and keeps the nearest.
        tap(mapView, 100, 100);
        Jobs.until(() -> address.getText().toString().equals("600 Front St San Diego, California 92101"));

        // Where the pin goes next no address is found: saving asks for one.
        AddressBook.reset();
        // After reset the lookup returns an empty list, which the screen shows as "No address
        // found".
        tap(mapView, 200, 200);
        Jobs.until(() -> address.getText().toString().equals("No address found"));
        map.findViewById(R.id.title_bar_action).performClick();
        // Saving without an address shows this toast and leaves the screen open.
        assertEquals("Please confirm an address for your location.", ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());

        // The state goes out as the geocoder names it.
        AddressBook.add("600 Front St", "San Diego", "California", "92101", 32.7140, -117.1660);
        tap(mapView, 100, 100);
        Jobs.until(() -> address.getText().toString().startsWith("600 Front St"));
        map.findViewById(R.id.title_bar_action).performClick();
        // The result extra is JSON; its State is the geocoder's admin area unchanged, "California"
        // rather than an abbreviation.
        assertEquals("California", new JSONObject(shadowOf(map).getResultIntent().getStringExtra("PostLocation")).getString("State"));
    }

    @Test
    public void withNoLocationFixThePlacePickerSaysSo() throws Exception {
        PostPickLocationActivity places = Robolectric.buildActivity(PostPickLocationActivity.class, new Intent(app, PostPickLocationActivity.class)).setup().get();
        // The test never calls at(), so no location is set; it sleeps past the picker's wait so
        // the failure path runs.
        Thread.sleep(15000); // the picker waits this long for a fix
        Jobs.until(() -> ShadowToast.showedToast("There was a problem getting your location. Please try again."));
        // On that path the list shows no "Nearby Locations" section.
        assertFalse(sections(places).containsKey("Nearby Locations"));
    }

    @Test
    public void editPlan() {
        // Post 107 already exists on the stub server; its start is kept to check that editing
        // other fields leaves it alone.
        StubServer.Post coffee = server.posts.get(107L);
        long start = coffee.start;
        Intent edit = new Intent(app, PlanActivity.class).putExtra("EditMode", true).putExtra("PostId", "107").putExtra("SuggestedMode", false);
        PlanActivity plan = Robolectric.buildActivity(PlanActivity.class, edit).setup().get();
        // The fields are read only once the main layout is visible, so the test waits for that
        // first.
        Jobs.until(() -> plan.findViewById(R.id.plan_activity_main_rl).getVisibility() == View.VISIBLE);
        assertEquals("Update plan", text(plan, R.id.activity_title_header_textview));
        assertEquals("Save", text(plan, R.id.title_bar_action));
        assertEquals("Coffee catch-up", text(plan, R.id.plan_activity_what_edit_text));
        assertEquals("Gaslamp Coffee House", text(plan, R.id.plan_activity_where_edit_text));
        assertEquals("9:00 AM", text(plan, R.id.plan_activity_time_text_view));

        type(plan, R.id.plan_activity_what_edit_text, "Coffee and cake");
        type(plan, R.id.plan_activity_description_edit_text, "My treat");
        plan.findViewById(R.id.title_bar_action).performClick();
        Jobs.until(plan::isFinishing);
        assertEquals("Coffee and cake", coffee.title);
        assertEquals("My treat", coffee.description);
        assertEquals(Long.valueOf(25), coffee.placeId);
        // The date was not touched, so the saved start must equal the original one.
        assertEquals(start, coffee.start);
        // Exactly one Coffee post in the list that post() also reads shows the edit updated post
        // 107 instead of adding a new one.
        assertEquals(1, server.postsOf(1).stream().filter(p -> p.title.startsWith("Coffee")).count());
    }

    @Test
    public void aFailedSaveCanBeTriedAgain() {
        Intent edit = new Intent(app, PlanActivity.class).putExtra("EditMode", true).putExtra("PostId", "107").putExtra("SuggestedMode", false);
        PlanActivity plan = Robolectric.buildActivity(PlanActivity.class, edit).setup().get();
        Jobs.until(() -> plan.findViewById(R.id.plan_activity_main_rl).getVisibility() == View.VISIBLE);
        StubServer.Post coffee;
        // The server's map is changed under its own monitor; removing 107 makes the next save find
        // no post to update.
        synchronized (server) {
            coffee = server.posts.remove(107L); // deleted meanwhile, from another phone
        }
        plan.findViewById(R.id.title_bar_action).performClick();
        // A failed save shows this toast and leaves the screen open, so the user can try again.
        Jobs.until(() -> "There was an issue with your post. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(plan.isFinishing());

        // Putting the same object back means the retried save changes the object this test holds.
        synchronized (server) {
            server.posts.put(107L, coffee);
        }
        type(plan, R.id.plan_activity_what_edit_text, "Coffee, take two");
        // This save is sent as touch events instead of performClick; the tap helper then runs
        // pending main-looper work.
        tap(plan.findViewById(R.id.title_bar_action), 5, 5);
        Jobs.until(plan::isFinishing);
        assertEquals("Coffee, take two", coffee.title);
    }

    @Test
    public void makeMyOwnPlanFromASuggestedPost() {
        int badge = app.getActivityBadgeCount();
        Intent invite = new Intent(app, PlanActivity.class).putExtra("SuggestedMode", true).putExtra("PostId", "105")
                .putExtra("PostTitle", "Sunset at La Jolla Cove");
        PlanActivity plan = Robolectric.buildActivity(PlanActivity.class, invite).setup().get();
        Jobs.until(() -> plan.findViewById(R.id.plan_activity_main_rl).getVisibility() == View.VISIBLE);
        assertEquals("Sunset at La Jolla Cove", text(plan, R.id.activity_title_header_textview));
        assertEquals("La Jolla Cove", text(plan, R.id.plan_activity_where_edit_text));
        // In suggested mode the place comes from the suggested post, and its row cannot be clicked
        // to change it.
        assertFalse(plan.findViewById(R.id.plan_activity_rl_5).isClickable());
        assertEquals("", text(plan, R.id.plan_activity_description_edit_text));

        StubServer.Post mine = post(plan, "Sunset at La Jolla Cove");
        assertEquals(Long.valueOf(105), mine.parentPostId);
        assertTrue(mine.fromSuggested);
        // 24 is the place id of the suggested post, carried into the new post along with the
        // parent id and the suggested flag.
        assertEquals(Long.valueOf(24), mine.placeId);
        Jobs.until(() -> new DataLayer(app).getPostBookmarkIds() != null); // stored once the app has the server's answer
        assertEquals(Arrays.asList(mine.id), new DataLayer(app).getPostBookmarkIds());
        // The saved suggestion adds exactly one to the activity badge count read at the start of
        // the test.
        assertEquals(badge + 1, app.getActivityBadgeCount());
    }

    @Test
    public void startAPlanFromAContact() {
        ContentValues row = new ContentValues();
        // The row carries the name in DATA1, the number in DATA2, the phone type in DATA3 and the
        // action label in DATA6, and the plan screen reads it as a contact.
        row.put(ContactsContract.Data.MIMETYPE, PROFILE);
        row.put(ContactsContract.Data.DATA1, "Dana Fox");
        row.put(ContactsContract.Data.DATA2, "5550600");
        row.put(ContactsContract.Data.DATA3, Phone.TYPE_MOBILE);
        row.put(ContactsContract.Data.DATA6, "Start a plan");
        Uri uri = app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);

        // What the Contacts app sends when the row is tapped.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, PROFILE);
        // Resolving the view intent confirms that PlanActivity is the activity registered to
        // handle this MIME type.
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(PlanActivity.class.getName(), target.activityInfo.name);
        // setClassName makes the intent explicit, so buildActivity starts that class while keeping
        // the data and type the screen reads.
        PlanActivity plan = Robolectric.buildActivity(PlanActivity.class, view.setClassName(app, target.activityInfo.name)).setup().get();
        assertEquals(Arrays.asList("Dana Fox"), chips(plan));

        type(plan, R.id.plan_activity_what_edit_text, "Bowling");
        StubServer.User dana = server.users.get(post(plan, "Bowling").invitees.get(0));
        assertEquals("5550600", dana.phone);
        assertEquals("Dana Fox", dana.firstName + " " + dana.lastName);
    }

    @Test
    public void aPlanNeedsATitleButNotADate() {
        PlanActivity plan = newPlan();
        // A title of only a space counts as no title.
        type(plan, R.id.plan_activity_what_edit_text, " ");
        plan.findViewById(R.id.plan_activity_rl_4).performClick();
        // Accepting the picker without changing it still sets a date, which makes the remove-date
        // row visible.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, plan.findViewById(R.id.remove_date_time).getVisibility());
        plan.findViewById(R.id.button_remove_date_time).performClick();
        assertEquals("", text(plan, R.id.plan_activity_date_text_view));

        plan.findViewById(R.id.title_bar_action).performClick();
        assertEquals("A title is required to make a post.", ShadowToast.getTextOfLatestToast());
        assertFalse(plan.isFinishing());
        // After the rejected save the action button stays clickable, so posting can be retried.
        assertTrue(plan.findViewById(R.id.title_bar_action).isClickable());

        type(plan, R.id.plan_activity_what_edit_text, "Someday");
        // With the date removed, the post goes out with a start of 0.
        assertEquals(0, post(plan, "Someday").start);
    }

    @Test
    public void creatingAPlanNeedsALogin() {
        app.logOut();
        PlanActivity plan = Robolectric.buildActivity(PlanActivity.class, new Intent(app, PlanActivity.class)).setup().get();
        // Without a login the screen finishes on its own and shows this toast.
        assertTrue(plan.isFinishing());
        assertEquals("You must be logged in to use this feature.", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers

    /** The create screen as the plans list opens it. */
    private PlanActivity newPlan() {
        // Beyond setup(), the activity also receives window focus.
        return Robolectric.buildActivity(PlanActivity.class, new Intent(app, PlanActivity.class)).setup().windowFocusChanged(true).get();
    }

    /** Posts the plan and returns it as the server now holds it. */
    private StubServer.Post post(PlanActivity plan, String title) {
        plan.findViewById(R.id.title_bar_action).performClick();
        // The latest toast is used as the failure message, so a rejected save shows the reason it
        // gave.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), plan.isFinishing());
        // The save reaches the server after the screen finishes, so the test waits for a post with
        // this title. If several posts share the title, the first one is returned.
        Jobs.until(() -> server.postsOf(1).stream().anyMatch(p -> title.equals(p.title)));
        return server.postsOf(1).stream().filter(p -> title.equals(p.title)).findFirst().get();
    }

    /** The rows a sectioned place list shows, by section header. */
    private static Map<String, List<String>> sections(ListActivity screen) {
        // A LinkedHashMap keeps the sections in the order the list shows them.
        Map<String, List<String>> shown = new LinkedHashMap<>();
        ListAdapter adapter = screen.getListAdapter();
        List<String> section = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, screen.getListView());
            TextView header = row.findViewById(R.id.pick_location_text);
            // A row that holds a header view starts a new list under that header; each other row
            // adds its place name to the current list.
            if (header != null) shown.put(header.getText().toString(), section = new ArrayList<>());
            else section.add(text(row.findViewById(R.id.TextViewPostLocationName)));
        }
        return shown;
    }

    private static GeoPoint marker(MapView mapView) {
        for (Overlay overlay : mapView.getOverlays()) {
            // Only an AddLocationItemizedOverlay that holds exactly one item counts as the marker;
            // with none, null is returned.
            if (overlay instanceof AddLocationItemizedOverlay && ((AddLocationItemizedOverlay) overlay).size() == 1) {
                return ((AddLocationItemizedOverlay) overlay).getItem(0).getPoint();
            }
        }
        return null;
    }

    private static void tap(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down and up are sent at the same point 50 ms apart in event time, which makes a tap
        // rather than a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs the work the tap posted, such as click handlers and map
        // updates, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> chips(PlanActivity plan) {
        // Chips are the visible children of the flow layout, read in layout order; hidden children
        // are skipped.
        ViewGroup flow = plan.findViewById(R.id.flow_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            if (flow.getChildAt(i).getVisibility() == View.VISIBLE) names.add(((TextView) flow.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /** The device is at this point, as its location providers report it. */
    private void at(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(20);
        loc.setTime(System.currentTimeMillis());
        // Both the GPS and network providers are enabled and report the same fix, with 20 m
        // accuracy and the current time.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).setLastKnownLocation(provider, loc);
        }
    }

    /** Waits for the place lists, taps the named place and submits it. */
    private static void choosePlace(ListActivity screen, String name) {
        // The list may still be loading, so the test waits until the place appears.
        Jobs.until(() -> position(screen, name) >= 0);
        shadowOf(screen.getListView()).performItemClick(position(screen, name));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog's message must be the tapped place's name before it is accepted.
        assertEquals(name, shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Accepting the confirm dialog finishes the screen, which leaves its result intent ready
        // for the caller.
        assertTrue(screen.isFinishing());
    }

    private static int position(ListActivity screen, String name) {
        ListAdapter adapter = screen.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Returns the index of the first PlaceModel item with this name. It returns -1 while
            // the adapter is still null or the place is not listed, so Jobs.until can keep
            // polling.
            if (adapter.getItem(i) instanceof PlaceModel && name.equals(((PlaceModel) adapter.getItem(i)).getName())) return i;
        }
        return -1;
    }

    /** Taps the row of the contacts screen that shows this name. */
    private static void tick(ContactsActivity screen, String name) {
        ListAdapter adapter = screen.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row view is built for each position and matched on its contact-name text.
            View row = adapter.getView(i, null, screen.getListView());
            if (name.equals(((TextView) row.findViewById(R.id.ContactName)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        // A missing name fails the test here instead of leaving the pick silently incomplete.
        throw new AssertionError(name + " is not listed");
    }

    private void email(long contactId, String address) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        // The email data row is tied to the raw contact through this id.
        v.put(Email.RAW_CONTACT_ID, contactId);
        v.put(Email.DATA, address);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    /** The platform geocoder's backend: answers from the addresses the test adds (by text, or the nearest to a point). */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Static and shared by every instance and test; setUp clears it.
         */
        private static final List<Address> known = new ArrayList<>();

        static void add(String street, String city, String state, String postcode, double lat, double lng) {
            Address a = new Address(Locale.US);
            a.setAddressLine(0, street);
            // The second line is "city, state postcode", so "San Diego", "CA", "92101" gives "San
            // Diego, CA 92101".
            a.setAddressLine(1, city + ", " + state + " " + postcode);
            a.setLocality(city);
            a.setAdminArea(state);
            a.setPostalCode(postcode);
            a.setCountryCode("US");
            a.setLatitude(lat);
            a.setLongitude(lng);
            known.add(a);
        }

        /**
         * Matches names case-insensitively as a substring of both address lines joined by a space,
         * in the order added, capped at max. When nothing is known, it returns an empty list.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return known.stream().filter(a -> (a.getAddressLine(0) + " " + a.getAddressLine(1)).toLowerCase(Locale.ROOT)
                    .contains(name.toLowerCase(Locale.ROOT))).limit(max).collect(Collectors.toList());
        }

        /**
         * Sorts known addresses by straight-line distance in degrees and keeps the nearest max.
         * Any known address is returned however far away it is, and only an empty book gives an
         * empty list.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // For example, from 32.714, -117.166, Front St (32.7140, -117.1660) is at distance 0
            // and comes before Market Pl (32.7090, -117.1680) at about 0.0054.
            return known.stream().sorted(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng)))
                    .limit(max).collect(Collectors.toList());
        }

        static void reset() {
            known.clear();
        }
    }
}
