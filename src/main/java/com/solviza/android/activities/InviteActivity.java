/*
 * Lets the user pick phone contacts from the device address book, narrow them by typing a name,
 * and invite the chosen ones by SMS. onCreate loads the contacts into a list adapter whose
 * checkboxes flip a selection flag on each entry. The next button collects the selected entries,
 * posts them as a named group to the server on a background task, and opens a messaging app
 * addressed to their numbers with the invite text. When the messaging activity returns, this
 * activity finishes and reports how many people were invited. The adapter holds the full list and
 * a filtered view of the same entry objects, and selection is read and toggled through the full
 * list, so it survives filtering.
 */
package com.solviza.android.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solviza.android.Extras.ContactModel;
import com.solviza.android.Extras.GroupModel;
import com.solviza.android.Extras.InviteeModel;
import com.solviza.android.Extras.UserGroupModel;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.data.DataLayer;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class InviteActivity extends SolvizaListActivity {
	private EditText filterText;
	private LinearLayout clearX;
	private Button nextButton;
	private ContentResolver content;
	private Context mContext;

	private String mContestTitle;
	/**
	 * Read by getRawContacts so that numbers already chosen are not listed again; when null or
	 * empty, no number is excluded up front.
	 */
	private ArrayList<SelectableContactModel> initialSelectedContacts;
	/**
	 * While true, the saved groups from DataLayer are not added ahead of the phone contacts.
	 */
	private boolean supressGroups = true;
	private SelectableContactAdapter adapter;
	private View helper;
	private static final String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
	private static final String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
	private static final String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
	private static final String TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
	private static final String LABEL = ContactsContract.CommonDataKinds.Phone.LABEL;
	private static final String _ID = ContactsContract.CommonDataKinds.Phone._ID;
	/**
	 * Column of the phone table telling where the display name came from; getRawContacts uses it
	 * to drop contacts whose name is only their phone number.
	 */
	private static final String SOURCE = "display_name_source";
	private static final Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    /**
     * getRawContacts looks up every one of these except _ID by name with getColumnIndexOrThrow, so
     * removing one makes that lookup throw and no rows load.
     */
    private static final String[] PEOPLE_PROJECTION = new String[] {
    	_ID,
        DISPLAY_NAME,
        NUMBER,
        TYPE,
        LABEL,
        CONTACT_ID,
        SOURCE };

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int SMS_SENT = 0;
    /**
     * Message body for the SMS; if it is null, the next button shows an error and cancels instead
     * of inviting.
     */
    private String smsText = null;
    
    /**
     * Set only just before the messaging app is launched, and returned to the caller as the
     * "count" extra.
     */
    private int mInviteeCount = 0;

	private SolvizaApplication solvizaApplication;

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     	mContext = getApplicationContext();
     	solvizaApplication = getSolvizaApplication();
        // A custom title must be requested before setContentView, and its layout is set with
        // setFeatureInt only after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

    	setContentView(R.layout.invite_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_invite);

		content = getContentResolver();
		filterText = (EditText) findViewById(R.id.contactFilter);
		filterText.addTextChangedListener(filterTextWatcher);
		getListView().setTextFilterEnabled(true);
		
		clearX = (LinearLayout) findViewById(R.id.clearX);
		clearX.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clearButtonSet) {
				// Clearing the text fires the watcher with an empty string, which restores the
				// full list and hides this button again.
				filterText.setText("");
			}
		});
		
		Intent intent = getIntent();
		// Optional; when present, the analytics event below includes the contest title.
		mContestTitle = intent.getStringExtra("contest_title");
		
		if ((intent != null) && (intent.hasExtra("sms_text"))) {
			smsText = intent.getStringExtra("sms_text");
		} else {
			// Without an sms_text extra, the body is the invite format string filled with two
			// further string resources.
			smsText = String.format(mContext.getResources().getString(R.string.invite),mContext.getResources().getString(R.string.invite_vendor),mContext.getResources().getString(R.string.invite_referral_link));
		}

    	nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View nextButtonSet) {
				// Disabled so that repeated taps cannot create a second group and a second SMS
				// request; onResume makes it clickable again when the user comes back.
				nextButton.setClickable(false);
				if (smsText != null) {
					ArrayList<InviteeModel> invitees = new ArrayList<InviteeModel>();
					// Walks the full list rather than the filtered view, so contacts hidden by the
					// current filter text are still invited if they were selected.
					for (SelectableContactModel contact : adapter.mContacts) {
						if(contact.getIsSelected()) 
							invitees.add(new InviteeModel(contact.getFullName(),null,contact.getPhone(),null));
					}
					
					if (mContestTitle != null) {
						logEventWithTitle(solvizaApplication.getString(R.string.key_contest_invite), null, invitees.size(), mContestTitle);
					} else {
						logEvent(solvizaApplication.getString(R.string.key_invite_friends),null,invitees.size());
					}
					
					String userId = solvizaApplication.getLoggedInUserId();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
					formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					
					// The name is the user id, then "Invites", then a 14-digit UTC timestamp in
					// yyyyMMddHHmmss form. UTC keeps the name independent of the device's time
					// zone.
					String groupName = userId + "Invites" + formatter.format(new Date());
					UserGroupModel group = new UserGroupModel(userId, groupName, invitees);
					
					// Runs in the background; the SMS step below neither waits for it nor depends
					// on its outcome.
					new CreateGroupTask().execute(group.toJSONString());

					String SMSTo = "";
					String delimeter = ";";
					String manu = Build.MANUFACTURER;
					String model = Build.MODEL;
					
					// Samsung messaging apps other than Nexus devices receive comma-separated
					// recipients; all others receive semicolons.
					if (manu.equals("samsung") && !(model.contains("Nexus"))) {
						delimeter = ",";
					}
					
					// Each number is followed by the delimiter, so two numbers A and B become
					// "A;B;", with a trailing delimiter.
					for (InviteeModel f : invitees) {
						SMSTo = SMSTo + f.getPhone() + delimeter;
					}
						
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+SMSTo));
					// Extras that messaging apps may read: the body to prefill, and whether to
					// return after sending.
					intent.putExtra("exit_on_sent", true);
					intent.putExtra("sms_body", smsText); 
					// Verify it resolves
					PackageManager packageManager = mContext.getPackageManager();
					List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					boolean isIntentSafe = activities.size() > 0;
					
					// Start an activity if it's safe
					if (isIntentSafe) {
					    // Stored here so that onActivityResult can report the number of people
					    // invited.
					    mInviteeCount = invitees.size();
					    startActivityForResult(intent, SMS_SENT);
					} else {
						Toast.makeText(mContext, "Messaging app not available", Toast.LENGTH_LONG).show();
						// Finishing without setResult leaves the result at the default
						// RESULT_CANCELED.
						finish();
					}
				} else {
					Toast.makeText(mContext, "There was an error building your message", Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		
		// The contacts are queried synchronously here, so the list is complete when first shown.
		adapter = new SelectableContactAdapter(getRawContacts());
        setListAdapter(adapter);
		helper = findViewById(R.id.invite_helper);
		helper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the helper stores a flag under the Posting helper key so that it stays
				// hidden on later visits.
				solvizaApplication.setShowHelper(SolvizaApplication.Helper.Posting, false);
				helper.setVisibility(View.GONE);
			}
		});
		// Shown only while that flag is set; otherwise the view keeps the visibility its layout
		// gives it.
		if (solvizaApplication.showHelper(SolvizaApplication.Helper.Posting)) {
			helper.setVisibility(View.VISIBLE);
		}
    }
	
    @Override
    protected void onResume() {
    	super.onResume();
    	// Re-enables the next button, which was disabled on tap, when the user returns from the
    	// messaging app.
    	nextButton.setClickable(true);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	 
	    // resultCode is not examined, so leaving the messaging app in any way reports RESULT_OK
	    // with the stored count.
	    switch (requestCode) {
	        case SMS_SENT:
        		Intent returnIntent = new Intent();
        		returnIntent.putExtra("count", mInviteeCount);
        		setResult(RESULT_OK,returnIntent);
        		finish();
	            break;
	        // Any other request code ends the screen as cancelled.
	        default:
	        	setResult(RESULT_CANCELED);
	    		finish();
	    }
	}

	/**
	 * Builds the selectable list. It starts with optional groups, then adds one entry per distinct
	 * phone number with a usable name, and finally sorts the whole list.
	 */
	private ArrayList<SelectableContactModel> getRawContacts() {
		ArrayList<SelectableContactModel> contacts = new ArrayList<SelectableContactModel>();
		ArrayList<String> individualNumbers = new ArrayList<String>();
		
		if (!supressGroups){
			DataLayer dl = new DataLayer(this);
			ArrayList<GroupModel> groups = new ArrayList<GroupModel>(dl.selectAllGroups());

			for (GroupModel group: groups){
				// Groups carry no phone number and show "Group" where an individual shows the
				// number type; their string id is parsed as a long.
				contacts.add(new SelectableContactModel(group.getName(),null,"Group",ContactModel.CONTACT_TYPE_GROUP,Long.parseLong(group.getId())));
			}
		}

		// Seeds the seen-numbers list with the phones of already selected individuals; the same
		// list then removes duplicate numbers across the cursor rows below.
		if ((initialSelectedContacts != null) && (!initialSelectedContacts.isEmpty())) {
			for (SelectableContactModel contact : initialSelectedContacts) {
				if (contact.getContact().getContactType() == ContactModel.CONTACT_TYPE_INDIVIDUAL) {
					individualNumbers.add(contact.getPhone());
				}
			}
		}
		
        Cursor c = null;
         
        try {
            // No selection or sort order is given, so each phone row on the device is returned,
            // and a contact with three numbers yields three rows.
            c = content.query(
            		CONTENT_URI,
            		PEOPLE_PROJECTION, 
            		null,
                    null, 
                    null);

            // The do-while reads a row before testing moveToNext, so an empty cursor must be
            // skipped here or moveToFirst would leave nothing to read.
            if(c.getCount() > 0) {
                c.moveToFirst();

	            do {
	            	int ci = c.getColumnIndexOrThrow(DISPLAY_NAME);
	            	String name = c.getString(ci);
	                ci = c.getColumnIndexOrThrow(TYPE);
	                int type = c.getInt(ci);
	                ci = c.getColumnIndexOrThrow(LABEL);
	                String label = c.getString(ci);
	                
	                // TYPE is read as an int, so a missing value is 0 and cannot end the loop. Any
	                // exception in this loop jumps to the catch, and the remaining rows are not loaded.
	                String phoneType = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), type, label);
	                
	                ci = c.getColumnIndexOrThrow(NUMBER);
	                String number = c.getString(ci);
	                ci = c.getColumnIndexOrThrow(CONTACT_ID);
	                long id = c.getLong(ci);
	                ci = c.getColumnIndexOrThrow(SOURCE);
	                int source = c.getInt(ci);

	                // Numbers are compared as exact strings. "555-0100" and "5550100" both appear,
	                // but a second row holding "555-0100" is skipped.
	                if ( !individualNumbers.contains(number) && !SolvizaApplication.isNullOrBlank(name) && source != ContactsContract.DisplayNameSources.PHONE ) {
	                	contacts.add(new SelectableContactModel(name,number,phoneType,ContactModel.CONTACT_TYPE_INDIVIDUAL,id));
	                	individualNumbers.add(number);
	                }
	            } while (c.moveToNext()); 
           }
         } catch (Exception e) {
        	 // The entries gathered before the failure are still sorted and returned.
        	 e.printStackTrace();
         } finally {
        	 if (c != null) {
        		 // Closed in finally so the cursor is released whether the loop finished or threw.
        		 c.close();
        	 }
         }
        
		// Entries with the larger contact type value come first, then entries are ordered by
		// lowercased name.
		Collections.sort(contacts, new SelectableContactComparator());
        
        return contacts;
	}
	
	private TextWatcher filterTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filtering runs asynchronously through the adapter's Filter, and clearX is shown only
			// while the text has a non-blank character.
			adapter.getFilter().filter(s);
			if (!SolvizaApplication.isNullOrBlank(s.toString())) {
				clearX.setVisibility(View.VISIBLE);
			} else {
				clearX.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * getCount, getItem and getView read mSubContacts, the current filtered view, rather than the
	 * array handed to the superclass constructor.
	 */
	private class SelectableContactAdapter extends ArrayAdapter<SelectableContactModel> implements Filterable {

		private final Object mLock = new Object();
		/**
		 * The full list. The next button reads it, and every checkbox toggle writes through it.
		 */
		public ArrayList<SelectableContactModel> mContacts;
		/**
		 * Starts as the same list object as mContacts; publishResults replaces it after each
		 * filter pass.
		 */
		private ArrayList<SelectableContactModel> mSubContacts;
		private FriendsFilter mFilter;

		public SelectableContactAdapter(ArrayList<SelectableContactModel> contacts) {
			super(InviteActivity.this.mContext, R.layout.contact_row, contacts);
			mContacts = contacts;
			mSubContacts = contacts;
		}
		
		@Override
		public SelectableContactModel getItem(int i) {
			return mSubContacts.get(i);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			SelectableContactModel selectableContact = mSubContacts.get(position);
			// indexOf relies on equals, which SelectableContactModel does not override, so it
			// finds this same object in the full list with a linear search.
			int realPos = mContacts.indexOf(selectableContact);

			View row = convertView;
			ContactWrapper wrapper;
			// Rows are recycled; the wrapper stored in the tag keeps the child view lookups from
			// being repeated.
			if(row == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.contact_row, parent, false);
				wrapper = new ContactWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (ContactWrapper)row.getTag();
			}
			
			// A name that is the literal text "null" is shown as blank.
			String name = (selectableContact.getFullName().trim().equals("null") ? "" : selectableContact.getFullName());
			String type = selectableContact.getNumberType();
			String cleanType = ((type == null) ? "" : type);
			String phone = selectableContact.getPhone();
			String cleanPhone = ((phone == null) ? "" : phone);
			boolean isSelected = mContacts.get(realPos).getIsSelected();
			
			wrapper.getName().setText(name);
			wrapper.getType().setText(cleanType);
			wrapper.getPhone().setText(cleanPhone);
			final CheckBox cb = wrapper.getIsSelected();
			cb.setChecked(isSelected);
			// The tag is reset on every bind, so a recycled checkbox always toggles the entry it
			// currently shows.
			cb.setTag(Integer.valueOf(realPos));
			cb.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View checkView) {
						// The checkbox is set to the toggled model value, so the view and the
						// model cannot drift apart.
						boolean isChecked = mContacts.get(((Integer)checkView.getTag()).intValue()).toggleIsSelected();  
						cb.setChecked(isChecked);
					}
			    }
			);
			
			// Tapping anywhere on the row toggles the same entry through the checkbox tag.
			row
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View rowView) {
								View checkView = rowView.findViewById(R.id.ContactIsSelected);
								if (checkView != null) {
									boolean isChecked = mContacts.get(((Integer)checkView.getTag()).intValue()).toggleIsSelected();  
									cb.setChecked(isChecked);
								}
							}
						}
				);
			
			return row;
		}
		
		@Override
	    public Filter getFilter() {
	        // Created lazily, once per adapter.
	        if (mFilter == null) {
	            mFilter = new FriendsFilter();
	        }
	        return mFilter;
	    }

	    private class FriendsFilter extends Filter {

	        @Override
	        protected FilterResults performFiltering(CharSequence prefix) {
	            FilterResults results = new FilterResults();
	            ArrayList<SelectableContactModel> matches = new ArrayList<SelectableContactModel>();
	            String term = prefix.toString().toLowerCase().trim();
	            if (prefix != null && prefix.toString().length() > 0) {
	            	String[] preArray = term.split(" ");
	            	for (int index = 0; index < mContacts.size(); index++) {
	            		SelectableContactModel cm = mContacts.get(index);
	            		String[] conArray = cm.getFullName().toLowerCase().split(" ");
	
	            		if (preArray.length == 1) {
	            			for (int k = 0; k < conArray.length; k++) {
	            				if (conArray[k].startsWith(term)) {
	            					matches.add(cm);
	            					break;
	            				}
	            			}
	            		} else {
	            			// every search word must prefix some word of the name
	            			for (int j = 0; j < preArray.length; j++) {
	            				// Tracing "ma x" against "mary jones": "x" prefixes neither word,
	            				// so at the last word j jumps past the end and the name is not
	            				// added; "ma jo" reaches j equal to the last index and is added.
	            				for (int k = 0; k < conArray.length; k++) {
	            					if (conArray[k].startsWith(preArray[j])) {
	            						break;
	            					}
	            					if (k == (conArray.length - 1)) {
	            						j = preArray.length;
	            					}
	            				}
	            				if (j == (preArray.length - 1)) {
	            					matches.add(cm);
	            				}		            			
	              			}
	            		}
	            		
	            	}
	            	
	                results.values = matches;
	                results.count = matches.size();
	            } else {
	                // An empty prefix returns the full list object itself, so the view again shows
	                // every entry.
	                synchronized(mContacts) {
	                    results.values = mContacts;
	                    results.count = mContacts.size();
	                }
	            }            
	            return results;
	        }

	        @Override
	        protected void publishResults(CharSequence prefix, FilterResults results) {
	            // Runs on the UI thread. A zero count invalidates the list instead of just
	            // refreshing it.
	            mSubContacts = (ArrayList<SelectableContactModel>)results.values;
	            if (results.count > 0) {
	                notifyDataSetChanged();
	            } else {
	                notifyDataSetInvalidated();
	            }
	            
	        }
	    }
	    
		@Override
		public int getCount() {
			return (mSubContacts == null) ? 0 : mSubContacts.size();
		}
		
		/**
		 * Counts selections across the full list, whatever the current filter hides.
		 */
		public int getSelectedContactsCount() {
			int result = 0;
			
			for (SelectableContactModel contact : mContacts) {
				if (contact.getIsSelected()) {
					result++;
				}
			}
			
			return result;
	    }
	    	
	}
	
	/**
	 * Caches each child view on its first lookup, with one wrapper per inflated row.
	 */
	private class ContactWrapper {
		View Base;
		TextView Name, Type, Phone;
		CheckBox IsSelected;
		
		public ContactWrapper(View base)
		{
			this.Base = base;
		}
		
		public TextView getName()
		{
			if(Name == null)
			{
				Name = (TextView)Base.findViewById(R.id.ContactName);
			}
			
			return Name;
		}

		public TextView getType()
		{
			if(Type == null)
			{
				Type = (TextView)Base.findViewById(R.id.ContactType);
			}
			
			return Type;
		}
		
		public TextView getPhone()
		{
			if(Phone == null)
			{
				Phone = (TextView)Base.findViewById(R.id.ContactPhone);
			}
			
			return Phone;
		}
		
		public CheckBox getIsSelected()
		{
			if(IsSelected == null)
			{
				IsSelected = (CheckBox)Base.findViewById(R.id.ContactIsSelected);
			}
			
			return IsSelected;
		}
	}

    /**
     * Pairs a ContactModel with a selection flag; the name, phone, type and id setters write
     * through to the wrapped ContactModel.
     */
    private class SelectableContactModel {
    	private ContactModel Contact;
    	private boolean IsSelected;
    	
    	public SelectableContactModel(ContactModel contact, boolean isSelected) {
    		Contact = contact;
    		IsSelected = isSelected;
    	}
    	
    	public SelectableContactModel(String fullName, String phone, String numberType, int contactType, long id) {
    		Contact = new ContactModel(fullName, numberType, phone, contactType, id);
    		IsSelected = false;
    	}
    	
    	public SelectableContactModel(ContactModel contact) {
    		Contact = contact;
    		IsSelected = false;
    	}

    	public void setContact(ContactModel contact) {
    		Contact = contact;
    	}
    	
    	public ContactModel getContact() {
       		return Contact;
    	}

    	public String getFullName() {
    		return Contact.getFullName();
    	}
    	
    	public void setFullName(String fullName) {
    		Contact.setFullName(fullName);
    	}

    	public String getPhone() {
    		return Contact.getPhone();
    	}

    	public void setPhone(String phone) {
    		Contact.setPhone(phone);
    	}

    	public String getNumberType() {
    		return Contact.getPhoneType();
    	}

    	public void setNumberType(String numberType) {
    		Contact.setPhoneType(numberType);
    	}

    	public long getId() {
    		return Contact.getId();
    	}
    	
    	public void setId(long id) {
    		Contact.setId(id);
    	}
    	
    	public void setIsSelected(boolean isSelected) {
    		IsSelected = isSelected;
    	}

    	public boolean getIsSelected() {
    		return IsSelected;
    	}
    	
    	public boolean toggleIsSelected() {
    		IsSelected = !IsSelected;
    		
    		return IsSelected;
    	}
    	
    	/**
    	 * Larger contact types sort first: if this entry's type is 1 and the other's is 2, the
    	 * result is 2 - 1 = 1, so this entry goes after. Equal types fall back to case-insensitive
    	 * name order.
    	 */
    	public int compareTo(SelectableContactModel c) {
    		return (Contact.getContactType() != c.Contact.getContactType()) ? c.Contact.getContactType() - Contact.getContactType() : Contact.getFullName().toLowerCase().compareTo(c.Contact.getFullName().toLowerCase());
    	}
    }
    
    /**
     * Adapts compareTo for Collections.sort, since SelectableContactModel does not implement
     * Comparable.
     */
    private class SelectableContactComparator implements Comparator<SelectableContactModel> {
    	
    	@Override
    	public int compare(SelectableContactModel lhs, SelectableContactModel rhs) {
    		return lhs.compareTo(rhs);
    	}
    }

	/**
	 * Posts one group JSON string to the user's groups endpoint and yields whether the server
	 * replied with a success code.
	 */
	private class CreateGroupTask extends AsyncTask<String, Void, Boolean> {

		private Integer mStatusCode;
		private HttpEntity respEntity;
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so each run starts with a cleared
			// status.
			mStatusCode = 0;
		}
		
		@Override
		protected Boolean doInBackground(String... groupJSON) {
			Boolean succeeded = false;
			
			try {
				if (groupJSON[0] == "")
					succeeded = false;
				else {
		        	String userAuthToken = solvizaApplication.getUserAuthToken();
		        	String userId = solvizaApplication.getLoggedInUserId();
					HttpClient httpClient = solvizaApplication.getHttpClient();
					HttpPost httpPost = new HttpPost();
					// Scheme, host and base path come from string resources; the path ends in
					// /users/{userId}/groups, and the auth token travels as a query parameter.
					Uri uri = new Uri.Builder()
							.scheme(getString(R.string.base_scheme))
							.authority(getString(R.string.host))
							.path(getString(R.string.base_path) + "/users/" + userId + "/groups")
							.appendQueryParameter("authToken", userAuthToken)
							.build();
		
					httpPost.setURI(new URI(uri.toString()));
					httpPost.setHeader("Content-type", "application/json");
		
					// The JSON is sent as a UTF-8 body, matching the JSON content type set on the
					// request.
					StringEntity sEntity = new StringEntity(groupJSON[0],"UTF-8");
					httpPost.setEntity(sEntity);
					
					HttpResponse resp = null;

					try {
						resp = httpClient.execute(httpPost);
					} catch (SocketTimeoutException e) {
					} catch (IOException e) {
					}
	
					HttpEntity reqEntity = httpPost.getEntity();
					if (reqEntity != null) {
						reqEntity.consumeContent();
			        }
		
					mStatusCode = resp.getStatusLine().getStatusCode();
					respEntity = resp.getEntity();
					
					// Only 201 (Created) counts as success; a 200 reply is reported as failure.
					if (mStatusCode == 201) {
						succeeded = true;
					} else {
						succeeded = false;
					}	
				}
			} catch (Exception e) {
				e.printStackTrace();
				succeeded = false;
			} finally {
				// Consuming the response entity releases its connection back to the shared
				// HttpClient.
				if (respEntity != null) {
					try {
						respEntity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return succeeded;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				result.booleanValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
}
