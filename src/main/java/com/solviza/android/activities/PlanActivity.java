/*
 * A screen that collects a plan (title, description, optional date and time, optional place,
 * invitees) and sends it to the server as JSON. Intent extras pick one of three modes: a new plan,
 * editing an existing post, or taking up a suggested post. In edit and suggested modes
 * ActivityDetailBuilder first loads the post and fills the form. The form lives in shared fields:
 * mCalendar for the date, savedPlace or savedPostLocation for the place, and postFriendList with a
 * matching chip in flow_layout for each invitee. The title-bar button calls post(), which reads
 * these fields through the getPost* helpers into a PostToCreateModel, then hands its JSON to
 * PostTask (POST) or EditTask (PUT).
 */
package com.solviza.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.google.gson.Gson;
import com.solviza.android.DateTimePickerDialog;
import com.solviza.android.DateTimePickerDialog.OnDateSetListener;
import com.solviza.android.DateTimePickerDialog.OnTimeSetListener;
import com.solviza.android.Extras.ActivityDetailModel;
import com.solviza.android.Extras.ContactModel;
import com.solviza.android.Extras.DateHelper;
import com.solviza.android.Extras.FlowLayout;
import com.solviza.android.Extras.FriendModel;
import com.solviza.android.Extras.GroupModel;
import com.solviza.android.Extras.InviteeModel;
import com.solviza.android.Extras.PlaceModel;
import com.solviza.android.Extras.PostFriendModel;
import com.solviza.android.Extras.PostToCreateModel;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.data.DataLayer;
import com.solviza.android.exceptions.SolvizaException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widget.picker.DateTimePicker;

/**
 * The LocationListener callbacks below have empty bodies. Places are chosen in a separate picker
 * screen whose result comes back through onActivityResult.
 */
public class PlanActivity extends SolvizaActivity implements LocationListener {

	/**
	 * Managed dialog id passed to showDialog. onCreateDialog builds the date and time picker for
	 * it, and onPrepareDialog resets it after a date reset.
	 */
	static final int DATE_TIME_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;
	Context mContext;
	private ProgressBar plan_activity_title_progress_spinner;
	private RelativeLayout plan_activity_main_rl;
	private ImageView btnAddContact;
	/**
	 * Null means no date is set. getPostTime then sends no time, and resetDate puts it back to
	 * null. onCreateDialog and onPrepareDialog fill it with the current time before the picker can
	 * write into it.
	 */
	private Calendar mCalendar;

	/**
	 * Invitees in the order they were added, at most one per phone number. Each entry has one chip
	 * TextView in flow_layout, and removing a chip removes its entry.
	 */
	private ArrayList<PostFriendModel> postFriendList = null;

	/**
	 * Request codes for startActivityForResult, routed in onActivityResult. They are separate from
	 * the dialog ids, so sharing the value 0 with DATE_TIME_DIALOG_ID does not clash.
	 */
	private static final int SUB_ACTIVITY_LOCATION_SELECTION = 0;
	private static final int SUB_ACTIVITY_CONTACTS = 1;

	/**
	 * DIALOG_GROUP_SELECTION is shown through showCustomDialog, not showDialog. The other three
	 * are progress dialogs built in onCreateDialog.
	 */
	private static final int DIALOG_GROUP_SELECTION = 3;
	private static final int DIALOG_POST_PLAN = 4;
	private static final int DIALOG_EDIT_PLAN = 5;
	private static final int DIALOG_GET_GROUPS = 6;

	private RelativeLayout plan_activity_rl_1, plan_activity_rl_3, plan_activity_rl_4, plan_activity_rl_5,
			plan_activity_rl_6;
	private TextView mDateDisplay, mTimeDisplay, plan_activity_timedate_seperator_text_view,
			plan_activity_date_text_view, plan_activity_time_text_view;
	private LinearLayout mPickDate, mPickTime, removeDate, removeLocation;
	/**
	 * Both come from the launch extras, and both false means a new plan. onCreate tests edit mode
	 * first, so a bundle that sets both is treated as edit mode.
	 */
	private Boolean isEditMode = false, isSuggestedMode = false;
	private TextView plan_activity_where_edit_text, activity_title_header_textview, plan_activity_from_text_view;
	private EditText plan_activity_what_edit_text, plan_activity_description_edit_text;
	/**
	 * Id of the post being edited or taken up. It stays null for a new plan, which is how post()
	 * chooses the create event key over the bookmark key.
	 */
	private String postId;
	/**
	 * Filled only by ActivityDetailBuilder, so it stays null for a new plan. Its HasTime flag
	 * decides whether the posted plan carries a time.
	 */
	private ActivityDetailModel activityDetailModel = null;
	// Post saved location and place information for use in editing
	private String savedPostLocation;
	/**
	 * savedPlace is a place loaded with an existing post. savedPostLocation is the JSON text
	 * returned by the place picker. getPostPlace prefers savedPlace, so a new pick clears it.
	 */
	private PlaceModel savedPlace = null;
	private Button title_bar_action;
	SolvizaApplication mSolvizaApplication;

	private ContentResolver content;

	private FlowLayout flow_layout;
	/**
	 * One params object is shared by every invitee chip added to flow_layout.
	 */
	private final FlowLayout.LayoutParams flowLP = new FlowLayout.LayoutParams(5, 5);
	private PostFriendModel postFriendModel;
	/**
	 * Last post or edit progress dialog built by onCreateDialog. The getPost* helpers dismiss it
	 * when they fail.
	 */
	private Dialog activeDialog;
	/**
	 * Parallel to groupOptions, index for index. The OK handler reads each entry's checked state
	 * from here.
	 */
	private boolean[] groupSelections;
	private CharSequence[] groupOptions;

	private AutoCompleteTextView mSearchContactAutoCompleteTextView;

	/**
	 * Group name to GroupModel, filled by GetGroupsTask. Two groups with the same name keep only
	 * the last one parsed.
	 */
	private HashMap friendGroups = new HashMap();

	/**
	 * Groups chosen for the plan. This list is passed unchanged into every PostToCreateModel.
	 */
	private List selectedFriendGroups = new ArrayList();

	/**
	 * Overlay hint for the phone book. A tap hides it and tells the application object not to show
	 * it again.
	 */
	private View helper;

	/**
	 * Holds the running post or edit task so the error paths in post() can cancel it.
	 */
	private AsyncTask<String, Void, Boolean> mPostTask;

	private static final Uri CONTENT_URI = Phone.CONTENT_URI;

	// The _ID column
	private static final String _ID = Phone._ID;

	// The DISPLAY_NAME column
	private static final String DISPLAY_NAME = Phone.DISPLAY_NAME;

	private static final String NUMBER = Phone.NUMBER;

	private static final String TYPE = Phone.TYPE;

	// The LABEL column
	private static final String LABEL = Phone.LABEL;

	private static final String CONTACT_ID = Phone.CONTACT_ID;

	private static final String SOURCE = Phone.DISPLAY_NAME_SOURCE;

	// Sets the static columns from the database we want to return from the
	// cursor
	private static final String[] PEOPLE_PROJECTION = new String[] { _ID, DISPLAY_NAME, NUMBER, TYPE, LABEL, CONTACT_ID,
			SOURCE };

