/*
 * Shows a person's profile header and a sectioned list of their activity, and lets the signed-in
 * user replace their own profile picture. Each resume calls initDataFetch, which starts
 * PersonBuilder for the profile fields and PersonActivityBuilder for the Notifications, Going and
 * History sections. Both tasks run an HTTP GET off the main thread, write into fields, and bind
 * those fields to views in onPostExecute. They share one progress spinner through
 * personSpinnerLock and activitiesSpinnerLock, so it hides only after both finish. Picking a
 * picture runs onActivityResult, getRotatedImage, cropLargestSq and then UploadImageTask, whose
 * success triggers a fresh initDataFetch.
 */
package com.solviza.android.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.Gson;
import com.solviza.android.Extras.Activity;
import com.solviza.android.Extras.DateHelper;
import com.solviza.android.Extras.NotificationModel;
import com.solviza.android.Extras.PersonModel;
import com.solviza.android.Extras.PostModel;
import com.solviza.android.Extras.SectionedAdapter;
import com.solviza.android.Extras.WebViewContainer;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.SolvizaApplication.Helper;
import com.solviza.android.data.DataLayer;
import com.solviza.android.exceptions.SolvizaException;
import com.solviza.android.net.ImageQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Can run inside a parent tab activity or on its own; isInTab, set in onCreate, chooses the window
 * setup and which progress spinner the fetch tasks drive.
 */
public class UserActivityActivity extends SolvizaListActivity{
	
	private Context mContext;
	/**
	 * Filled by PersonBuilder on its background thread and read in its onPostExecute; null until
	 * the first successful profile fetch.
	 */
	private PersonModel person = null;
	/**
	 * The signed-in user's id when the launching intent has no extras, otherwise the PersonId
	 * extra; reassigned on every initDataFetch.
	 */
	private String personId = null;
	private ListView listView;
	private View imageHelper; 
	private View notificationHelper;
	private SolvizaApplication solvizaApplication;
	ArrayAdapter<PostModel> adapter = null;
	/**
	 * Non-null while PersonBuilder runs; PersonActivityBuilder checks it before hiding the shared
	 * spinner.
	 */
	private Object personSpinnerLock = null;
	/**
	 * Non-null while PersonActivityBuilder runs; PersonBuilder checks it before hiding the shared
	 * spinner.
	 */
	private Object activitiesSpinnerLock = null;
	/**
	 * Either the parent's title-bar spinner when hosted in a tab or this window's own spinner,
	 * chosen in onCreate.
	 */
	private ProgressBar activity_details_progress_spinner;
	private NetworkImageView profilePicture;
	private ImageView doneSplash;
	private ImageLoader mImageLoader;
	/**
	 * Keyed by list position; each entry remembers the WebView used for a notification's tracking
	 * URL and the URL it last loaded, so rebinding a row does not reload an unchanged page.
	 */
	private LongSparseArray<WebViewContainer> mAdWebViews;
	private Boolean isInTab;
	private DataLayer mDataLayer;
	/**
	 * Holds the most recently started activities task; each initDataFetch replaces it with a new
	 * instance.
	 */
	private PersonActivityBuilder mActivitiesBuilder;

	/**
	 * Recreated empty by clearSectionedAdapter at the start of every activities fetch; sections
	 * are added by name in that task's onPostExecute.
	 */
	private SectionedAdapter sectionAdapter;
	
	/**
	 * Request code for the image picker; onActivityResult handles only this code.
	 */
	private final static int SUB_ACTIVITY_IMAGE = 0;
    
	/**
	 * Every return to the foreground clears the activity badge, hides the parent's title action
	 * icon, divider and spinner when in a tab, and then reloads both the profile and the activities.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The broadcast carries BadgeCount 0 under the maintab activity update action, matching
		// the count just stored on the application.
		solvizaApplication.setActivityBadgeCount(0);
		Bundle bundle = new Bundle();
		bundle.putInt("BadgeCount", 0);
		Intent intent = new Intent(MainTabsActivity.BADGE_UPDATE);
		intent.putExtras(bundle);
		sendBroadcast(intent);
		
		// The notification hint appears only if it is still enabled and the adapter field already
		// holds rows.
		if(solvizaApplication.showHelper(Helper.Notification) && adapter != null && !adapter.isEmpty()){
			notificationHelper.setVisibility(View.VISIBLE);
		}
		
		// These lookups go through getParent(), so they run only when the activity is hosted
		// inside a tab parent.
		if(isInTab){
			ImageView altActionButton = (ImageView)getParent().findViewById(R.id.title_action_icon);
			altActionButton.setVisibility(View.GONE);
			View altDivider = getParent().findViewById(R.id.main_tabs_hr);
			altDivider.setVisibility(View.GONE);
			View altSpinner = getParent().findViewById(R.id.title_progress_spinner);
			altSpinner.setVisibility(View.GONE);
		}
	    // Fetching here rather than in onCreate refreshes the data each time the screen becomes
	    // visible, including after returning from the picker or a detail screen.
	    initDataFetch();
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// A spinner still showing from an unfinished fetch is hidden when the screen loses focus;
    	// the tasks themselves are not cancelled and keep running.
    	activity_details_progress_spinner.setVisibility(View.GONE);
    }
    
 
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            
        solvizaApplication = getSolvizaApplication();
    	mContext = this;
    	// A non-null parent means the activity is embedded in a tab host.
    	isInTab = getParent() == null ? false : true;
    	
        mDataLayer = new DataLayer(mContext);
        
        if(isInTab)
        {
        	// In a tab the parent owns the title bar, so the spinner is looked up in the parent's
        	// view tree.
        	setContentView(R.layout.profile_activity);
        	activity_details_progress_spinner = (ProgressBar)getParent().findViewById(R.id.title_action_progress_spinner);
        }
        else
        {
        	// A custom title feature has to be requested before setContentView, and the title
        	// layout is applied after it; reordering these three calls breaks the window setup.
        	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        	setContentView(R.layout.profile_activity);
        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_profile);
        	activity_details_progress_spinner = (ProgressBar)findViewById(R.id.activity_details_progress_spinner);
        }
        
        doneSplash = (ImageView)findViewById(R.id.done_splash);
        listView = (ListView) findViewById(android.R.id.list);
        profilePicture = (NetworkImageView)findViewById(R.id.ImageViewProfilePicture);   
 
        // Tapping a helper overlay hides it and records through setShowHelper that it should no
        // longer be shown.
        imageHelper = findViewById(R.id.image_helper);
        imageHelper.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				solvizaApplication.setShowHelper(Helper.Image, false);
				imageHelper.setVisibility(View.GONE);
			}
		});
        notificationHelper = findViewById(R.id.notification_helper);
        notificationHelper.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				solvizaApplication.setShowHelper(Helper.Notification, false);
				notificationHelper.setVisibility(View.GONE);
			}
		});
        
		Bundle extras = getIntent().getExtras();
		
		// No extras means the user is viewing their own profile, so only then can the picture be
		// tapped to pick a replacement.
		if(extras == null){
			profilePicture.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					  // The chooser wraps an ACTION_PICK over external images; the pick comes back
					  // to onActivityResult under SUB_ACTIVITY_IMAGE.
					  Intent intent = new Intent(Intent.ACTION_PICK, 
	                           android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	                  startActivityForResult(Intent.createChooser(intent, "Select Picture"),SUB_ACTIVITY_IMAGE);
				}
			});
		}
        // Shared Volley image loader used by the profile picture and by every row image.
        mImageLoader = ImageQueue.getInstance(getApplicationContext()).getImageLoader();
        
        mAdWebViews = new LongSparseArray<WebViewContainer>();

    }
    
    /**
     * Public with a single View parameter, the signature that XML onClick handlers require; it
     * opens PlanActivity.
     */
    public void onFooterClick(View v){
		Intent goToUserPost = new Intent(this, PlanActivity.class);
		startActivity(goToUserPost);
    }
    
