/*
 * Lets the user build a named group of phone contacts, either a new group or an existing one
 * loaded for editing, and persists it locally through DataLayer while also posting it to a server.
 * On creation the phone contacts are read once into ContactAdapter, which feeds the autocomplete
 * field. Picks from that field, or from ContactsActivity via onActivityResult, land in friendList,
 * which FriendAdapter shows as removable rows. The intent's create_group flag decides which
 * action-button handler is installed and whether GetGroupTask first loads the group named by
 * groupId. When the action button is clicked, CreateGroupTask or SaveGroupTask writes locally and
 * TrackGroupTask posts JSON, while groupName and SMSTo are kept for the notify dialogs.
 */
package com.solviza.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solviza.android.Extras.ContactModel;
import com.solviza.android.Extras.FriendModel;
import com.solviza.android.Extras.GroupModel;
import com.solviza.android.Extras.InviteeModel;
import com.solviza.android.Extras.UserGroupModel;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.data.DataLayer;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 
 * Solviza Group UtilityActivity class, responsible for creating/editing
 * groups.
 * 
 * 
 */
public class GroupUtilityActivity extends SolvizaListActivity {
	
	/**
	 * Raw provider column names; getContacts looks the columns up by these names.
	 */
	private static final String LABEL = "data3";

	private static final String NUMBER = "data1";

	private static final String TYPE = "data2";

	private static final String CONTACT_ID = "contact_id";

	private static final String DISPLAY_NAME = "display_name";
	
	private static final String _ID = "_id";
	
	/**
	 * Read per row in getContacts to decide whether a phone row is offered as a suggestion at all.
	 */
	private static final String SOURCE = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_SOURCE;
	
	/**
	 * Queries phone data rows, one per number, not one per contact.
	 */
	private static final Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

	/**
	 * Column order is irrelevant because getContacts resolves every column by name with
	 * getColumnIndexOrThrow.
	 */
	private static final String[] PEOPLE_PROJECTION = {_ID, DISPLAY_NAME, NUMBER, TYPE, LABEL, CONTACT_ID, SOURCE};
	
	/**
	 * Dialog ids must stay distinct because onCreateDialog switches on them, and showDialog caches
	 * the built dialog per id.
	 */
	private static final int DIALOG_DELETE_GROUP = 0;

	private static final int DIALOG_GET_GROUP = 1;

	private static final int DIALOG_EDIT_GROUP = 2;

	private static final int DIALOG_SAVE_GROUP = 3;
	
	private static final int DIALOG_GROUP_DELETE_CONFIRM = 4;
	
	/**
	 * These two ids build dialogs that open an SMS to SMSTo and then finish the activity.
	 */
	private static final int DIALOG_GROUP_NOTIFY_FRIENDS_CREATE = 5;
	
	private static final int DIALOG_GROUP_NOTIFY_FRIENDS_SAVE = 6;

	// Sub-Activity identifiers for startActivityForResult() call
	protected static final int SUB_ACTIVITY_CONTACTS = 0;
	
	// For Android context; used to show UI elements (e.g. Toasts)
	Context mContext;
	
	// Reference to application object
	SolvizaApplication mSolvizaApplication;

	// Reference to DataLayer object
	DataLayer mDataLayer;

	// List of friends in the group
	private List<FriendModel> friendList = new ArrayList<FriendModel>();

	// Adapter for displaying the friendList
	private ArrayAdapter<FriendModel> friendAdapter = null;

	// Text field that holds the group name
	private EditText group_name_edit_text;

	// Contact auto-complete text view
	private AutoCompleteTextView group_add_contact_auto_complete_text_view;

	// The ID of the group
	private String groupId;

	// Whether a new group is being created (true) or an existing one edited (false)
	private Boolean createGroup = true;

	// The button clicked to perform the action (create or edit)
	private Button title_bar_action;

	// Footer trash can button and the add-contact button
	private ImageView btnTrashCan, btnAddContact;

	// The ContentResolver of this android app
	private ContentResolver mContentResolver;
	
	/**
	 * Set from the name field when the action button is clicked, or from the loaded group in
	 * GetGroupTask; read when the notify dialogs build the SMS body.
	 */
	private String groupName;
	
	/**
	 * Semicolon-terminated list of member phones, rebuilt on every action click; two members with
	 * phones A and B give "A;B;".
	 */
	private String SMSTo;
	
