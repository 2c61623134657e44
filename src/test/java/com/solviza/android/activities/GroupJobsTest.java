/*
 * Drives the group screens under Robolectric with a stub server, a logged-in app, a DataLayer on
 * the same app and five phone contacts. Screens are started with start(), which brings an activity
 * up to a visible, focused state. When one screen opens another, the test reads the started intent
 * from the shadow, starts that screen itself and hands its result back with receiveResult, because
 * Robolectric does not run the child screen. List rows are read through rows(), names() and row(),
 * which lay the ListView out first. Its static helpers are shared with ContestJobsTest.
 */
package com.solviza.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solviza.android.Extras.ContactModel;
import com.solviza.android.Extras.FriendModel;
import com.solviza.android.Extras.GroupModel;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.data.DataLayer;
import com.solviza.android.testing.Jobs;
import com.solviza.android.testing.PhoneContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The Groups tab, creating/editing/deleting a group, the contact picker and SMS invites, run from their screens. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    /**
     * Set afresh in setUp for each test.
     */
    private SolvizaApplication app;
    private StubServer server;
    /**
     * Groups inserted here before a screen starts are what that screen loads; the tests also read
     * back what a screen saved.
     */
    private DataLayer db;

    @Before
    public void setUp() {
        // Robolectric marks windows app-visible only on request; a phone's are, and the autocomplete drops down only then.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        server = Jobs.server();
        app = Jobs.logIn();
        db = new DataLayer(app);
        // Runs last, after the login, so every screen the test opens sees the same five contacts.
        fillPhoneContacts();
    }

    /** Ann, Bo and Annika; a contact named by its number and a second name on Bo's number are never offered. */
    static void fillPhoneContacts() {
        // Registers the fake contacts source before any contact is added to it.
        PhoneContacts.register();
        PhoneContacts.add(1, "Ann Lee", "555-0101", Phone.TYPE_MOBILE, null);
        PhoneContacts.add(2, "Bo Ray", "555-0102", Phone.TYPE_MOBILE, null);
        PhoneContacts.add(3, "Annika Bo", "555-0103", Phone.TYPE_MOBILE, null);
        // This contact's name is its own number, and the next row repeats Bo Ray's number under
        // another name; the invite list shows only three names, so both are filtered out.
        PhoneContacts.add(4, "555-0104", "555-0104", Phone.TYPE_MOBILE, null);
        PhoneContacts.add(5, "Bo Ray Work", "555-0102", Phone.TYPE_MOBILE, null);
    }

    @After
    public void tearDown() {
        // Clears the property so it does not leak into test classes run later in the same JVM.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
    }

    private static FriendModel friend(String name, String number, long contactId) {
        // Only the name, phone and contact id are filled; the other fields are null, as the group
        // rows under test need no more.
        return new FriendModel(name, null, null, number, null, null, contactId);
    }

    static Intent intent(Class<?> cls) {
        // Uses the application as context, so an intent can be built before any activity exists.
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    static <T extends Activity> T start(Intent intent, Class<T> cls) {
        // setup() takes the activity through create, start, resume and visible; window focus is
        // then reported as a phone would, and the created activity is returned.
        return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
    }

    /** The rows the list shows, laid out at a phone's size: those holding the TextView {@code nameId}. */
    static List<View> rows(ListView list, int nameId) {
        // An EXACTLY spec of 480 by 4000 px makes the list create a child for each row the tests
        // use; a ListView has children only for rows that fit on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(nameId);
            // Children without the name view, such as headers, are left out, so indices match what
            // a user reads as rows.
            if (name != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static List<String> names(ListView list, int nameId) {
        List<String> names = new ArrayList<>();
        // Names come back in the order the list lays them out, which is what the tests compare
        // against.
        for (View row : rows(list, nameId)) names.add(((TextView) row.findViewById(nameId)).getText().toString());
        return names;
    }

    static View row(ListView list, int nameId, String name) {
        // The first row whose name matches is returned; with none, the error lists every name
        // shown, to make a mismatch readable.
        for (View row : rows(list, nameId)) if (((TextView) row.findViewById(nameId)).getText().toString().equals(name)) return row;
        throw new AssertionError("no row " + name + " in " + names(list, nameId));
    }

    /** Taps the field, types, waits for the drop-down and picks its first suggestion. */
    private static void pickSuggestion(AutoCompleteTextView field, String typed, String expectedName) {
        // The field takes focus first so that typing into it filters and drops the suggestions
        // down as a tap would.
        field.requestFocus();
        field.setText(typed);
        Jobs.until(() -> field.isPopupShowing() && field.getAdapter().getCount() > 0
                && expectedName.equals(((ContactModel) field.getAdapter().getItem(0)).getFullName()));
        field.setListSelection(0);
        // The first suggestion is selected and then completed, which adds that contact as picking
        // it by hand does.
        field.performCompletion();
    }

    /** A messaging app that views sms: links, as a phone has. */
    static void installSmsApp() {
        ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("sms");
        // The activity must exist before a filter can be attached to it; adding it only when
        // absent lets several tests in one run call this.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sms);
        try {
            // With this filter an ACTION_VIEW intent for an sms: link resolves to an activity, so
            // the screens under test find a messaging app to start.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sms, filter);
        } catch (Exception e) {
            // The call declares a checked exception; it is rethrown unchecked so callers need no
            // throws clause.
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------- 1. Groups tab

    @Test
    public void groupsTabShowsEmptyViewHelperThenTheStoredGroups() {
        MainTabsActivity tabs = start(intent(MainTabsActivity.class), MainTabsActivity.class);
        // The tab is chosen by its tag; its screen is then fetched by the same tag from the tab
        // host's LocalActivityManager.
        tabs.getTabHost().setCurrentTabByTag("groups");
        GroupActivity groups = (GroupActivity) tabs.getLocalActivityManager().getActivity("groups");
        // With no stored groups the empty layout shows and the list is hidden.
        Jobs.until(() -> groups.findViewById(R.id.no_groups_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, groups.getListView().getVisibility());

        View helper = groups.findViewById(R.id.groups_helper);
        assertEquals(View.VISIBLE, helper.getVisibility());
        // Tapping the helper hides it and records that the Group helper is no longer shown, so it
        // stays off on later visits.
        helper.performClick();
        assertEquals(View.GONE, helper.getVisibility());
        assertFalse(app.showHelper(SolvizaApplication.Helper.Group));

        groups.findViewById(R.id.add_groups_view).performClick();
        Intent create = shadowOf(groups).getNextStartedActivity();
        assertEquals(GroupUtilityActivity.class.getName(), create.getComponent().getClassName());
        // The add button opens the editor in create mode, marked by create_group set to true.
        assertTrue(create.getBooleanExtra("create_group", false));

        db.insertGroup("Climbing", Arrays.asList(friend("Ann Lee", "555-0101", 1)));
        db.insertGroup("Book club", Arrays.asList(friend("Bo Ray", "555-0102", 2)));
        // A new tab host is started because the first one already loaded the empty list before the
        // two groups were stored.
        MainTabsActivity again = start(intent(MainTabsActivity.class), MainTabsActivity.class);
        again.getTabHost().setCurrentTabByTag("groups");
        GroupActivity listed = (GroupActivity) again.getLocalActivityManager().getActivity("groups");
        Jobs.until(() -> listed.getListView().getAdapter() != null);
        assertEquals(View.GONE, listed.findViewById(R.id.no_groups_layout).getVisibility());
        // The helper stays hidden once groups exist and after it was dismissed above.
        assertEquals(View.GONE, listed.findViewById(R.id.groups_helper).getVisibility());
        List<String> shown = names(listed.getListView(), R.id.group_name_text_view);
        assertEquals(2, shown.size());
        // containsAll is used because the test does not fix the order of the two groups.
        assertTrue(shown.containsAll(Arrays.asList("Climbing", "Book club")));

        row(listed.getListView(), R.id.group_name_text_view, "Book club").findViewById(R.id.group_edit_button).performClick();
        Intent edit = shadowOf(listed).getNextStartedActivity();
        assertEquals(GroupUtilityActivity.class.getName(), edit.getComponent().getClassName());
        assertFalse(edit.getBooleanExtra("create_group", true));
        // The editor gets the group's id as a string extra, parsed back to a long to look the
        // group up in the database.
        assertEquals("Book club", db.selectGroup(Long.parseLong(edit.getStringExtra("group_id"))).getName());
    }

    // ---------------------------------------------------------------- 2. Create a group

    @Test
    public void createGroupFromAutocompleteAndPickerRefusesDuplicateRemovesAndSaves() {
        Intent i = intent(GroupUtilityActivity.class).putExtra("create_group", true);
        GroupUtilityActivity gua = start(i, GroupUtilityActivity.class);
        AutoCompleteTextView field = gua.findViewById(R.id.group_add_contact_auto_complete_text_view);

        // Typing a last name is enough to match: "lee" suggests Ann Lee.
        pickSuggestion(field, "lee", "Ann Lee");
        assertEquals(Arrays.asList("Ann Lee"), names(gua.getListView(), R.id.TextViewPostFriendConfirmName));

        // A second match on an already added contact is refused with a toast, and the member list
        // keeps its one row.
        pickSuggestion(field, "ann l", "Ann Lee");
        assertEquals("You already added this contact.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, names(gua.getListView(), R.id.TextViewPostFriendConfirmName).size());

        gua.findViewById(R.id.group_plus_button).performClick();
        Intent toPicker = shadowOf(gua).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), toPicker.getComponent().getClassName());
        // The picker is asked to hide groups, so only people can be added to a group.
        assertTrue(toPicker.getBooleanExtra("SupressGroups", false));
        ContactsActivity picker = start(toPicker, ContactsActivity.class);
        ListView pickList = picker.getListView();
        row(pickList, R.id.ContactName, "Bo Ray").performClick();
        row(pickList, R.id.ContactName, "Annika Bo").performClick();
        picker.findViewById(R.id.title_bar_action).performClick();
        // The picker's result is handed back by hand; the editor then merges the two picked
        // contacts into its list.
        shadowOf(gua).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The list is sorted by name after the merge: Annika Bo comes before Bo Ray though Bo Ray
        // was picked first.
        assertEquals(Arrays.asList("Ann Lee", "Annika Bo", "Bo Ray"), names(gua.getListView(), R.id.TextViewPostFriendConfirmName));

        row(gua.getListView(), R.id.TextViewPostFriendConfirmName, "Annika Bo").findViewById(R.id.PostRemoveContact).performClick();
        // Removing a member is confirmed with a toast naming them, and the rest keep their order.
        assertEquals("Annika Bo has been removed from list", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Ann Lee", "Bo Ray"), names(gua.getListView(), R.id.TextViewPostFriendConfirmName));

        ((EditText) gua.findViewById(R.id.group_name_edit_text)).setText("Climbing");
        gua.findViewById(R.id.title_bar_action).performClick();
        // Saving both finishes the editor and posts the group to the server; the wait needs both
        // before checking either.
        Jobs.until(() -> gua.isFinishing() && !server.groups.isEmpty());
        assertEquals("Group Created!", ShadowToast.getTextOfLatestToast());

        GroupModel saved = db.selectAllGroups().get(0);
        assertEquals("Climbing", saved.getName());
        List<String> members = new ArrayList<>();
        for (FriendModel f : saved.getMembers()) members.add(f.getFullName() + " " + f.getPhone());
        // The stored members keep the on-screen order with their phone numbers, as "name number"
        // pairs.
        assertEquals(Arrays.asList("Ann Lee 555-0101", "Bo Ray 555-0102"), members);

        StubServer.Group posted = server.groups.values().iterator().next();
        assertEquals(StubServer.TEST_USER_ID, posted.ownerId);
        assertEquals("Climbing", posted.name);
        assertEquals(2, posted.members.size());
        // The full name travels in the server member's firstName field; index 1 is Bo Ray,
        // following the on-screen order.
        assertEquals("Bo Ray", posted.members.get(1).firstName);
        assertEquals("555-0102", posted.members.get(1).phone);
    }

    @Test
    public void saveWithoutNameOrMembersToastsAndStoresNothing() {
        GroupUtilityActivity gua = start(intent(GroupUtilityActivity.class).putExtra("create_group", true), GroupUtilityActivity.class);
        gua.findViewById(R.id.title_bar_action).performClick();
        // The name is checked first: with neither a name nor members only the name toast appears.
        Jobs.until(() -> "Please enter a name for the Group".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) gua.findViewById(R.id.group_name_edit_text)).setText("Nobody");
        gua.findViewById(R.id.title_bar_action).performClick();
        // With a name but no members the second toast appears, the editor stays open and nothing
        // is stored.
        Jobs.until(() -> "Please add friends to the Group".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(gua.isFinishing());
        assertTrue(db.selectAllGroups().isEmpty());
    }

    // ---------------------------------------------------------------- 3. Edit a group

    @Test
    public void editGroupOpensWithNameAndMembersAndSavesTheChange() {
        db.insertGroup("Climbing", Arrays.asList(friend("Ann Lee", "555-0101", 1), friend("Bo Ray", "555-0102", 2)));
        String id = db.selectAllGroups().get(0).getId();
        GroupUtilityActivity gua = start(intent(GroupUtilityActivity.class).putExtra("create_group", false).putExtra("group_id", id),
                GroupUtilityActivity.class);
        EditText name = gua.findViewById(R.id.group_name_edit_text);
        // The editor loads the stored group asynchronously, so the name is waited for before the
        // members are read.
        Jobs.until(() -> name.getText().toString().equals("Climbing"));
        assertEquals(Arrays.asList("Ann Lee", "Bo Ray"), names(gua.getListView(), R.id.TextViewPostFriendConfirmName));

        // Removing Ann Lee frees her for the duplicate check, so she can be added again below
        // without the "already added" toast.
        row(gua.getListView(), R.id.TextViewPostFriendConfirmName, "Ann Lee").findViewById(R.id.PostRemoveContact).performClick();
        pickSuggestion((AutoCompleteTextView) gua.findViewById(R.id.group_add_contact_auto_complete_text_view), "ann", "Ann Lee");
        name.setText("Bouldering");
        gua.findViewById(R.id.title_bar_action).performClick();
        Jobs.until(() -> gua.isFinishing() && !server.groups.isEmpty());
        assertEquals("Group Saved!", ShadowToast.getTextOfLatestToast());

        List<GroupModel> groups = db.selectAllGroups();
        assertEquals(1, groups.size());
        assertEquals("Bouldering", groups.get(0).getName());
        List<String> members = new ArrayList<>();
        for (FriendModel f : groups.get(0).getMembers()) members.add(f.getFullName());
        // The re-added member goes after the one kept, giving Bo Ray then Ann Lee, unlike the name
        // sorting after a picker merge.
        assertEquals(Arrays.asList("Bo Ray", "Ann Lee"), members);
        // The rename also reaches the server's copy of the group.
        assertEquals("Bouldering", server.groups.values().iterator().next().name);
    }

    // ---------------------------------------------------------------- 4. Delete a group

    @Test
    public void deleteGroupAfterConfirmationLeavesTheList() {
        db.insertGroup("Climbing", Arrays.asList(friend("Ann Lee", "555-0101", 1)));
        db.insertGroup("Book club", Arrays.asList(friend("Bo Ray", "555-0102", 2)));
        MainTabsActivity tabs = start(intent(MainTabsActivity.class), MainTabsActivity.class);
        tabs.getTabHost().setCurrentTabByTag("groups");
        GroupActivity groups = (GroupActivity) tabs.getLocalActivityManager().getActivity("groups");
        Jobs.until(() -> groups.getListView().getAdapter() != null);
        row(groups.getListView(), R.id.group_name_text_view, "Climbing").findViewById(R.id.group_edit_button).performClick();

        // The intent the Groups tab started for the edit button is used as is, so the editor gets
        // that group's id.
        GroupUtilityActivity gua = start(shadowOf(groups).getNextStartedActivity(), GroupUtilityActivity.class);
        Jobs.until(() -> ((EditText) gua.findViewById(R.id.group_name_edit_text)).getText().toString().equals("Climbing"));
        View trash = gua.findViewById(R.id.group_button_trash_can);
        // The trash button shows only when editing a stored group.
        assertEquals(View.VISIBLE, trash.getVisibility());
        trash.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you would like to delete this group?", shadowOf(confirm).getMessage().toString());
        // Deletion happens only once the dialog's positive button is pressed.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.until(gua::isFinishing);
        assertEquals("Group Deleted!", ShadowToast.getTextOfLatestToast());

        // The Groups screen is resumed by hand, as returning to the tab would do, so it reloads
        // from the database.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(groups);
        Jobs.until(() -> names(groups.getListView(), R.id.group_name_text_view).equals(Arrays.asList("Book club")));
        // Only the deleted group is gone from the database; Book club stays.
        assertEquals(1, db.selectAllGroups().size());
    }

    // ---------------------------------------------------------------- 5. Pick contacts

    @Test
    public void pickerFiltersAsYouTypeAndReturnsEverySelectedContact() {
        // A stored group makes the picker, with SupressGroups false, list "Climbing" ahead of the
        // people.
        db.insertGroup("Climbing", Arrays.asList(friend("Ann Lee", "555-0101", 1)));
        ContactsActivity picker = start(intent(ContactsActivity.class).putExtra("SupressGroups", false), ContactsActivity.class);
        ListView list = picker.getListView();
        assertEquals(Arrays.asList("Climbing", "Ann Lee", "Annika Bo", "Bo Ray"), names(list, R.id.ContactName));

        EditText filter = picker.findViewById(R.id.contactFilter);
        // "bo" keeps Annika Bo (by last name) and Bo Ray; the group and Ann Lee drop out.
        filter.setText("bo");
        Jobs.until(() -> names(list, R.id.ContactName).equals(Arrays.asList("Annika Bo", "Bo Ray")));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.clearX).getVisibility());
        row(list, R.id.ContactName, "Bo Ray").performClick();
        // "an l" matches the first and last name parts, leaving only Ann Lee.
        filter.setText("an l");
        Jobs.until(() -> names(list, R.id.ContactName).equals(Arrays.asList("Ann Lee")));
        // Tapping the row's checkbox selects as well as tapping the row did for Bo Ray.
        row(list, R.id.ContactName, "Ann Lee").findViewById(R.id.ContactIsSelected).performClick();

        // Clearing the filter brings back all four rows; the selections made while filtered are
        // kept.
        picker.findViewById(R.id.clearX).performClick();
        Jobs.until(() -> names(list, R.id.ContactName).size() == 4);
        picker.findViewById(R.id.title_bar_action).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<String> picked = new ArrayList<>();
        // Each picked contact comes back as a JSON string under ContactData, read here for
        // FullName and Phone; the order is Ann Lee then Bo Ray although Bo Ray was picked first.
        for (String json : shadowOf(picker).getResultIntent().getStringArrayListExtra("ContactData")) {
            JSONObject o = parse(json);
            picked.add(o.optString("FullName") + " " + o.optString("Phone"));
        }
        assertEquals(Arrays.asList("Ann Lee 555-0101", "Bo Ray 555-0102"), picked);
    }

    private static JSONObject parse(String json) {
        // JSONObject's constructor throws a checked exception; it is rethrown unchecked so it can
        // be used inside the loop.
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------- 6. Invite friends by SMS

    @Test
    public void inviteOpensTheSmsAppWithTextAndNumbersAndPostsTheInviteGroup() {
        installSmsApp();
        InviteActivity invite = start(intent(InviteActivity.class), InviteActivity.class);
        ListView list = invite.getListView();
        // Only the three contacts with their own names and numbers are listed, with no groups.
        assertEquals(Arrays.asList("Ann Lee", "Annika Bo", "Bo Ray"), names(list, R.id.ContactName));
        row(list, R.id.ContactName, "Ann Lee").performClick();
        row(list, R.id.ContactName, "Bo Ray").performClick();

        invite.findViewById(R.id.btn_next).performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // Each selected number is followed by a semicolon: two picks give
        // "sms:555-0101;555-0102;".
        assertEquals("sms:555-0101;555-0102;", sms.getDataString());
        // The body is the invite string formatted with the vendor and referral link strings.
        assertEquals(String.format(app.getString(R.string.invite), app.getString(R.string.invite_vendor), app.getString(R.string.invite_referral_link)),
                sms.getStringExtra("sms_body"));

        Jobs.until(() -> !server.groups.isEmpty());
        StubServer.Group group = server.groups.values().iterator().next();
        // The invited numbers are also posted as a group whose name is "1Invites" followed by 14
        // digits.
        assertTrue(group.name, group.name.matches("1Invites\\d{14}"));
        assertEquals(Arrays.asList("555-0101", "555-0102"), Arrays.asList(group.members.get(0).phone, group.members.get(1).phone));

        // Even a cancelled SMS result finishes the invite screen with RESULT_OK.
        shadowOf(invite).receiveResult(sms, Activity.RESULT_CANCELED, null);
        assertTrue(invite.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());
        // count carries the number of contacts selected, here 2.
        assertEquals(2, shadowOf(invite).getResultIntent().getIntExtra("count", 0));
    }
}
