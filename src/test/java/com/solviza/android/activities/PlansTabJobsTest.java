/*
 * Robolectric tests of the Plans tab and the screens it opens against the stub server: the plans
 * list, the day strip, the category list and the plans map. Tests arrange plans on the stub
 * server, open the main tabs with openPlansTab and wait for the list, then tap and assert on
 * started intents, list rows and map markers. rows flattens each row's visible texts joined by " |
 * ", and titles keeps the part before the first separator. day and midnight give the labels and
 * SelectedDate values expected for a day offset from today on the device clock. nextStarted reads
 * started activities from the application, so it sees intents started by any screen.
 */
package com.solviza.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.Extras.Region;
import com.solviza.android.testing.Jobs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs of the Plans tab: the plans list, its day strip, new and cancelled plans, the contest header. */
@RunWith(RobolectricTestRunner.class)
public class PlansTabJobsTest {

    @Test
    public void plansListShowsTheDaysSponsoredAndTrendingPlansAndRefreshesFromTheMenu() {
        StubServer server = Jobs.server();
        server.posts.get(103L).rsvps.put(2L, "Interested");
        server.posts.get(103L).rsvps.put(3L, "Interested");
        PlansActivity plans = openPlansTab();

        // Rows with no visible text come out as "". The place text view starts with a space, which
        // gives the double space in " |  @ ". The sponsored date range uses an en dash.
        assertEquals(List.of("",
                "Padres home game | Sponsored | " + day(2) + "\u2013" + day(2) + " | w/ Solviza",
                "",
                "Jazz in the Park |  @ Balboa Park | Today\u2013Today | w/ Solviza & 2 others",
                "Sunset at La Jolla Cove |  @ La Jolla Cove | Tomorrow @ 6:30 PM | w/ Solviza",
                "Farmers market |  @ Balboa Park | " + day(3) + " | w/ Solviza"), rows(plans));

        // Removing one plan and marking another suggested changes what the refreshed list must
        // show: Beach volleyball appears as row 4 and Farmers market is gone.
        server.posts.remove(106L);
        server.posts.get(102L).suggested = true;
        shadowOf(plans).clickMenuItem(R.id.refreshListView);
        Jobs.until(() -> rows(plans).toString().contains("Beach volleyball"));
        List<String> rows = rows(plans);
        assertEquals("Beach volleyball |  @ Pacific Beach Boardwalk | Tomorrow @ 10:00 AM | w/ James", rows.get(4));
        assertFalse(rows.toString().contains("Farmers market"));

        // A refresh with no plans empties the list; the next one with plans fills it again.
        Map<Long, StubServer.Post> all;
        // The map is copied and emptied under the server's monitor, the same lock addPlan takes,
        // and refilled the same way below.
        synchronized (server) { all = new HashMap<>(server.posts); server.posts.clear(); }
        shadowOf(plans).clickMenuItem(R.id.refreshListView);
        Jobs.until(() -> rows(plans).isEmpty());
        synchronized (server) { server.posts.putAll(all); }
        shadowOf(plans).clickMenuItem(R.id.refreshListView);
        Jobs.until(() -> rows(plans).toString().contains("Beach volleyball"));
    }

    @Test
    public void tappingADayOpensThatDaysPlansInTheChosenView() {
        Jobs.server();
        PlansActivity plans = openPlansTab();
        // Day buttons in the strip have ids one above their day offset, so id 3 is two days ahead
        // and the intent's SelectedDate is midnight(2).
        View day2 = plans.findViewById(R.id.plans_date_button_container).findViewById(3);

        day2.performClick();
        Intent list = nextStarted();
        assertEquals(CategoryActivity.class.getName(), list.getComponent().getClassName());
        // List mode opens the "Everything" category ("-1") with no map bounds.
        assertEquals("-1", list.getStringExtra("CategoryId"));
        assertEquals(midnight(2).getTimeInMillis(), list.getLongExtra("SelectedDate", 0));
        assertFalse(list.hasExtra("NorthBound"));
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, list).setup().get();
        Jobs.until(() -> rows(category).size() > 3);
        assertEquals("Everything", ((TextView) category.findViewById(R.id.title_text)).getText().toString());
        assertEquals(List.of("Padres home game", "Open mic", "Farmers market", "Coffee catch-up"), titles(category));