	/***
	 * 
	 * Overridden method that is called on activity creation; unpacks intent's
	 * extras
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class must run first, because getSolvizaApplication and getContentResolver
		// depend on a fully created activity.
		super.onCreate(savedInstanceState);

		mSolvizaApplication = this.getSolvizaApplication();
		mContext = this;
		mDataLayer = new DataLayer(mContext);
		
		// Must be assigned before getContacts on the next line, which queries through this
		// resolver.
		mContentResolver = getContentResolver();
		// Contacts are loaded synchronously on the main thread exactly once, so the suggestions do
		// not pick up contacts added while the screen is open.
		ContactAdapter adapter = new ContactAdapter(getContacts());

		// Set activity title and start activity
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The platform requires requestWindowFeature before setContentView, and setFeatureInt
		// after it, for the custom title layout to be installed.
		setContentView(R.layout.group_utility_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.window_title_group_utility);
		
		SMSTo = "";
        
		group_name_edit_text = (EditText) findViewById(R.id.group_name_edit_text);
		group_add_contact_auto_complete_text_view = (AutoCompleteTextView) findViewById(R.id.group_add_contact_auto_complete_text_view);
		// From here on, typed text is matched by ContactAdapter's own filter rather than the
		// default ArrayAdapter filter.
		group_add_contact_auto_complete_text_view.setAdapter(adapter);
		
		// Chosen suggestions go through the ContactModel overload, which converts them and then
		// clears the field.
		group_add_contact_auto_complete_text_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> listView, View view, int position, long id) { 
			    // Get the ContactModel selected
				ContactModel contact = (ContactModel) listView.getItemAtPosition(position);
				addToInviteeList(contact);
			} 
		}); 
		
		group_name_edit_text.requestFocus();

		// Inflate trash can and add other button, add them to the list view as
		// a footer
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with no parent because the ListView adopts the view when it is added as a
		// footer.
		View footerRow = inflater.inflate(
				R.layout.group_utility_list_footer_row, null);

		btnTrashCan = (ImageView) footerRow
				.findViewById(R.id.group_button_trash_can);
		// The trash can only opens the confirmation dialog; deletion happens when Yes is pressed
		// there.
		btnTrashCan.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(DIALOG_GROUP_DELETE_CONFIRM);
			}

		});

		// The footer is added before setListAdapter below, which older Android list views require.
		this.getListView().addFooterView(footerRow);
		this.getListView().setFooterDividersEnabled(false);

		btnAddContact = (ImageView) findViewById(R.id.group_plus_button);
		btnAddContact.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Current members are serialized as ContactModel JSON strings under "ContactList"
				// so the picker can start with them; its result later replaces the whole list.
				Intent i = new Intent(GroupUtilityActivity.this, ContactsActivity.class);
				// If contacts already been added, create an arraylist of
				// ContactModel's and pass it
				if (!friendList.isEmpty()) {
					ArrayList<String> contactList = new ArrayList<String>();
					for (FriendModel fm : friendList) {
						ContactModel cm = new ContactModel(fm);
						contactList.add(cm.toJSONString());
					}
					i.putStringArrayListExtra("ContactList", contactList);
				}
				// Asks the picker to hide groups, since a group is not added as a member of
				// another group.
				i.putExtra("SupressGroups", true);
				startActivityForResult(i, SUB_ACTIVITY_CONTACTS);
			}

		});

		// Configure friendList
		friendAdapter = new FriendAdapter(friendList);

		// Set the view's list view adapter
		setListAdapter(friendAdapter);

		// Get extras
		Bundle extras = getIntent().getExtras();

		// Check to see if we're creating a group or edit a group
		createGroup = extras
				.getBoolean("create_group");

		// Setup save button
		title_bar_action = (Button) findViewById(R.id.title_bar_action);

		// If we're creating a group, set the save button to create it;
		// otherwise pull groupId and call the GetGroupTask
		if (createGroup) {

			// Create mode: the trash can stays hidden and the button inserts a new group.
			title_bar_action.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					//Tag create usage
					logEvent(mContext.getString(R.string.key_group_create), null, friendList.size());
					//Save group name
					groupName = group_name_edit_text.getText().toString();
					
					// The server path and the tracked group JSON both use this id.
					String userId = mSolvizaApplication.getLoggedInUserId();
					
					ArrayList<InviteeModel> invitees = new ArrayList<InviteeModel>();
					// Reset first so that repeated clicks do not keep appending the same phones.
					SMSTo = "";
					for (FriendModel fm : friendList) {
						//Build SMS address from user phone numbers
						SMSTo += fm.getPhone()+";";
						//Build friend object from friend list
						InviteeModel invitee = new InviteeModel(fm.getFullName(),null,fm.getPhone(),fm.getEmailAddress());
						invitees.add(invitee);
					}
					// Starts the local insert; the tracking post below is launched at once as
					// well, without waiting for the insert, but only when the group passes the
					// insert's name and member checks.
					new CreateGroupTask().execute();
					
					// Built from the snapshot of invitees taken above, so later list edits do not
					// change what is posted.
					UserGroupModel group = new UserGroupModel(userId, groupName, invitees);
							
					// Track group to server
					if (!SolvizaApplication.isNullOrBlank(groupName) && !invitees.isEmpty())
						new TrackGroupTask().execute(new String[] { group.toJSONString() });
					
				}

			});

		} else {
			// We are editing a group
			// Make trash can button visible
			btnTrashCan.setVisibility(View.VISIBLE);

			// Setup save button
			title_bar_action.setOnClickListener(new View.OnClickListener() {

				// Edit mode: same flow as create, but SaveGroupTask merges into the existing
				// groupId.
				public void onClick(View v) {
					//Tag edit action
					logEvent(mContext.getString(R.string.key_group_edit), null, friendList.size());
					//Save change to group
					groupName = group_name_edit_text.getText().toString();
					String userId = mSolvizaApplication.getLoggedInUserId();
					
					ArrayList<InviteeModel> invitees = new ArrayList<InviteeModel>();
					SMSTo = "";
					for (FriendModel fm : friendList) {
						//Build SMS address from user phone numbers
						SMSTo += fm.getPhone()+";";
						//Build friend object from friend list
						InviteeModel invitee = new InviteeModel(fm.getFullName(),null,fm.getPhone(),fm.getEmailAddress());
						invitees.add(invitee);
					}
					// Runs alongside the tracking post, as in create mode.
					new SaveGroupTask().execute();
					
					UserGroupModel group = new UserGroupModel(userId, groupName, invitees);
							
					//Track group to server
					if (!SolvizaApplication.isNullOrBlank(groupName) && !invitees.isEmpty())
						new TrackGroupTask().execute(new String[] { group.toJSONString() });
					
				}

			});
			// Get groupId - extras
			groupId = extras.getString("group_id");
			// Call GetGroupTask
			new GetGroupTask().execute(new String[] { });
		}
	}
	
	/**
	 * Returns the first email data value stored for the given contact id, or null when the contact
	 * has none.
	 */
	public String getEmailAddresses(String contactId) {
		Cursor emailCur = mContentResolver.query(
			ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
			null, 
			ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
			new String[]{contactId}, 
			null
		);
		String email = null;
		// Only the first matching row is read; any further addresses are ignored.
		if (emailCur.moveToNext()) {
			email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		}
		emailCur.close();
		return email;
	}
	