	/**
	 * Wires the views first, then sets the mode from the extras, preselects invitees, and starts
	 * loading the post when needed. requestWindowFeature must come before setContentView for the
	 * custom title bar to apply, and the title layout is set only after the content view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSolvizaApplication = getSolvizaApplication();
		mContext = this;
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.plan_activity);
		 getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
		 R.layout.window_title_plan_activity);
		// Null when the screen is started with no extras. Both branches below then fall back to a
		// new plan.
		Bundle extras = getIntent().getExtras();

		plan_activity_title_progress_spinner = (ProgressBar) this.findViewById(R.id.plan_activity_title_progress_spinner);
		title_bar_action = (Button) this.findViewById(R.id.title_bar_action);
		helper = this.findViewById(R.id.phonebook_helper);
		helper.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mSolvizaApplication.setShowHelper(SolvizaApplication.Helper.Phonebook, false);
				helper.setVisibility(View.GONE);
			}
		});

		// The overlay shows only while the application object still marks the phone book hint as
		// wanted.
		if (mSolvizaApplication.showHelper(SolvizaApplication.Helper.Phonebook)) {
			helper.setVisibility(View.VISIBLE);
		}

		plan_activity_main_rl = (RelativeLayout) this.findViewById(R.id.plan_activity_main_rl);

		btnAddContact = (ImageView) findViewById(R.id.contacts_plus_button);
		btnAddContact.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Current invitees go to the contact screen as ContactModel JSON strings, so it
				// can start with them already chosen. Nothing is attached when the list is empty.
				Intent ContactsIntent = new Intent(PlanActivity.this, ContactsActivity.class);

				if (!postFriendList.isEmpty()) {
					ArrayList<String> result = new ArrayList<String>();

					for (PostFriendModel friend : postFriendList) {
						result.add((new ContactModel(friend)).toJSONString());
					}
					ContactsIntent.putStringArrayListExtra("ContactList", result);
				}

				// False lets groups be picked as well as people on the contact screen.
				ContactsIntent.putExtra("SupressGroups", false);

				startActivityForResult(ContactsIntent, SUB_ACTIVITY_CONTACTS);

			}
		});

		activity_title_header_textview = (TextView) this.findViewById(R.id.activity_title_header_textview);
		plan_activity_from_text_view = (TextView) this.findViewById(R.id.plan_activity_from_text_view);

		if (extras != null) {
			isEditMode = extras.getBoolean("EditMode");
			isSuggestedMode = extras.getBoolean("SuggestedMode");

			// In edit mode the title button becomes Save. The main layout is made visible only
			// when ActivityDetailBuilder has loaded the post.
			if (isEditMode) {
				postId = extras.getString("PostId");
				title_bar_action.setText("Save");
				activity_title_header_textview.setText("Update plan");
				plan_activity_from_text_view.setText("Add friends");
				// If this is a suggested post, set the header to the post title
			} else if (isSuggestedMode) {
				postId = extras.getString("PostId");
				String postTitleHeader = extras.getString("PostTitle");
				activity_title_header_textview.setText(postTitleHeader);
				activity_title_header_textview.setSelected(true);

				// else this is a new post
			} else {
				plan_activity_main_rl.setVisibility(View.VISIBLE);
				activity_title_header_textview.setText("Create Plan");
			}
		} else {
			plan_activity_main_rl.setVisibility(View.VISIBLE);
			activity_title_header_textview.setText("Create Plan");
		}

		plan_activity_title_progress_spinner.setVisibility(View.GONE);
		title_bar_action.setVisibility(View.VISIBLE);

		// Setup the Post title to trigger the post function
		title_bar_action.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				title_bar_action.setClickable(false);
				post();
			}
		});

		content = getContentResolver();
		// The suggestion list is a snapshot of local groups and phone contacts taken once here.
		// Contacts added later do not appear until the screen is created again.
		ContactAdapter adapter = new ContactAdapter(getContacts());

		mSearchContactAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.plan_activity_contact_auto_complete);
		mSearchContactAutoCompleteTextView.setAdapter(adapter);
		// A picked person becomes an invitee, with an email looked up by contact id. Any other
		// pick is treated as a group and expanded into its members.
		mSearchContactAutoCompleteTextView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				ContactModel contact = (ContactModel) listView.getItemAtPosition(position);
				if (contact.getContactType() == ContactModel.CONTACT_TYPE_INDIVIDUAL) {
					addContactToInviteeList(new PostFriendModel(contact.getFullName(), contact.getPhone(), contact
							.getPhoneType(), getEmailAddresses(String.valueOf(contact.getId()))));
				} else {
					addGroupToInviteeList(contact.getId());

				}
			}
		});

		// Must exist before the group preselection and contact-URI handling below, since both add
		// invitees to it.
		postFriendList = new ArrayList<PostFriendModel>();

		plan_activity_where_edit_text = (TextView) this.findViewById(R.id.plan_activity_where_edit_text);
		plan_activity_rl_1 = (RelativeLayout) this.findViewById(R.id.plan_activity_rl_1);

		plan_activity_rl_3 = (RelativeLayout) this.findViewById(R.id.plan_activity_rl_3);

		plan_activity_rl_4 = (RelativeLayout) this.findViewById(R.id.plan_activity_rl_4);
		removeLocation = (LinearLayout) this.findViewById(R.id.remove_location);
		removeLocation.setOnClickListener(new LocationRowOnClickListener());
		
		plan_activity_rl_5 = (RelativeLayout) this.findViewById(R.id.plan_activity_rl_5);
		plan_activity_rl_5.setOnClickListener(new LocationRowOnClickListener());
		// A suggested post keeps its place, so the place row is locked and its remove control
		// hidden.
		if (isSuggestedMode) {
			plan_activity_rl_5.setClickable(false);
			removeLocation.setVisibility(View.GONE);
		}
		
		plan_activity_rl_6 = (RelativeLayout) this.findViewById(R.id.plan_activity_rl_6);

		plan_activity_what_edit_text = (EditText) this.findViewById(R.id.plan_activity_what_edit_text);
		plan_activity_description_edit_text = (EditText) this.findViewById(R.id.plan_activity_description_edit_text);

		flow_layout = (FlowLayout) findViewById(R.id.flow_layout);
		// A touch anywhere in the chip area moves focus to the search box. Returning false lets
		// the chips still receive their own clicks.
		flow_layout.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mSearchContactAutoCompleteTextView.requestFocus();
				return false;
			}
		});

		mPickDate = (LinearLayout) findViewById(R.id.LinearLayoutPostDate);
		plan_activity_date_text_view = (TextView) findViewById(R.id.plan_activity_date_text_view);
		mPickTime = (LinearLayout) findViewById(R.id.LinearLayoutPostTime);
		plan_activity_time_text_view = (TextView) findViewById(R.id.plan_activity_time_text_view);
		plan_activity_timedate_seperator_text_view = (TextView) findViewById(R.id.plan_activity_timedate_seperator_text_view);

		removeDate = (LinearLayout) findViewById(R.id.remove_date_time);

		// Clears the chosen date and time, so the plan is sent with no time.
		View resetDate = findViewById(R.id.button_remove_date_time);
		resetDate.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				resetDate();
			}
		});
		
		// Bundle.getLong returns 0 for a missing key. So only a null bundle keeps -1 and skips the
		// group lookup, and any other new-plan bundle looks up the group whose id it holds, 0 by
		// default.
		if (!isEditMode && !isSuggestedMode) {
			long inviteeId = -1;
			if (extras != null)
				inviteeId = extras.getLong("GroupInvitee");
			if (inviteeId >= 0)
				addGroupToInviteeList(inviteeId);
		}else{
			// Edit and suggested modes load the stored post so the form can be filled and the post
			// ids kept.
			new ActivityDetailBuilder().execute();
		}

		// add a click listener to the button
		plan_activity_rl_4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_TIME_DIALOG_ID);
			}
		});

		Intent intent = getIntent();
		Uri data = intent.getData();

		// A contact URI in the launch intent preselects that person. DATA1 is the name and DATA2
		// the number.
		if (data != null) {
			// Only the first row of the contact URI is used. One invitee is added with no number
			// type and no email.
			Cursor c;
			c = managedQuery(data, null, null, null, null);
			if (c.moveToNext()) {
				String name = c.getString(c.getColumnIndex("DATA1"));
				String number = c.getString(c.getColumnIndex("DATA2"));

				// This is not used anywhere.
				JSONArray result = new JSONArray();
				JSONObject obj;
				try {
					obj = new JSONObject();
					obj.put("friendName", name);
					obj.put("friendNumber", number);
					obj.put("friendNumberType", null);
					result.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				addContactToInviteeList(new PostFriendModel(name, number, null, null));
			}

		}

		// This check runs after setup, so a logged-out user sees a message as the screen finishes.
		if (mSolvizaApplication.getLoggedInUserId() == null) {
			finish();
			CharSequence text = "You must be logged in to use this feature.";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		}
	}

	/**
	 * Does nothing when no date is set. After a reset, the next showDialog goes through
	 * onPrepareDialog, which builds a fresh calendar from the current time. The time text is
	 * hidden but left in place, and the time listener shows it again.
	 */
	private void resetDate() {
		if(mCalendar !=null){
			mCalendar = null;
			removeDate.setVisibility(View.GONE);
			plan_activity_date_text_view.setText("");
			plan_activity_time_text_view.setVisibility(View.GONE);
			plan_activity_timedate_seperator_text_view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clears both place sources, so getPostPlace returns null and the plan is sent with no place.
	 */
	private void resetLocation(){
		if(savedPostLocation != null || savedPlace !=null){
			removeLocation.setVisibility(View.GONE);
			savedPostLocation = null;
			savedPlace = null;
			plan_activity_where_edit_text.setText("");
		}
	}
	
	/**
	 * Returns the first email row for the contact id, or null if it has none. The loop breaks
	 * after one row, and the cursor is closed before returning.
	 */
	public String getEmailAddresses(String id) {
		Cursor emailCur = null;
		String email = null;
		emailCur = content.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);
		while (emailCur.moveToNext()) {
			email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			break;
		}
		emailCur.close();
		return email;
	}
	
	/**
	 * Left-pads one-digit values to two characters, for example 7 gives "07" and 12 stays "12".
	 */
	private static String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	/**
	 * Adds an invitee unless one with the same number is already listed, then always clears the
	 * search box. A null model only shows a toast.
	 */
	private void addContactToInviteeList(final PostFriendModel postFriendModel) {
		if (postFriendModel == null) {
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(mContext, "Not a valid contact, please try again", duration);
			toast.show();
		} else {

			// match ends true only if some listed friend has the same number. For example, with
			// numbers 111 and 222 listed, adding 222 breaks with true and adds nothing, while
			// adding 333 leaves false after the last pass and is added.
			Boolean match = true;
			if (postFriendList.isEmpty() == false) {
				for (PostFriendModel friend : postFriendList) {
					if (friend.getNumber().equals(postFriendModel.getNumber())) {
						match = true;
						break;
					}
					match = false;
				}
			} else {
				match = false;
			}

			if (!match) {

				/* Add the friend to the list of contacts for this post */
				postFriendList.add(postFriendModel);

				/* Show the friend in the invitee layout */

				final TextView tv = new TextView(getApplicationContext());
				tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.contact_circle));
				tv.setTextColor(0xFFFFFFFF);
				tv.setPadding(10, 10, 10, 10);
				tv.setText(postFriendModel.getName());

				tv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Only the friend this chip shows is offered for removal, even when
						// another invitee shares the name.
						for (final PostFriendModel friend : postFriendList) {
							if (friend == postFriendModel) {

								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle(friend.getName())
										.setMessage(friend.getNumber())
										.setCancelable(false)
										.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												tv.setVisibility(View.GONE);
												postFriendList.remove(friend);
											}
										})
										.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
								AlertDialog alert = builder.create();
								alert.show();
							}
						}
					}
				});
				flow_layout.addView(tv, flowLP);
			}
			// Always reset contact text.
		}

		mSearchContactAutoCompleteTextView.setText("");

	}

	/**
	 * Builds the suggestion list with every local group first, then one entry per phone row. A
	 * person with two numbers therefore appears twice, each with its own type label.
	 */
	private ArrayList<ContactModel> getContacts() {
		ArrayList<ContactModel> contacts = new ArrayList<ContactModel>();

		DataLayer dl = new DataLayer(this);
		// Iterates a copy of the groups returned by the data layer.
		for (GroupModel group : new ArrayList<GroupModel>(dl.selectAllGroups())) {
			contacts.add(new ContactModel(group.getName(), "Group", null, ContactModel.CONTACT_TYPE_GROUP, Long
					.parseLong(group.getId())));
		}

		Cursor c = null;
		try {
			// Queries the database

			c = content.query(CONTENT_URI, PEOPLE_PROJECTION, null, null, null);

			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					// Gets the contact details from the cursor.
					final int nameCol = c.getColumnIndexOrThrow(DISPLAY_NAME);
					final String name = c.getString(nameCol);

					final int typeCol = c.getColumnIndexOrThrow(TYPE);
					final String type = c.getString(typeCol);

					final int labelCol = c.getColumnIndexOrThrow(LABEL);
					String label = c.getString(labelCol);

					// Turns the numeric TYPE code, plus the custom LABEL, into a readable label
					// such as "Mobile". A TYPE that does not parse throws here, and the catch
					// below ends the scan, returning the contacts gathered so far.
					final String phoneTypeLabel = (String) Phone.getTypeLabel(mContext.getResources(), Integer
							.parseInt(type), label);

					final int numberCol = c.getColumnIndexOrThrow(NUMBER);
					final String number = c.getString(numberCol);

					final int sourceCol = c.getColumnIndexOrThrow(SOURCE);
					final int source = c.getInt(sourceCol);

					// Rows whose display name comes from the phone number are left out. The contact id lets
					// a pick look up the contact's email address.
					if (source != ContactsContract.DisplayNameSources.PHONE)
						contacts.add(new ContactModel(name, phoneTypeLabel, number, ContactModel.CONTACT_TYPE_INDIVIDUAL, c
								.getLong(c.getColumnIndexOrThrow(CONTACT_ID))));

				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Clean up the cursor
			if (c != null) {
				c.close();
			}
		}
		return contacts;

	}

	/**
	 * Handles results from the place picker and the contact picker. Both ignore results other than
	 * RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SUB_ACTIVITY_LOCATION_SELECTION:

			if (resultCode == Activity.RESULT_OK && data!=null) {
				Bundle extras = data.getExtras();
				// The picker returns the place as JSON text under PostLocation, and only its Name
				// is shown here. getPostPlace parses the full object when the plan is posted.
				String savedData = extras.getString("PostLocation");
				savedPostLocation = savedData;
				// Clearing savedPlace lets the new pick win over a place loaded with the post,
				// since getPostPlace prefers savedPlace.
				savedPlace = null;

				// Set the edittext
				try {
					JSONObject savedDataObject = new JSONObject(savedPostLocation);
					plan_activity_where_edit_text.setText(savedDataObject.getString("Name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The remove control is shown even when the JSON has no Name and the text stays
				// unchanged.
				removeLocation.setVisibility(View.VISIBLE);
			}
			break;
		case SUB_ACTIVITY_CONTACTS:
			if (resultCode == Activity.RESULT_OK) {

				// The contact screen returns the full new selection, so the current invitees and
				// chips are dropped and rebuilt from it.
				postFriendList.clear();
				flow_layout.removeAllViews();

				ArrayList<ContactModel> result = new ArrayList<ContactModel>();
				ArrayList<String> contactData = data.getExtras().getStringArrayList("ContactData");
				if (contactData != null) {
					for (String s : contactData) {
						try {
							// An entry that is not valid JSON is logged and skipped, and the rest
							// are still added.
							result.add(new ContactModel((new JSONObject(s))));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// People go through the same number-based duplicate check as typed picks. Groups
				// are expanded from local storage by id.
				for (ContactModel contact : result) {
					if (contact.getContactType() == ContactModel.CONTACT_TYPE_INDIVIDUAL) {
						addContactToInviteeList(new PostFriendModel(contact.getFullName(), contact.getPhone(), contact
								.getPhoneType(), getEmailAddresses(String.valueOf(contact.getId()))));

					} else if (contact.getContactType() == ContactModel.CONTACT_TYPE_GROUP) {
						addGroupToInviteeList(contact.getId());
					}
				}
			}
			break;
		}
	}

	/**
	 * Maps a minute to the next quarter-hour value for the picker's starting position: 1 to 15
	 * give 15, 16 to 30 give 30, 31 to 45 give 45, and 46 to 59 give 0. For example, 37 gives 45
	 * and 0 gives 15.
	 */
	private int roundFifteenMinute(int arg) {

		if (arg > 45) {
			return 0;
		} else if (arg <= 30) {
			if (arg > 15) {
				return 30;
			} else {
				return 15;
			}

		} else {
			return 45;
		}
	}

	/**
	 * Reads the form into a PostToCreateModel and starts the upload. A SolvizaException from a
	 * getter shows its own message, and any other failure shows a generic one. Both error paths
	 * cancel a running task and turn the title button back on.
	 */
	private void post() {

		try {

			String userId = mSolvizaApplication.getLoggedInUserId();
			PostToCreateModel postToCreate;
			// In edit mode the model's first argument is the post id rather than the user id.
			if (isEditMode) {
				userId = postId;
			}

			// The getters run in this order, so the first one to throw decides the message shown.
			// For example, a bad place is reported before a missing title.
			String postTime = getPostTime();
			PlaceModel Place = getPostPlace();
			ArrayList<InviteeModel> invitees = getPostInvitees();
			String title = getPostTitle();
			String description = getPostDescription();

			// Taking up a suggested post adds one to the activity badge and broadcasts the new
			// count to the tab. It also passes the suggested post's id, owner and ticketing URL
			// into the model.
			if (isSuggestedMode) {
				int newActivityBadgeCount = mSolvizaApplication.incrementActivityBadgeCount();
				Bundle extras = new Bundle();
				extras.putInt("BadgeCount", newActivityBadgeCount);
				Intent activityNotify = new Intent("com.solviza.android.activities.maintab.activity.update");
				activityNotify.putExtras(extras);
				sendBroadcast(activityNotify);

				postToCreate = new PostToCreateModel(userId, "", "", Place, postTime, "", invitees, title, description,
						false, selectedFriendGroups, postId, activityDetailModel.getOwnerPersonId(), activityDetailModel
								.getTicketingUrl());

			} else {
				postToCreate = new PostToCreateModel(userId, "", "", Place, postTime, "", invitees, title, description,
						false, selectedFriendGroups, "0", "0", null);
			}

			// The plan keeps its time unless a loaded post said it has none and the time picker
			// has not been used since. mTimeSetListener sets the flag back to true.
			postToCreate.setHasTime((activityDetailModel == null || activityDetailModel.getHasTime()) ? true : false);

			if (postToCreate != null) {
				if (isEditMode) {
					// Logs the invitee count, or 0 when getPostInvitees returned null for an empty
					// list.
					logEventWithTitle(mContext.getString(R.string.key_post_edit), null, invitees != null ? invitees
							.size() : 0.0, title);
					mPostTask = new EditTask();
					mPostTask.execute(postToCreate.toJSONString());
				} else {
					// A new plan that still has a post id is the suggested case. It is logged as a
					// bookmark and fires the rating-prompt trigger.
					String key = mContext.getString(R.string.key_post_create);
					if (postId != null) {
						key = mContext.getString(R.string.key_post_bookmark);
						Apptentive.engage(this, "trigger_rating");
					}
					logEventWithTitle(key, null, invitees != null ? invitees.size() : 0.0, title);
					mPostTask = new PostTask();
					mPostTask.execute(postToCreate.toJSONString());
					// The screen closes right after starting the upload. PostTask reports its
					// outcome through broadcasts, not through this screen.
					finish();
				}
			}
		} catch (SolvizaException e) {
			Context context = getApplicationContext();
			CharSequence text = e.getMessage();
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			if (mPostTask != null && mPostTask.getStatus() == AsyncTask.Status.RUNNING) {
				mPostTask.cancel(true);
				mPostTask = null;
			}
			title_bar_action.setClickable(true);
		} catch (Exception e) {
			Context context = getApplicationContext();
			CharSequence text = "Oops something unexpected happened";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			if (mPostTask != null && mPostTask.getStatus() == AsyncTask.Status.RUNNING) {
				mPostTask.cancel(true);
				mPostTask = null;
			}
			title_bar_action.setClickable(true);
		}
	}

	// Format and prepare the title for the DB
	private String getPostTitle() throws SolvizaException {
		try {
			String title;
			title = plan_activity_what_edit_text.getText().toString();
			if (SolvizaApplication.isNullOrBlank(title)) {
				throw new SolvizaException("A title is required to make a post.");
			}
			return title;

		} catch (Exception e) {
			if (activeDialog != null && activeDialog.isShowing()) {
				activeDialog.dismiss();
			}
			throw new SolvizaException("A title is required to make a post.", e);
		}
	}

	// Format and prepare the description for the DB
	private String getPostDescription() throws SolvizaException {
		try {
			String description = plan_activity_description_edit_text.getText().toString();
			return description;
		} catch (Exception e) {
			if (activeDialog != null && activeDialog.isShowing()) {
				activeDialog.dismiss();
			}
			throw new SolvizaException("There was an issue with the post description.", e);
		}
	}

	// Format and prepare the time for the DB
	private String getPostTime() {
		String postTime = null;
		if (mCalendar != null) {
			Long time = mCalendar.getTimeInMillis() + TimeZone.getDefault().getOffset(mCalendar.getTimeInMillis());
			postTime = String.valueOf(time);
		}
		return postTime;
	}

	// Format and prepare the location for the DB
	private PlaceModel getPostPlace() throws SolvizaException {
		try {

			PlaceModel postPlace = null;
			
			// A loaded place wins over picked JSON. The JSON must contain every listed key, or a
			// SolvizaException is thrown. Returns null when neither is set.
			if (savedPlace != null) {
				postPlace = savedPlace;
			} else if (savedPostLocation != null) { 
				JSONObject savedData = new JSONObject(savedPostLocation);
				postPlace = new PlaceModel(savedData.getString("Id"), savedData.getString("ThirdPartyPlaceId"),
					savedData.getString("Name"), savedData.getString("StreetAddress"), savedData.getString("City"),
					savedData.getString("State"), savedData.getString("Postcode"), savedData.getString("Country"),
					savedData.getString("Lat"), savedData.getString("Lng"));
			}
			
			return postPlace;
		} catch (JSONException e) {
			if (activeDialog != null && activeDialog.isShowing()) {
				activeDialog.dismiss();
			}
			throw new SolvizaException("There was a problem with the location you selected.", e);
		} catch (Exception e) {
			if (activeDialog != null && activeDialog.isShowing()) {
				activeDialog.dismiss();
			}
			throw new SolvizaException("There was a problem with the location you selected.", e);
		}
	}

	// Format and prepare the invitees for the DB
	private ArrayList<InviteeModel> getPostInvitees() throws SolvizaException {
		ArrayList<InviteeModel> inviteesArray = new ArrayList<InviteeModel>();
		String[] friendNames;

		try {
			if (!postFriendList.isEmpty()) {
				for (PostFriendModel postFriend : postFriendList) {
					String invitee = postFriend.getName();
					String number = postFriend.getNumber();
					String email = postFriend.getEmailAddress();

					// The name is split on single spaces: the first word is the first name, the
					// second is the last name, and any further words are appended to the last
					// name. For example, "A B C D" gives first "A" and last "B C D".
					friendNames = invitee.split(" ");
					String firstName = "";
					String lastName = "";
					// When the shown name is just the number, both name parts stay empty, unless
					// the number was typed as a new number.
					if (!invitee.equals(number) || "new number".equals(postFriend.getNumberType())) {
						if (friendNames.length == 1) {
							firstName = friendNames[0];
						} else if (friendNames.length == 2) {
							firstName = friendNames[0];
							lastName = friendNames[1];
						} else if (friendNames.length > 2) {
							for (int nc = 0; nc < friendNames.length; nc++) {
								if (nc == 0) {
									firstName = friendNames[nc];
								} else if (nc == 1) {
									lastName = friendNames[nc];
								} else if (nc > 1) {
									lastName = lastName + " " + friendNames[nc];
								}
							}
						}
					}

					String postfixedPhone = new String(number.split("[<>]")[0]);
					JSONObject inviteeObject = new JSONObject();

					InviteeModel inviteeModel = new InviteeModel(firstName, lastName, number, email);
					inviteesArray.add(inviteeModel);
				}
			} else {
				inviteesArray = null;
			}
			return inviteesArray;
		} catch (Exception e) {
			if (activeDialog != null && activeDialog.isShowing()) {
				activeDialog.dismiss();
			}
			throw new SolvizaException("Something unexpected happened. Please try again.", e);
		}
	}

	/**
	 * The LocationListener callbacks do nothing.
	 */
	public void onLocationChanged(Location location) {

	}

	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Checked states are not read here. DialogButtonClickHandler reads them from groupSelections
	 * when OK is pressed.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
		}
	}

	/**
	 * On OK, each unchecked group that was selected is removed from selectedFriendGroups, and
	 * every chip tagged with that group is hidden. Checked groups are left as they are.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			GroupModel group;
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				// Index i ties groupSelections, groupOptions and the name key into friendGroups
				// together.
				for (int i = 0; i < groupSelections.length; i++) {
					Boolean option = groupSelections[i];
					String name = groupOptions[i].toString();
					group = (GroupModel) friendGroups.get(name);
					if (option) {
						if (!selectedFriendGroups.contains(group)) {
						}
					} else {
						if (selectedFriendGroups.contains(group)) {
							selectedFriendGroups.remove(group);

							int flowLayoutCount = flow_layout.getChildCount();
							for (int f = 0; f < flowLayoutCount; f++) {
								View currentView = flow_layout.getChildAt(f);
								if (currentView.getTag().equals(group)) {
									currentView.setVisibility(View.GONE);
								}
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Fetches the user's groups from the server into friendGroups and builds the arrays for the
	 * group choice dialog. A progress dialog stays up for the whole fetch.
	 */
	private class GetGroupsTask extends AsyncTask<String, Void, Boolean> {

		private HttpEntity respEntity;
		private Integer mStatusCode = 0;

		@Override
		protected void onPreExecute() {
			

			showDialog(DIALOG_GET_GROUPS);
		}

		@Override
		protected Boolean doInBackground(String... searchQuery) {
			HttpResponse response = null;

			try {

				String authToken = mSolvizaApplication.getUserAuthToken();
				String userId = mSolvizaApplication.getLoggedInUserId();
				HttpClient httpClient = mSolvizaApplication.getHttpClient();
				HttpGet get = new HttpGet();

				// To authtoken or not to authtoken? That is the question
				Uri uri = new Uri.Builder().scheme(getString(R.string.base_scheme))
						.authority(getString(R.string.host)).path(getString(R.string.base_path) + "/users/" + userId + "/groups")
						.appendQueryParameter("authToken", authToken).build();
				URI postFormattedURI = new URI(uri.toString());
				get.setURI(postFormattedURI);

				Integer responseCount = 0;
				// Up to six attempts while a timeout or other IOException leaves no response. For
				// example, responseCount runs 0 to 5 before giving up.
				while (response == null && responseCount <= 5) {
					try {
						response = httpClient.execute(get);
					} catch (SocketTimeoutException e) {
						response = null;
					}

					catch (IOException e) {
						response = null;
					}
					finally {
						responseCount++;
					}
				}

				if (response != null) {
					StatusLine status = response.getStatusLine();
					mStatusCode = status.getStatusCode();
					respEntity = response.getEntity();
					String result = null;
					JSONArray groupArray = null;

					if (mStatusCode == HttpStatus.SC_OK) {
						respEntity = response.getEntity();
						result = EntityUtils.toString(respEntity);
						
						JSONObject jResult = new JSONObject(result);
						JSONObject jData = jResult.getJSONObject("Data");
						groupArray = jData.getJSONArray("Items");
						GroupModel group;
						Gson gson = new Gson(); 
						for(int i = 0; i < groupArray.length(); i++){
							// Gson maps each item's JSON fields onto GroupModel, and the map is
							// keyed by the parsed name.
							group = gson.fromJson(groupArray.getJSONObject(i).toString(), GroupModel.class);
							friendGroups.put(group.getName(), group);
						}
						
						// Sized from the map after all puts, so duplicate names count once. New
						// boolean arrays start all false, so every group shows unchecked. Options
						// follow the HashMap's iteration order.
						groupSelections = new boolean[friendGroups.size()];

						groupOptions = new String[friendGroups.size()];
						int count = 0;
						for (Object o : friendGroups.values()) {
							group = (GroupModel) o;
							groupOptions[count] = group.getName();
							count++;
						}
						return true;
					}
				} else {
					// No response after all attempts. The empty catch below turns this into a
					// false result with no toast.
					throw new SolvizaException("connection problem");
				}
			} catch (SolvizaException e) {
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finally {
				if (respEntity != null) {
					try {
						respEntity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean IsSuccessful) {
			try {

				if (IsSuccessful) {


					if (!friendGroups.isEmpty()) {
						showCustomDialog(DIALOG_GROUP_SELECTION);
					} else {
						Toast.makeText(getApplicationContext(), "You have no groups to select, go create some!", Toast.LENGTH_SHORT)
								.show();
					}
				}
			} catch (Exception e) {

			}
			dismissDialog(DIALOG_GET_GROUPS);
		}

	}

	/**
	 * Builds a fresh multi-choice dialog each time from groupOptions and groupSelections, which
	 * must already be filled by GetGroupsTask.
	 */
	private void showCustomDialog(int id) {
		AlertDialog groupSelectionDialog;
		groupSelectionDialog = null;
		switch (id) {

		case DIALOG_GROUP_SELECTION:
			groupSelectionDialog = new AlertDialog.Builder(mContext).setTitle("Groups")
					.setMultiChoiceItems(groupOptions, groupSelections, new PlanActivity.DialogSelectionClickHandler())
					.setPositiveButton("OK", new PlanActivity.DialogButtonClickHandler()).create();
			groupSelectionDialog.show();
			break;
		}
	}
	
	/**
	 * Runs before each showing of a managed dialog. After resetDate has cleared the calendar, it
	 * makes a new one from the current time and moves the existing picker to that time with a
	 * rounded minute.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		
		switch (id) {
		case DATE_TIME_DIALOG_ID:
			if(mCalendar == null){
				mCalendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
				mDateTimePickerDialog.setDate(mCalendar.get(Calendar.HOUR_OF_DAY), roundFifteenMinute(mCalendar.get(Calendar.MINUTE)),false, mCalendar.get(Calendar.MONTH),
					mCalendar.get(Calendar.DAY_OF_MONTH));
			}
			return;
		}
		
		return;
	}

	/**
	 * Managed dialogs are created once per id and reused, so the date picker built here keeps its
	 * listeners for the life of the screen.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_TIME_DIALOG_ID:
			if(mCalendar == null){ //So set date will work
				mCalendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());//will be removed if its triggered by reset button!
			}
			// A loaded post with no time keeps its date, but its hour and minute are replaced with
			// the current ones.
			if(activityDetailModel !=null && !activityDetailModel.getHasTime()){
				Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
				mCalendar.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
				mCalendar.set(Calendar.HOUR, c.get(Calendar.HOUR));
			}
			
			// The picker starts at the calendar's hour with the minute rounded to a quarter hour.
			// The arguments after the 24-hour flag are month, year and day, in that order.
			mDateTimePickerDialog = new DateTimePickerDialog(this, mTimeSetListener, mDateSetListener, mCalendar.get(Calendar.HOUR_OF_DAY),
					roundFifteenMinute(mCalendar.get(Calendar.MINUTE)), false, mCalendar.get(Calendar.MONTH), mCalendar.get(
							Calendar.YEAR), mCalendar.get(Calendar.DAY_OF_MONTH));
			return mDateTimePickerDialog;
		// Stored in activeDialog so the field getters can dismiss it if reading the form fails.
		case DIALOG_EDIT_PLAN: {
			ProgressDialog editPlanProgressDialog = new ProgressDialog(mContext);
			editPlanProgressDialog.setMessage("Editing Activity...");
			editPlanProgressDialog.setCancelable(false);
			activeDialog = editPlanProgressDialog;
			return editPlanProgressDialog;
		}
		case DIALOG_POST_PLAN: {
			ProgressDialog postPlanProgressDialog = new ProgressDialog(this);
			postPlanProgressDialog.setMessage("Posting Activity...");
			postPlanProgressDialog.setCancelable(false);
			activeDialog = postPlanProgressDialog;
			return postPlanProgressDialog;
		}
		// Unlike the post and edit dialogs, this one can be cancelled by the user.
		case DIALOG_GET_GROUPS: {
			ProgressDialog getGroupsProgressDialog = new ProgressDialog(this);
			getGroupsProgressDialog.setMessage("Getting groups...");
			getGroupsProgressDialog.setCancelable(true);
			return getGroupsProgressDialog;
		}
		}
		// Unknown ids get no dialog.
		return null;
	}

	/**
	 * Sends a new plan to the server with one POST and no retries. Because the screen finishes as
	 * soon as the task starts, the outcome is reported through loading, insert and FAIL
	 * broadcasts.
	 */
	private class PostTask extends AsyncTask<String, Void, Boolean> {
		private HttpEntity respEntity;
		private Integer mStatusCode;
		private String errorMessage;
		private String resultPost;

		@Override
		protected void onPreExecute() {
			mStatusCode = 0;

			// Tells listeners that a post is being uploaded before the request starts.
			Intent loadingIntent = new Intent("com.solviza.android.plans.poploading");
			loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			mContext.sendBroadcast(loadingIntent);

		}

		@Override
		protected Boolean doInBackground(String... postToCreate) {
			HttpResponse response = null;

			try {

				String authToken = mSolvizaApplication.getUserAuthToken();
				String userId = mSolvizaApplication.getLoggedInUserId();
				HttpClient httpClient = mSolvizaApplication.getHttpClient();
				HttpPost post = new HttpPost();

				// To authtoken or not to authtoken? That is the question
				Uri uri = new Uri.Builder().scheme(getString(R.string.base_scheme))
						.authority(getString(R.string.host)).path(getString(R.string.base_path) + "/users/" + userId + "/posts")
						.appendQueryParameter("authToken", authToken).build();
				// Posts to the user's posts path, with the auth token as a query parameter. The
				// body is the model JSON sent as UTF-8.
				URI postFormattedURI = new URI(uri.toString());
				post.setURI(postFormattedURI);
				post.setHeader("Content-type", "application/json");
				StringEntity sEntity = new StringEntity(postToCreate[0], HTTP.UTF_8);
				post.setEntity(sEntity);

				// Any failure to get a response becomes a SolvizaException carrying a connection
				// message. The outer catch then returns false, and the message is kept for the
				// toast.
				try {
					response = httpClient.execute(post);
				} catch (SocketTimeoutException e) {
					errorMessage = "There was a problem with your connection. Please try again.";
					throw new SolvizaException(errorMessage);
				} catch (Exception e) {
					errorMessage = "There was a problem with your connection. Please try again.";
					throw new SolvizaException(errorMessage);
				} finally {
					HttpEntity reqEntity = post.getEntity();
					reqEntity.consumeContent();
				}

				HttpEntity reqEntity = post.getEntity();
				if (reqEntity != null) {
					reqEntity.consumeContent();
				}

				if (response != null) {
					StatusLine status = response.getStatusLine();
					mStatusCode = status.getStatusCode();
					respEntity = response.getEntity();

					// Only 201 Created counts as success. The response body is kept so it can be
					// broadcast and parsed.
					if (mStatusCode == HttpStatus.SC_CREATED) {
						resultPost = EntityUtils.toString(respEntity);
						return true;
					}
				}
			} catch (Exception e) {
				return false;
			} finally {
				if (respEntity != null) {
					try {
						respEntity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		}

		/**
		 * On success, broadcasts the created post JSON under the Post extra. On failure,
		 * broadcasts FAIL and shows the stored connection message, or a generic one if none was
		 * set.
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			try {
				if (result == true) {
					Intent insert = new Intent("com.solviza.android.plans.insert");
					insert.addCategory(Intent.CATEGORY_DEFAULT);
					insert.putExtra("Post", resultPost);
					mContext.sendBroadcast(insert);
					// A taken-up suggestion is also stored as a local bookmark, keyed by the new
					// post id. Its expiry is EndDateTime, or 0 when the key is missing, and a
					// non-numeric value is only logged.
					if (isSuggestedMode) {
						JSONObject jResult = new JSONObject(resultPost);
						JSONObject data = jResult.getJSONObject("Data");
						try{
							Long postId = Long.parseLong(data.getString("Id"));
							Long postExpiration = Long.parseLong((data.has("EndDateTime")) ? data.getString("EndDateTime") : "0");
							//Also add it to the bookmarks list.
							DataLayer dl = new DataLayer(PlanActivity.this);
							dl.addPostBookmark(postId, postExpiration);
						}catch(NumberFormatException e){
							e.printStackTrace();
						}
					}
				} else {
					Intent intent = new Intent("com.solviza.android.plans.FAIL");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					mContext.sendBroadcast(intent);
					Context context = getApplicationContext();
					CharSequence text = "There was an issue with your post. Please try again.";
					int duration = Toast.LENGTH_SHORT;
					if(!SolvizaApplication.isNullOrBlank(errorMessage)){
						text = errorMessage;
					}
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
			} catch (Exception e) {
				Intent intent = new Intent("com.solviza.android.plans.FAIL");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				mContext.sendBroadcast(intent);
				e.printStackTrace();
		
			}

		}

		/* onCancelled only works when task is cancelled */
		@Override
		public void onCancelled() {
			// Cancellation is reported with the same FAIL broadcast as a failed upload.
			Intent intent = new Intent("com.solviza.android.plans.FAIL");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Sends an edited plan with PUT to the post's own path, behind a progress dialog. The screen
	 * closes only on success, and a failure leaves the form open with the title button turned back
	 * on.
	 */
	private class EditTask extends AsyncTask<String, Void, Boolean> {
		private HttpEntity respEntity;
		private Integer mStatusCode;
		private String message;

		@Override
		protected void onPreExecute() {
			mStatusCode = 0;
			showDialog(DIALOG_EDIT_PLAN);
		}

		@Override
		protected Boolean doInBackground(String... postToCreate) {
			HttpResponse response = null;

			try {

				String authToken = mSolvizaApplication.getUserAuthToken();
				String userId = mSolvizaApplication.getLoggedInUserId();
				HttpClient httpClient = mSolvizaApplication.getHttpClient();
				HttpPut put = new HttpPut();

				// To authtoken or not to authtoken? That is the question
				Uri uri = new Uri.Builder().scheme(getString(R.string.base_scheme))
						.authority(getString(R.string.host)).path(getString(R.string.base_path) + "/users/" + userId + "/posts/" + postId)
						.appendQueryParameter("authToken", authToken).build();
				// The path ends with postId, so this task relies on postId having been set from
				// the extras in edit mode.
				URI postFormattedURI = new URI(uri.toString());
				put.setURI(postFormattedURI);
				put.setHeader("Content-type", "application/json");
				StringEntity sEntity = new StringEntity(postToCreate[0], HTTP.UTF_8);
				put.setEntity(sEntity);

				try {
					response = httpClient.execute(put);
				} catch (SocketTimeoutException e) {
					message = "There was a problem with your connection. Please try again.";
					throw new SolvizaException(message);
				} catch (Exception e) {
					message = "There was a problem with your connection. Please try again.";
					throw new SolvizaException(message);
				} finally {
					HttpEntity reqEntity = put.getEntity();
					reqEntity.consumeContent();
				}

				HttpEntity reqEntity = put.getEntity();
				if (reqEntity != null) {
					reqEntity.consumeContent();
				}

				if (response != null) {
					StatusLine status = response.getStatusLine();
					mStatusCode = status.getStatusCode();
					respEntity = response.getEntity();
					// Only 200 OK counts as success. Any other status, or an exception swallowed
					// by the empty catch, gives false.
					if (mStatusCode == HttpStatus.SC_OK) {
						return true;
					}
				}
			} catch (Exception e) {
			} finally {
				if (respEntity != null) {
					try {
						respEntity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		}

		/**
		 * The progress dialog is dismissed on both branches, and also when an exception is caught.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result == true) {
					finish();
				} else {
					CharSequence text = "There was an issue with your post. Please try again.";
					int duration = Toast.LENGTH_SHORT;
					if (message != null) {
						text = message;
					}
					Toast toast = Toast.makeText(mContext, text, duration);
					toast.show();
					title_bar_action.setClickable(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			dismissDialog(DIALOG_EDIT_PLAN);
		}

		/* onCancelled only works when task is cancelled */
		@Override
		public void onCancelled() {
			// A cancelled edit only removes the progress dialog.
			dismissDialog(DIALOG_EDIT_PLAN);
		}
	}

	/**
	 * Suggestion adapter with two lists. mContacts holds every contact, and mSubContacts holds the
	 * current filter result that getView, getItem and getCount read. Both start as the same list.
	 */
	private class ContactAdapter extends ArrayAdapter<ContactModel> implements Filterable {

		public ArrayList<ContactModel> mContacts;
		public ArrayList<ContactModel> mSubContacts;
		private final Object mLock = new Object();
		private contactFilter mFilter;

		ContactAdapter(ArrayList<ContactModel> Contacts) {
			super(PlanActivity.this, R.layout.post_contact_autocomplete_list_item, Contacts);
			mContacts = Contacts;
			mSubContacts = Contacts;
		}

		/**
		 * Reuses the row and its ContactWrapper when the list supplies one, so each row looks up
		 * its child views only once.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ContactModel contact = mSubContacts.get(position);
			View row = convertView;
			ContactWrapper wrapper = null;

			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.post_contact_autocomplete_list_item, parent, false);
				wrapper = new ContactWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (ContactWrapper) row.getTag();
			}

			// Names and types that are the literal text "null" show as empty. A missing phone also
			// shows as empty.
			String name = contact.getFullName().trim().equals("null") ? "" : contact.getFullName();
			String type = contact.getPhoneType().trim().equals("null") ? "" : contact.getPhoneType();

			String phone = contact.getPhone() != null ? contact.getPhone() : "";

			wrapper.getName().setText(name);
			wrapper.getType().setText(type);
			wrapper.getPhone().setText(phone);

			return row;
		}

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
			return mSubContacts == null ? 0 : mSubContacts.size();
		}

		/**
		 * Matches typed text against contact names word by word. Empty text gives back the full
		 * list.
		 */
		private class contactFilter extends Filter {
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();
				ArrayList<ContactModel> matches = new ArrayList<ContactModel>();
				String prefixString;
				prefixString = prefix.toString().toLowerCase().trim();

				if (prefix != null && prefix.toString().length() > 0) {
					// The pattern with matches() accepts only strings made of digits. For example,
					// "5551234" matches but "555-1234" and "55a" do not.
					Pattern pattern = Pattern.compile("[0-9]*[0-9]$");
					Matcher matcher = pattern.matcher(prefix);

					// Unless the resource flag hides raw numbers, a digits-only entry offers
					// itself first as a new number to invite.
					if (!mContext.getResources().getBoolean(R.bool.hide_raw_numbers) && matcher.matches()) {
						matches.add(new ContactModel(prefix.toString(), "new number", prefix.toString(), 0));
					}

					for (int i = 0; i < mContacts.size(); i++) {
						String[] pre = prefixString.split(" ");
						ContactModel cm = mContacts.get(i);
						String[] con = cm.getFullName().toLowerCase().split(" ");

						// With one typed word, a contact matches if any word of its name starts
						// with it. For example, "sm" matches "John Smith".
						if (pre.length == 1) {
							for (int j = 0; j < con.length; j++) {

								if (con[j].startsWith(prefixString)) {
									matches.add(cm);
									break;
								}
							}
						} else {
							// With several typed words, each must be a prefix of some name word,
							// and the contact is added when the last typed word matches. For
							// example, "jo sm" matches "John Smith" but "jo x" does not. Two typed
							// words may match the same name word.
							for (int j = 0; j < pre.length; j++) {
								for (int k = 0; k < con.length; k++) {
									if (con[k].startsWith(pre[j])) {
										if (j == (pre.length - 1)) {
											matches.add(cm);
										}
										break;
									}

									// When the last name word is reached without a match, both
									// loop counters are pushed past their ends, so this contact
									// stops being checked.
									if (k == (con.length - 1)) {
										// not found
										k = con.length;
										j = pre.length;
									}
								}
							}
						}
					}
					results.values = matches;
					results.count = matches.size();
				} else {
					// The full list is returned as is, so getCount reports every contact.
					synchronized (mContacts) {
						results.values = mContacts;
						results.count = mContacts.size();
					}
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence prefix, FilterResults results) {

				// The adapter now reads the filtered list. An empty result invalidates the list so
				// the dropdown can close.
				mSubContacts = (ArrayList<ContactModel>) (results.values);

				if (results.count > 0) {
					ContactAdapter.this.notifyDataSetChanged();
				} else {
					ContactAdapter.this.notifyDataSetInvalidated();
				}
			}

		}

	}

	/**
	 * Row view holder that looks up each child view on first use and caches it.
	 */
	private class ContactWrapper {
		View base;
		TextView name, type, phone;

		ContactWrapper(View base) {
			this.base = base;
		}

		TextView getName() {
			if (name == null) {
				name = (TextView) base.findViewById(R.id.TextViewPostContactName);
			}
			return (name);
		}

		TextView getType() {
			if (type == null) {
				type = (TextView) base.findViewById(R.id.TextViewPostContactPhoneType);
			}
			return (type);
		}

		TextView getPhone() {
			if (phone == null) {
				phone = (TextView) base.findViewById(R.id.TextViewPostContactPhone);
			}
			return (phone);
		}
	}

	/**
	 * Looks the group up in local storage and adds each member as an invitee, with an email found
	 * by contact id. Members go through the number-based duplicate check, and an unknown id adds
	 * nothing.
	 */
	private void addGroupToInviteeList(long groupId) {
		PostFriendModel postFriendModel;
		Set<FriendModel> friendGroupFriendList;
		DataLayer dl = new DataLayer(this);

		GroupModel groupModel = dl.selectGroup(groupId);
		if (groupModel != null) {
			friendGroupFriendList = groupModel.getMembers();
			for (FriendModel friendModel : friendGroupFriendList) {
				postFriendModel = new PostFriendModel(friendModel.getFullName(), friendModel.getPhone(), null, getEmailAddresses(String.valueOf(friendModel.getContactId())));
				addContactToInviteeList(postFriendModel);
			}
		}

	}

	/**
	 * Loads the stored post for edit and suggested modes, then fills the form with it. If loading
	 * fails, the screen closes with a toast.
	 */
	protected class ActivityDetailBuilder extends AsyncTask<String, Void, Boolean> {

		private HttpEntity respEntity;
		private Integer mStatusCode;
		private String message;

		public ActivityDetailBuilder() {

		}

		@Override
		protected void onPreExecute() {
			mStatusCode = 0;
			// While loading, the title button is swapped for a spinner so the plan cannot be
			// posted before the form is filled.
			if (title_bar_action.getVisibility() == View.VISIBLE) {
				title_bar_action.setVisibility(View.INVISIBLE);
				plan_activity_title_progress_spinner.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Boolean doInBackground(String... query) {
			Boolean loaded = false;
			HttpResponse response = null;

			try {
				// Get auth_token
				String authToken = mSolvizaApplication.getUserAuthToken();

				HttpClient httpClient = mSolvizaApplication.getHttpClient();

				HttpGet get = new HttpGet();

				Uri uri = new Uri.Builder().scheme(getString(R.string.base_scheme))
						.authority(getString(R.string.host)).path(getString(R.string.base_path) + "/posts/" + postId)
						.appendQueryParameter("authToken", authToken).build();
				URI postFormattedURI = new URI(uri.toString());
				get.setURI(postFormattedURI);

				Integer responseCount = 0;
				// Same retry loop as GetGroupsTask, with up to six attempts while no response
				// arrives.
				while (response == null && responseCount <= 5) {
					try {
						response = httpClient.execute(get);
					} catch (SocketTimeoutException e) {
						response = null;
					}

					catch (IOException e) {
						response = null;
					}
					finally {
						responseCount++;
					}
				}

				if (response != null) {

					StatusLine status = response.getStatusLine();
					mStatusCode = status.getStatusCode();
					respEntity = response.getEntity();
					String result = null;

					if (mStatusCode == HttpStatus.SC_OK) {
						respEntity = response.getEntity();
						result = EntityUtils.toString(respEntity);

						// Get the inner wrapper that contains detail
						// information
						JSONObject jObject = new JSONObject(result);
						JSONObject detailObject = jObject.getJSONObject("Data");

						// Missing start or end times default to "0". The other fields must be
						// present, or a JSONException ends the load as a failure.
						String StartDateTime = detailObject.has("StartDateTime") ? detailObject.getString("StartDateTime") : "0";
						String EndDateTime = detailObject.has("EndDateTime") ? detailObject.getString("EndDateTime") : "0";
						String Description = detailObject.getString("Description");
						String DescriptionHtml = detailObject.getString("DescriptionHtml");
						String OwnerImageRelativeUrl = detailObject.getString("OwnerImageRelativeUrl");
						String OwnerFirstName = detailObject.getString("OwnerFirstName");
						String OwnerLastName = detailObject.getString("OwnerLastName");
						String OwnerPersonId = detailObject.getString("OwnerPersonId");
						String Going = detailObject.getString("Going");
						String Title = detailObject.getString("Title");
						String JoinedCount = detailObject.getString("JoinedCount");
						String Id = detailObject.getString("Id");
						String PostStatus = detailObject.getString("PostStatus");
						Boolean IsExpired = detailObject.getBoolean("IsExpired");
						String TicketingUrl = null;

						TicketingUrl = detailObject.has("TicketingUrl") ? detailObject.getString("TicketingUrl") : null;

						PlaceModel place = null;

						// Format post place
						if (!detailObject.isNull("Place")) {
							JSONObject placeObject = detailObject.getJSONObject("Place");
							String Name = placeObject.getString("Name");
							String StreetAddress = placeObject.getString("StreetAddress");
							String City = placeObject.getString("City");
							String State = placeObject.getString("State");
							String Country = placeObject.getString("Country");
							String Postcode = placeObject.getString("Postcode");
							String Lng = placeObject.getString("Lng");
							String Lat = placeObject.getString("Lat");
							String ThirdPartyPlaceId = placeObject.getString("ThirdPartyPlaceId");
							String PlaceId = placeObject.getString("Id");
							place = new PlaceModel(PlaceId, ThirdPartyPlaceId, Name, StreetAddress, City, State,
									Postcode, Country, Lat, Lng);
						}

						activityDetailModel = new ActivityDetailModel(StartDateTime, place, Description,
								DescriptionHtml, OwnerImageRelativeUrl, OwnerFirstName, OwnerLastName, OwnerPersonId,
								Going, Title, JoinedCount, Id, null, null, null, null, PostStatus, IsExpired,
								TicketingUrl);
						
						// Posts without a HasTime key are treated as having a time.
						activityDetailModel.setHasTime(detailObject.has("HasTime") ? detailObject.getBoolean("HasTime") : true);
						
						// A post whose start and end differ gets start "0". onPostExecute then
						// sets no date, so the user picks one again. For example, a start of 1000
						// with an end of 2000 loads with no date.
						if (!StartDateTime.equals(EndDateTime)) {
							activityDetailModel.setStartDateTime("0");
						}

						loaded = true;
					}

				} else {
					message = "There was a problem with your connection. Please try again.";
					throw new SolvizaException(message);
				}
			} catch (SolvizaException e) {

			} catch (ParseException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if (respEntity != null) {
					try {
						respEntity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return loaded;
		}

		/**
		 * Fills the form from activityDetailModel and then shows the main layout. The title button
		 * comes back on both success and failure.
		 */
		@Override
		protected void onPostExecute(Boolean loaded) {
			if (loaded) {
				try {
					// Pre-populate fields with activity details
					PlaceModel Place = activityDetailModel.getPlace();

					String what = null;
					String description = null;
					String html = null;

					// A loaded place is stored as savedPlace so getPostPlace sends it back
					// unchanged. Suggested posts keep the remove control hidden.
					if (Place != null) {
						plan_activity_where_edit_text.setText(Place.getName());
						savedPlace = Place;
						if(!isSuggestedMode){
							removeLocation.setVisibility(View.VISIBLE);
						}
						
					}

					what = activityDetailModel.getTitle().toString();
					plan_activity_what_edit_text.setText(what);

					description = SolvizaApplication.isNullOrBlank(activityDetailModel.getDescription()) ? "" : activityDetailModel.getDescription();
					html = SolvizaApplication.isNullOrBlank(activityDetailModel.getDescriptionHtml()) ? "" : activityDetailModel.getDescriptionHtml();
					// If the HTML description is not empty, it is used in edit mode: text with
					// links is rendered, and anything else is shown as the raw HTML. In suggested
					// mode the description box stays empty, and only an empty HTML field outside
					// suggested mode falls back to the plain description.
					if (!html.equals("") || isSuggestedMode) {
						if (!isSuggestedMode) {
							if (html.contains("</a>")) {
								plan_activity_description_edit_text.setText(Html.fromHtml(html));
							} else {
								plan_activity_description_edit_text.setText(html);

							}
						}
					} else {
						plan_activity_description_edit_text.setText(description);
					}

					// Reverses getPostTime by subtracting the zone offset. For example, a stored
					// value of 7,200,000 ms loaded in a zone at UTC+2 gives 0 ms. A value of 0, or
					// a start cleared by the range check, leaves mCalendar null and the date row
					// empty.
					Long time = Long.parseLong(activityDetailModel.getStartDateTime().toString());

					if (time > 0) {
						mCalendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
						time = time - TimeZone.getDefault().getOffset(mCalendar.getTimeInMillis());
						mCalendar.setTimeInMillis(time);
						String displayDate;
						displayDate = DateHelper.formatDayandDate(time);
						plan_activity_date_text_view.setText(displayDate);

						// The time line shows only when the post has a time. Otherwise the date
						// alone is shown, and the remove control still appears.
						if (activityDetailModel.getHasTime()) {
							SimpleDateFormat df = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
							String formattedDate = df.format(mCalendar.getTime());
							plan_activity_time_text_view.setText(formattedDate);
							plan_activity_timedate_seperator_text_view.setVisibility(View.VISIBLE);
							plan_activity_time_text_view.setVisibility(View.VISIBLE);
						}
						removeDate.setVisibility(View.VISIBLE);
					}

					plan_activity_main_rl.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// The screen closes first. The toast uses the stored connection message, or a
				// generic one when loading failed for another reason.
				finish();
				String errorMessage = message != null ? message : "There was a problem connecting to Solviza.";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(mContext, errorMessage, duration);
				toast.show();
			}

			plan_activity_title_progress_spinner.setVisibility(View.GONE);
			title_bar_action.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Uses one listener for several views, choosing the action by the clicked view's id: the
	 * remove control clears the date, and any other view opens the picker.
	 */
	private class DateRowOnClickListener implements View.OnClickListener {
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.remove_date_time:
				resetDate();
				break;
			default:
				showDialog(DATE_TIME_DIALOG_ID);
				break;
			}

		}
	}

	/**
	 * Shared by the place row and its remove control, and chosen by view id. The place row opens
	 * the picker only when GPS or network location is enabled.
	 */
	private class LocationRowOnClickListener implements View.OnClickListener {
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.remove_location:
				resetLocation();
				break;
			default:
				LocationManager service = (LocationManager) getSystemService(PlanActivity.LOCATION_SERVICE);
				boolean gpsEnabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
				boolean networkEnabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				// With both providers off, the user is offered the system location settings.
				// Returning from there goes through the place-picker branch of onActivityResult,
				// which acts only on RESULT_OK with data.
				if (!gpsEnabled && !networkEnabled) {

					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage("Please enable GPS if you want to select a location.").setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
											SUB_ACTIVITY_LOCATION_SELECTION);
								}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {

					Intent PlacePickerIntent = new Intent(PlanActivity.this, PostPickLocationActivity.class);
					startActivityForResult(PlacePickerIntent, SUB_ACTIVITY_LOCATION_SELECTION);
				}
				break;
			}

		}
	}

	/**
	 * Writes the picked year, month and day into mCalendar. onCreateDialog and onPrepareDialog
	 * ensure mCalendar exists before the picker is shown. Hour and minute are kept, so picking a
	 * date alone still posts a time.
	 */
	private OnDateSetListener mDateSetListener =

	new OnDateSetListener() {
		public void onDateSet(DateTimePicker view, int year, int month, int day) {
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, month);
			mCalendar.set(Calendar.DATE, day);
			String displayDate = DateHelper.formatDayandDate(mCalendar.getTimeInMillis());
			plan_activity_date_text_view.setText(displayDate);
			// The first date pick also shows the time line and the remove control, which stay
			// hidden after a reset or a load without a date.
			if (plan_activity_time_text_view.getVisibility() == View.GONE) {
				removeDate.setVisibility(View.VISIBLE);
				plan_activity_time_text_view.setVisibility(View.VISIBLE);
				plan_activity_timedate_seperator_text_view.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Writes the picked hour and minute into mCalendar and marks a loaded post as having a time,
	 * so post() sends it with hasTime set.
	 */
	private OnTimeSetListener mTimeSetListener =

	new OnTimeSetListener() {
		public void onTimeSet(DateTimePicker view, int hourOfDay, int minute) {
			mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mCalendar.set(Calendar.MINUTE, minute);

			// Shows a 12-hour time in English. For example, hour 14 with minute 5 shows as "2:05
			// PM".
			SimpleDateFormat df = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
			String formattedDate = df.format(mCalendar.getTime());
			plan_activity_time_text_view.setText(formattedDate);
			
			if (plan_activity_time_text_view.getVisibility() == View.GONE) {
				removeDate.setVisibility(View.VISIBLE);
				plan_activity_time_text_view.setVisibility(View.VISIBLE);
				plan_activity_timedate_seperator_text_view.setVisibility(View.VISIBLE);
			}
			
			if (activityDetailModel !=null) {
				activityDetailModel.setHasTime(true);
			}
		}
	};

	/**
	 * Created once in onCreateDialog. onPrepareDialog moves this same instance to the current time
	 * after a date reset.
	 */
	private DateTimePickerDialog mDateTimePickerDialog;

}
