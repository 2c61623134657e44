/*
 * Shows one post in a four-tab screen (Details, Chat, Who, Where), where each tab is an embedded
 * activity given the post id and, when present, the serialized post from the launching intent.
 * onCreate builds the tabs and title-bar buttons, then starts ActivityDetailBuilder, which fetches
 * the post over HTTP, fills activityDetailModel, pushes it into the details tab through
 * updateDetails and decides which title-bar buttons and menu items are shown. Title-bar buttons
 * open dialogs built in onCreateDialog, whose choices start ActivityDetailStatus (RSVP request),
 * ActivityDetailCancel (delete plus broadcasts) or the plan editor. The share menu item opens a
 * contact picker, and onActivityResult turns its result into a JSON invitee list that ShareTask
 * posts. The shared state is post (from extras) and activityDetailModel (from the server); most
 * handlers prefer post and fall back to activityDetailModel.
 */
package com.solviza.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solviza.android.Extras.ActivityDetailModel;
import com.solviza.android.Extras.ContactModel;
import com.solviza.android.Extras.FriendModel;
import com.solviza.android.Extras.InviteeModel;
import com.solviza.android.Extras.PlaceModel;
import com.solviza.android.Extras.PostModel;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.data.DataLayer;
import com.solviza.android.exceptions.SolvizaException;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import ly.count.android.api.Countly;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailTabActivity extends SolvizaTabActivity {
	
	private SolvizaApplication mSolvizaApplication = null;
	
	/**
	 * Set only by ActivityDetailBuilder.doInBackground after a 200 response, and null until then,
	 * which is why the menu, dialog and status code test it before use.
	 */
	private ActivityDetailModel activityDetailModel = null;
	/**
	 * Deserialized from the "Post" extra in onCreate; stays null when the launcher passed no such
	 * extra.
	 */
	private PostModel post = null;
	/**
	 * Kept from onCreateOptionsMenu so ActivityDetailBuilder can enable share and directions once
	 * details arrive; null while the menu has not been created.
	 */
	private Menu optionsMenu;
	private TabHost tabHost;
	
	/**
	 * Request code for the contact picker; onActivityResult only acts on results carrying this
	 * code.
	 */
	private static final int SUB_ACTIVITY_CONTACTS = 0;
	/**
	 * Taken from the "PostId" extra; it is forwarded to every tab and used in the fetch, share and
	 * delete URLs.
	 */
	private String postId;
	

	Context mContext;
	
	private ProgressBar mProgress;


	/**
	 * Both flags start from post in onCreate and are overwritten by the server response; if either
	 * is true, PlanActivity opens in suggested mode, and isSuggested alone also keeps the RSVP
	 * button hidden for non-owners.
	 */
	private boolean isSuggested = false;
	private boolean fromSuggested = false;

	private TextView mTitle;
	private ImageButton mEdit;
	private ActivityDetailBuilder mBuilder;
	private ImageButton mRsvp;
	private Button mHide;
	private ImageButton mCant;
	private View mSeparator;
	private ImageButton mImin;
	/**
	 * Holds -1 when the intent has no "NotificationId"; only values above 0 enable the "Hide this"
	 * option and the exclusion written by the Hide button.
	 */
	private long notificationId;

	private Intent mDetailsIntent;

	/**
	 * Lets the cancel confirmation's Yes handler run ActivityDetailCancel at most once per
	 * foreground session; onResume sets it back to true.
	 */
	private boolean processConfirmationClick = true;
	
	private final static int RSVP_DIALOG_ID = 0;
	private final static int CONFIRMATION_DIALOG_ID = 1;
	private final static int EDIT_DIALOG_ID = 2;
	
	/**
	 * Builds one tab indicator by inflating tabs_activity_background and filling its label and
	 * icon views; the caller passes the TabHost context so the view is styled for the tab widget.
	 */
	private static View createTabView(final Context context, final String text,Drawable icon) {
	    View view = LayoutInflater.from(context).inflate(R.layout.tabs_activity_background, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabsText);
	    tv.setText(text);
	    
	    ImageView iv = (ImageView) view.findViewById(R.id.tabIcon);
	    iv.setImageDrawable(icon);

	    
	    return view;
	}

	private static void setupTabWidget(final TabWidget tabWidget) {
	    tabWidget.setDividerDrawable(null);
	}	
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, and setFeatureInt after it, or the
        // custom title layout holding the action buttons is not installed.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        setContentView(R.layout.post_detail_tabs_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.window_title_activitytabs);
        mTitle = (TextView) findViewById(R.id.activity_title_header_textview);
        
        mEdit = (ImageButton) findViewById(R.id.title_bar_edit_btn);
        mRsvp = (ImageButton) findViewById(R.id.title_bar_rsvp_btn);
        mCant = (ImageButton) findViewById(R.id.title_bar_cant_btn);
        mImin = (ImageButton) findViewById(R.id.title_bar_imin_btn);
        
        mHide = (Button) findViewById(R.id.title_bar_hide_btn);

        mProgress = (ProgressBar) findViewById(R.id.activity_details_progress_spinner); 

       mSeparator = findViewById(R.id.separator_1);
       Boolean fromProfile = false;
       String title = "";       
       
       
        // The launching intent must carry extras; without them getExtras() yields null and reading
        // "PostId" throws at once.
        Bundle extras = getIntent().getExtras();
        postId = extras.getString("PostId");

        if(extras.containsKey("Post")){
        	this.post = new Gson().fromJson(extras.getString("Post"), PostModel.class);
        }
        
        if(extras.containsKey("FromProfile")){
        	fromProfile = extras.getBoolean("FromProfile");
        }
        
        if(extras.containsKey("PostTitle")){
        	title = extras.getString("PostTitle");
        }
        
        // A default of -1 marks a launch that did not come from a notification.
        notificationId = extras.getLong("NotificationId", -1);
     
    	mSolvizaApplication = getSolvizaApplication();
        mContext = getApplicationContext();

		// Initializes analytics with keys read from string resources; the logEvent and
		// logEventWithTitle calls below depend on this.
		Countly.sharedInstance().init(mContext, 
				"https://cloud.count.ly", 
				mContext.getString(R.string.countly_api_key_planchat), 
				mContext.getString(R.string.countly_api_key_app));
		
		// Supplies the tab icon drawables used by createTabView below.
		Resources res = getResources(); // Resource object to get Drawables

		tabHost = getTabHost();  // The activity TabHost
		setupTabWidget(tabHost.getTabWidget());

		TabHost.TabSpec spec; 
		Intent intent;
		
		// Tabs are added in a fixed order: index 0 "details", 1 "chat", 2 "people", 3 "map".
		// goToMap relies on index 3, and updateDetails and the spinner checks rely on the
		// "details" tag.
		View tabviewDetails = createTabView(tabHost.getContext(),"Details", res.getDrawable(R.drawable.activity_tab_icon_info));
		
		mDetailsIntent = new Intent().setClass(this, PostDetailsActivity.class);
		mDetailsIntent.putExtra("PostId", postId);

		// Forwarding the serialized post lets the details tab draw something before the network
		// fetch finishes.
		if(extras.containsKey("Post")){
			mDetailsIntent.putExtra("Post", extras.getString("Post"));
		}

		mDetailsIntent.putExtra("from_notification", extras.getBoolean("from_notification"));

		spec = tabHost.newTabSpec("details").setIndicator(tabviewDetails).setContent(mDetailsIntent);
		tabHost.addTab(spec);
		
		View tabviewChat = createTabView(tabHost.getContext(),"Chat", res.getDrawable(R.drawable.activity_tab_icon_chat));
		intent = new Intent().setClass(this, PostChatActivity.class);
		intent.putExtra("PostId", postId);
		intent.putExtra("from_notification", extras.getBoolean("from_notification"));

		spec = tabHost.newTabSpec("chat").setIndicator(tabviewChat)
		                  .setContent(intent);
		tabHost.addTab(spec);	
		
		
		View tabviewWho = createTabView(tabHost.getContext(),"Who", res.getDrawable(R.drawable.activity_tab_icon_invitees));
		intent = new Intent().setClass(this, PostDetailsWithActivity.class);
		intent.putExtra("PostId", postId);
		intent.putExtra("from_notification", extras.getBoolean("from_notification"));
		
		spec = tabHost.newTabSpec("people").setIndicator(tabviewWho)
		                  .setContent(intent);
		tabHost.addTab(spec);
		
		View tabviewWhere = createTabView(tabHost.getContext(),"Where", res.getDrawable(R.drawable.activity_tab_icon_map));
		intent = new Intent().setClass(this, PostDetailsWhereActivity.class);
		intent.putExtra("PostId", postId);

		if(extras.containsKey("Post")){
			intent.putExtra("Post", extras.getString("Post"));
		}				
		
		intent.putExtra("from_notification", extras.getBoolean("from_notification"));
		spec = tabHost.newTabSpec("map").setIndicator(tabviewWhere)
		                  .setContent(intent);
		tabHost.addTab(spec);	
		
		// "tab_index" chooses the first visible tab; without it the details tab (index 0) is
		// shown.
		if(extras.containsKey("tab_index")){
			tabHost.setCurrentTab(extras.getInt("tab_index", 0));
		}else{
			tabHost.setCurrentTab(0);			
		}

		// The select event is logged only for launches from a notification, tagged with the
		// notification type when the intent carries one.
		if(extras.getBoolean("from_notification") && title != null){

			HashMap<String, String> seg = new HashMap<String,String>();

			seg.put(mContext.getString(R.string.seg_notification), "yes");

			if(extras.containsKey("notification_type")){
				seg.put(mContext.getString(R.string.seg_post_source), "Notification " + extras.getString("notification_type"));
			}
			logEventWithTitle(mContext.getString(R.string.key_post_select), seg, title);			
		}
		
		
		// Started after the tabs exist, because its onPreExecute asks the local activity manager
		// which tab is current.
		mBuilder = new ActivityDetailBuilder();
		mBuilder.execute();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mRsvp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(RSVP_DIALOG_ID);
			}
		});

		mImin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(RSVP_DIALOG_ID);
			}
		});
		
		mCant.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(RSVP_DIALOG_ID);
			}
		});
		
		mEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(EDIT_DIALOG_ID);
			}
		});

		
		mHide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// A launch from a notification records an exclusion for it, keyed with the post's
				// end time parsed as a long, or 0 when there is no post or end time; the end time
				// must be a numeric string or parseLong throws.
				if(notificationId > 0){
					
					DataLayer db = new DataLayer(PostDetailTabActivity.this);
					db.addNotificationExclusion(notificationId, (post != null && post.getEndDateTime() != null ? Long.parseLong(post.getEndDateTime()) : 0));
				}
								
				finish();
			}
		 });		
		
		// The initial title and Edit button come from the passed post;
		// ActivityDetailBuilder.onPostExecute applies the same rules again with server data.
		if(post != null){

			isSuggested = post.getIsSuggested();
			fromSuggested = post.getFromSuggested();
			
			String iTitle = post.getTitle();
			
			if(iTitle != null){
			    String iHeaderTitle = mSolvizaApplication.shorten(iTitle, 26);
			       mTitle.setText(iHeaderTitle);
			}
			   
			// Edit appears only when the post's owner id equals getLoggedInUserId() and the screen was
			// not opened from a profile.
			if((!fromProfile)&&(post.getOwnerPersonId() != null)&&(post.getOwnerPersonId().equals(mSolvizaApplication.getLoggedInUserId()))){
				mSeparator.setVisibility(View.VISIBLE);
				mEdit.setVisibility(View.VISIBLE);        					
			}					
		}else if(!SolvizaApplication.isNullOrBlank(title)){
			mTitle.setText(title);
		}		
		
		
		// A click-through URL in the extras is handed to loadClickUrl once the screen is set up.
		String clickthruUrl = extras.getString("ClickthruUrl");
		if(clickthruUrl != null){
			loadClickUrl(clickthruUrl);				
		}

    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// Re-arms the cancel confirmation each time the activity returns to the foreground.
		processConfirmationClick = true;
		// A detail fetch that onPause cancelled is started again.
		if (mBuilder == null) {
			mBuilder = new ActivityDetailBuilder();
			mBuilder.execute();
		}
	}
	

	
	@Override
	protected void onPause() {
		super.onPause();
		
		// A running detail fetch is cancelled so it stops touching this activity's views while
		// paused; the field is then null, so onResume fetches the details again.
		if (mBuilder != null && mBuilder.getStatus() == AsyncTask.Status.RUNNING) {
			mBuilder.cancel(true);
			mBuilder = null;
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.activity_details_tab_menu, menu);
		
		optionsMenu = menu;
		
		// Before details have loaded, share and directions are disabled, and expired posts keep
		// share disabled; ActivityDetailBuilder enables the items later when the menu already
		// exists.
		if (activityDetailModel == null) {
			optionsMenu.findItem(R.id.post_activity_share).setEnabled(false);
			optionsMenu.findItem(R.id.post_activity_directions).setEnabled(false);
		} else {
			if (activityDetailModel.getIsExpired()) {
				optionsMenu.findItem(R.id.post_activity_share).setEnabled(false);
			}
		}
		
		return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Called when an option menu item has been selected by the user.
	 * 
	 * @param item The selected item.
	 * @return True if you have consumed the current event and false if you want
	 *         it to continue.
	 */
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		boolean result = false;
		
		// Share and directions first go to applyMenuChoice, and super is consulted only if it
		// returns false; directions always returns false there, so its result comes from super.
		switch (item.getItemId()) {
		
		case R.id.post_activity_share:
			if (applyMenuChoice(item,this) || super.onOptionsItemSelected(item)) {
				result = true;
			}
			break;
			
		case R.id.post_activity_directions:
			if (applyMenuChoice(item,this) || super.onOptionsItemSelected(item)) {
				result = true;
			}
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	/**
	 * Apply the choice made in the options menu.
	 * 
	 * @param aItem the selected @link{Menu} item
	 * @param context the calling context
	 * @return returns true if the share choice was handled
	 */
	private boolean applyMenuChoice(final MenuItem aItem, Context context) {
		
		boolean value = false;
		
		switch (aItem.getItemId()) {
		
		// Opens the contact picker with groups allowed; its result arrives in onActivityResult
		// under SUB_ACTIVITY_CONTACTS.
		case R.id.post_activity_share:
			
			Intent contacts_intent = new Intent().setClass(mContext, ContactsActivity.class);
			contacts_intent.putExtra("SupressGroups", false);
			startActivityForResult(contacts_intent, SUB_ACTIVITY_CONTACTS);
			value = true;
			
			break;
			
		 case R.id.post_activity_directions:

             // Relies on activityDetailModel, which is set once the fetch has enabled this item; a
             // post without a place gets the same toast as one with a blank latitude.
             if (activityDetailModel.getPlace() == null || SolvizaApplication.isNullOrBlank(activityDetailModel.getPlace().getLat())) {
             	Toast.makeText(mContext, "No location has been selected yet.", Toast.LENGTH_SHORT).show();
             } else {
	            // Sends the coordinates as a destination query; for example lat "43.65" and lng
	            // "-79.38" give daddr=43.65,-79.38.
	            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
	                    Uri.parse("http://maps.google.com/maps?" + "daddr=" 
	                      + activityDetailModel.getPlace().getLat() + "," + activityDetailModel.getPlace().getLng()));
	                startActivity(intent); 
             }
			break;			
		
		default:
			value = false;
			break;
		}
		
		return value;
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		super.onActivityResult(requestCode, resultCode, intent);
				
		switch (requestCode) {
		
		case SUB_ACTIVITY_CONTACTS:
			
			if (resultCode == RESULT_OK) {
				
				ArrayList<ContactModel> contacts = new ArrayList<ContactModel>();
				JSONArray array = new JSONArray();
				
				Bundle extras = intent.getExtras();
				// Each entry is a ContactModel in JSON text; an entry that fails to parse is
				// skipped after its stack trace is printed.
				ArrayList<String> contactsExtra = extras.getStringArrayList("ContactData");
				
				if (contactsExtra != null) {
					for (String s : contactsExtra) {
						try{
							contacts.add(new ContactModel(new JSONObject(s)));
						}catch(JSONException e){
							e.printStackTrace();
						}
					}						
				}
				
				String fullName;
				String firstName;
				String lastName;
				
				for (ContactModel c : contacts) {					
					
					// A group is expanded through DataLayer into its members, and each member
					// becomes one invitee object; an individual contact becomes one object
					// directly.
					if (c.getContactType() == ContactModel.CONTACT_TYPE_GROUP) {
						DataLayer d = new DataLayer(mContext);
						
						for (FriendModel f : d.selectGroup(c.getId()).getMembers()) {
							JSONObject o = new JSONObject();
							fullName = f.getFullName();
				        	 
				        	// The full name is split at its first space: "Ann" gives first "Ann" and
				        	// last "", "Ann Lee" gives "Ann"/"Lee", and "Ann Marie Lee" gives
				        	// "Ann"/"Marie Lee".
				        	String[] names = fullName.split(" ", 2);
				        	 
					        if(names.length == 1){
						        firstName = names[0];
					        	lastName = "";
					        }else if(names.length == 2){
						        firstName = names[0];
					        	lastName = names[1];		        	 
					        }else{
					        	firstName = "";
					        	lastName = "";
					        }
				        	 
							try{
								o.put("FirstName", firstName);
								o.put("LastName", lastName);
								o.put("Phone", f.getPhone());
								array.put(o);		
							}catch(JSONException e){
								e.printStackTrace();
							}
						}						
					}else if (c.getContactType() == ContactModel.CONTACT_TYPE_INDIVIDUAL) {
						JSONObject o = new JSONObject();
						fullName = c.getFullName();
			        	 
			        	// Same split rule as the group branch, applied to the contact's own full
			        	// name and phone.
			        	String[] names = fullName.split(" ", 2);
			        	 
				        if(names.length == 1){
					        firstName = names[0];
				        	lastName = "";
				        }else if(names.length == 2){
					        firstName = names[0];
				        	lastName = names[1];		        	 
				        }else{
				        	firstName = "";
				        	lastName = "";
				        }
			        	 
						try{
							o.put("FirstName", firstName);
							o.put("LastName", lastName);
							o.put("Phone", c.getPhone());
							array.put(o);												
						}catch(JSONException e){
							e.printStackTrace();
						}
					}
				}
				
				// Logs the invite event with the number of invitee objects built, counting each
				// group member separately.
				logEvent(mContext.getString(R.string.key_post_invite), null, array.length());
				JSONObject invitees = new JSONObject();
				try {
					invitees.put("invitees", array);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Sends a body of the form {"invitees":[{"FirstName","LastName","Phone"},...]};
				// with no usable contacts the array is empty and the request is still made.
				new ShareTask().execute(invitees.toString());
				
			}
			
			break;	

			
		default:
			break;
		}
		
		
	}	
	
	/**
	 * Async task for sending an activity invitation to a list of contacts.
	 */
	private class ShareTask extends AsyncTask<String, Void, Boolean> {
		
		/**
		 * Set only for unexpected exceptions; the connection failure thrown as SolvizaException
		 * leaves it null.
		 */
		private Exception mException;
		private Integer mStatusCode;
		private HttpEntity respEntity;	
		
		@Override
		protected void onPreExecute() {
			
			mException = null;
			mStatusCode = 0;
			
			// The progress dialog stays up until onPostExecute dismisses it.
			showProgressDialog("Sharing Activity", "Please be patient while your activity is being shared.");
			
		}
		
		@Override
		protected Boolean doInBackground(String... invitees) {
			
			boolean value = false;
			
			try {
				
				String userAuthToken = mSolvizaApplication.getUserAuthToken();
				String userId = mSolvizaApplication.getLoggedInUserId();
				
				HttpClient httpClient = mSolvizaApplication.getHttpClient();
				HttpPost request = new HttpPost();
				
				// Builds base_path/users/{userId}/posts/{postId}/share on the configured scheme
				// and host, with the auth token as a query parameter.
				Uri uri = new Uri.Builder()
				  .scheme(getString(R.string.base_scheme))
				  .authority(getString(R.string.host))
				  .path(getString(R.string.base_path) + "/users/" + userId + "/posts/" + postId + "/share")
	              .appendQueryParameter("authToken", userAuthToken)
	              .build();
				
				request.setURI(new URI(uri.toString()));	
				
				request.setHeader("Content-type", "application/json");
				StringEntity sEntity = new StringEntity(invitees[0], "UTF-8");
				request.setEntity(sEntity);			        
			        
				HttpResponse response = null;
				
				Integer responseCount = 0;
				
				// Tries up to three times, swallowing each exception; after three failures
				// response is still null and the SolvizaException below turns that into a plain
				// false result.
				while ((response == null) && (responseCount < 3)) {
					try {
						response = httpClient.execute(request);
					} catch (Exception e) {
					} finally {
						responseCount++;
					}
				}
				
				if (response != null) { 
					
					HttpEntity reqEntity = request.getEntity();
					if (reqEntity != null) {
						reqEntity.consumeContent();    
					}
					
					mStatusCode = response.getStatusLine().getStatusCode();
					respEntity = response.getEntity();
					
					// Only 201 counts as success; any other status gives false without an
					// exception.
					if (mStatusCode == 201) {
						value = true;
					} else {
						value = false;
					}
				} else {
					throw new SolvizaException("connection problem");
				}
			} catch (SolvizaException e)  {
				value = false;
			} catch (Exception E) {
				mException = E;
				E.printStackTrace();
				value = false;
			} finally {
				// The response body is consumed in every outcome so the shared client's connection
				// can be released.
				if (respEntity != null) {
					try {
						respEntity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			return value;
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			String msg;
			
			if (mException != null) {
				msg = getString(R.string.connection_failed);
			} else {
				msg = getString(mStatusCode == 201 ? R.string.request_succeeded : R.string.request_failed);
			}
			
			// Whatever the outcome, the progress dialog is dismissed, the message is shown and the
			// activity finishes.
			dismissProgressDialog();
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			finish();		
			
		}
		
	}
		
	/**
	 * Restarts the "details" tab's activity with the whole model serialized as JSON under
	 * "Details"; FLAG_ACTIVITY_SINGLE_TOP makes the local activity manager hand the intent to the
	 * running PostDetailsActivity instead of building a new one.
	 */
	private void updateDetails(ActivityDetailModel details){
	
		
		Intent intent = new Intent(this, PostDetailsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		intent.putExtra("Details", new Gson().toJson(details));
		
		getLocalActivityManager().startActivity("details", intent);
		
    }	
	
	public void goToMap() {
		// Index 3 is the "map" (Where) tab added last in onCreate.
		tabHost.setCurrentTab(3);
	}	    
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// RSVP dialog: launches from a notification get a third "Hide this" choice. The dialog is
		// created once and reused, and notificationId is already fixed in onCreate, so the choice
		// of layout is stable.
		case RSVP_DIALOG_ID:
			if (notificationId > 0) {
				final CharSequence[] rsvpItems = { "I'm In", "Can't",
						"Hide this" };
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Are You In?");
				builder.setItems(rsvpItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						String title;

						switch (item) {
						case 0:
							// The analytics title prefers the passed post, then the fetched model;
							// the event is skipped when neither has a title.
							if (post != null) {
								title = post.getTitle();
							} else if (activityDetailModel != null) {
								title = activityDetailModel.getTitle();
							} else {
								title = null;
							}

							if (title != null) {
								logEventWithTitle(
										mContext.getString(R.string.key_going),
										null, title);
							}

							// The action string becomes the last path segment of the RSVP request
							// built in ActivityDetailStatus.
							new ActivityDetailStatus().execute("going");
							break;

						case 1:
							if (post != null) {
								title = post.getTitle();
							} else if (activityDetailModel != null) {
								title = activityDetailModel.getTitle();
							} else {
								title = null;
							}

							if (title != null) {
								logEventWithTitle(mContext
										.getString(R.string.key_not_going),
										null, title);
							}

							new ActivityDetailStatus().execute("notgoing");
							break;

						case 2:

							if (notificationId > 0) {

								DataLayer db = new DataLayer(
										PostDetailTabActivity.this);
								// Same exclusion as the Hide button: the post's end time as a
								// long, or 0 when unknown, and then the screen closes.
								db.addNotificationExclusion(
										notificationId,
										(post != null && post.getEndDateTime() != null ? Long
												.parseLong(post.getEndDateTime())
												: 0));
							}

							finish();

						}
					}
				});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				dialog = builder.create();
			} else {
				final CharSequence[] rsvpItems = { "I'm In", "Can't" };
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Are You In?");
				builder.setItems(rsvpItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						String title;

						switch (item) {
						case 0:
							if (post != null) {
								title = post.getTitle();
							} else if (activityDetailModel != null) {
								title = activityDetailModel.getTitle();
							} else {
								title = null;
							}

							if (title != null) {
								logEventWithTitle(
										mContext.getString(R.string.key_going),
										null, title);
							}

							new ActivityDetailStatus().execute("going");
							break;

						case 1:
							if (post != null) {
								title = post.getTitle();
							} else if (activityDetailModel != null) {
								title = activityDetailModel.getTitle();
							} else {
								title = null;
							}

							if (title != null) {
								logEventWithTitle(mContext
										.getString(R.string.key_not_going),
										null, title);
							}

							new ActivityDetailStatus().execute("notgoing");
							break;
						}
					}
				});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				dialog = builder.create();

			}
			break;
		// Cancel confirmation: Yes logs the event, starts ActivityDetailCancel and finishes at
		// once. The task keeps running and reports its result through broadcasts and toasts on the
		// application context.
		case CONFIRMATION_DIALOG_ID:
			AlertDialog.Builder confirmationBuilder = new AlertDialog.Builder(this);
			confirmationBuilder.setTitle("Confirm Cancelation").setMessage("Selecting yes will remove this post.")
			     .setCancelable(true)
			     .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			         
			    	 public void onClick(DialogInterface dialog, int id) {
						  
			    		 if(processConfirmationClick){
				    		 
				    		 String title;
				    		 
			         		if(post != null){
			        			title = post.getTitle();
			        		}else if(activityDetailModel != null){
			        			title = activityDetailModel.getTitle();
			        		}else{
			        			title = null;
			        		}						
			         		
			         		if(title != null){
			    				logEventWithTitle(mContext.getString(R.string.key_post_cancel), null, title);
			    			}					
	
							new ActivityDetailCancel().execute(); 
							finish();
			    		}
			    		 
			    		 // Cleared after the first Yes so further taps before the next onResume
			    		 // start no second delete.
			    		 processConfirmationClick = false;
						}
			     })
			     .setNegativeButton("No", new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int id) {
			              dialog.cancel();
			         }
			     });	
			dialog = confirmationBuilder.create();
			break;
		// Edit menu: "Edit Plan" opens PlanActivity in edit mode for this post and closes this
		// screen, while "Cancel Plan" swaps to the confirmation dialog.
		case EDIT_DIALOG_ID:
			final CharSequence[] editItems = { "Edit Plan", "Cancel Plan" };
			AlertDialog.Builder editBuilder = new AlertDialog.Builder(this);
			editBuilder.setTitle("");
			editBuilder.setItems(editItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						Intent intent = new Intent(PostDetailTabActivity.this,
								PlanActivity.class);
						intent.putExtra("EditMode", true);
						intent.putExtra("PostId", postId);
						// Suggested mode is on when the post is suggested or came from a
						// suggestion, using the latest values from extras or the server.
						intent.putExtra("SuggestedMode",
								(fromSuggested || isSuggested));
						startActivity(intent);
						finish();
						break;
					case 1:
						// The edit dialog is dismissed first so only the confirmation remains on
						// screen.
						dismissDialog(EDIT_DIALOG_ID);
						showDialog(CONFIRMATION_DIALOG_ID);
						break;
					}
				}
			});
			editBuilder.setNegativeButton("Close",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = editBuilder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}	    
	
	
	/** 
	 * Async task for getting detail associated with an activity. 
	 */
	protected class ActivityDetailBuilder extends AsyncTask<String, Void, Boolean> {

	     private String message;
		 private HttpEntity respEntity;	
		 private Integer mStatusCode;
		private Exception mException;
		/**
		 * The fields hold the outcome for onPostExecute: message is set only when no response
		 * arrived, and mException for any caught failure.
		 */
		private Integer isSpinnerActiveCounter = 1;
		
		@Override
		protected void onPreExecute(){
			mStatusCode = 0;
		 	 
			// The spinner lives in the details layout area, so it is shown only when the details
			// tab is current.
			if(getLocalActivityManager().getCurrentId().equals("details")){
	 	 		 mProgress.setVisibility(View.VISIBLE);
		 	 }
		 }
	    
		@Override
	     protected Boolean doInBackground(String... query) {
			boolean success = false;

			try{

				// isCancelled is checked at the start, before each attempt and before reading the
				// body, so the cancel(true) from onPause ends the work early with false.
				if(isCancelled()){
					return false;
				}
				
				String authToken = mSolvizaApplication.getUserAuthToken();
								
				HttpClient httpClient = mSolvizaApplication.getHttpClient();
				HttpGet request = new HttpGet();
				        
				Uri uri = null;
	
				 // Fetches base_path/posts/{postId} with the auth token as a query parameter.
				 uri = new Uri.Builder()
				  .scheme(getString(R.string.base_scheme))
				  .authority(getString(R.string.host))
				  .path(getString(R.string.base_path) +"/posts/" + postId)
		          .appendQueryParameter("authToken", authToken)
		          .build();        
				 			        
				request.setURI(new URI(uri.toString()));
				
				HttpResponse response = null;
			    
				Integer responseCount = 0;
				
				// Up to three attempts; failed attempts are silently retried, and a null response
				// after three throws with the connection message.
				while ((response == null) && (responseCount < 3)) {
					
					try {
						
						if(isCancelled()){
							return false;
						}
			
						response = httpClient.execute(request);
						
					} catch (Exception e) {
						// do nothing
					} finally {
						responseCount++;
					}
				}
				
				if (response != null){
					
					response.getStatusLine();
		        	mStatusCode = response.getStatusLine().getStatusCode();
		        	
					respEntity = response.getEntity();
	
			        // Only 200 is parsed; any other status returns false with mException null, so
			        // onPostExecute neither finishes nor shows a toast.
			        if(mStatusCode == 200){
			        	
			        	if(isCancelled()){
			        		return false;
			        	}
				 		        	  		        	  
			        	String result= EntityUtils.toString(respEntity);
				 		        	  
			        	JSONObject jObject = new JSONObject(result);
			        	
			        	// The body must look like {"Data":{...}}; any required field that
			        	// getString or getBoolean cannot find throws JSONException, which the
			        	// generic catch turns into a failure with mException set.
			        	JSONObject detailObject = jObject.getJSONObject("Data");
				 		        	  				 		        	  
			        	String startDateTime;
			        	
			        	// A JSON null or missing start or end time becomes "0".
			        	if(!detailObject.isNull("StartDateTime")){
					         startDateTime = detailObject.getString("StartDateTime");
			        	}else{
			        		startDateTime = "0";
			        	}
				 		        	  				 		        	  
			        	String endDateTime;
			        	
			        	if(!detailObject.isNull("EndDateTime")){
					         endDateTime = detailObject.getString("EndDateTime");
			        	}else{
			        		endDateTime = "0";
			        	}				 		        	  
			        	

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
				 		        	  
			        	String ticketingUrl;
				 		        	  
			        	// TicketingUrl is optional and becomes "" when the key is absent.
			        	if (detailObject.has("TicketingUrl")) {
					         ticketingUrl = detailObject.getString("TicketingUrl");
			        	} else {
			        		ticketingUrl = "";
			        	}
			        	
			        	// These overwrite the activity's shared flags from the background thread;
			        	// the edit dialog and onPostExecute read them afterwards.
			        	isSuggested = detailObject.getBoolean("IsSuggested");
			        	
			        	fromSuggested = detailObject.getBoolean("FromSuggested");
			        	
			        	
				 		        	  
				 		        	  
				 		        	PlaceModel place = null;
				 		        	  
				 		        	// isNull is true both for a missing key and a JSON null, so
				 		        	// either leaves place null.
				 		        	if(!detailObject.isNull("Place")){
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
					         place = new PlaceModel(PlaceId,ThirdPartyPlaceId,Name,StreetAddress,City,State,Postcode,Country,Lat,Lng);							 		        		    
				 		        	  }
				 		        	  
				 		        	 ArrayList<InviteeModel> goingInvitees = new ArrayList<InviteeModel>();
				 		        	  
				 		        	// Each user list is optional and is empty when missing or
				 		        	// null. Per user, the first name, last name and image URL
				 		        	// default to "", while "Id" is required.
				 		        	if(!detailObject.isNull("GoingUsers")){
				 		        		JSONArray goingUsersArray = detailObject.getJSONArray("GoingUsers");
				 		        		
				 		        		for (int i = 0; i < goingUsersArray.length(); i++) {
				 		        			
				 		        			String InviteeFirstName = "";
				 		        	            
				 		        			if(!goingUsersArray.getJSONObject(i).isNull("FirstName")){
				 		        				InviteeFirstName = goingUsersArray.getJSONObject(i).getString("FirstName");		        				
				 		        			}
				 		        			
				 		        			String InviteeLastName =  "";
				 		        			  
				 		        			if(!goingUsersArray.getJSONObject(i).isNull("LastName")){
				 		        				InviteeLastName = goingUsersArray.getJSONObject(i).getString("LastName");		        				
				 		        			}
				 		        			
				 		        		
				 		        			String InviteeImageRelativeUrl = "";
				 		        			  
				 		        			if(!goingUsersArray.getJSONObject(i).isNull("ImageRelativeUrl")){
				 		        				InviteeImageRelativeUrl = goingUsersArray.getJSONObject(i).getString("ImageRelativeUrl");		        				
				 		        			}
				 		        			
				 		        			
				 		        			String InviteeId = goingUsersArray.getJSONObject(i).getString("Id");				 		        				 		        			
				 		        			
				 		        			
				 		        			// The four lists differ only in which status flag is
				 		        			// set: going sets the first boolean, invited the
				 		        			// second, checked-in the third and not-going the
				 		        			// fourth.
				 		        			InviteeModel invitee = new InviteeModel(InviteeFirstName,InviteeLastName, null, InviteeImageRelativeUrl,InviteeId,true,false,false,false,false,null);
				 		        	            
				 		        			goingInvitees.add(invitee);
				 		        	        }
				 		        	  }
				 		        	 
				 		        	ArrayList<InviteeModel> invitedInvitees = new ArrayList<InviteeModel>();
				 		        	  
				 		        	if(!detailObject.isNull("InvitedUsers")){
					         
				 		        		JSONArray invitedUsersArray = detailObject.getJSONArray("InvitedUsers");
				 		        		
				 		        		for (int i = 0; i < invitedUsersArray.length(); i++) {
				 		        			
				 		        			String InviteeFirstName = "";
				 		        	            
				 		        			if(!invitedUsersArray.getJSONObject(i).isNull("FirstName")){
				 		        				InviteeFirstName = invitedUsersArray.getJSONObject(i).getString("FirstName");		        				
				 		        			}
				 		        			
				 		        			String InviteeLastName =  "";
				 		        			  
				 		        			if(!invitedUsersArray.getJSONObject(i).isNull("LastName")){
				 		        				InviteeLastName = invitedUsersArray.getJSONObject(i).getString("LastName");		        				
				 		        			}
				 		        			
				 		        		
				 		        			String InviteeImageRelativeUrl = "";
				 		        			  
				 		        			if(!invitedUsersArray.getJSONObject(i).isNull("ImageRelativeUrl")){
				 		        				InviteeImageRelativeUrl = invitedUsersArray.getJSONObject(i).getString("ImageRelativeUrl");		        				
				 		        			}
				 		        			
				 		        			
				 		        			String InviteeId = invitedUsersArray.getJSONObject(i).getString("Id");				 		        		
				 		        			
				 		        			InviteeModel invitee = new InviteeModel(InviteeFirstName,InviteeLastName, null, InviteeImageRelativeUrl,InviteeId,false,true,false,false,false,null);
				 		        	            
				 		        			invitedInvitees.add(invitee);
				 		        	        }
				 		        	  }				 		        	  
				 		        	 
				 		        	ArrayList<InviteeModel> checkedInInvitees = new ArrayList<InviteeModel>();
				 		        	  
				 		        	if(!detailObject.isNull("CheckedInUsers")){
				 		        		JSONArray checkedInUsersArray = detailObject.getJSONArray("CheckedInUsers");
				 		        		
				 		        		for (int i = 0; i < checkedInUsersArray.length(); i++) {
				 		        			
				 		        			String InviteeFirstName = "";
				 		        	            
				 		        			if(!checkedInUsersArray.getJSONObject(i).isNull("FirstName")){
				 		        				InviteeFirstName = checkedInUsersArray.getJSONObject(i).getString("FirstName");		        				
				 		        			}
				 		        			
				 		        			String InviteeLastName =  "";
				 		        			  
				 		        			if(!checkedInUsersArray.getJSONObject(i).isNull("LastName")){
				 		        				InviteeLastName = checkedInUsersArray.getJSONObject(i).getString("LastName");		        				
				 		        			}
				 		        			
				 		        		
				 		        			String InviteeImageRelativeUrl = "";
				 		        			  
				 		        			if(!checkedInUsersArray.getJSONObject(i).isNull("ImageRelativeUrl")){
				 		        				InviteeImageRelativeUrl = checkedInUsersArray.getJSONObject(i).getString("ImageRelativeUrl");		        				
				 		        			}
				 		        			
				 		        			
				 		        			String InviteeId = checkedInUsersArray.getJSONObject(i).getString("Id");				 		        		
				 		        			
				 		        			InviteeModel invitee = new InviteeModel(InviteeFirstName,InviteeLastName, null, InviteeImageRelativeUrl,InviteeId,false,false,true,false,false,null);
				 		        	            
				 		        			checkedInInvitees.add(invitee);
				 		        	        }
				 		        	  }				 		        	  
				 		        	 
				 		        	ArrayList<InviteeModel> notGoingInvitees = new ArrayList<InviteeModel>();
				 		        	  
				 		        	if(!detailObject.isNull("NotGoingUsers")){
				 		        		JSONArray notGoingUsersArray = detailObject.getJSONArray("NotGoingUsers");
				 		        		
				 		        		for (int i = 0; i < notGoingUsersArray.length(); i++) {
				 		        			
				 		        			String InviteeFirstName = "";
				 		        	            
				 		        			if(!notGoingUsersArray.getJSONObject(i).isNull("FirstName")){
				 		        				InviteeFirstName = notGoingUsersArray.getJSONObject(i).getString("FirstName");		        				
				 		        			}
				 		        			
				 		        			String InviteeLastName =  "";
				 		        			  
				 		        			if(!notGoingUsersArray.getJSONObject(i).isNull("LastName")){
				 		        				InviteeLastName = notGoingUsersArray.getJSONObject(i).getString("LastName");		        				
				 		        			}
				 		        			
				 		        		
				 		        			String InviteeImageRelativeUrl = "";
				 		        			  
				 		        			if(!notGoingUsersArray.getJSONObject(i).isNull("ImageRelativeUrl")){
				 		        				InviteeImageRelativeUrl = notGoingUsersArray.getJSONObject(i).getString("ImageRelativeUrl");		        				
				 		        			}
				 		        			
				 		        			
				 		        			String InviteeId = notGoingUsersArray.getJSONObject(i).getString("Id");				 		        				
				 		        			
				 		        			InviteeModel invitee = new InviteeModel(InviteeFirstName,InviteeLastName, null, InviteeImageRelativeUrl,InviteeId,false,false,false,true,false,null);
				 		        	            
				 		        			notGoingInvitees.add(invitee);
				 		        	        }
				 		        	  }				 		        	  
				 		        	 
				 		        	 // The model is assigned only after every field parsed, so a
				 		        	 // parse failure leaves any earlier model in place.
				 		        	 activityDetailModel = new ActivityDetailModel(startDateTime, place, Description, DescriptionHtml, OwnerImageRelativeUrl, OwnerFirstName, OwnerLastName, OwnerPersonId, Going, Title, JoinedCount, Id, checkedInInvitees, invitedInvitees, goingInvitees, notGoingInvitees,PostStatus, IsExpired, ticketingUrl,isSuggested);
						         
				 		        	 activityDetailModel.setEndDateTime(endDateTime);
				 		        	 // HasTime defaults to true when absent; ImageUri defaults to
				 		        	 // null.
				 		        	 activityDetailModel.setHasTime(detailObject.has("HasTime") ? detailObject.getBoolean("HasTime") : true);
				 		        	 activityDetailModel.setImageUri(detailObject.has("ImageUri") ? detailObject.getString("ImageUri") : null);

				 		        	  
				 		        	 success = true;
			        } else {
			        	success = false;
			        }
				    
			        return success;
					
			    } else {
			    	
			    	message = "Sorry we had a problem with your connection - please try again.";
			    	throw new SolvizaException(message);
			    	
			    }
			} catch (ParseException e) {
				mException = e;
				e.printStackTrace();
			} catch (SolvizaException e) {
			    mException = e;
			    success = false;
			} catch (Exception e) {
			    mException = e;  
			    e.printStackTrace();
			} finally {
				// Runs on every path, including the early returns, and consumes the body so the
				// connection is released.
				if (respEntity != null) {
			          try {
			          		respEntity.consumeContent();
			          	  }
			          catch (Exception e) {
			          		e.printStackTrace();
			          	}
			        }
			}
			
			return success;
	    }
		
	    @Override
	    protected void onPostExecute(final Boolean result) {
	    	
	     	// Hides the spinner under the same current-tab condition that showed it.
	     	if(getLocalActivityManager().getCurrentId().equals("details")){
	    	 	 mProgress.setVisibility(View.GONE);
	   	     }     	
	        
	        if(result){
	        	
	        	updateDetails(activityDetailModel);
	        	 
	        	// An expired post hides RSVP and the separator; Hide is offered only for launches
	        	// from a notification.
	        	if(activityDetailModel.getIsExpired()){
					mSeparator.setVisibility(View.GONE);
					mRsvp.setVisibility(View.GONE);
					
					if(notificationId > 0){
						mHide.setVisibility(View.VISIBLE);						
					}else{
						mHide.setVisibility(View.GONE);							
					}
					
				}else{					
		        	// For a live post, the owner gets Edit, a non-owner of a non-suggested post
		        	// gets RSVP, and a suggested post only gets Hide when launched from a
		        	// notification. The owner id must be non-null here.
		        	if(activityDetailModel.getOwnerPersonId().equals(mSolvizaApplication.getLoggedInUserId())){
			        	mSeparator.setVisibility(View.VISIBLE);
						mEdit.setVisibility(View.VISIBLE);
					}else if(!isSuggested){
						mSeparator.setVisibility(View.VISIBLE);
						mRsvp.setVisibility(View.VISIBLE);
					}else{
						if(notificationId > 0){
							mHide.setVisibility(View.VISIBLE);						
						}else{
							mHide.setVisibility(View.GONE);							
						}						
					}
				}

				if ((!activityDetailModel.getIsExpired())
						&& (!activityDetailModel.getOwnerPersonId().equals(mSolvizaApplication.getLoggedInUserId()))){

					if (activityDetailModel.getPostStatus().equals("Interested")){
						mRsvp.setVisibility(View.GONE);
						mHide.setVisibility(View.GONE);
						mImin.setVisibility(View.VISIBLE);
					} else if (activityDetailModel.getPostStatus().equals("NotInterested"))  {
						mRsvp.setVisibility(View.GONE);
						mHide.setVisibility(View.GONE);
						mCant.setVisibility(View.VISIBLE);
					}
				}
				
	        	
			    String iTitle = activityDetailModel.getTitle();
			    String iHeaderTitle;
			       // The header is shortened with a limit of 26, the same as in onCreate.
			       if(iTitle != null){
				  iHeaderTitle = mSolvizaApplication.shorten(iTitle, 26);
				      mTitle.setText(iHeaderTitle);
			       }
					
		        // When the menu already exists its items are enabled here; otherwise
		        // onCreateOptionsMenu applies the same rules when it is first built.
		        if(optionsMenu != null){
			        try{
						
			        	if(activityDetailModel != null){
							if (!activityDetailModel.getIsExpired()) {
								optionsMenu.findItem(R.id.post_activity_share).setEnabled(true);
							}							
			        	}
			        	
			        	optionsMenu.findItem(R.id.post_activity_directions).setEnabled(true);
						
				    } catch (Exception e){
				    	e.printStackTrace();
				    }					
		        }
	        }else{ 
	        	// Only failures with an exception close the screen with a toast; message holds the
	        	// connection text when no response arrived, else the default text is used.
	        	if(mException != null ){
	        		finish();
	        		String errorMessage = (message == null ? "There was a problem connecting to Solviza." : message);
	        		Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
	        	}
	        	
	        }        
	      }
	    
		  }	
		
	/**
	 * Posts the RSVP action given as the first execute argument and swaps the title-bar buttons to
	 * match on success.
	 */
	protected class ActivityDetailStatus extends AsyncTask<String, Void, Boolean> {

	     private String message;
		 private HttpEntity respEntity;	
		 private Integer mStatusCode;
		private String action;
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute(){
			mStatusCode = 0;
			// An indeterminate "Saving..." dialog blocks the screen until onPostExecute dismisses
			// it.
			progressDialog = ProgressDialog.show(PostDetailTabActivity.this, "", "Saving...", true);
		}
	    
		@Override
	     protected Boolean doInBackground(String... status) {
			boolean success = false;

			try{
				
				action = status[0];
				
				String authToken = mSolvizaApplication.getUserAuthToken();
				String userId = mSolvizaApplication.getLoggedInUserId();
				// Uses the fetched model's id when loaded, otherwise the passed post's; with
				// neither, the NullPointerException is caught below and the result is false with
				// the default message.
				String postId = activityDetailModel == null ? post.getId() : activityDetailModel.getId() ;
								
				HttpClient httpClient = mSolvizaApplication.getHttpClient();
				HttpPost request = new HttpPost();
				        
				// Path is base_path/users/{userId}/posts/{postId}/{action}, for example a post id
				// of 42 and "going" give .../posts/42/going.
				Uri uri = new Uri.Builder()
				  .scheme(getString(R.string.base_scheme))
				  .authority(getString(R.string.host))
				  .path(getString(R.string.base_path) +"/users/" + userId + "/posts/" + postId + "/" + status[0])
		          .appendQueryParameter("authToken", authToken)
		          .build();
				 			        
				request.setURI(new URI(uri.toString()));
				
				HttpResponse response = null;
			    
				Integer responseCount = 0;
				
				// Allows six attempts: responseCount runs 0 to 5, and after the sixth failure it
				// is 6, the loop runs once more and the check throws with the connection message.
				while ((response == null) && (responseCount <= 6)) {
					if (responseCount > 5) {
				    	message = "Sorry we had a problem with your connection - please try again.";
				    	throw new SolvizaException(message);
					}
					
					try {
						response = httpClient.execute(request);
					} catch (SocketTimeoutException e) {
						response = null;
					} catch (Exception e) {
						response = null;
					} 
					responseCount++;
				}
				
				if (response != null){
					
					response.getStatusLine();
		        	mStatusCode = response.getStatusLine().getStatusCode();
		        	
					respEntity = response.getEntity();
	
			        // Only 200 counts as success here.
			        if(mStatusCode == 200){
			        	success = true;
			        } else {

			        	success = false;
			        }
				    
			        return success;
					
			    } else {
			    	
			    	message = "Sorry we had a problem with your connection - please try again.";
			    	throw new SolvizaException(message);
			    	
			    }
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (SolvizaException e) {
			    success = false;
			} catch (Exception e) {
			    e.printStackTrace();
			} finally {
				if (respEntity != null) {
			          try {
			          		respEntity.consumeContent();
			          	  }
			          catch (Exception e) {
			          		e.printStackTrace();
			          	}
			        }
			}
			
			return success;
	    }
		
	    @Override
	    protected void onPostExecute(final Boolean result) {
	    	
	        try{
		        
		        if(result){
			        	 
			        	if(!activityDetailModel.getIsExpired()){					
					        	if(action.equals("notgoing")){
									mRsvp.setVisibility(View.GONE);
									mImin.setVisibility(View.GONE);
									if (mCant.getVisibility() == View.GONE) {
										mCant.setVisibility(View.VISIBLE);
									}
					        	}else if(action.equals("going")){
									mRsvp.setVisibility(View.GONE);
									mCant.setVisibility(View.GONE);
									if (mImin.getVisibility() == View.GONE) {
										mImin.setVisibility(View.VISIBLE);
									}
					        	}
						}
			        	        	        	
		        
		        }else{ 
		        	
		        		// Failure shows the connection message when retries ran out, else the
		        		// default text.
		        		String errorMessage = (message == null ? "There was an issue connecting to the Solviza Servers. Please try again." : message);
		        		Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
		        	
		        }
	        	        
		      } catch (Exception e) {
		    	  e.printStackTrace();
		      }
	        
	        // Sits outside the try, so the progress dialog is dismissed on every path.
	        progressDialog.dismiss();
	     }
	    
	  }	
		
	/**
	 * Deletes this screen's post and tells other parts of the app about the start and the outcome
	 * through broadcasts, since the activity itself finishes right after starting the task.
	 */
	protected class ActivityDetailCancel extends AsyncTask<String, Void, Boolean> {

	     private String message;
		 private HttpEntity respEntity;	
		 private Integer mStatusCode;
		private String deleteId;
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute(){
			mStatusCode = 0;
			
			// Announces the start of the cancellation to receivers listening for this action
			// before any network work.
			Intent mCancelIntent = new Intent("com.solviza.android.plans.poploading");
			mCancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
			mContext.sendBroadcast(mCancelIntent);
		}
	    
		@Override
	     protected Boolean doInBackground(String... query) {
			boolean success = false;

			try{
				
				String authToken = mSolvizaApplication.getUserAuthToken();
				String userId = mSolvizaApplication.getLoggedInUserId();
				
				deleteId = postId;
								
				HttpClient httpClient = mSolvizaApplication.getHttpClient();
				HttpDelete request = new HttpDelete();
				        
				// Sends DELETE to base_path/users/{userId}/posts/{postId} with the auth token as a
				// query parameter.
				Uri uri = new Uri.Builder()
				  .scheme(getString(R.string.base_scheme))
				  .authority(getString(R.string.host))
				  .path(getString(R.string.base_path) +"/users/" + userId + "/posts/" + deleteId)
		          .appendQueryParameter("authToken", authToken)
		          .build();
				 			        
				request.setURI(new URI(uri.toString()));
				
				HttpResponse response = null;
			    
				Integer responseCount = 0;
				
				// Same six-attempt rule as ActivityDetailStatus, ending in the connection message.
				while ((response == null) && (responseCount <= 6)) {
					if (responseCount > 5) {
				    	message = "Sorry we had a problem with your connection - please try again.";
				    	throw new SolvizaException(message);
					}
					
					try {
						response = httpClient.execute(request);
					} catch (SocketTimeoutException e) {
						response = null;
					} catch (Exception e) {
						response = null;
					} 
					responseCount++;
				}
				
				if (response != null){
					
					response.getStatusLine();
		        	mStatusCode = response.getStatusLine().getStatusCode();
					respEntity = response.getEntity();
	
			        // Only 200 counts as a successful delete.
			        if(mStatusCode == 200){
			        	success = true;
			        } else {

			        	success = false;
			        }
				    
			        return success;
					
			    } else {
			    	
			    	message = "Sorry we had a problem with your connection - please try again.";
			    	throw new SolvizaException(message);
			    	
			    }
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (SolvizaException e) {
			    success = false;
			} catch (Exception e) {
			    success = false;  
			    e.printStackTrace();
			} finally {
				if (respEntity != null) {
			          try {
			          		respEntity.consumeContent();
			          	  }
			          catch (Exception e) {
			          		e.printStackTrace();
			          	}
			        }
			}
			
			return success;
	    }
		
	    @Override
	    protected void onPostExecute(final Boolean result) {
	    	
	        try{
		        
		        // Success broadcasts the cancel action with the post id; failure broadcasts the
		        // FAIL action and shows a toast on the application context, because this activity
		        // has usually finished by now.
		        if(result){
		        	
		        	Intent mCancelSuccessIntent = new Intent("com.solviza.android.plans.cancel");
					mCancelSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
					mCancelSuccessIntent.putExtra("PostId", postId);
					mContext.sendBroadcast(mCancelSuccessIntent);
				
		        }else{ 
		        	
					Intent mCancelFailedIntent = new Intent("com.solviza.android.plans.FAIL");
					mCancelFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					mContext.sendBroadcast(mCancelFailedIntent);
		        	
		        		String errorMessage = (message == null ? "There was an issue connecting to the Solviza Servers. Please try again." : message);
		        		Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
		        	
		        }
	        	        
		      } catch (Exception e) {
	
					// An exception while reporting still sends the FAIL broadcast, so receivers
					// waiting on the loading broadcast always get a final signal.
					Intent mCancelFailedIntent = new Intent("com.solviza.android.plans.FAIL");
					mCancelFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					mContext.sendBroadcast(mCancelFailedIntent);
	
		    	  e.printStackTrace();
		      }
	     }
	    
	  }
}