	/***
	 * 
	 * Overriden method that is called when the result of an activity is
	 * returned in "onActivityResult()"
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 *      android.content.Intent)
	 */
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {

		// Only SUB_ACTIVITY_CONTACTS is handled; other request codes fall through with no effect.
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case SUB_ACTIVITY_CONTACTS:
			if (resultCode == RESULT_OK) {
				// Cleared only on RESULT_OK, so cancelling the picker keeps the current list,
				// while OK replaces it entirely, including members added through autocomplete.
				friendList.clear();
				ArrayList<ContactModel> cmList = new ArrayList<ContactModel>();
				Bundle extras = intent.getExtras();
				// Each entry is one ContactModel in JSON form; a missing or empty list leaves the
				// group empty after the clear above.
				ArrayList<String> rawContactData = extras.getStringArrayList("ContactData");
				if (rawContactData != null && !rawContactData.isEmpty()) {
					for (String rawData : rawContactData) {
						try {
							// A malformed entry is logged and skipped, so the remaining entries
							// are still added.
							cmList.add(new ContactModel(new JSONObject(rawData)));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				for (ContactModel cm : cmList) {
					// Uses the same argument layout as the ContactModel overload of
					// addToInviteeList, with nulls for fields the picker does not supply.
					FriendModel fModel = new FriendModel(cm.getFullName(), null,
							null, cm.getPhone(), cm.getPhoneType(), null, cm.getId());
					friendList.add(fModel);
				}
				// Needed because friendList was changed directly, not through the adapter.
				friendAdapter.notifyDataSetChanged();
			}
			break;

		}

	}

	/**
	 * Builds one suggestion per phone row, so a contact with two numbers appears twice, once with
	 * each number and its type label.
	 */
	private ArrayList<ContactModel> getContacts() {
		
		
		Cursor cursor = null;
		ArrayList<ContactModel> contacts = new ArrayList<ContactModel>();
		try 
		{
		    // No selection or sort order is given, so every phone row is returned in provider
		    // order.
		    cursor = mContentResolver.query(CONTENT_URI, PEOPLE_PROJECTION, null, null, null);

		    // An empty cursor skips the loop and yields an empty list, which gives an autocomplete
		    // with no suggestions.
		    if (cursor.getCount() > 0) {
		        cursor.moveToFirst();
		        do
		        {
		        	int nameColumn = cursor.getColumnIndexOrThrow(DISPLAY_NAME);
		        	String name = cursor.getString(nameColumn);

		        	int typeColumn = cursor.getColumnIndexOrThrow(TYPE);
		        	int type = cursor.getInt(typeColumn);
		        	
		        	int labelColumn = cursor.getColumnIndexOrThrow(LABEL);
		        	String label = cursor.getString(labelColumn);
		        	// Turns the numeric type and custom label into display text; a missing type is
		        	// read as 0. An exception here ends the whole loop via the outer catch, and
		        	// rows collected so far are still returned.
		        	String customText = (String)ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), type,label);
		        	
		        	int numberColumn = cursor.getColumnIndexOrThrow(NUMBER);
		        	String phone = cursor.getString(numberColumn);
		        	
		        	int sourceColumn = cursor.getColumnIndexOrThrow(SOURCE);
		        	int source = cursor.getInt(sourceColumn);
		        	
		        	// Skip contacts whose display name comes from the phone number
		        	if (source != ContactsContract.DisplayNameSources.PHONE) {
		        		contacts.add(new ContactModel(name, customText, phone, ContactModel.CONTACT_TYPE_INDIVIDUAL));
		        	}
		        } while (cursor.moveToNext());
		    }

		} catch (Exception ex)
	    {
			ex.printStackTrace();
	    }
		finally 
		{
		    // Closed on every path, including after an exception part way through the rows.
		    if (cursor != null) 
		    {
		        cursor.close();
		    }
		}
      
      
        // Never null; at worst empty or partial.
        return contacts;
      
      
      
      
   }

