/*
 * Lets the user pick phone contacts and stored groups and hands the picks back to the calling
 * activity. onCreate reads pre-selected contacts (JSON strings) and a group-suppression flag from
 * the intent extras. getRawContacts then merges them with groups from DataLayer and phone rows
 * from the contacts provider, drops repeated numbers and sorts the result.
 * SelectableContactAdapter shows that list, and a FriendsFilter driven by the filter box narrows
 * the visible subset while selection state stays on the full list. The title-bar button returns
 * the selected entries as JSON strings under "ContactData".
 */
package com.solviza.android.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solviza.android.Extras.ContactModel;
import com.solviza.android.Extras.GroupModel;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.SolvizaApplication.Helper;
import com.solviza.android.data.DataLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends SolvizaListActivity {
	 
	/**
	 * Different Contact Columns
	 */
	private static final Uri CONTENT_URI = Phone.CONTENT_URI;
	private static final String _ID = ContactsContract.Contacts._ID;
	private static final String DISPLAY_NAME = Phone.DISPLAY_NAME;
	private static final String NUMBER = Phone.NUMBER;
	private static final String TYPE = Phone.TYPE;
	private static final String LABEL = Phone.LABEL;
	private static final String CONTACT_ID = Phone.CONTACT_ID;
	/**
	 * Raw column name holding the contact's display-name source; getRawContacts compares it
	 * against DisplayNameSources.PHONE.
	 */
	private static final String SOURCE = "display_name_source";
	
	/**
	 * The Columns we are selecting
	 */
	private static final String[] PEOPLE_PROJECTION = new String[] {
            _ID,
            DISPLAY_NAME,
            NUMBER,
            TYPE,
            LABEL,
            CONTACT_ID,
            SOURCE
    };
	
	//values
	private Context mContext;
	private ContentResolver content;
	private ProgressBar progressSpinner;
	private Button finishButton;
	/**
	 * Entries restored from the "ContactList" extra, all marked selected; getRawContacts appends
	 * to this same list, so it also becomes the adapter's full list.
	 */
	private ArrayList<SelectableContactModel> initialSelectedContacts;
	/**
	 * When true, getRawContacts skips loading groups from DataLayer.
	 */
	private boolean supressGroups = false;
	
	/**
	 * Tip view, shown only while the application still flags the Posting helper as pending.
	 */
	private View helper;
	
	//UI Values
	private EditText filterText;
	/**
	 * Clear button for the filter box, visible only while the filter text is not blank.
	 */
	private LinearLayout clearX;
	private SelectableContactAdapter adapter;	
	private SolvizaApplication solvizaApplication;
	
	
	
	/**
	 * BASIC METHODS 
	 *
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
            
            super.onCreate(savedInstanceState);
            mContext = getApplicationContext();
            
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            setContentView(R.layout.contacts_activity);
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_contacts);
    		
            this.content = getContentResolver();
     
            
    		progressSpinner = (ProgressBar) findViewById(R.id.plan_activity_title_progress_spinner);

    		finishButton = (Button) findViewById(R.id.title_bar_action);
    		// Reads selection from the adapter's full list rather than the filtered subset, so
    		// picks hidden by the current filter are still returned.
    		finishButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				
    	            ArrayList<String> contacts = new ArrayList<String>();
    				for(SelectableContactModel contact : adapter.mContacts)
    					if(contact.getIsSelected())
    						contacts.add(contact.getContact().toJSONString());
    				Intent data = new Intent();
    				data.putStringArrayListExtra("ContactData", contacts);
    				setResult(RESULT_OK, data);
    				finish();
    			}
    		});
    		
    		initialSelectedContacts = new ArrayList<SelectableContactModel>();
    		Bundle extras = getIntent().getExtras();
            if (extras != null) {
    			// The contact list is read when either key is present; a "GroupList" extra by
    			// itself yields a null list here and nothing is restored.
    			if(extras.containsKey("ContactList") || extras.containsKey("GroupList")) {
    				ArrayList<String> contactList = extras.getStringArrayList("ContactList");
    				if (contactList != null)
    					for(String contactJSON : contactList)
    						try {
								// A string that fails to parse as JSON is skipped; the remaining
								// entries are still restored.
								initialSelectedContacts.add(new SelectableContactModel(new ContactModel(new JSONObject(contactJSON)), true));
							} catch (JSONException e) {
								e.printStackTrace();
							}
    			}
    			if(extras.containsKey("SupressGroups"))
	    			supressGroups = extras.getBoolean("SupressGroups");
            }
            
            
            filterText = (EditText) findViewById(R.id.contactFilter);
            filterText.addTextChangedListener(filterTextWatcher);
            getListView().setTextFilterEnabled(true);
            clearX = (LinearLayout)findViewById(R.id.clearX);
            clearX.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				filterText.setText("");
    			}
    		});
            LinearLayout mainContainer = (LinearLayout)findViewById(R.id.mainView);
    		mainContainer.setVisibility(View.VISIBLE);
    		// Must run after the extras are read: getRawContacts builds on initialSelectedContacts
    		// and consults supressGroups.
    		this.adapter = new SelectableContactAdapter(getRawContacts());
    		setListAdapter(adapter);
    		
    		solvizaApplication = (SolvizaApplication) getApplication();
    		helper = findViewById(R.id.contacts_helper);
    		helper.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Clearing the Posting flag in the application keeps the tip hidden on later
    				// launches as well as now.
    				solvizaApplication.setShowHelper(Helper.Posting, false);
    				helper.setVisibility(View.GONE);
    			}
    		});
    		if(solvizaApplication.showHelper(Helper.Posting))
    			helper.setVisibility(View.VISIBLE);
            
    }
	
	
	
	 private TextWatcher filterTextWatcher = new TextWatcher() {

	        public void afterTextChanged(Editable s) {
	        }

	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
	        }

	        public void onTextChanged(CharSequence s, int start, int before,
	                int count) {
	        	// Every keystroke re-runs the filter on the whole text; filtering runs
	        	// asynchronously and publishes into the adapter's visible subset.
	        	adapter.getFilter().filter(s);
	        	if(!SolvizaApplication.isNullOrBlank(s.toString()))
	        		clearX.setVisibility(View.VISIBLE);
	        	else
	        		clearX.setVisibility(View.GONE);
	        	
	        	
	        }

	    };
	    
	    
	/**
	 * Contact Utility Functions / Classes
	 */

		/**
		 * Looks up the phone entries of a contact; the last one found is returned
		 */
		private ContactModel getContactById(String id) {
			// Stays null when the contact has no phone rows or the query throws.
			ContactModel result = null;
			Cursor cursor = null;
			try {
				cursor = content.query(
						CONTENT_URI,
						PEOPLE_PROJECTION,
						CONTACT_ID + " = ?",	// Selection
						new String[] {id},		// Selection Args
						null);					// Sort Order
				
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// Each phone row overwrites result, so a contact with several numbers yields
					// the model for the last row the cursor returns.
					do {
						
						int nameColumn = cursor.getColumnIndexOrThrow(DISPLAY_NAME);
						String name = cursor.getString(nameColumn);
						
						int typeColumn = cursor.getColumnIndexOrThrow(TYPE);
						String type = cursor.getString(typeColumn);
						
						int labelColumn = cursor.getColumnIndexOrThrow(LABEL);
						String label = cursor.getString(labelColumn);
						
						// getTypeLabel turns the numeric phone type into a readable label, using
						// the custom label text for custom types.
						String phoneType = (String) Phone.getTypeLabel(mContext.getResources(),
										Integer.parseInt(type), label);
						
						int numberColumn = cursor.getColumnIndexOrThrow(NUMBER);
						String number = cursor.getString(numberColumn);
						
						int idColumn = cursor.getColumnIndexOrThrow(CONTACT_ID);
						long contactId = cursor.getLong(idColumn);
						
						result = new ContactModel(name, number, phoneType, ContactModel.CONTACT_TYPE_INDIVIDUAL, contactId);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) cursor.close();
			}
			return result;
		}
		
		private ArrayList<SelectableContactModel> getRawContacts() {
			
			// Not a copy: groups and phone rows are added straight into initialSelectedContacts.
			ArrayList<SelectableContactModel> contacts = initialSelectedContacts;
			ArrayList<String> individualNumbers = new ArrayList<String>();
			
			if(!supressGroups) {
				DataLayer dl = new DataLayer(this);
				ArrayList<GroupModel> groups = new ArrayList<GroupModel>(dl.selectAllGroups());
				for(GroupModel group : groups)
					contacts.add(new SelectableContactModel(group.getName(), null, "Group", ContactModel.CONTACT_TYPE_GROUP, Long.parseLong(group.getId())));
			}
			
			// Collects numbers of the restored individuals so the provider scan below will not
			// list them a second time; groups are skipped by the type check.
			if(initialSelectedContacts != null && !initialSelectedContacts.isEmpty()) {
				for(SelectableContactModel contact : initialSelectedContacts)
					if(contact.getContact().getContactType() == ContactModel.CONTACT_TYPE_INDIVIDUAL)
						individualNumbers.add(contact.getPhone());
			}
			
			/**
			 * Now Populate with contact info
			 */
		        Cursor cursor = null;
		    	// Any exception ends the scan early; rows gathered so far are kept, and the list
		    	// is still sorted and returned.
		    	try {
		            cursor = content.query(
		                    CONTENT_URI,
		                    PEOPLE_PROJECTION,
		                    null,					// Selection
		                    null,					// Selection Args
		                    null);					// Sort Order
		                    
		            if (cursor.getCount() > 0) {
			            cursor.moveToFirst();
			            do {
			                
			                int nameColumn = cursor.getColumnIndexOrThrow(DISPLAY_NAME);
			                String name = cursor.getString(nameColumn);
			                
			                int typeColumn = cursor.getColumnIndexOrThrow(TYPE);
			                String type = cursor.getString(typeColumn);
			                
			                int labelColumn = cursor.getColumnIndexOrThrow(LABEL);
			                String label = cursor.getString(labelColumn);
			                
			                String phoneType = (String) Phone.getTypeLabel(mContext.getResources(),
			                                Integer.parseInt(type), label);
			                
			                int numberColumn = cursor.getColumnIndexOrThrow(NUMBER);
			                String number = cursor.getString(numberColumn);
			                
			                int idColumn = cursor.getColumnIndexOrThrow(CONTACT_ID);
			                long id = cursor.getLong(idColumn);
			                
			                int sourceColumn = cursor.getColumnIndexOrThrow(SOURCE);
			                int source = cursor.getInt(sourceColumn);
			                
			                // source PHONE: the display name is only the phone number
			                if (!individualNumbers.contains(number) && !SolvizaApplication.isNullOrBlank(name)
			                        && source != ContactsContract.DisplayNameSources.PHONE) {
			                    // A row is kept only if its number is new, its name is not blank
			                    // and the name did not come from the number itself. Adding the
			                    // number right away means a number stored under two contacts
			                    // appears once, for whichever row comes first.
			                    contacts.add(new SelectableContactModel(name, number, phoneType, ContactModel.CONTACT_TYPE_INDIVIDUAL, id));
			                    individualNumbers.add(number);
			                }
			            } while (cursor.moveToNext());
		            }
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	} finally {
	                if (cursor != null) cursor.close();
	            }
		        // Sorting happens after restored entries, groups and provider rows are merged, so
		        // selected entries are interleaved with the rest rather than kept at the top.
		        Collections.sort(contacts, new SelectableContactComparator());		    	
		        return contacts;
		}

		

	    /**
		 * Orders contacts by contact type, then by name ignoring case
		 */
		private class SelectableContactComparator implements Comparator<SelectableContactModel> {
			public int compare(SelectableContactModel lhs, SelectableContactModel rhs) {
				// Delegates to SelectableContactModel.compareTo, which orders by contact type
				// first and then by lowercase full name.
				return lhs.compareTo(rhs);
			}
		}
		
		/**
		 * Take a normal contact object and add an IsSelected element
		 */
		private class SelectableContactModel {

			private boolean IsSelected;
			private ContactModel Contact;
			
			public SelectableContactModel(ContactModel contact, boolean isSelected) {
				this.Contact = contact;
				this.IsSelected = isSelected;		
			}
						
			/**
			 * Builds a new ContactModel and starts unselected, as used for groups and provider
			 * rows.
			 */
			public SelectableContactModel(String fullName, String phone, String numberType, int contactType, long contactId) {
				this.Contact = new ContactModel(fullName, numberType, phone, contactType, contactId);
				this.IsSelected = false;
			}
			
			public SelectableContactModel(ContactModel contact) {
				this.Contact = contact;
				this.IsSelected = false;
			}
			
			public void setContact(ContactModel contact) {
				this.Contact = contact;
			}
			public ContactModel getContact() {
				return this.Contact;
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
				this.IsSelected = isSelected;
			}
			public boolean getIsSelected() {
				return this.IsSelected;
			}
			/**
			 * Flips the selection and returns the new state, so click handlers can set the
			 * checkbox straight from the result.
			 */
			public boolean toggleIsSelected() {
				this.IsSelected = !this.IsSelected;
				return this.IsSelected;
			}
			
			

			public int compareTo(SelectableContactModel c) {
				if (Contact.getContactType() != c.Contact.getContactType()){
			        // The subtraction puts the larger contact-type value first: with types 1 and
			        // 0, the entry of type 1 sorts ahead.
			        return c.Contact.getContactType() - Contact.getContactType();
			    }
			    // Same type falls back to case-insensitive name order, so "alice" and "Alice"
			    // compare equal and "bob" follows both.
			    return Contact.getFullName().toLowerCase().compareTo(c.Contact.getFullName().toLowerCase());
			}
		}
		
		
	    /**
	     * The adapter that represents all contacts that we can add to Solviza
	     */
	    private class SelectableContactAdapter extends ArrayAdapter<SelectableContactModel> implements Filterable {

	    	// All contacts; mSubContacts holds the ones matching the current filter.
	        public ArrayList<SelectableContactModel> mContacts;
	        private FriendsFilter mFilter;
	        /**
	         * Starts as the same list as mContacts; publishResults replaces it with each filter
	         * result.
	         */
	        private ArrayList<SelectableContactModel> mSubContacts;
	        private final Object mLock = new Object();
	        
	        
			/**
			 * The base ArrayAdapter gets the full list, but getItem and getCount are overridden to
			 * read mSubContacts, so the visible rows follow the filter.
			 */
			public SelectableContactAdapter(ArrayList<SelectableContactModel> contacts) {
				super(mContext, R.layout.contact_row, contacts);
				this.mContacts = contacts;
				mSubContacts = contacts;
			}
			
			@Override
			public SelectableContactModel getItem(int position) {
				return mSubContacts.get(position);
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final SelectableContactModel contact = mSubContacts.get(position);
				// Maps the filtered position back to the full list. indexOf relies on the default
				// identity equality, so it finds this exact object; the checkbox tag stores that
				// index so toggles reach the right entry under any filter.
				final int realPos = mContacts.indexOf(contact);
				View row = convertView;
				final ContactWrapper wrapper;
				// Recycled rows reuse the ContactWrapper stored in their tag, so child views are
				// looked up only once per row view.
				if(row == null) {
					LayoutInflater inflater = getLayoutInflater();
					row = inflater.inflate(R.layout.contact_row, parent, false);
					wrapper = new ContactWrapper(row);
					row.setTag(wrapper);
				} else wrapper = (ContactWrapper) row.getTag();
				
				// A name that trims to the literal text "null" is shown as blank.
				final String name = (contact.getFullName().trim().equals("null") ? "" : contact.getFullName());
				String type = contact.getNumberType();
				if(type == null) type = "";
				String phone = contact.getPhone();
				if(phone == null) phone = "";
				final boolean isSelected = mContacts.get(realPos).getIsSelected();
				
				wrapper.getName().setText(name);
				wrapper.getType().setText(type);
				wrapper.getPhone().setText(phone);
				final CheckBox cb = wrapper.getIsSelected();
				cb.setChecked(isSelected);
				cb.setTag(realPos);
				// Listeners are reattached on every bind because a recycled row may have shown a
				// different contact; the tag set just above points them at the current one.
				cb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean isChecked = mContacts.get((Integer) v.getTag()).toggleIsSelected();
						cb.setChecked(isChecked);	
					}
				});
				
				// Tapping anywhere on the row toggles the same entry as the checkbox, read through
				// the checkbox's tag.
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						View cbView = v.findViewById(R.id.ContactIsSelected);
						if(cbView != null) {
							boolean isChecked = mContacts.get((Integer) cbView.getTag()).toggleIsSelected();
							cb.setChecked(isChecked);
							
						}
					}
				});
				return row;
			}
			
			@Override
		    public Filter getFilter() {
		        if (mFilter == null) {
		            mFilter = new FriendsFilter();
		        }
		        return mFilter;
		    }
			
			@Override
			public int getCount() {
				// Zero rows while there is no filtered list.
				return ((null == mSubContacts) ? 0 : mSubContacts.size());
			}
			
			
			
			public ArrayList<ContactModel> getSelectedContacts() {
				ArrayList<ContactModel> SelectedContacts = new ArrayList<ContactModel>();
				return SelectedContacts;
			}
			
			/**
			 * The filter for all of our contact types
			 *
			 */
			private class FriendsFilter extends Filter {

		        @Override
		        protected FilterResults performFiltering(CharSequence prefix) {
		        	FilterResults results = new FilterResults();
		        	 ArrayList<SelectableContactModel> matches = new ArrayList<SelectableContactModel>();
		        	 String term = prefix.toString().toLowerCase().trim();
		        	 boolean found;
		             if (prefix == null || prefix.toString().length() <= 0) {
		            	 synchronized(mContacts) {
		            		 results.values = mContacts;
			                 results.count = mContacts.size();
		            	 }
		             } else {
		            	 // Splits the lowercase, trimmed query on single spaces; each piece must
		            	 // prefix some word of the contact's name.
		            	 String[] preArray = term.split(" ");
		                 for(int j = 0; j < mContacts.size(); j++) {
		                	 SelectableContactModel cm = mContacts.get(j);
		                	 String[] conArray = cm.getFullName().toLowerCase().split(" "); //contact array
		                	 // With one query word, a contact matches when any name word starts
		                	 // with it: "sm" matches "John Smith".
		                	 if(preArray.length == 1) {
		                		 for(int k = 0; k < conArray.length; k++) {
		                			 if(conArray[k].startsWith(term)) {
		                				 matches.add(cm); 
		                				 break;
		                			 }
		                				 
		                		 }
		                	 } else {
		                		 // With several query words, every word must prefix some name
		                		 // word, in any order: "sm jo" matches "John Smith", while "jo x"
		                		 // does not. The contact is added only after the last query word
		                		 // is found.
		                		 for(int i = 0; i < preArray.length; i ++) {
			                		 found = false;
			                		 
			                		 for(int k = 0; k < conArray.length; k++) {
			                			 if(conArray[k].startsWith(preArray[i])) {
			                				 found = true;
			                				 break;
			                			 }
			                			 else if(k == conArray.length - 1)
			                				 break;		                				 
			                		 }
			                		 if(!found)
			                			 break;
			                		 else if(i == preArray.length-1)
			                			 matches.add(cm);
			                			 
			                	 }
		                	 }
		                 }
		                 // Matches keep the full list's order, so the sorted order survives
		                 // filtering.
		                 results.values = matches;
		                 results.count = matches.size();
		                	 
		             }

		             return results;
		        }

		        @SuppressWarnings("unchecked")
				@Override
		        protected void publishResults(CharSequence prefix, FilterResults results) {
		        	mSubContacts = (ArrayList<SelectableContactModel>) results.values;
		            // An empty result invalidates the list view instead of only refreshing it.
		            if (results.count > 0) {
		                notifyDataSetChanged();
		            } else {
		                notifyDataSetInvalidated();
		            }
		        }
		    }
		}
		
	
	    /**
	     * The UI Elements for each contact row
	     */
		private class ContactWrapper {
			
			View Base;	
			TextView Name;
			TextView Type;
			TextView Phone;
			CheckBox IsSelected;
			
			/**
			 * Child views are looked up lazily on first access, then cached in the fields for
			 * later binds.
			 */
			public ContactWrapper(View base) {
				this.Base = base;	
			}
			

			public TextView getName() {
				if(Name == null) 
					Name = (TextView) Base.findViewById(R.id.ContactName);
				return Name;
			}
			
			public TextView getType() {
				if(Type == null) 
					Type = (TextView) Base.findViewById(R.id.ContactType);
				return Type;
			}
			
			public TextView getPhone() {
				if(Phone == null) 
					Phone = (TextView) Base.findViewById(R.id.ContactPhone);
				return Phone;
			}
			
			public CheckBox getIsSelected() {
				if(IsSelected == null) 
					IsSelected = (CheckBox) Base.findViewById(R.id.ContactIsSelected);
				return IsSelected; 
			}
		}
}
