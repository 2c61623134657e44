/*
 * Runs the app's contacts sync end to end under Robolectric. setUp starts the server and logs in
 * through Jobs, sets the line number that names the account, and adds two phone contacts. Each
 * test goes through the splash screen to the main tabs, fetches the app's single account and runs
 * the sync adapter through its binder, as the system would, then reads the profile data rows back
 * for that account. One test follows a row into PlanActivity; the other turns quick launch off and
 * checks that a second sync removes the rows and raw contacts but keeps the phone contacts.
 */
package com.solviza.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solviza.android.R;
import com.solviza.android.activities.MainTabsActivity;
import com.solviza.android.activities.PlanActivity;
import com.solviza.android.activities.SplashActivity;
import com.solviza.android.testing.Jobs;
import com.solviza.android.testing.PhoneContacts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

/** The contacts "start a plan" rows: the app's account, its sync adapter, and a tap on a row. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncJobsTest {
    /**
     * Mime type of the rows the sync writes; profileRows selects on it, and the manifest must map
     * it to PlanActivity for a tap to resolve.
     */
    private static final String PROFILE = "vnd.android.cursor.item/vnd.solviza.android.profile";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        Jobs.server();
        Jobs.logIn();
        // This number becomes the account name that enterMainTabsAndGetTheAppsAccount checks.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("5550100");
        PhoneContacts.register();
        // One process per test here, but static fields outlive it: drop the adapter an earlier test's service made.
        ReflectionHelpers.setStaticField(ContactsSyncAdapterService.class, "sSyncAdapter", null);
        // One mobile contact and one with a custom type labelled "Gym"; the label shows up as the
        // prefix of that row's data5, as in "Gym: 555-0102".
        PhoneContacts.add(1, "Ann Lee", "555-0101", Phone.TYPE_MOBILE, null);
        PhoneContacts.add(2, "Bo Ray", "555-0102", Phone.TYPE_CUSTOM, "Gym");
    }

    @Test
    public void eachPhoneContactGetsAStartAPlanRowThatStartsAPlanWithThem() throws Exception {
        Account account = enterMainTabsAndGetTheAppsAccount();
        // Entering the main tabs must leave the account syncable (1) for the contacts authority,
        // with automatic sync on.
        assertEquals(1, ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));

        sync(account);
        List<String> rows = new ArrayList<>();
        long annRow = -1;
        // Rows come sorted by _id, so the expected list follows the order in which the sync
        // inserted them: Ann's row before Bo's.
        try (Cursor c = profileRows(account)) {
            while (c.moveToNext()) {
                // data5 holds the row's label and number, and data6 the action text; data1 holds
                // the contact's name and is used here to find Ann's row id.
                rows.add(c.getString(c.getColumnIndex("data5")) + " / " + c.getString(c.getColumnIndex("data6")));
                if ("Ann Lee".equals(c.getString(c.getColumnIndex("data1")))) annRow = c.getLong(c.getColumnIndex("_id"));
            }
        }
        assertEquals(List.of("Mobile: 555-0101 / Start a plan", "Gym: 555-0102 / Start a plan"), rows);
        // One aggregation exception per profile row, so two in all.
        try (Cursor c = resolver.query(ContactsContract.AggregationExceptions.CONTENT_URI, null, null, null, null)) {
            assertEquals("each row is joined to its phone contact", 2, c.getCount());
        }

        // The Contacts app opens the row with its data URI and mime type.
        Uri row = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, annRow);
        // The type comes from the resolver for this row, which gives the profile mime type;
        // resolveActivity must then pick PlanActivity.
        Intent tap = new Intent(Intent.ACTION_VIEW).setDataAndType(row, resolver.getType(row));
        ResolveInfo target = app.getPackageManager().resolveActivity(tap, 0);
        assertEquals(PlanActivity.class.getName(), target.activityInfo.name);
        // The class name is set on the intent so buildActivity starts exactly the resolved
        // activity.
        PlanActivity plan = Robolectric.buildActivity(PlanActivity.class, tap.setClassName(app, target.activityInfo.name)).setup().get();
        Jobs.until(() -> true);
        // The first child of the flow layout is the invitee taken from the row; clicking it shows
        // a dialog whose message is her number.
        TextView invitee = (TextView) ((ViewGroup) plan.findViewById(R.id.flow_layout)).getChildAt(0);
        assertEquals("Ann Lee", invitee.getText().toString());
        invitee.performClick();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("555-0101", shadowOf(shown).getMessage().toString());
    }

    @Test
    public void withQuickLaunchOffTheRowsAreRemoved() throws Exception {
        Account account = enterMainTabsAndGetTheAppsAccount();
        sync(account);
        try (Cursor c = profileRows(account)) {
            assertEquals(2, c.getCount());
        }
        // The default preferences key "quick_launch_settings" set to "Off" makes the next sync
        // remove the rows; commit writes it before that sync runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("quick_launch_settings", "Off").commit();
        sync(account);
        try (Cursor c = profileRows(account)) {
            assertEquals(0, c.getCount());
        }
        // The raw contacts under the app's account are gone as well.
        try (Cursor c = resolver.query(accountUri(ContactsContract.RawContacts.CONTENT_URI, account), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // An unfiltered query of phone numbers still finds both contacts added in setUp.
        try (Cursor c = resolver.query(Phone.CONTENT_URI, null, null, null, null)) {
            assertEquals("the phone contacts stay", 2, c.getCount());
        }
    }

    // ------------------------------------------------------------------ helpers

    private Account enterMainTabsAndGetTheAppsAccount() {
        // With a logged-in user, the splash screen starts MainTabsActivity, and by then exactly
        // one account of the app's type must exist, named after the line number.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainTabsActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        Account[] accounts = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type));
        assertEquals(1, accounts.length);
        assertEquals("5550100", accounts[0].name);
        return accounts[0];
    }

    /** Runs a sync as the SyncManager does: binds the service the manifest names for sync adapters and starts a sync. */
    private void sync(Account account) throws Exception {
        // The action the manifest declares for sync adapters, limited to this package; it must
        // resolve to ContactsSyncAdapterService.
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
        assertEquals(ContactsSyncAdapterService.class.getName(), info.serviceInfo.name);
        // onBind returns the binder that asInterface below turns into an ISyncAdapter.
        IBinder binder = Robolectric.buildService(ContactsSyncAdapterService.class, bind).create().get().onBind(bind);
        // Gives the anonymous callback a mutable holder for the result that the waiting thread can
        // read.
        AtomicReference<SyncResult> done = new AtomicReference<>();
        do { // like the SyncManager, run it again while the previous sync is still winding down
            // Cleared at the start of each round so the wait below only ends on this round's
            // result.
            done.set(null);
            ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter takes calls from the system only
            ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                @Override public void sendHeartbeat() {}
                @Override public void onFinished(SyncResult result) { done.set(result); }
            }, ContactsContract.AUTHORITY, account, new Bundle());
            // Puts the calling uid back so later binder calls no longer look like they come from
            // the system.
            ShadowBinder.reset();
            // Waits for onFinished; the loop then repeats only while that result is the
            // ALREADY_IN_PROGRESS instance, compared by identity.
            Jobs.until(() -> done.get() != null);
        } while (done.get() == SyncResult.ALREADY_IN_PROGRESS);
    }

    /**
     * Data rows for the one account with the profile mime type, ordered by _id; the caller closes
     * the cursor.
     */
    private Cursor profileRows(Account account) {
        return resolver.query(accountUri(ContactsContract.Data.CONTENT_URI, account), null,
                ContactsContract.Data.MIMETYPE + "=?", new String[] {PROFILE}, ContactsContract.Data._ID);
    }

    /**
     * Scopes a provider URI to one account by adding its name and type as query parameters.
     */
    private static Uri accountUri(Uri uri, Account account) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build();
    }
}