	// A ContactAdapter for our auto-complete, methods overridden from ArrayAdapter
	private class ContactAdapter extends ArrayAdapter<ContactModel> implements Filterable{
		
		// All contacts and the currently filtered subset
	    public ArrayList<ContactModel> mContacts;
	    /**
	     * Starts as the very same list as mContacts and is replaced wholesale by publishResults;
	     * getView, getItem and getCount all index this filtered list, not the full one.
	     */
	    public ArrayList<ContactModel> mSubContacts;
	    
	    // Local mLock, mFilter
	    private final Object mLock = new Object();
	    /**
	     * Created lazily on the first getFilter call and reused afterwards.
	     */
	    private contactFilter mFilter;

	    // Constructor for the class creates local variables and calls to parent constructor
	    ContactAdapter(ArrayList<ContactModel> input){
	        // The list passed to super is unused for display because getCount, getItem and getView
	        // are overridden to use mSubContacts.
	        super(GroupUtilityActivity.this, R.layout.post_contact_autocomplete_list_item, input);
	        mContacts = input;
	        mSubContacts = input;
	    }
	    
	    // Overridden
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // The position refers to the filtered list, which matches what getCount reports.
	        ContactModel contact = mSubContacts.get(position);
	        View row = convertView;
	        ContactWrapper wrapper;

	        // New rows are inflated only when no recycled view is offered; recycled rows reuse the
	        // wrapper stored in their tag.
	        if (row == null) {

	            // Build our views for the auto-complete
	            LayoutInflater inflater = getLayoutInflater();
	            row = inflater.inflate(R.layout.post_contact_autocomplete_list_item, parent, false);                
	            wrapper = new ContactWrapper(row);
	            row.setTag(wrapper);
	        } else {
	            wrapper = (ContactWrapper) row.getTag();
	        }

	        // Clean the information and use it
	        String name    = contact.getFullName().trim().equals("null") ? ""
	                                                               : contact.getFullName();
	        // As with the name, a phone type whose text is the literal "null" is shown blank,
	        // while the phone checks for a real null.
	        String type    = contact.getPhoneType().trim().equals("null") ? ""
	                                                               : contact.getPhoneType();
	        String phone   = (contact.getPhone() == null) ? ""
	                                                               : contact.getPhone();
	        wrapper.getName().setText(name);
	        wrapper.getType().setText(type);
	        wrapper.getPhone().setText(phone);

	        return row;
	    }

	    /**
	     * Overridden so the item clicked in the autocomplete matches the filtered row shown.
	     */
	    public ContactModel getItem(int position) {
	        return mSubContacts.get(position);
	    }

	    public Filter getFilter() {
	        if (mFilter == null) {
	            mFilter = new contactFilter();
	        }
	        return mFilter;
	    }

	    public int getCount() {
	        // Guards the case where publishResults stored null values.
	        return mSubContacts == null ? 0 : mSubContacts.size();
	    }


	    // Our filter push's back the proper results to the calling ContactAdapter
		private class contactFilter extends Filter {
			