        // The plans_view_settings preference picks the target: "Map" opens PlansMapActivity,
        // "MapFiltered" opens the list with bounds.
        PreferenceManager.getDefaultSharedPreferences(plans).edit().putString("plans_view_settings", "Map").apply();
        day2.performClick();
        Intent map = nextStarted();
        assertEquals(PlansMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(midnight(2).getTimeInMillis(), map.getLongExtra("SelectedDate", 0));

        PreferenceManager.getDefaultSharedPreferences(plans).edit().putString("plans_view_settings", "MapFiltered").apply();
        ((SolvizaApplication) plans.getApplication()).setLastMapRegion(new Region(-117.12, -117.18, 32.76, 32.70));
        day2.performClick();
        Intent filtered = nextStarted();
        assertEquals(CategoryActivity.class.getName(), filtered.getComponent().getClassName());
        // The Region arguments in order give east -117.12, west -117.18, north 32.76 and south
        // 32.70, so NorthBound is 32.76 and WestBound is -117.18.
        assertEquals(32.76, filtered.getDoubleExtra("NorthBound", 0), 1e-9);
        assertEquals(-117.18, filtered.getDoubleExtra("WestBound", 0), 1e-9);
    }

    @Test
    public void aNewPlanShowsUpInTheListAndGoesWhenCancelled() throws Exception {
        StubServer server = Jobs.server();
        PlansActivity plans = openPlansTab();

        // A plan given only a title is saved with title_bar_action and must reach the open list
        // without a manual refresh, exactly once on the server.
        PlanActivity plan = Robolectric.buildActivity(PlanActivity.class, new Intent(plans, PlanActivity.class)).setup().get();
        ((TextView) plan.findViewById(R.id.plan_activity_what_edit_text)).setText("Picnic");
        plan.findViewById(R.id.title_bar_action).performClick();
        Jobs.until(() -> rows(plans).toString().contains("Picnic"));
        assertEquals(1, server.postsOf(1).stream().filter(p -> p.title.equals("Picnic")).count());
        List<String> rows = rows(plans);
        // Row 1 sits under the You section, right after its untitled header.
        assertEquals("Picnic | w/ Test", rows.get(1));
        assertEquals(View.GONE, plans.findViewById(R.id.loading_row_root).getVisibility());

        // The new plan is opened from the list and cancelled through the edit menu, item 1 and
        // then the positive confirmation button.
        shadowOf(plans.getListView()).performItemClick(1);
        Intent open = nextStarted();
        assertEquals(PostDetailTabActivity.class.getName(), open.getComponent().getClassName());
        PostDetailTabActivity detail = Robolectric.buildActivity(PostDetailTabActivity.class, open).setup().get();
        Jobs.until(() -> detail.findViewById(R.id.title_bar_edit_btn).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.title_bar_edit_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Cancel Plan"
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.until(() -> !rows(plans).toString().contains("Picnic"));
        assertTrue(server.postsOf(1).stream().noneMatch(p -> p.title.equals("Picnic")));
        // The emptied You section shows the assistance row, and the list still lays out.
        assertEquals("Nothing here yet. Tap to make a plan!", rows(plans).get(1));
        ListView list = plans.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    @Test
    public void aPlanMadeFromAnEmptyPlansTabShowsUpThere() {
        // The posts are cleared first, so the list never gets more than two rows; the test waits
        // for the title spinner instead of calling openPlansTab.
        Jobs.server().posts.clear();
        Jobs.logIn();
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        PlansActivity plans = (PlansActivity) main.getLocalActivityManager().getActivity("plans");
        View spinner = main.findViewById(R.id.title_progress_spinner);
        Jobs.until(() -> spinner.getVisibility() == View.GONE);
        assertEquals(List.of("Nothing here yet. Tap to make a plan!"), rows(plans));

        PlanActivity plan = Robolectric.buildActivity(PlanActivity.class, new Intent(plans, PlanActivity.class)).setup().get();
        ((TextView) plan.findViewById(R.id.plan_activity_what_edit_text)).setText("Picnic");
        plan.findViewById(R.id.title_bar_action).performClick();
        Jobs.until(() -> rows(plans).toString().contains("Picnic"));
        // The assistance row is replaced by the untitled header and the new plan.
        assertEquals(List.of("", "Picnic | w/ Test"), rows(plans));
    }

    @Test
    public void anActivePromotionShowsTheContestHeaderWhichOpensTheContest() throws Exception {
        Jobs.server();
        PlansActivity plans = openPlansTab();
        View header = plans.findViewById(R.id.contest_header);
        Jobs.until(() -> header.getVisibility() == View.VISIBLE);
        // The header's visibility is waited for because the promotion loads separately, and the
        // main tabs' divider is hidden while it shows.
        assertEquals(View.GONE, plans.getParent().findViewById(R.id.main_tabs_hr).getVisibility());

        header.performClick();
        Intent contest = nextStarted();
        assertEquals(ContestActivity.class.getName(), contest.getComponent().getClassName());
        // The contest is passed to ContestActivity as JSON in the "Contest" extra.
        JSONObject json = new JSONObject(contest.getStringExtra("Contest"));
        assertEquals(1, json.getInt("PromotionId"));
        assertEquals("Win two concert tickets", json.getString("Header"));
    }

    @Test
    public void categoryListPagesWithLoadMoreClearsTheMapFilterAndSwitchesToTheMap() {
        StubServer server = Jobs.server();
        // Adds twelve suggested plans four days ahead, with ids 500 to 511.
        for (int i = 0; i < 12; i++) addPlan(server, 500 + i, "Picnic " + i, 4, 21);
        PlansActivity plans = openPlansTab();
        PreferenceManager.getDefaultSharedPreferences(plans).edit().putString("plans_view_settings", "MapFiltered").apply();
        ((SolvizaApplication) plans.getApplication()).setLastMapRegion(new Region(-117.12, -117.18, 32.76, 32.70));
        plans.findViewById(R.id.plans_date_button_container).findViewById(1).performClick();
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, nextStarted()).setup().get();
        // The first page holds ten titled rows: the sponsored Padres row plus nine more. A filter
        // note comes first and a "Load more" footer last.
        Jobs.until(() -> titles(category).size() == 10);
        List<String> rows = rows(category);
        assertEquals("Showing the map area only. Tap to show all.", rows.get(0));
        assertEquals(List.of("Sponsored", "Padres home game | " + day(2) + "\u2013" + day(2) + " | w/ Solviza", "Suggested"), rows.subList(1, 4));
        assertEquals(List.of("Jazz in the Park", "Taco night", "Open mic", "Farmers market", "Coffee catch-up", "Picnic 0", "Picnic 1", "Picnic 2", "Picnic 3"),
                titles(category).subList(1, 10));
        assertEquals("Load more", rows.get(rows.size() - 1));

        shadowOf(category.getListView()).performItemClick(rows.size() - 1);
        // Load more brings in eight more titled rows, ending at Picnic 11, and then removes the
        // footer because nothing is left to load.
        Jobs.until(() -> titles(category).size() == 18);
        assertEquals("Picnic 11", titles(category).get(17));
        assertEquals(0, category.getListView().getFooterViewsCount());

        // Tapping the filter note at row 0 drops the bounds, reloads the list without them (Beach
        // volleyball comes back), clears the note to "" and sets the preference to "List".
        shadowOf(category.getListView()).performItemClick(0);
        Jobs.until(() -> titles(category).contains("Beach volleyball"));
        assertEquals(List.of("Padres home game", "Jazz in the Park", "Taco night", "Beach volleyball", "Sunset at La Jolla Cove", "Open mic",
                "Farmers market", "Coffee catch-up", "Picnic 0", "Picnic 1"), titles(category));
        assertEquals("", rows(category).get(0));
        assertEquals("List", PreferenceManager.getDefaultSharedPreferences(plans).getString("plans_view_settings", null));

        // The title icon switches to the map for the same category and for day button 1 (today),
        // stores "Map" and finishes the list.
        category.findViewById(R.id.title_action_icon).performClick();
        Intent map = nextStarted();
        assertEquals(PlansMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("-1", map.getStringExtra("CategoryId"));
        assertEquals(midnight(0).getTimeInMillis(), map.getLongExtra("SelectedDate", 0));
        assertEquals("Map", PreferenceManager.getDefaultSharedPreferences(plans).getString("plans_view_settings", null));
        assertTrue(category.isFinishing());
    }

    @Test
    public void anotherDayInTheMapAreaListKeepsTheMapFilter() {
        Jobs.server();
        PlansActivity plans = openPlansTab();
        PreferenceManager.getDefaultSharedPreferences(plans).edit().putString("plans_view_settings", "MapFiltered").apply();
        ((SolvizaApplication) plans.getApplication()).setLastMapRegion(new Region(-117.12, -117.18, 32.76, 32.70));
        plans.findViewById(R.id.plans_date_button_container).findViewById(1).performClick();
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, nextStarted()).setup().get();
        Jobs.until(() -> titles(category).contains("Taco night"));

        // The category screen's own strip uses the same ids, so 2 is tomorrow; changing the day
        // keeps the map filter and its note.
        category.findViewById(R.id.categories_date_button_container).findViewById(2).performClick(); // tomorrow
        Jobs.until(() -> !titles(category).contains("Taco night"));
        assertEquals("Showing the map area only. Tap to show all.", rows(category).get(0));
        assertEquals(List.of("Padres home game", "Open mic", "Farmers market", "Coffee catch-up"), titles(category));
    }

    @Test
    public void plansMapShowsTheDaysPlansAsMarkersRefetchesWhenSettledAndOpensOrListsThem() {
        StubServer server = Jobs.server();
        // Tide pools is added for today at place 24, and a GPS fix is simulated before the plans
        // tab opens.
        addPlan(server, 520, "Tide pools", 0, 24);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.7341);
        here.setLongitude(-117.1446);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        PlansActivity plans = openPlansTab();
        plans.getParent().findViewById(R.id.title_action_icon).performClick();
        PlansMapActivity mapScreen = Robolectric.buildActivity(PlansMapActivity.class, nextStarted()).setup().get();
        MapFragment fragment = (MapFragment) mapScreen.getFragmentManager().findFragmentById(R.id.map);
        GoogleMap map = fragment.getMap();
        Jobs.until(() -> markerTitles(map).size() == 2);
        assertEquals(Set.of("Jazz in the Park", "Taco night"), new HashSet<>(markerTitles(map)));

        View touch = fragment.getView();
        // The camera moves while a finger is down; the markers are refetched only after the up
        // event, and then show just Tide pools.
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.8503, -117.2713), 13));
        Jobs.until(() -> true);
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Jobs.until(() -> markerTitles(map).equals(List.of("Tide pools")));
        // A day with no plans in the area leaves no markers; today again shows its plans.
        ViewGroup days = mapScreen.findViewById(R.id.map_date_button_container);
        // Two days ahead there are no plans in this area; going back to today shows Tide pools
        // again.
        tapDay(days, 2);
        Jobs.until(() -> map.getMarkers().isEmpty());
        tapDay(days, 0);
        Jobs.until(() -> markerTitles(map).equals(List.of("Tide pools")));

        Marker marker = map.getMarkers().get(0);
        // Tapping the marker and then its info window opens that plan by its String id.
        map.performMarkerClick(marker);
        map.performInfoWindowClick(marker);
        Intent open = nextStarted();
        assertEquals(PostDetailTabActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("520", open.getStringExtra("PostId"));

        // The map's title icon opens the list filtered to the map area and stores "MapFiltered".
        // That list holds only the two plans inside the area.
        mapScreen.findViewById(R.id.map_title_icon).performClick();
        Intent list = nextStarted();
        assertEquals(CategoryActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("MapFiltered", PreferenceManager.getDefaultSharedPreferences(plans).getString("plans_view_settings", null));
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, list).setup().get();
        Jobs.until(() -> titles(category).size() == 2);
        assertEquals(List.of("Tide pools", "Sunset at La Jolla Cove"), titles(category));
    }

    static void tapDay(ViewGroup days, int offset) {
        // Clicks each strip child whose Calendar tag equals midnight(offset); children without a
        // Calendar tag are skipped.
        for (int i = 0; i < days.getChildCount(); i++)
            if (days.getChildAt(i).getTag() instanceof Calendar && ((Calendar) days.getChildAt(i).getTag()).getTimeInMillis() == midnight(offset).getTimeInMillis())
                days.getChildAt(i).performClick();
    }

    static List<String> markerTitles(GoogleMap map) {
        List<String> out = new ArrayList<>();
        for (Marker m : map.getMarkers()) out.add(m.getTitle());
        return out;
    }

    /** A suggested plan of user 4's on the given day (noon) at a seeded place. */
    static void addPlan(StubServer server, long id, String title, int day, long placeId) {
        StubServer.Post p = new StubServer.Post();
        p.id = id; p.ownerId = 4; p.title = title; p.description = ""; p.suggested = true; p.placeId = placeId;
        // Start and end are both set to noon of the day `day` days from today, converted to epoch
        // milliseconds as if that noon were UTC. For day 0 this is today at 12:00 UTC.
        p.start = p.end = java.time.LocalDate.now().plusDays(day).atTime(12, 0).toEpochSecond(java.time.ZoneOffset.UTC) * 1000;
        // Added under the server's monitor, like the bulk changes in the first test.
        synchronized (server) { server.posts.put(id, p); }
    }

    @Test
    public void withoutTheServerEachScreenGivesTheConnectionToast() {
        // With the server stopped, each screen in turn shows one connection toast: the Plans tab,
        // the category list, the plans map, then the tab at index 1.
        Jobs.server().stop();
        try {
            Jobs.logIn();
            MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
            PlansActivity plans = (PlansActivity) main.getLocalActivityManager().getActivity("plans");
            assertConnectionToast(1);
            plans.findViewById(R.id.plans_date_button_container).findViewById(2).performClick();
            Robolectric.buildActivity(CategoryActivity.class, nextStarted()).setup();
            assertConnectionToast(2);
            plans.getParent().findViewById(R.id.title_action_icon).performClick();
            Robolectric.buildActivity(PlansMapActivity.class, nextStarted()).setup();
            assertConnectionToast(3);
            main.getTabHost().setCurrentTab(1);
            assertConnectionToast(4);
        } finally {
            // Runs even when an assertion fails, so the following tests get their server from
            // Jobs.server() again.
            Jobs.server();
        }
    }

    static void assertConnectionToast(int count) {
        // Waits until at least count toasts have shown, then requires exactly count, so a screen
        // that toasts twice also fails.
        Jobs.until(() -> ShadowToast.shownToastCount() >= count);
        assertEquals(count, ShadowToast.shownToastCount());
        assertEquals("There was a problem with your connection. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    static List<String> titles(ListActivity a) {
        List<String> out = new ArrayList<>();
        // Only rows containing " | " count as plans, so headers, notes and "Load more" are left
        // out.
        for (String row : rows(a)) if (row.contains(" | ")) out.add(row.substring(0, row.indexOf(" | ")));
        return out;
    }

    static PlansActivity openPlansTab() {
        Jobs.logIn();
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        PlansActivity plans = (PlansActivity) main.getLocalActivityManager().getActivity("plans");
        // More than two rows means the plans have arrived.
        Jobs.until(() -> plans.getListView().getAdapter() != null && plans.getListView().getAdapter().getCount() > 2);
        return plans;
    }

    /** Each list row as its shown texts joined by " | " ("" for a row with no text). */
    static List<String> rows(ListActivity a) {
        ListAdapter adapter = a.getListView().getAdapter();
        List<String> out = new ArrayList<>();
        // Rows are built fresh with a null convert view, and the texts in each row are joined by "
        // | ".
        for (int i = 0; i < adapter.getCount(); i++) out.add(String.join(" | ", texts(adapter.getView(i, null, a.getListView()), new ArrayList<>())));
        return out;
    }

    static List<String> texts(View v, List<String> out) {
        // A view that is not VISIBLE is skipped along with all its children; the rest are walked
        // depth-first, so texts keep their on-screen nesting order.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** A day's short label as the rows show it: "Today", "Tomorrow", else "Mon, Dec 21". */
    static String day(int offset) {
        // Other days are formatted with the default locale, for example "Mon, Dec 21".
        if (offset == 0 || offset == 1) return offset == 0 ? "Today" : "Tomorrow";
        return new java.text.SimpleDateFormat("EEE, MMM d").format(midnight(offset).getTime());
    }

    static Calendar midnight(int offset) {
        Calendar c = Calendar.getInstance();
        // Clears the time fields in the default time zone, then lets Calendar add the days so
        // month and year rollovers come out right.
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, offset);
        return c;
    }

    static Intent nextStarted() {
        // Reads the application's started-activity queue, so it also finds intents started by
        // child tab activities.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