    /**
     * Works out whose profile to show and starts both fetches. It is called from onResume, the
     * refresh menu item and after a successful upload, and each call launches two new tasks.
     */
    private void initDataFetch(){
		Bundle extras = getIntent().getExtras();
        if(extras == null){
			personId = solvizaApplication.getLoggedInUserId();
			// The image hint is tied to the own-profile case because only then is the picture
			// tappable.
			if(solvizaApplication.showHelper(Helper.Image)){
				imageHelper.setVisibility(View.VISIBLE);
			}
        }else{
			// Other profiles are identified by the PersonId string extra.
			personId = extras.getString("PersonId");
        }
        new PersonBuilder().execute(personId);
        
        mActivitiesBuilder = new PersonActivityBuilder();
        mActivitiesBuilder.execute(personId);
    }

    @Override

    public boolean onCreateOptionsMenu(Menu menu) { 
        MenuInflater inflater = new MenuInflater(getApplication()); 
        inflater.inflate(R.menu.profile_menu, menu); 
        return super.onCreateOptionsMenu(menu); 
    } 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) 
        {
            // Refresh simply reruns the full fetch; any other item goes to the superclass.
            case R.id.refreshListView:
            	initDataFetch();
                break;
            default:
            	result = super.onOptionsItemSelected(item);
        }
        return result;
    }

	@SuppressLint("InflateParams")
	private void clearSectionedAdapter(){
		sectionAdapter = new SectionedAdapter(){
		    @Override
		    protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
	            // Reuses a recycled header view when one is given and inflates only when
	            // convertView is null.
	            View v = convertView;
	            if (v == null) {
	            	LayoutInflater inflater = getLayoutInflater();
	                v = inflater.inflate(R.layout.header_listview_lightgrey, null);
	            }
	            TextView capView = (TextView) v.findViewById(R.id.header_caption);
              
	            // If you need to customize anything else about the header, do it here.
	            capView.setText(caption);
	            // The powered-by line in the shared header layout is always hidden on this screen.
	            View poweredBy = v.findViewById(R.id.header_powered_by);
	            poweredBy.setVisibility(View.GONE);
	            return v;
		    }
		};	
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap image = null;
        switch(requestCode) { 
        case SUB_ACTIVITY_IMAGE: 
            if(resultCode == RESULT_OK){  
                Uri selectedImageUri = data.getData();
                // Media-store URIs resolve to a file path, so EXIF data can be read and the file
                // can be decoded downsampled.
                if("media".equals(selectedImageUri.getHost())){
                	String selectedImagePath = getPath(selectedImageUri);
                	try{
                		// Any failure here ends in the same toast with no upload. That includes a
                		// null bitmap from getRotatedImage, which makes cropLargestSq throw.
                		image = cropLargestSq(getRotatedImage(selectedImagePath));
                		new UploadImageTask().execute(image);
                	}
                    catch (Exception e) { 
                		e.printStackTrace();
                		CharSequence text = "Error selecting photo, please try another.";
            	        int duration = Toast.LENGTH_SHORT;
            	        Toast toast = Toast.makeText(mContext, text, duration);
            	        toast.show();
                	}  
                }
                else if("com.google.android.gallery3d.provider".equals(selectedImageUri.getHost())){
                	try{
                		// A photo decoded at full size can run out of memory; the catch turns that too
                		// into the error toast.
                		image = cropLargestSq(getRotatedImage(selectedImageUri));
            			new UploadImageTask().execute(image);
                	}
                	catch (Exception | OutOfMemoryError e) { 
                		e.printStackTrace();
                		CharSequence text = "Error selecting photo, please try another.";
            	        int duration = Toast.LENGTH_SHORT;
            	        Toast toast = Toast.makeText(mContext, text, duration);
            	        toast.show();
                	} 
                }
                else{
    				CharSequence text = "Error selecting photo, please try another.";
        	        int duration = Toast.LENGTH_SHORT;
        	        Toast toast = Toast.makeText(mContext, text, duration);
        	        toast.show();
                }
	            
            }
            break; 
        } 
    }

	/**
	 * Fetches the profile for the id passed to execute and fills person and personImageURL;
	 * returns true only for an HTTP 200 whose Data object parses.
	 */
	private class PersonBuilder extends AsyncTask <String, Void, Boolean> {

		private Exception mException;
		private Integer mStatusCode;
		String message;
		private HttpEntity respEntity;
		private ArrayList<PostModel> posts = new ArrayList<PostModel>();
		private String personImageURL;

		@Override
		protected void onPreExecute() {
			mException = null;
			mStatusCode = 0;
			activity_details_progress_spinner.setVisibility(View.VISIBLE);
			// Marks the profile fetch as running for the shared spinner check in
			// PersonActivityBuilder.onPostExecute.
			personSpinnerLock = new Object();
		}

		@Override
		protected Boolean doInBackground(String... userId) {

			boolean succeeded = false;
			try{
				HttpClient httpClient = solvizaApplication.getHttpClient();
				HttpGet request = new HttpGet();
				String userAuthToken = solvizaApplication.getUserAuthToken();
				// Builds base path plus /users/<id>/profile from the scheme, host and path
				// resources, with the auth token as a query parameter.
				Uri uri = new Uri.Builder().scheme(getString(R.string.base_scheme))
						.authority(getString(R.string.host))
						.path(getString(R.string.base_path) + "/users/" + userId[0] + "/profile")
						.appendQueryParameter("authToken", userAuthToken).build();
				request.setURI(new URI(uri.toString()));

                HttpResponse resp = null;
                // Up to three attempts, and each attempt's exception is discarded. Only a null
                // response after the third sets the connection message. Example: two failures and
                // then a response proceed normally with i at 3.
                int i = 0;
                while(resp == null && i < 3){
                	i++;
                	try {
                		resp = httpClient.execute(request);
                	} catch (Exception e) {
                	}
                }
                if(resp == null){
                	message = "There was a problem with your connection. Please try again.";
                	throw new SolvizaException(message);
                }
				resp.getStatusLine();

				// Only 200 is parsed; any other status returns false with message still null, so
				// the failure toast shows the generic text.
				mStatusCode = resp.getStatusLine().getStatusCode();
				respEntity = resp.getEntity();
				switch (mStatusCode) {
				case HttpStatus.SC_OK:
					// parse json
					String result = (EntityUtils.toString(respEntity));
					JSONObject jObject = new JSONObject(result);

					// UserName, FirstName, LastName, City, State and ImageUri are required, and a
					// missing key throws JSONException, caught below as a failure. UniversityName
					// and PhoneNumber default to empty when absent or JSON null.
					JSONObject profileObject = jObject.getJSONObject("Data");


					String userName = profileObject.getString("UserName");
					String firstName = profileObject.getString("FirstName");
					String lastName = profileObject.getString("LastName");
					String city = profileObject.getString("City");
					String state = profileObject.getString("State");
					String universityName = "";
					if(!profileObject.isNull("UniversityName")){
						universityName = profileObject.getString("UniversityName");
					}
					String phoneNumber = "";
					if(!profileObject.isNull("PhoneNumber")){
						phoneNumber = profileObject.getString("PhoneNumber");
					}
					
					personImageURL = profileObject.getString("ImageUri");
				

					PersonModel personModel = new PersonModel(userName, firstName , lastName, city, state, universityName, phoneNumber);
					// Written on the background thread and read in onPostExecute, which AsyncTask
					// runs after doInBackground returns.
					person = personModel;
					succeeded = true;
					break;

				default:
					succeeded = false;
					break;
				}
			}catch(SolvizaException e){
				succeeded = false;
			}catch (Exception e) {
				e.printStackTrace();
				succeeded = false;
			} finally {
				// Consuming the entity releases the connection back to the shared client whether
				// parsing succeeded or not.
				if (respEntity != null) {
					// Do not need the rest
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

			// Binds the name as first plus last name, the location as city comma state, and the
			// organization. The picture uses blankuser both while loading and on error.
			if (result) {

				try {
					TextView nameView = (TextView) findViewById(R.id.TextViewProfileFullName);
					nameView.setText(person.getFirstName() + " " + person.getLastName());
					TextView locationView = (TextView)findViewById(R.id.TextViewProfileLocation);
					locationView.setText(person.getCity() + ", " + person.getState());
					TextView organizationView = (TextView)findViewById(R.id.TextViewProfileOrganization);
					organizationView.setText(person.getUniversityName());
					profilePicture.setDefaultImageResId(R.drawable.blankuser);
					profilePicture.setErrorImageResId(R.drawable.blankuser);
					profilePicture.setImageUrl(personImageURL ,mImageLoader);
				} catch (Exception e) {
					e.printStackTrace();
				}

		 	} else{
					// On failure the list is made visible and a toast shows the connection message
					// or a generic one.
					listView.setVisibility(View.VISIBLE);
					String errorText = message == null ? "Connection problem. Please try again." : message;
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(mContext, errorText, duration);
					toast.show();
			}
			
	        // This task clears its own lock and hides the spinner only if the activities task has
	        // already cleared its lock. Example: if the activities finish first and null their
	        // lock, this call hides the spinner; in the other order the activities task hides it.
	        personSpinnerLock = null;
	        if(activitiesSpinnerLock == null){
	        	activity_details_progress_spinner.setVisibility(View.GONE);
	        }
		}
		

	}
	
	/**
	 * Fetches /users/<id>/activities and splits Data into Going posts, Notifications and History
	 * lists; a list stays null when its key is missing.
	 */
	private class PersonActivityBuilder extends AsyncTask <String, Void, Boolean> {

		private Exception mException;
		private Integer mStatusCode;
		String message;
		private HttpEntity respEntity;
		private ArrayList<Activity<PostModel>> posts = null;
		private ArrayList<Activity<NotificationModel>> notifications = null;
		private ArrayList<Activity<PostModel>> history = null;

		@Override
		protected void onPreExecute() {
			mException = null;
			mStatusCode = 0;
			// Marks this fetch as running and starts from an empty section adapter, all on the
			// main thread before the request is sent.
			activitiesSpinnerLock = new Object();
			activity_details_progress_spinner.setVisibility(View.VISIBLE);
			clearSectionedAdapter();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			
			String personId = params[0];

			boolean succeeded = false;
			try{
				HttpClient httpClient = solvizaApplication.getHttpClient();
				HttpGet request = new HttpGet();
				String userAuthToken = solvizaApplication.getUserAuthToken();
				Uri uri = new Uri.Builder().scheme(getString(R.string.base_scheme))
						.authority(getString(R.string.host))
						.path(getString(R.string.base_path) + "/users/" + personId + "/activities")
						.appendQueryParameter("authToken", userAuthToken).build();
				request.setURI(new URI(uri.toString()));

                HttpResponse resp = null;
                int i = 0;
                // Same three-attempt retry as the profile fetch, with the same connection message
                // when all three fail.
                while(resp == null && i < 3){
                	i++;
                	try {
                		resp = httpClient.execute(request);
                	} catch (Exception e) {
                	}
                }
                if(resp == null){
                	message = "There was a problem with your connection. Please try again.";
                	throw new SolvizaException(message);
                }
				resp.getStatusLine();

				mStatusCode = resp.getStatusLine().getStatusCode();
				respEntity = resp.getEntity();
				switch (mStatusCode) {
				case HttpStatus.SC_OK:
					// parse json
					String result = (EntityUtils.toString(respEntity));
					JSONObject jObject = new JSONObject(result);

					JSONObject activitiesObject = jObject.getJSONObject("Data");
					
					// Both lists come from DataLayer: excluded notification ids filter the
					// Notifications section, and bookmarked post ids flag Going rows. Either may
					// be null, which the loops treat as nothing to filter or flag.
					List<Long> notificationIdBlacklist = mDataLayer.getExcludedNotificationIds();
					List<Long> postBookmarks = mDataLayer.getPostBookmarkIds();
					
					if(activitiesObject.has("Going")){
						JSONObject goingObject = activitiesObject.getJSONObject("Going");
						JSONArray itemsArray = goingObject.getJSONArray("Items");
						posts = new ArrayList<Activity<PostModel>>();
						for (int i_1 = 0; i_1 < itemsArray.length(); i_1++) {
							Activity<PostModel> activityItem = new Activity<PostModel>(PostModel.class.getName() ,itemsArray.getJSONObject(i_1));
							if(postBookmarks != null){
								try{
									// Going ids are strings, and an id that parses and appears in
									// the bookmarks gets badge count 1. A non-numeric id only
									// logs, and the row is kept without a badge.
									if(postBookmarks.contains(Long.parseLong(activityItem.getValue().getId()))){
										activityItem.setBadgeCount(1);
									}
								}
								catch(NumberFormatException e){
									e.printStackTrace();
								}
							}
							posts.add(activityItem);
						}

					}

					if(activitiesObject.has("Notifications")){
						JSONObject notificationsObject = activitiesObject.getJSONObject("Notifications");
						JSONArray notificationArray = notificationsObject.getJSONArray("Items");
						notifications = new ArrayList<Activity<NotificationModel>>();

						for (int i_2 = 0; i_2 < notificationArray.length(); i_2++) {
							Activity<NotificationModel> activityItem = new Activity<NotificationModel>(NotificationModel.class.getName(),notificationArray.getJSONObject(i_2));
							// Notifications whose id is on the excluded list are dropped; all are
							// kept when the list is null.
							if(notificationIdBlacklist == null || !notificationIdBlacklist.contains(activityItem.getValue().getNotificationId())){
								notifications.add(activityItem);
							}
						}

					}
					
					if(activitiesObject.has("History")){
						JSONObject historyObject = activitiesObject.getJSONObject("History");
						JSONArray itemsArray = historyObject.getJSONArray("Items");
						history = new ArrayList<Activity<PostModel>>();
						for (int i_1 = 0; i_1 < itemsArray.length(); i_1++) {
							// History rows are kept as given, with no bookmark or exclusion check.
							Activity<PostModel> activityItem = new Activity<PostModel>(PostModel.class.getName() ,itemsArray.getJSONObject(i_1));
							history.add(activityItem);
						}

					}
					succeeded = true;
					break;

				default:
					succeeded = false;
					break;
				}
			}
			catch(SolvizaException e){
				succeeded = false;
			}
			catch (Exception e) {
				e.printStackTrace();
				succeeded = false;
			} finally {
				if (respEntity != null) {
					// Do not need the rest
					try {
						respEntity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return succeeded;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected void onPostExecute(Boolean result) {

			// On success the list replaces the done splash, and sections are attached in the order
			// Notifications, Going, History. A section whose list is null or empty is skipped and
			// gets no header.
			if (result) {
				
				listView.setVisibility(View.VISIBLE);
				doneSplash.setVisibility(View.GONE);
				if(solvizaApplication.showHelper(Helper.Notification)){
					notificationHelper.setVisibility(View.VISIBLE);
				}
				
				if(notifications != null && !notifications.isEmpty()){
					// A section of that name that already exists is refreshed in place; otherwise
					// a new ActivityAdapter is added under the name.
					if(sectionAdapter.hasAdapter("Notifications")){
						((ActivityAdapter<NotificationModel>) sectionAdapter.getAdapter("Notifications")).refresh(notifications);
					}
					else{
						sectionAdapter.addSection("Notifications", new ActivityAdapter<NotificationModel>(notifications));
					}
				}
				
				if(posts != null && !posts.isEmpty()){
					if(sectionAdapter.hasAdapter("Going")){
						((ActivityAdapter<PostModel>) sectionAdapter.getAdapter("Going")).refresh(posts);
					}
					else{
						sectionAdapter.addSection("Going", new ActivityAdapter<PostModel>(posts));
					}
					
					// Runs only when Going has rows, after this load's badges were already
					// computed from the stored bookmark ids.
					new DataLayer(UserActivityActivity.this).removePostBookmarks();
					
				}
				
				if(history != null && !history.isEmpty()){
					if(sectionAdapter.hasAdapter("History")){
						((ActivityAdapter<PostModel>) sectionAdapter.getAdapter("History")).refresh(history);
					}
					else{
						sectionAdapter.addSection("History", new ActivityAdapter<PostModel>(history));
					}
				}
				
				// Only a successful fetch swaps the list's adapter; on failure the list keeps
				// showing the adapter it was last given.
				setListAdapter(sectionAdapter);
		 	}
	        // Mirror of the profile task's handoff: the spinner hides only once both locks are
	        // null.
	        activitiesSpinnerLock = null;
	        if(personSpinnerLock == null){
	        	activity_details_progress_spinner.setVisibility(View.GONE);
	        }
		}
		

	}
	
	/**
	 * Array adapter over Activity rows whose values are PostModel or NotificationModel; one row
	 * layout serves both, with its parts shown or hidden per type.
	 */
	private class ActivityAdapter<T> extends ArrayAdapter<Activity<T>> {

		ActivityAdapter(ArrayList<Activity<T>> models) {
			super(UserActivityActivity.this, R.layout.activity_row, models);
		}

		@Override
		@SuppressLint("SetJavaScriptEnabled")
		public View getView(int position, View convertView, ViewGroup parent) {
			Activity<T> activityModel = getItem(position);
			PostModel postModel = null;
			NotificationModel notificationModel = null;

			if(activityModel.getValue() instanceof PostModel){
				postModel = (PostModel)activityModel.getValue();
			}
			else if(activityModel.getValue() instanceof NotificationModel){
				notificationModel = (NotificationModel)activityModel.getValue();					
			}
			else{
				return null;
			}
			
			View row = convertView;
			ViewWrapper wrapper;
			
			// Rows are recycled: a new row gets a ViewWrapper stored as its tag, and a recycled
			// row reuses its wrapper. Each visibility below therefore has to be set explicitly for
			// both cases.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.activity_row, parent, false);
				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);


			} else {
				wrapper = (ViewWrapper) row.getTag();
			}

			// The badge shows the count when positive, for example 1 for a bookmarked Going post;
			// zero or less hides it.
			if(activityModel.getBadgeCount() > 0){
				wrapper.getBadge().setText(String.valueOf(activityModel.getBadgeCount()));
				wrapper.getBadge().setVisibility(View.VISIBLE);
			}
			else{
				wrapper.getBadge().setVisibility(View.GONE);
			}
            
			if(postModel != null){
				wrapper.getPostTitle().setText(postModel.getTitle());
				// The location reads " @ <place name>" when the post has a place, and is empty
				// otherwise.
				String locationName = (postModel.getPlace()) == null ? "" : " @ " + postModel.getPlace().getName();

                // Sponsored posts show the sponsored label in its own color in place of any
                // location. Non-sponsored posts without a place hide the line, and the rest show
                // the location in dark grey.
                if(locationName.equals("") || postModel.getIsSponsored()){
                    if(postModel.getIsSponsored()){
                        wrapper.getPostWhere().setText(getResources().getString(R.string.sponsored_post));
                        wrapper.getPostWhere().setVisibility(View.VISIBLE);
                        wrapper.getPostWhere().setTextColor(mContext.getResources().getColor(R.color.channel_cell_sponsored_tag));
                    }
                    else{
                        wrapper.getPostWhere().setVisibility(View.GONE);
                    }
			    } else {
					wrapper.getPostWhere().setText(locationName);
					wrapper.getPostWhere().setVisibility(View.VISIBLE);
                    wrapper.getPostWhere().setTextColor(mContext.getResources().getColor(R.color.dark_grey));
                }

				wrapper.getWhenContainer().setVisibility(View.VISIBLE);
				try{
					// A null start becomes -1, which later suppresses the time line. A non-numeric
					// start, end or joined count throws NumberFormatException, which is caught
					// below.
					Long time = postModel.getStartDateTime() == null ? -1 : Long.parseLong(postModel.getStartDateTime());
					String timeString;
					// A range needs an end that is present, not "0" and different from the start.
					// It is shown as two short dates joined by an en dash; otherwise a single
					// day-and-date is shown, honouring hasTime.
					if(postModel.getEndDateTime() != null && !postModel.getEndDateTime().equals("0") && !postModel.getEndDateTime().equals(postModel.getStartDateTime())){
						timeString = DateHelper.formatPlansShortDayAndDate(time, false) + '\u2013' + DateHelper.formatPlansShortDayAndDate((Long.parseLong(postModel.getEndDateTime())), false);
					}
					else{
						timeString = DateHelper.formatPlansDayAndDate(time, postModel.getHasTime());
					}
					String withText = "";
					
					// The time shows only for Activity-type posts with a positive start.
					if(time > 0 && postModel.getType() == PostModel.PostType.Activity){
						wrapper.getPostTime().setText(timeString);
						wrapper.getPostTime().setVisibility(View.VISIBLE);
					}
					else{
						wrapper.getPostTime().setVisibility(View.GONE);
					}
					// The with-line is capped at 45 minus the time string length, so a
					// 20-character date leaves 25 characters. Example: joinedCount 5 with an owner
					// gives "w/ <owner> & 4 others", 2 gives "& 1 other", and 1 or less gives just
					// "w/ <owner>".
					if(!postModel.getOwnerFirstName().equals("")){
						int joinedCount = Integer.parseInt(postModel.getJoinedCount());
						if(joinedCount > 2){
							withText= solvizaApplication.shorten("w/ " + (SolvizaApplication.isNullOrBlank(postModel.getOwnerFirstName()) ? "" : postModel.getOwnerFirstName() + " & ") + String.valueOf(joinedCount-1) + " others", 45-timeString.length());
						}
						else if(joinedCount == 2){
							withText= solvizaApplication.shorten("w/ " + (SolvizaApplication.isNullOrBlank(postModel.getOwnerFirstName()) ? "" : postModel.getOwnerFirstName() + " & ") + "1 other", 45-timeString.length());
						}
						else{
							withText = solvizaApplication.shorten(SolvizaApplication.isNullOrBlank(postModel.getOwnerFirstName()) ? "" : "w/ " + postModel.getOwnerFirstName(), 45-timeString.length());
						}
						wrapper.getWith().setText(withText);
						wrapper.getWith().setVisibility(View.VISIBLE);
					}
					else{
						wrapper.getWith().setVisibility(View.GONE);
					}
				}
				catch(NumberFormatException e){
					e.printStackTrace();
				}
				
				// blankuser serves as both the placeholder and the error image for the row
				// picture.
				wrapper.getImage().setDefaultImageResId(R.drawable.blankuser);
				wrapper.getImage().setErrorImageResId(R.drawable.blankuser);
				if(postModel.getImageUri() != null){
					wrapper.getImage().setImageUrl(postModel.getImageUri(), mImageLoader);
	    		}
				// The arrow follows PostModel.showArrow; post rows never show the actor image
				// strip.
				wrapper.getActivityArrow().setVisibility(postModel.showArrow() ? View.VISIBLE : View.GONE);
				wrapper.getActorContainer().setVisibility(View.GONE);
			}
			else if(notificationModel != null){
				// Notification rows put the detail text in the where line and hide the with and
				// when parts.
				wrapper.getPostTitle().setText(notificationModel.getTitle());
				
				wrapper.getPostWhere().setVisibility(View.VISIBLE);
				wrapper.getPostWhere().setText(notificationModel.getDetail());
				wrapper.getWith().setVisibility(View.GONE);
				wrapper.getWhenContainer().setVisibility(View.GONE);
				
				wrapper.getActorContainer().setVisibility(View.VISIBLE);
				wrapper.getImage().setDefaultImageResId(R.drawable.blankuser);
				wrapper.getImage().setErrorImageResId(R.drawable.blankuser);
				
				if(notificationModel.getImageUrl() != null){
					wrapper.getImage().setImageUrl(notificationModel.getImageUrl(), mImageLoader);
				}
				
				// Actor images come from the Activity wrapper's own URL list, not from the
				// notification, and the strip is hidden when that list is null or empty.
				if(activityModel.getImageUrls() != null && !activityModel.getImageUrls().isEmpty()){
					wrapper.getActorContainer().setVisibility(View.VISIBLE);
					wrapper.getActorContainer().removeAllViews();
					for(String url : activityModel.getImageUrls()){
						NetworkImageView imageView = (NetworkImageView)getLayoutInflater().inflate(R.layout.actor_image, wrapper.getActorContainer(), false);
						imageView.setDefaultImageResId(R.drawable.blankuser);
						imageView.setErrorImageResId(R.drawable.blankuser);
						imageView.setImageUrl(url, mImageLoader);
						wrapper.getActorContainer().addView(imageView);
					}
				}
				else{
					wrapper.getActorContainer().setVisibility(View.GONE);
				}
				
				// A tracking URL is loaded into a WebView with JavaScript enabled. The plain
				// WebViewClient keeps navigation inside that WebView instead of handing it to a
				// browser.
				final String adUrl = notificationModel.getTrackingImageUrl();
				if (adUrl != null){	
					WebView webView = null;
					// The container cached for this position is reused; when none exists, a new
					// one wraps the row's adview_loader WebView with no URL recorded.
					WebViewContainer container = mAdWebViews.get(position) ;
					if(container == null || container.getWebView() == null){
						webView = wrapper.getAdWebView();
						webView.getSettings().setJavaScriptEnabled(true);
						webView.setWebViewClient(new WebViewClient() {
							
				        });
						container = new WebViewContainer(null, webView);
					}
					else{
						webView = container.getWebView();
					}
							
					// The page reloads only when the URL differs from the one this container last
					// loaded, and loading about:blank first clears the old page. Example:
					// rebinding position 3 with the same URL skips both loads.
					String currentUrl = container.getUrl();
					if(currentUrl == null || !currentUrl.equals(adUrl)){
						webView.loadUrl("about:blank");
						webView.loadUrl(adUrl);
						container.setUrl(adUrl);
					}
					
					// Stored back so the next bind of this position sees which URL is already
					// loaded.
					mAdWebViews.put(position, container);
				}
			}
			
			return row;
		}
		
		/**
		 * Replaces all rows only when given a non-empty list; null or empty leaves the current
		 * rows on screen.
		 */
		public void refresh(List<Activity<T>> models) {
			if(models != null && !models.isEmpty()){
				clear();
				addAll(models);
			}
		}
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		Activity<?> activity = getModel(position);
		if(activity.getValue() instanceof PostModel){
			PostModel postModel = (PostModel)activity.getValue();
			HashMap<String, String> seg = new HashMap<String, String>();
			seg.put(mContext.getString(R.string.seg_notification), "no");
			seg.put(mContext.getString(R.string.seg_post_source), "List Select Profile");
			// The event carries the notification segment "no" and the source "List Select
			// Profile", plus the post title.
			logEventWithTitle(mContext.getString(R.string.key_post_select), seg, postModel.getTitle());
	
	    	Intent newIntent = new Intent(this, PostDetailTabActivity.class);
			newIntent.putExtra("PostId", postModel.getId());
			Gson gson = new Gson();
			// The full post travels as Gson JSON alongside its id, so the detail screen receives
			// the model exactly as shown here.
			newIntent.putExtra("Post", gson.toJson(postModel));
			newIntent.putExtra("FromProfile", true);
			
			if(postModel.getClickthruUrl() != null){
				newIntent.putExtra("ClickthruUrl", postModel.getClickthruUrl());
			}
	
			startActivity(newIntent);
		}
		
		else if(activity.getValue() instanceof NotificationModel){
			 NotificationModel notificationModel = (NotificationModel)activity.getValue();
			// A positive post id takes precedence over a promotion id. The id is sent as a string,
			// matching the PostId extra of the post path.
			if(notificationModel.getPostId() > 0){						
				HashMap<String, String> seg = new HashMap<String, String>();
				seg.put(mContext.getString(R.string.seg_notification), "no");
				seg.put(mContext.getString(R.string.seg_post_source), "List Select Profile");
				logEventWithTitle(mContext.getString(R.string.key_post_select), seg, notificationModel.getTitle());
	
				Intent newIntent = new Intent(this, PostDetailTabActivity.class);
				newIntent.putExtra("PostId", String.valueOf(notificationModel.getPostId()));
				newIntent.putExtra("NotificationId", notificationModel.getNotificationId());
				newIntent.putExtra("FromProfile", true);
				 
				if(notificationModel.getClickthruUrl() != null){
					newIntent.putExtra("ClickthruUrl", notificationModel.getClickthruUrl());
				}
	
				startActivity(newIntent);
			}
			else if(notificationModel.getPromotionId() > 0){			
				Intent contestIntent = new Intent(this, ContestActivity.class);
				
				// Logging and the extras sit inside a try, so a failure there still starts
				// ContestActivity, possibly without the extras that follow the failing call.
				try{
					HashMap<String, String> seg = new HashMap<String, String>();
					seg.put(solvizaApplication.getString(R.string.seg_notification), "no");
					logEventWithTitle(mContext.getString(R.string.key_contest_select), seg, notificationModel.getDetail());
					contestIntent = new Intent(this, ContestActivity.class);
					contestIntent.putExtra("PromotionId", notificationModel.getPromotionId());
					contestIntent.putExtra("NotificationId", notificationModel.getNotificationId());
					
					if(notificationModel.getClickthruUrl() != null){
						contestIntent.putExtra("ClickthruUrl", notificationModel.getClickthruUrl());
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				startActivity(contestIntent);
	
			}
		}
	}

	/**
	 * Casts the list adapter to SectionedAdapter, which is the type setListAdapter receives after
	 * a successful activities fetch.
	 */
	private Activity<?> getModel(int position) {
		return (((Activity<?>) ((SectionedAdapter) getListAdapter())
				.getItem(position)));
	}
	
	/**
	 * Decodes the file downsampled, then rotates it by the EXIF orientation tag: 3 and 4 by 180
	 * degrees, 5 and 6 by 90, 7 and 8 by 270, and anything else or a missing tag not at all.
	 * Returns null when any step throws.
	 */
	private Bitmap getRotatedImage(String selectedImagePath){
		Bitmap newImage = null;
		try {
			Bitmap image = decodeFile(new File(selectedImagePath));
			ExifInterface exif = new ExifInterface(selectedImagePath);
			String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			// Images without an orientation tag are left as they are
			if (exifOrientation == null) {
				exifOrientation = "";
			}

			if (exifOrientation.equals("7")) { //270
				Matrix matrix = new Matrix();
				matrix.setRotate(270);
				// createBitmap with a rotation matrix over the whole image yields a new bitmap,
				// with width and height swapped for 90 and 270 degrees.
				newImage = Bitmap.createBitmap(image , 0, 0, image.getWidth(), image.getHeight(), matrix, false);
			} 
			else if (exifOrientation.equals("8")) { //270
				Matrix matrix = new Matrix();
				matrix.setRotate(270);
				newImage = Bitmap.createBitmap(image , 0, 0, image.getWidth(), image.getHeight(), matrix, false);
			} 
			else if (exifOrientation.equals("3")) { //180
				Matrix matrix = new Matrix();
				matrix.setRotate(180);
				newImage = Bitmap.createBitmap(image , 0, 0, image.getWidth(), image.getHeight(), matrix, false);
			} 
			else if (exifOrientation.equals("4")) { //180
				Matrix matrix = new Matrix();
				matrix.setRotate(180);
				newImage = Bitmap.createBitmap(image , 0, 0, image.getWidth(), image.getHeight(), matrix, false);
			} 
			else if (exifOrientation.equals("5")) { // 90
				Matrix matrix = new Matrix();
				matrix.setRotate(90);
				newImage = Bitmap.createBitmap(image , 0, 0, image.getWidth(), image.getHeight(), matrix, false);
			} 
			else if (exifOrientation.equals("6")) { // 90
				Matrix matrix = new Matrix();
				matrix.setRotate(90);
				newImage = Bitmap.createBitmap(image , 0, 0, image.getWidth(), image.getHeight(), matrix, false);
			}
			else{
				newImage = image;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newImage;
	}
	
	/**
	 * Decodes the full stream without downsampling and rotates it by the degrees stored in the
	 * provider's orientation column. A missing or non-numeric value makes parseInt throw, so the
	 * method returns null.
	 */
	private Bitmap getRotatedImage(Uri uri){
		Bitmap newImage = null;
		try {
			Bitmap image = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
			String[] projection = {"orientation"};
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			String orientation = null;
			cursor.moveToFirst();
			if (cursor != null) {
				int orientationColumnIndex = cursor.getColumnIndexOrThrow("orientation");
				if (orientationColumnIndex != -1) {
					// File is from the Media ContentProvider,
					// so can also read orientation from MediaStore
					orientation = cursor.getString(orientationColumnIndex);
				}
			}
			Matrix matrix = new Matrix();
			matrix.setRotate(Integer.parseInt(orientation));
			newImage = Bitmap.createBitmap(image , 0, 0, image.getWidth(), image.getHeight(), matrix, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newImage;
	}
    
    
	/**
	 * Reads only the bounds first, then picks a power-of-two inSampleSize by halving both sides
	 * while each half stays at least 150. Example: 1200x900 halves to 600x450 and then 300x225,
	 * stopping because 112 is under 150, so scale is 4. Images under 300 on either side decode at
	 * scale 1. Returns null on any exception.
	 */
	private Bitmap decodeFile(File file){
        Bitmap bitmap = null;
        try {
     	   //Decode image size
     	   BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
     	   // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
     	   // allocating pixels.
     	   boundsOptions.inJustDecodeBounds = true;

     	   FileInputStream fis = new FileInputStream(file);
     	   BitmapFactory.decodeStream(fis, null, boundsOptions);
     	   fis.close();

     	   int IMAGE_MAX_SIZE = 150; 
     	   int scale=1;
     	   int tmp_w = boundsOptions.outWidth;
     	   int tmp_h = boundsOptions.outHeight;
     	   while(true){
     	       if(tmp_w/2 < IMAGE_MAX_SIZE || tmp_h/2 < IMAGE_MAX_SIZE) {
     	           break;
     	       }
     	       tmp_w /= 2;
     	       tmp_h /= 2;
     	       scale *= 2;
     	   }


     	   //Decode with inSampleSize
     	   BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
     	   scaleOptions.inSampleSize = scale;
     	   // A second stream is opened because the bounds pass already consumed the first.
     	   fis = new FileInputStream(file);
     	   bitmap = BitmapFactory.decodeStream(fis, null, scaleOptions);
     	   fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
     }
    
	/**
	 * Cuts the largest centred square by trimming the longer side evenly from both ends. Example:
	 * 300x225 gives an x offset of (300-225)/2 = 37 and a 225x225 crop; a square input takes the
	 * else branch with offset 0. A null image throws NullPointerException.
	 */
	private Bitmap cropLargestSq(Bitmap image){
		Bitmap newImage = null;
		int orgWidth = image.getWidth();
		int orgHeight = image.getHeight();
		int newWidth = orgWidth;
		int newHeight = orgHeight;
		if( orgWidth > orgHeight){
			int x_port = (newWidth-newHeight)/2;
			int y_port = 0;
			newWidth = orgHeight;
			newImage = Bitmap.createBitmap(image, x_port, y_port, newWidth, newHeight);
		}
		else
		{
			int y_port = (newHeight-newWidth)/2;
			int x_port = 0;
			newHeight = newWidth;
			newImage = Bitmap.createBitmap(image, x_port, y_port, newWidth, newHeight);
		}
		return newImage;
	}
	
    
    /**
     * Returns the file path from the media store DATA column of the first row, for URIs with the
     * "media" host only. Any other host or a null cursor gives null.
     */
    public String getPath(Uri uri) {
    	String path = null;
        if(uri.getHost().equals("media")){
        	String[] projection = { MediaStore.Images.Media.DATA };
        	Cursor cursor = managedQuery(uri, projection, null, null, null);
        	if(cursor != null){
	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        	cursor.moveToFirst();
	            path = cursor.getString(column_index);
        	}
        }
        return path;
    }
	
	/**
	 * Uploads the cropped bitmap as the signed-in user's profile picture in one multipart POST,
	 * then reloads the screen on success.
	 */
	private class UploadImageTask extends AsyncTask <Bitmap, Void, Boolean> {

		private Exception mException;
		private Integer mStatusCode = 0;
		private HttpEntity respEntity;
		private String errorMessage = "";
		private ProgressDialog progressDialog;
		String currentLat = null;
		String currentLng = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Bitmap... avatar) {

			boolean succeeded = false;
			try{
				// A task cancelled before this point returns false with an empty message.
				if(isCancelled()){
					errorMessage = "";
					succeeded = false;
				}
				else{

					HttpClient httpClient = solvizaApplication.getHttpClient();
					HttpPost request = new HttpPost();
					
					String userId = solvizaApplication.getLoggedInUserId();
					
					// Posts to base path plus /users/<own id>/UpdateProfilePicture, built from the
					// same scheme, host and path resources as the fetches.
					Uri uri = new Uri.Builder().scheme(getString(R.string.base_scheme))
							.authority(getString(R.string.host))
							.path(getString(R.string.base_path) + "/users/" + userId + "/UpdateProfilePicture")
							.build();
					request.setURI(new URI(uri.toString()));

					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					Bitmap userImage = avatar[0];

					if(userImage == null){
						errorMessage = "There was an error picking the image";
						succeeded = false;
					}else{
						// JPEG at quality 75, sent in browser-compatible multipart mode as the
						// part "uploaded" with the file name userProfile.jpeg.
						userImage.compress(Bitmap.CompressFormat.JPEG, 75, bos);
						byte[] data = bos.toByteArray();


						ByteArrayBody bab = new ByteArrayBody(data, "userProfile.jpeg");

						MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
						entity.addPart("uploaded", bab);

						request.setEntity(entity);

						// A single attempt. Any failure, including a socket timeout, becomes a
						// SolvizaException with the connection message, which the outer catch
						// copies into errorMessage.
						HttpResponse resp = null;
						try{
							resp = httpClient.execute(request);
						}catch(SocketTimeoutException s){
							String message = "There was a problem with your connection. Please try again.";
							throw new SolvizaException(message);
						} catch (Exception e) {
							String message = "There was a problem with your connection. Please try again.";
							throw new SolvizaException(message);
						}finally {
							request.getEntity().consumeContent();
						}
						HttpEntity reqEntity = request.getEntity();
						reqEntity.consumeContent();


						mStatusCode = resp.getStatusLine().getStatusCode();
						respEntity = resp.getEntity();
						// 200 and 201 both count as success. Any other status reads ErrorMessage
						// from the JSON body, and a body without it falls to the generic catch.
						switch (mStatusCode){
						case HttpStatus.SC_CREATED:
						case HttpStatus.SC_OK:
							succeeded = true;
							break;
						default:
							String responseString = EntityUtils.toString(respEntity);
							JSONObject jObject = new JSONObject(responseString);
							errorMessage = jObject.getString("ErrorMessage");
							succeeded = false;
						}
					}
				}
			}catch(SolvizaException e){
				errorMessage = e.getMessage();
				succeeded = false;
			}
			catch (Exception e) {
				mException = e;
				e.printStackTrace();
				succeeded = false;
			} finally {
				if (respEntity != null) {
					// Do not need the rest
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
			try{

			// Success reruns initDataFetch so the profile picture and lists reload; failure toasts
			// errorMessage, or generic text when that is null.
			if (result) {	
					initDataFetch();
					
				
			} else {					
				Context context = getApplicationContext();
				String text = errorMessage == null ? "A problem occured updating the profile image." : errorMessage;
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
			}
			catch(Exception e){
				Context context = getApplicationContext();
				CharSequence text = "A problem occured.";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
		}
	}
	
	/**
	 * Per-row holder stored as the row's tag. Each getter looks up its view on first use and
	 * caches it, so recycled rows skip repeated findViewById calls.
	 */
	private class ViewWrapper {
		  View base;
		  TextView activityTitle = null;
		  TextView activityTime = null;
		  TextView activityWhere = null;
		  TextView activityOwnerFirstName = null;
		  View activityArrow = null;
		  View whenContainer = null;
		  TextView activityBadge = null;
		  LinearLayout actorContainer = null;
		  NetworkImageView image = null;
		  PublisherAdView adView = null;
		  WebView adWebView = null;
		  
		  ViewWrapper(View base) {
		    this.base = base;
		  }
		  TextView getWith() {
			  if(activityOwnerFirstName==null) {
				  activityOwnerFirstName=(TextView)base.findViewById(R.id.activity_with);
		    }
		    return(activityOwnerFirstName);
		  }
		  TextView getPostTime() {
			  if(activityTime==null) {
				  activityTime=(TextView)base.findViewById(R.id.activity_when);
		    }
		    return(activityTime);
		  }
		  TextView getPostWhere() {
			  if(activityWhere==null) {
				  activityWhere=(TextView)base.findViewById(R.id.activity_where);
		    }
		    return(activityWhere);
		  }
		  TextView getPostTitle() {
			  if(activityTitle==null) {
				  activityTitle=(TextView)base.findViewById(R.id.activity_title);
		    }
		    return(activityTitle);
		  }
		  View getActivityArrow() {
			  if(activityArrow==null) {
				  activityArrow=base.findViewById(R.id.activity_arrow);
		    }
		    return(activityArrow);
		  }
		  TextView getBadge() {
			  if(activityBadge==null) {
				  activityBadge=(TextView)base.findViewById(R.id.activity_badge);
		    }
		    return(activityBadge);
		  }
		  LinearLayout getActorContainer() {
			  if(actorContainer==null) {
				  actorContainer=(LinearLayout)base.findViewById(R.id.actor_image_container);
		    }
		    return(actorContainer);
		  }
		  NetworkImageView getImage() {
			  if( image==null) {
				  image=(NetworkImageView)base.findViewById(R.id.activity_image);
		    }
		    return( image);
		  }
		  View getWhenContainer() {
			  if(whenContainer==null) {
				  whenContainer=base.findViewById(R.id.activity_when_container);
		    }
		    return(whenContainer);
		  }
		  PublisherAdView getAdView() {
			  if(adView==null) {
				  adView=(PublisherAdView)base.findViewById(R.id.tracking_adview);
		    }
		    return(adView);
		  }
		  WebView getAdWebView() {
			  if(adWebView==null) {
				  adWebView=(WebView)base.findViewById(R.id.adview_loader);
		    }
		    return(adWebView);
		  }
	}
}