			// Filter out results
			protected FilterResults performFiltering(CharSequence prefix) {
				// Runs on the Filter worker thread; the typed text is lower-cased, trimmed and
				// split on single spaces, and each contact's full name is split the same way for
				// comparison.
				FilterResults results = new FilterResults();
				ArrayList<ContactModel> filt = new ArrayList<ContactModel>();
				String preString = prefix.toString().toLowerCase().trim();
				
			    // An empty query returns the full list unchanged.
			    if (prefix == null || prefix.toString().length() <= 0) {

			    	synchronized (mContacts) {
			    		results.values = mContacts;
				        results.count = mContacts.size();
			        }
			    } 
			    
			    
			    else {
			        // Consecutive spaces produce empty tokens, and an empty token is a prefix of
			        // every word, so "jo  sm" behaves like "jo sm".
			        String [] preArray = preString.split(" ");
			        for (int i=0 ; i < mContacts.size() ; i++) {
			        	ContactModel cm = mContacts.get(i);
			        	String [] conArray = cm.getFullName().toLowerCase().split(" ");
			        	
			        	// One typed word matches when any word of the name starts with it; for
			        	// example "sm" matches "John Smith".
			        	if (preArray.length == 1) {
			        		
			        			for (int j=0 ; j < conArray.length ; j++) {
			        				// Stops after the first matching word so that a contact is
			        				// added at most once.
			        				if (conArray[j].startsWith(preString)) {
			        					filt.add(cm);
			        					break;
			        				}	
			        			}
			        	} 
			        	
			        	else {
			        		// Every typed word must prefix some word of the name
			        		wordCollide:
			        		for (int j=0 ; j < preArray.length; j++) {
			        			// For each typed word, scan the name words until one starts with
			        			// it; for "jo sm" against "john smith", "jo" hits at k=0 and "sm"
			        			// hits at k=1.
			        			for (int k=0 ; k <conArray.length ; k++) {
			        				if (conArray[k].startsWith(preArray[j])) {
			        					break;
			        				} 

			        				else if (k == (conArray.length - 1)) {
			        					// The last name word failed too, so this typed word
			        					// matches nothing and the contact is rejected; for example
			        					// "jo x" rejects "john smith".
			        					break wordCollide;
			        				}
			        			}
			        			// Reaching the last typed word means every earlier word matched,
			        			// so the contact is added once here.
			        			if (j == (preArray.length -1))
			        				filt.add(cm);
			        		}
			        	}
			        	
			        }
			        
			        
			        // Results are a new list, so mContacts itself is never altered by filtering.
			        results.values = filt;
			        results.count = filt.size();
			    }
			    
			    return results;
			}
			
