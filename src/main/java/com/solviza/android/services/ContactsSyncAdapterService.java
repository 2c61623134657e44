/*
 * Mirrors the device's visible phone numbers into raw contacts of the syncing account, each
 * carrying a custom profile data row, or removes them all when the "quick_launch_settings"
 * preference is "Off". The system binds to the service and gets the binder of a single per-process
 * SyncAdapterImpl. Its onPerformSync calls performSync, which stores the ContentResolver in a
 * static field that every helper reads, so the helpers rely on performSync having run first. When
 * adding, profile rows and phone rows are both keyed by phone number. New numbers get a raw
 * contact and profile row, changed ones are rewritten, and vanished ones have their profile row
 * deleted.
 */
package com.solviza.android.services;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import com.solviza.android.Extras.SolvizaContact;
import com.solviza.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ContactsSyncAdapterService extends Service {

	/**
	 * Created on first bind and reused by all later binds in the process; it keeps the context of
	 * the service instance that created it.
	 */
	private static SyncAdapterImpl sSyncAdapter = null;
	/**
	 * Set at the start of each sync and read by all the static helpers below.
	 */
	private static ContentResolver mContentResolver = null;
	

	@Override
	public IBinder onBind(Intent intent) {

		return getSyncAdapter().getSyncAdapterBinder();
	}

	private SyncAdapterImpl getSyncAdapter(){
		if(sSyncAdapter == null){
			sSyncAdapter = new SyncAdapterImpl(this);
		}
		return sSyncAdapter;
	}

	private static void performSync(Context context, Account account, Bundle extras,
			String authority, ContentProviderClient provider, SyncResult syncResult) throws OperationCanceledException {
		
		// Must be set before either branch runs, since both read the static resolver.
		mContentResolver = context.getContentResolver();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Any value other than "Off", including a missing preference, leads to adding.
		String quickLaunchSetting = sp.getString("quick_launch_settings", "On");
		if(quickLaunchSetting.equals("Off")){
			removeQuickLaunch(account);
		}
		else{
			addQuickLaunch(account, context);
		}

	}

	/**
	 * Rebuilds the account's profile rows from the visible phone rows in one pass. The first phone
	 * row with a given number either inserts a new profile, when no profile had that number, or
	 * updates the existing profile when it differs. Later rows with the same number change
	 * nothing. A failure while reading returns before any deletion.
	 */
	private static void addQuickLaunch(Account account, Context context) {
		/*
		 * Overall 
		 * Traverse the local contacts (x) and users (y) and fill them in two 
		 * separate collections.
		 * Traverse the collections and perform delete, inserts and updates as necessary.
		 */
		HashMap<String, SolvizaContact> localContacts = new HashMap<String, SolvizaContact>();
		// Numbers already seen in the phone query, so only the first phone row per number can
		// insert or update.
		HashMap<String, SolvizaContact> localPhones = new HashMap<String, SolvizaContact>();
		// Profile rows whose number no longer appears among the phone rows; their data rows are
		// deleted below.
		ArrayList<SolvizaContact> localContactsDuplicates = new ArrayList<SolvizaContact>();
		Uri dataUri = ContactsContract.Data.CONTENT_URI.buildUpon()
        .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();
		try {
			// Reads this account's profile rows: column 0 is the raw contact id, 1 the name
			// (DATA1), 2 the number (DATA2), 3 the phone type, 4 the label and 5 the data _ID.
			// Rows are keyed by number, so a later row with the same number replaces an earlier
			// one in the map.
			Cursor profileCursor = mContentResolver.query(dataUri, new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DATA1,ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,ContactsContract.Data.DATA4, ContactsContract.Data._ID}, ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.solviza.android.profile'", null, null);
			while(profileCursor.moveToNext()){
				localContacts.put(profileCursor.getString(2), new SolvizaContact(profileCursor.getString(1), profileCursor.getString(2), profileCursor.getInt(3), profileCursor.getString(4), profileCursor.getLong(0), profileCursor.getLong(5)));
			}
			profileCursor.close();
			// Reads every visible phone row, with no account filter: column 0 is the raw contact
			// id, 1 the display name, 2 the number, 3 the type and 4 the label.
			Cursor phoneCursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL}, ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE  + "' AND "+Contacts.IN_VISIBLE_GROUP+"=1", null, null);
			while(phoneCursor.moveToNext()){
				// For a number with no profile row, it inserts one and records it in
				// localContacts, so a second phone row with that number does not insert again.
				if(!localContacts.containsKey(phoneCursor.getString(2))){
					SolvizaContact toAdd = new SolvizaContact(phoneCursor.getString(1), phoneCursor.getString(2), phoneCursor.getInt(3), phoneCursor.getString(4), phoneCursor.getLong(0));
					buildInsert(toAdd,account, context);			
					localContacts.put(toAdd.getPhoneNumber(), toAdd);
				}
				else if(localContacts.containsKey(phoneCursor.getString(2)) && !localPhones.containsKey(phoneCursor.getString(2))){
					SolvizaContact localContact = localContacts.get(phoneCursor.getString(2));
					// Reuses the profile row's data id so the update targets that row.
					SolvizaContact toUpdate = new SolvizaContact(phoneCursor.getString(1), phoneCursor.getString(2), phoneCursor.getInt(3), phoneCursor.getString(4), phoneCursor.getLong(0),localContact.getDataId());
					// The comparison is SolvizaContact.equals; a write happens only when it
					// reports a difference.
					if(!toUpdate.equals(localContact)){
						updateSolvizaData(toUpdate,account, context);
					}
				}
				localPhones.put(phoneCursor.getString(2), new SolvizaContact(phoneCursor.getString(1), phoneCursor.getString(2), phoneCursor.getInt(3), phoneCursor.getString(4), phoneCursor.getLong(0)));
			}
			phoneCursor.close();

		} catch (Exception e) {
			e.printStackTrace();
			// Without every phone number known, the deletions below would drop rows still in use.
			return;
		} 
		
		//Find deletions:
		for(SolvizaContact contact : localContacts.values()){
			// This covers a number present among the profiles but absent from the phone rows, such
			// as after a contact's number was changed.
			if(!localPhones.containsKey(contact.getPhoneNumber())){
				localContactsDuplicates.add(contact);
			}
		}

		/*
		 * Purge duplicate local contacts:
		 */
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		Iterator<SolvizaContact> toDelete = localContactsDuplicates.iterator();
		// CALLER_IS_SYNCADAPTER marks the deletes as coming from the sync adapter.
		Uri dataSyncUri = ContactsContract.Data.CONTENT_URI.buildUpon()
        .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		while(toDelete.hasNext()) {
			SolvizaContact contact = toDelete.next();
			String id = String.valueOf(contact.getDataId());
			// Only the profile data row is deleted, by its _ID; the raw contact created with it
			// stays.
			operationList.add(ContentProviderOperation.newDelete(dataSyncUri).withSelection(ContactsContract.Data._ID + "=" + id, null).build());
		}

		try {
			// All deletions go in one batch; a failure is printed and the sync returns normally.
			mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every raw contact of the account in one batch. Because the URI carries
	 * CALLER_IS_SYNCADAPTER, the contacts provider removes the rows outright rather than only
	 * flagging them as deleted.
	 */
	private static void removeQuickLaunch(Account account) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		
		// Remove entries from the local contacts table that are associated with user accounts
		Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
        .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		try {
			// The selection repeats the account filter already given as URI query parameters.
			Cursor c = mContentResolver.query(rawContactUri, new String[]{ RawContacts._ID }, RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?", new String[]{ account.name, account.type }, null);
			while(c.moveToNext()){
				operationList.add(ContentProviderOperation.newDelete(rawContactUri).withSelection(RawContacts._ID + "=?", new String[] { c.getString(0) }).build());
				
			}
			// A failure in the query or the batch is printed, and the sync still returns normally.
			mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Creates one raw contact in the account with a profile data row for contact. It then asks the
	 * provider to keep that raw contact together with the raw contact id carried by contact, so
	 * both show as one contact. This takes two batches: the inserts first, then a lookup of the
	 * new row and the aggregation update.
	 */
	private static void buildInsert(SolvizaContact contact, Account account, Context context){
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		// This is the index of the raw contact insert within operationList; the data insert takes
		// that insert's result as its RAW_CONTACT_ID.
		int idBackReference = 0;

		Resources res = context.getResources(); 
		TypedArray types = res.obtainTypedArray(R.array.phoneType);
		String typeLiteral;

		// A custom type uses the user's label; any other type takes the phoneType entry at the
		// type's index, so type 2 reads entry 2.
		if(contact.getType() == CommonDataKinds.Phone.TYPE_CUSTOM){
			typeLiteral = contact.getLabel();
		}
		else{
			typeLiteral = types.getString(contact.getType());
		}



		ContentProviderOperation.Builder rawContactBuilder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
		rawContactBuilder.withValue(RawContacts.ACCOUNT_NAME, account.name);
		rawContactBuilder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
		rawContactBuilder.withValue(RawContacts.SYNC1, contact.getDisplayName());
		operationList.add(rawContactBuilder.build());

		// DATA5 joins the type text and the number, so the label "Work line" with 555 0100 gives
		// "Work line: 555 0100". DATA6 is a fixed action text.
		operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, idBackReference)
				.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.solviza.android.profile")
				.withValue(ContactsContract.Data.DATA1, contact.getDisplayName())
				.withValue(ContactsContract.Data.DATA2, contact.getPhoneNumber())
				.withValue(ContactsContract.Data.DATA3, contact.getType())
				.withValue(ContactsContract.Data.DATA4, contact.getLabel())
				.withValue(ContactsContract.Data.DATA5, typeLiteral+ ": " +contact.getPhoneNumber())
				.withValue(ContactsContract.Data.DATA6, "Start a plan")
				.build());

		try {

			mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);

			// Cleared so the second batch holds only the aggregation update.
			operationList.clear();
			//Add Aggregation Exception
			Uri dataUri = ContactsContract.Data.CONTENT_URI.buildUpon()
	        .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
	        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();

			// Finds the inserted profile row by number and name. With no sort order given,
			// moveToLast takes whichever matching row the provider returns last.
			Cursor newContact = mContentResolver.query(dataUri, new String[]{ContactsContract.Data.RAW_CONTACT_ID}, ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.solviza.android.profile' AND "+ ContactsContract.Data.DATA2+"=? AND "+ContactsContract.Data.DATA1+ "=?", new String[]{ contact.getPhoneNumber(), contact.getDisplayName() }, null);
			if(newContact.moveToLast()){
				// TYPE_KEEP_TOGETHER joins the two raw contacts into one aggregate contact.
				operationList.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
						.withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
						.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, contact.getRawContactId())
						.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, newContact.getLong(0)).build());
			}
			newContact.close();
			// Applied even when no row matched, in which case the batch is empty.
			mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites DATA1 to DATA5 of the profile row whose _ID is contact's data id, leaving DATA6 and
	 * the raw contact as they are. The type text is built the same way as in buildInsert.
	 */
	private static void updateSolvizaData(SolvizaContact contact, Account account, Context context){
		Resources res = context.getResources(); 
		TypedArray types = res.obtainTypedArray(R.array.phoneType);

		Uri contactDataUri = ContactsContract.Data.CONTENT_URI.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		String typeLiteral; 
		if(contact.getType() == CommonDataKinds.Phone.TYPE_CUSTOM){
			typeLiteral = contact.getLabel();
		}
		else{
			typeLiteral = types.getString(contact.getType());
		}

		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(contactDataUri);
		builder.withSelection(ContactsContract.Data._ID + "=?", new String[] { String.valueOf(contact.getDataId()) });
		builder.withValue(ContactsContract.Data.DATA1, contact.getDisplayName());
		builder.withValue(ContactsContract.Data.DATA2, contact.getPhoneNumber());
		builder.withValue(ContactsContract.Data.DATA3, contact.getType());
		builder.withValue(ContactsContract.Data.DATA4, contact.getLabel());
		builder.withValue(ContactsContract.Data.DATA5, typeLiteral+ ": " +contact.getPhoneNumber());
		operationList.add(builder.build());
		try {
			mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Forwards the framework's sync call to performSync, passing the context it was built with.
	 */
	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		private Context mContext;

		public SyncAdapterImpl(Context context) {
			// Setting autoInitialize to true lets the framework mark the account syncable for this
			// authority when it asks the adapter to initialize.
			super(context, true);
			mContext = context;
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority,
				ContentProviderClient provider, SyncResult syncResult) {
			try {
				// Cancellation is swallowed, so the sync ends without reporting an error; the
				// helpers print other failures themselves.
				ContactsSyncAdapterService.performSync(mContext, account, extras, authority, provider, syncResult);
			} catch (OperationCanceledException e) {
			}
		}
	}
}