			// Publishes the result and selects proper output view
	        protected void publishResults(CharSequence prefix, FilterResults results) {
	            // Runs on the UI thread and swaps the list the adapter reads; with no matches the
	            // data set is invalidated so the dropdown closes.
	            mSubContacts = (ArrayList<ContactModel>) results.values;
	            if (results.count > 0) {
	                notifyDataSetChanged();
	            } else {
	            notifyDataSetInvalidated();
	            }
	        }
		}

	}
	
	// Create a ContactWrapper for the autocomplete
	private class ContactWrapper {
	    /**
	     * Caches the row's child views so that findViewById runs at most once per view and row.
	     */
	    View base;
	    TextView name;
	    TextView type;
	    TextView phone;


	    ContactWrapper(View base) {
	        this.base=base;
	    }

	    TextView getName() {
	        if (name==null) {
	            name=(TextView)base.findViewById(R.id.TextViewPostContactName);
	        }
	        return(name);
	    }
	    
	    TextView getType() {
	        if (type==null) {
	            type=(TextView)base.findViewById(R.id.TextViewPostContactPhoneType);
	        }
	        return(type);
	    }
	    
	    TextView getPhone() {
	        if (phone==null) {
	            phone=(TextView)base.findViewById(R.id.TextViewPostContactPhone);
	        }
	        return(phone);
	    }
	    
	    
	}
	
	/**
	 * Rejects null with a toast and rejects duplicates; a friend counts as a duplicate when either
	 * the full name or the phone equals an existing member's, so two different contacts with the
	 * same name cannot both be added.
	 */
	private void addToInviteeList(FriendModel friendModel) {

		if (friendModel == null) {
			Context context = mContext;
			CharSequence text = "Not a valid contact, please try again";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		} else {
			// Check if you already added this friend
			Boolean alreadyAdded = false;
			if (!friendList.isEmpty()) {
				for (FriendModel fm : friendList) {
					// Compares strings with equals on existing members, so a member with a null
					// name or phone would throw here.
					if (fm.getFullName().equals(friendModel.getFullName())
							|| fm.getPhone().equals(
									friendModel.getPhone())
							) {
						Context context = mContext;
						CharSequence text = "You already added this contact.";
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(context, text,
								duration);
						toast.show();
						alreadyAdded = true;
						break;
					}

				}
			}

			if (!alreadyAdded) {
				// Update UI
				friendList.add(friendModel);
				friendAdapter.notifyDataSetChanged();
			}

		}

		// Empty the autocomplete text field
		group_add_contact_auto_complete_text_view.setText("");
	}
	
	/**
	 * Maps a ContactModel onto FriendModel with nulls for fields a contact lacks, then applies the
	 * same checks.
	 */
	private void addToInviteeList(ContactModel contact) {
		addToInviteeList(new FriendModel(contact.getFullName(), null,
				null, contact.getPhone(),
				contact.getPhoneType(), null, contact.getId()));
	}

	/***
	 * 
	 * Private class responsible for linking friends to row's
	 * 
	 * 
	 */
	private class FriendAdapter extends ArrayAdapter<FriendModel> {

		/**
		 * Backed directly by friendList, so adapter changes such as remove also change friendList,
		 * which the create and save tasks read.
		 */
		FriendAdapter(List<FriendModel> friends) {
			super(mContext, R.layout.post_friend_confirm_row, friends);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// the row to insert into the view
			View row = convertView;
			// wrapper for row data
			FriendViewWrapper wrapper;

			// Grab this friend
			FriendModel friend = getItem(position);

			// Inflate a new row if none is being recycled
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.post_friend_confirm_row,
						parent, false);

				wrapper = new FriendViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (FriendViewWrapper) row.getTag();
			}

			wrapper.getFriendName().setText(friend.getFullName());
			// The row position is stored on the name view so the remove handler can look up the
			// item without capturing position.
			wrapper.getFriendName().setTag(position);
			// Add remove listener to image button view
			wrapper.getPostRemoveContact().setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							// Assumes the remove button's parent is a RelativeLayout whose child
							// at index 1 is the name TextView; changing the row layout order
							// breaks this lookup.
							TextView tv = (TextView) ((RelativeLayout) v
									.getParent()).getChildAt(1);
							Integer pos = (Integer) tv.getTag();
							// Removes through the adapter, which also removes from friendList
							// because both share one list.
							friendAdapter.remove(getItem(pos));
							friendAdapter.notifyDataSetChanged();
							Context context = mContext;
							// The toast text is read from the view before the row is rebound, so
							// it names the removed friend.
							CharSequence text = tv.getText()
									+ " has been removed from list";
							int duration = Toast.LENGTH_SHORT;
							Toast toast = Toast.makeText(context, text,
									duration);
							toast.show();
						}
					});

			return (row);
		}
	}

	/***
	 * 
	 * Designed for a wrapper for different views inside a single row of the
	 * friend adapter
	 * 
	 */
	private class FriendViewWrapper {
		/**
		 * Lazily caches the name and remove views of one friend row, as ContactWrapper does for
		 * suggestion rows.
		 */
		View base;
		TextView friendName = null;
		View postRemoveContact = null;

		FriendViewWrapper(View base) {
			this.base = base;
		}

		TextView getFriendName() {
			if (friendName == null) {
				friendName = (TextView) base
						.findViewById(R.id.TextViewPostFriendConfirmName);
			}
			return (friendName);
		}

		View getPostRemoveContact() {
			if (postRemoveContact == null) {
				postRemoveContact = base
						.findViewById(R.id.PostRemoveContact);
			}
			return (postRemoveContact);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called by showDialog once per id; the returned dialog is reused on later calls with the
		// same id.
		Dialog dialog;

		switch (id) {
		// The progress dialogs are not cancelable, so the user cannot dismiss them while one is
		// showing.
		case DIALOG_DELETE_GROUP: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Deleting group...");
			progressDialog.setCancelable(false);
			dialog = progressDialog;

		}
			break;

		case DIALOG_GET_GROUP: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Getting Group...");
			progressDialog.setCancelable(false);
			dialog = progressDialog;

		}
			break;
		case DIALOG_EDIT_GROUP: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Editing Group...");
			progressDialog.setCancelable(false);
			dialog = progressDialog;

		}
			break;
		case DIALOG_SAVE_GROUP: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Saving Group...");
			progressDialog.setCancelable(false);
			dialog = progressDialog;

		}
			break;
		
		case DIALOG_GROUP_DELETE_CONFIRM: {
			
			
			// Cancelable confirmation; only Yes starts DeleteGroupTask, and No just dismisses it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you would like to delete this group?")
			       .setCancelable(true)
			       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                new DeleteGroupTask().execute();
			           }
			       })
			       .setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			dialog = builder.create();
			
			
			
		}
			break;
			
		case DIALOG_GROUP_NOTIFY_FRIENDS_CREATE: {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Notify Group Members")
			.setMessage("Let members know you created this group.")
			.setCancelable(true)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Opens an SMS composer addressed to every member via the semicolon-separated
					// SMSTo; the body joins the prefix, groupName, the suffix and the referral
					// link from resources.
					Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + SMSTo));
					smsIntent.putExtra("exit_on_sent", true);
					smsIntent.putExtra("sms_body", 
						mContext.getResources().getString(R.string.group_notify_prefix) + " "
						+groupName+" "
						+mContext.getResources().getString(R.string.group_notify_suffix)
						+mContext.getResources().getString(R.string.group_referral_link)
					);
					startActivity(smsIntent);
					// The activity finishes right after handing off to the SMS app, and also when
					// Not Now is pressed.
					finish();
				}
			})
			.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			dialog = builder.create();
		}
			break;
			
		case DIALOG_GROUP_NOTIFY_FRIENDS_SAVE: {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Notify Group Members")
			.setMessage("Let members know you created this group.")
			.setCancelable(true)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Same SMS composition as the create variant, using the groupName and SMSTo
					// from the last save click.
					Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + SMSTo));
					smsIntent.putExtra("exit_on_sent", true);
					smsIntent.putExtra("sms_body", 
							mContext.getResources().getString(R.string.group_notify_prefix) + " "
							+groupName+" "
							+mContext.getResources().getString(R.string.group_notify_suffix)
							+mContext.getResources().getString(R.string.group_referral_link));
					startActivity(smsIntent);
					finish();
				}
			})
			.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			dialog = builder.create();
			
		}
			break;
		default:
			// An unknown id yields null, which showDialog treats as no dialog.
			dialog = null;
		}
		return dialog;
	}

	/***
	 * 
	 * Private class used to pull group info related to the passed in groupId
	 * and update the screen contents based on it.
	 * 
	 * 
	 */
	private class GetGroupTask extends AsyncTask<String, Void, Boolean> {
		
		/**
		 * Written on the background thread and read in onPostExecute on the UI thread.
		 */
		private GroupModel group;

		@Override
		protected Boolean doInBackground(String... searchQuery) {
			Boolean result = true;
			try{
				// A null or non-numeric groupId throws here and makes the result false, so nothing
				// is loaded.
				group = mDataLayer.selectGroup(Long.parseLong(groupId));
				
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}			

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// On false the screen stays empty, with no message shown.
				if (result) {
					groupName = group.getName();
					group_name_edit_text.setText(group.getName());
					// Members are appended to the existing friendList, not replacing it.
					ArrayList<FriendModel> members = new ArrayList<FriendModel>(group.getMembers());
					for (FriendModel fm : members) {
						friendList.add(fm);
					}
					friendAdapter.notifyDataSetChanged();
				}

			} catch (Exception e) {
				// Any exception while filling the screen is swallowed, leaving whatever was
				// already filled in.
				return;
			}
		}
	}

	/***
	 * 
	 * Private class used to delete a group
	 * 
	 * 
	 */
	private class DeleteGroupTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... nothing) {
			Boolean result = true;
			try{
				// With a null groupId nothing is removed, yet the result stays true.
				if (groupId != null) {
					mDataLayer.removeGroup(Long.parseLong(groupId));
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}			

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					Context context = mContext;
					CharSequence text = "Group Deleted!";
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
					// Closes the editor after a successful delete, returning to the previous
					// screen.
					finish();
				} else {
					// The application context is used for the failure toast because the activity
					// stays open.
					Context context = getApplicationContext();
					CharSequence text = "There was an issue with deleting the group. Please try again.";
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/***
	 * 
	 * Private class used to save the changes made to an existing group
	 * 
	 * 
	 */
	private class SaveGroupTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Set only on the validation failure path, and used by onPostExecute in place of the
		 * generic message.
		 */
		private String errorMessage;
		/**
		 * The members as they were at the click, taken on the UI thread; friendList itself may
		 * change while this task runs.
		 */
		private List<FriendModel> members = new ArrayList<FriendModel>(friendList);

		@Override
		protected Boolean doInBackground(Void... nothing) {
			Boolean result = true;
			try{
				// A name and at least one member are both required before the merge runs.
				String name = group_name_edit_text.getText().toString();
				if (!SolvizaApplication.isNullOrBlank(name) && !members.isEmpty()) {
					// Merges name and members into the stored group identified by groupId.
					mDataLayer.mergeGroup(name, members, Long.parseLong(groupId));
				} else {
					// The name is checked first, so with both missing only the name message is
					// shown.
					if(SolvizaApplication.isNullOrBlank(name)){
						errorMessage = "Please enter a name for the Group";
					}else
					if(members.isEmpty()){
						errorMessage = "Please add friends to the Group";
					}
					result = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}			

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					Context context = mContext;
					CharSequence text = "Group Saved!";
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
					finish();
				} else {
					Context context = getApplicationContext();
					CharSequence text = "There was an issue with saving the group. Please try again.";
					// A thrown exception leaves errorMessage null, so the generic text is shown
					// instead.
					if(!SolvizaApplication.isNullOrBlank(errorMessage)){
						text = errorMessage;
					}
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/***
	 * 
	 * Private class used to create a new group from the entered name and
	 * friend list
	 * 
	 * 
	 */
	private class CreateGroupTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Same validation and messaging scheme as SaveGroupTask.
		 */
		private String errorMessage;
		/**
		 * The members as they were at the click, taken on the UI thread; friendList itself may
		 * change while this task runs.
		 */
		private List<FriendModel> members = new ArrayList<FriendModel>(friendList);

		@Override
		protected Boolean doInBackground(Void... nothing) {
			Boolean result = true;
			try{
				String name = group_name_edit_text.getText().toString();
				if (!SolvizaApplication.isNullOrBlank(name) && !members.isEmpty()) {
					// Inserts a new group; no groupId is involved in create mode.
					mDataLayer.insertGroup(name, members);
				} else {
					if(SolvizaApplication.isNullOrBlank(name)){
						errorMessage = "Please enter a name for the Group";
					}else
					if(members.isEmpty()){
						errorMessage = "Please add friends to the Group";
					}
					// Validation failure keeps the activity open so the user can correct the
					// input.
					result = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}			

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					Context context = mContext;
					CharSequence text = "Group Created!";
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
					finish();
				} else {
					Context context = getApplicationContext();
					CharSequence text = "There was an issue with saving the group. Please try again.";
					if(!SolvizaApplication.isNullOrBlank(errorMessage)){
						text = errorMessage;
					}
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/***
	 * 
	 * Private class used to post the group JSON object to the server
	 * 
	 * 
	 */
	private class TrackGroupTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Kept as a field so the finally block can consume the response body on every path.
		 */
		private HttpEntity respEntity;
		private Integer mStatusCode;
		
		@Override
		protected void onPreExecute() {
			// Reset on the UI thread before each run.
			mStatusCode = 0;
		}

		@Override		
		protected Boolean doInBackground(String... groupJSON) {
			Boolean result = false;
			
			try {
				
				if(groupJSON[0]==""){
					return false;
				}

				String authToken = mSolvizaApplication.getUserAuthToken();
				String userId = mSolvizaApplication.getLoggedInUserId();
				// The shared client from the application object is used, not a fresh one per
				// request.
				HttpClient httpClient = mSolvizaApplication.getHttpClient();
				
				// Create the request
				HttpPost request = new HttpPost();
				
				// Create the URI
				Uri u = new Uri.Builder().scheme(getString(R.string.base_scheme))
										.authority(getString(R.string.host))
										.path(getString(R.string.base_path) + "/users/" + userId + "/groups")
										.appendQueryParameter("authToken", authToken)
										.build();
				
				// Setup the request params
				request.setURI(new URI(u.toString()));
				// Tells the server the body is JSON.
				request.setHeader("Content-type", "application/json");

				// Setup and add the entity to the request
				StringEntity se = new StringEntity(groupJSON[0], HTTP.UTF_8);
				// The group JSON is sent as a UTF-8 string body.
				request.setEntity(se);

				// Attempt to execute the request
				HttpResponse resp = null;
				try {
					// If execute throws, resp stays null, the status read below throws, and the
					// outer catch leaves the result false.
					resp = httpClient.execute(request);
				} catch (SocketTimeoutException e) {

				} catch (IOException e) {

				}

				// Clean up the request's entity to free up resources
				HttpEntity reqEntity = request.getEntity();
				if (reqEntity != null) {
					// Releases the request body once the request has been sent.
					reqEntity.consumeContent();
				}
				
				mStatusCode = resp.getStatusLine().getStatusCode();

				// Clean up the response's entity to free up resources
				respEntity = resp.getEntity();
				// Only 201 Created counts as success; for example 200 OK yields false.
				if (mStatusCode == HttpStatus.SC_CREATED) {
					result = true;
				} else {
					result = false;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (respEntity != null) {
					try {
						// A failure while releasing the response is logged and does not change the
						// result.
						respEntity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}


			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The boolean result is not acted on here.
			try {
				// Nothing is done with the result
				result.booleanValue();
			} catch (Exception e) {
				e.printStackTrace();
			} 

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflates the menu from the group_utility_menu resource.
		MenuInflater menuInflater = new MenuInflater(getApplication());
		menuInflater.inflate(R.menu.group_utility_menu, menu);
		MenuItem delete = menu.findItem(R.id.delete_group);
		// In create mode there is nothing to delete, so the delete item is both hidden and
		// disabled.
		if (createGroup) {
			delete.setEnabled(false);
			delete.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.delete_group:
				handled = true;
				// Shares the trash-can confirmation, so both routes delete only after Yes.
				showDialog(DIALOG_GROUP_DELETE_CONFIRM);
			break;
		}
		if (!handled) {
			// Items not handled here fall back to the superclass.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
