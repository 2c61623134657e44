/*
 * Shows posts from one category for one selected day as image markers on a map, with a scrollable
 * row of date buttons above it. A FilteredPostsRequest is built from the category, the selected
 * date and the map bounds whenever the map first becomes ready, the visible region settles or a
 * date is tapped. That request goes to an AnnotationsBuilder background task, which fetches
 * matching posts over HTTP and hands them to AddAnnotations to draw. Shared fields coordinate
 * these callbacks: mBuilder holds the one fetch left running, bypassReload skips a single
 * settle-driven reload, and mUserTriggeredRegion stops the location client from moving a map
 * already positioned by the user or a saved region. The selected date and region are passed on to
 * the list screen or broadcast on leaving.
 */
package com.solviza.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.Listener;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.solviza.android.Extras.FilteredPostsRequest;
import com.solviza.android.Extras.PostModel;
import com.solviza.android.Extras.Region;
import com.solviza.android.Extras.SectionedAdapter;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.SolvizaApplication.Helper;
import com.solviza.android.exceptions.SolvizaException;
import com.solviza.android.net.ImageQueue;

import dk.composed.mapstate.MapStateListener;
import dk.composed.mapstate.TouchableMapFragment;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready, marker, info-window and location-client callback, so all of those
 * events read and write the same fields below.
 */
public class PlansMapActivity extends SolvizaActivity implements OnMapReadyCallback, OnInfoWindowClickListener, OnMarkerClickListener,
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Passed to the Play services error dialog; onActivityResult matches it to retry loading the
	 * map.
	 */
	private static final int SERVICES_ERROR_DIALOG_REQUEST_CODE = 0;

	/**
	 * Null until onMapReady runs, so every use outside that callback checks it first.
	 */
	private GoogleMap mMap;
	private TouchableMapFragment mMapFragment;
	private View mProgressBar;
	
	/**
	 * The latest fetch task; every new request cancels it if it is still running and replaces it,
	 * so only the newest request is left running.
	 */
	private AnnotationsBuilder mBuilder;
	/**
	 * Sent as the channel filter; stays "-1" when the intent carries no CategoryId.
	 */
	private String mCategoryId = "-1";
	private SolvizaApplication solvizaApplication;
	
	/**
	 * The date button currently drawn as selected, kept so the next tap can revert its highlight.
	 */
	private View lastSelectedButton = null;
	private Context mContext;
	/**
	 * Width of the date row measured just before the selected date's button was added, which is
	 * that button's horizontal offset; onWindowFocusChanged scrolls to it.
	 */
	private int scrollX = 0;
	private String mTitle = "";
	
	/**
	 * Number of date buttons, one per day starting today.
	 */
	private int mDateCount;
	
	/**
	 * The day whose posts are shown; it is compared with each button's midnight calendar by exact
	 * millisecond equality.
	 */
	private Date mSelectedDate;
	/**
	 * Links each placed marker to its post; entries are added as marker images arrive and are read
	 * when an info window is clicked.
	 */
	private HashMap<Marker, PostModel> markerPosts;
	/**
	 * The posts last drawn by AddAnnotations; an image that arrives for an older list adds no
	 * marker.
	 */
	private ArrayList<PostModel> mAnnotatedPlans;
	private View listHelper;
	private View pinchHelper;

	private GoogleApiClient mGoogleApiClient;
	/**
	 * Stays null until onConnected gets a last known location.
	 */
	private Location mLastLocation = null;

	/**
	 * Set once the map shows a region the user chose, either by releasing a drag or by restoring a
	 * saved region; while set, the device location no longer moves the camera and settled regions
	 * are saved.
	 */
	private boolean mUserTriggeredRegion;
	/**
	 * Skips the next reload when the map settles
	 */
	private boolean bypassReload;

	/**
	 * Sets up the custom title, reads category, name and date from the intent extras, and fills
	 * the date row. getExtras is used without a null check, so the activity must be started with
	 * extras.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature has to be requested before setContentView and set with
		// setFeatureInt after it, or the title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_map_fragment);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_map);
		mMapFragment = (TouchableMapFragment)getFragmentManager().findFragmentById(R.id.map);
		mProgressBar = findViewById(R.id.map_title_progress);
		solvizaApplication = (SolvizaApplication) getApplication();
		mContext = getApplicationContext();
		
		markerPosts = new HashMap<Marker, PostModel>();
		listHelper = findViewById(R.id.list_helper);
		pinchHelper = findViewById(R.id.pinch_helper);
		mDateCount = getResources().getInteger(R.integer.date_count);
		
		buildGoogleApiClient();
		
		Bundle extras = getIntent().getExtras();
		
		if(extras.containsKey("CategoryId")){
			mCategoryId = extras.getString("CategoryId");
		}
		
		if(extras.containsKey("CategoryName")){
			mTitle = extras.getString("CategoryName");
		}
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(mTitle);
		
		//Set date based on event passed in.
		long dateInMillis = extras.getLong("SelectedDate", -1);
		
		// Today at local midnight, used when the SelectedDate extra is missing or not positive; -1
		// is the default so a missing extra falls through to it.
		Calendar defaultCal = Calendar.getInstance();
		defaultCal.set(Calendar.HOUR_OF_DAY, 0);
		defaultCal.set(Calendar.MINUTE, 0);
		defaultCal.set(Calendar.SECOND, 0);
		defaultCal.set(Calendar.MILLISECOND, 0);
		
		mSelectedDate = (dateInMillis > 0) ? new Date(dateInMillis) : defaultCal.getTime();
		
		ImageView listIcon = (ImageView) findViewById(R.id.map_title_icon);
		// Switches to the list screen. It saves MapFiltered as the preferred view and passes date,
		// category and visible bounds along. It then finishes this activity so the two screens
		// replace each other rather than stacking.
		listIcon.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				prefs.edit().putString("plans_view_settings", "MapFiltered").apply();
				Intent intent = new Intent(PlansMapActivity.this, CategoryActivity.class);
				intent.putExtra("SelectedDate",	mSelectedDate.getTime());
				intent.putExtra("CategoryId", mCategoryId);
				intent.putExtra("CategoryName", mTitle);
				
				// Bounds are only sent once the map exists; before that the list opens without a
				// region.
				if(mMap != null){
					LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
					intent.putExtra("EastBound", bounds.northeast.longitude);
					intent.putExtra("NorthBound", bounds.northeast.latitude);
					intent.putExtra("WestBound", bounds.southwest.longitude);
					intent.putExtra("SouthBound", bounds.southwest.latitude);
				}
				
				startActivity(intent);
				finish();
			}
		});
		listIcon.setColorFilter(Color.WHITE);
		
		LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.map_date_button_container);
			// Each pass starts from today's midnight plus i days, e.g. with a date count of 3 the
			// buttons are today, tomorrow and the day after.
			for (int i=0; i< mDateCount; i++){
		    	Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		    	c.set(Calendar.HOUR_OF_DAY, 0);
		    	c.set(Calendar.MINUTE, 0);
		    	c.set(Calendar.SECOND, 0);
		    	c.set(Calendar.MILLISECOND, 0);
		    	c.add(Calendar.DATE, i);

		    	// A month label goes before the first day of each month, so a row crossing into a
		    	// new month shows that month's abbreviation ahead of day 1.
		    	if (c.get(Calendar.DATE) == 1){		    		
		    		TextView month = (TextView) getLayoutInflater().inflate(R.layout.date_month_separator, buttonContainer, false);
		    		// Example: with a date count of 14, a March separator gets id 14 + 1 + 2 = 17,
		    		// since Calendar months count from 0.
		    		month.setId(mDateCount + 1 + c.get(Calendar.MONTH)); //set these just off the end so they dont collide with other ids
		    		SimpleDateFormat monthFormatter = new SimpleDateFormat("MMM");
		    		monthFormatter.setCalendar(c);
		    		month.setText(monthFormatter.format(c.getTime()));
		    		
		    		LinearLayout container = new LinearLayout(mContext);
		    		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		    		container.setLayoutParams(params);
		    		
		    		container.addView(month);
		    		container.setGravity(Gravity.CENTER_VERTICAL);
		    		
		    		buttonContainer.addView(container);
		    	}
		    	
		    	View button = getLayoutInflater().inflate(R.layout.date_button, null);
 
		    	// Only an exact match highlights: a SelectedDate extra at any time other than
		    	// local midnight matches no button and leaves scrollX at 0.
		    	if (c.getTimeInMillis() - mSelectedDate.getTime() == 0){
		    		// Measuring the row before this button is added gives the total width of
		    		// everything to its left, which becomes the scroll target.
		    		buttonContainer.measure(0, 0);
		    		scrollX = buttonContainer.getMeasuredWidth();		    		
		    		View selectedView = button.findViewById(R.id.background_date_selected);

		    		if (selectedView != null){
		    			selectedView.setVisibility(View.VISIBLE);
		    		}
		    		
		    		lastSelectedButton = button;
		    		TextView dateNumber = (TextView) button.findViewById(R.id.date_number);
		    		
		    		if (dateNumber != null){
		    			dateNumber.setTextColor(Color.WHITE);
		    		}
		    	}
		    	
		    	SimpleDateFormat dayOfWeek = new SimpleDateFormat("E");
		    	dayOfWeek.setCalendar(c);
		    	((TextView) button.findViewById(R.id.date_text)).setText(i == 0 ? "Today" : dayOfWeek.format(c.getTime()));

			    TextView dateNumber = ((TextView) button.findViewById(R.id.date_number));
			    dateNumber.setText(String.valueOf(c.get(Calendar.DATE)));

			    // The calendar is stored on the button so the click handler can pass that exact
			    // day to onDateChange.
			    button.setTag(c);
			    button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Moves the highlight from the previously selected button to the tapped
						// one, then reloads posts for the tapped day.
						View selectedView = v.findViewById(R.id.background_date_selected);
		    	    	if (selectedView != null){
		    	    		selectedView.setVisibility(View.VISIBLE);
		    	    	}
		    	    	
		    	    	if (lastSelectedButton != null){ 	    		
		    	    		lastSelectedButton.findViewById(R.id.background_date_selected).setVisibility(View.GONE);
		    	    		TextView lastDateNumber = (TextView) lastSelectedButton.findViewById(R.id.date_number);
		    	    		
		    	    		if (lastDateNumber != null){
		    	    			lastDateNumber.setTextColor(Color.BLACK);
		    	    		}
		    	    	}
		    	    	
		    	    	lastSelectedButton = v;
		    	    	TextView dateNumber = (TextView) v.findViewById(R.id.date_number);
		    	    	
		    	    	if (dateNumber != null){
		    	    		dateNumber.setTextColor(Color.WHITE);
		    	    	}
		
		    	    	Calendar cal = (Calendar) v.getTag();
		    	    	if (cal != null){
		    	    		onDateChange(cal);	    	    		
		    	    	}
					}
				});
			    
			    buttonContainer.addView(button);
			}
			

			// Tapping a helper overlay hides it and records in the application object that it
			// should not be shown again; onResume checks the same flags.
			listHelper.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					solvizaApplication.setShowHelper(Helper.List, false);
					listHelper.setVisibility(View.GONE);
				}
			});

			pinchHelper.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					solvizaApplication.setShowHelper(Helper.Pinch, false);
					pinchHelper.setVisibility(View.GONE);
				}
			});
			
		    
		    //check to see if we need to show a clickthru url
		    String clickthruUrl = extras.getString("ClickthruUrl");
			if(clickthruUrl != null) loadClickUrl(clickthruUrl);
		
		
	}
	
	/**
	 * Shows the helpers that have not been dismissed, then asks for the map when Play services is
	 * available. Because this runs on every resume, onMapReady and its initial load run again each
	 * time. For missing, disabled or outdated services the platform error dialog is shown, and its
	 * outcome returns through onActivityResult.
	 */
	@Override
	public void onResume(){
		if(solvizaApplication.showHelper(Helper.List)) listHelper.setVisibility(View.VISIBLE);
		if(solvizaApplication.showHelper(Helper.Pinch)) pinchHelper.setVisibility(View.VISIBLE);

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		
		if(resultCode == ConnectionResult.SUCCESS){
			mMapFragment.getMapAsync(this);
		}
		else if(resultCode == ConnectionResult.SERVICE_MISSING || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || resultCode == ConnectionResult.SERVICE_DISABLED){
            // Google Play services is missing, disabled or an update is required
			GooglePlayServicesUtil.getErrorDialog(resultCode, this, SERVICES_ERROR_DIALOG_REQUEST_CODE).show();
		}
		
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		//stop any running call
		if(mBuilder != null && mBuilder.getStatus() == AsyncTask.Status.RUNNING){
			// Cancelling with interruption can break off the blocking HTTP call; AsyncTask then
			// runs onCancelled instead of onPostExecute, which hides the progress bar.
			mBuilder.cancel(true);
		}
	}
	
	/**
	 * The location client is connected only while the activity is visible; onConnected delivers
	 * the last location after connecting.
	 */
	@Override
	public void onStart() {
	    super.onStart();
	    mGoogleApiClient.connect();

	}

	@Override
	public void onStop() {
	    super.onStop();
	    mGoogleApiClient.disconnect();
	}
	
	/**
	 * Runs after layout, once the window size is known; the date row is scrolled only when the
	 * selected button's offset lies beyond the screen width.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		//get width of window
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		
		//compare width of window with width of date text
		if(scrollX > width){
			final HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.map_scrollview);
			//scroll the date text so that the current date is visible			
			 sv.post(new Runnable() {
		            public void run() {
		            	sv.scrollTo(scrollX - 10, 0);
		            }
		        });
		}
	}
	
	@Override
	public void onBackPressed(){
		//send a broadcast so listeners know which date was selected here.
		Bundle bundle = new Bundle();
		bundle.putLong("SelectedDate", mSelectedDate.getTime());
		
		// Receivers must filter on this action string to learn the date last selected here.
		Intent intent = new Intent("com.solviza.android.plans.updatedate");
		intent.putExtras(bundle);
		sendBroadcast(intent);

		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		
		switch(requestCode){
		case SERVICES_ERROR_DIALOG_REQUEST_CODE:
			//if the play services error was resolved successfully, load the map again
			if(resultCode == RESULT_OK){
				mMapFragment.getMapAsync(this);
			}
			break;
			
		}
		
	}
	
	/**
	 * Only the location API is added, with this activity receiving both connection callbacks; the
	 * client must exist before onStart connects it, which onCreate ensures.
	 */
	protected synchronized void buildGoogleApiClient() {
	    mGoogleApiClient = new GoogleApiClient.Builder(this)
	            .addConnectionCallbacks(this)
	            .addOnConnectionFailedListener(this)
	            .addApi(LocationServices.API)
	            .build();
	}
	
	/**
	 * Attaches the marker listeners and a settle listener, then picks the first load. A saved
	 * region is restored and fetched directly. Otherwise a known device location is zoomed to, or,
	 * with no location, the current bounds are fetched straight away.
	 */
	@Override
	public void onMapReady(GoogleMap map){
		
		// Allow the 'my location' blue dot. 
		map.setMyLocationEnabled(true);
		
		mMap = map;
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
		
		// The listener reports touches, releases and camera motion; only release and settle are
		// acted on here.
		new MapStateListener(mMap, mMapFragment, this) {
			@Override
			public void onMapTouched() {

			}

			@Override
			public void onMapReleased() {
				//the user moved the map
				mUserTriggeredRegion = true;
			}

			@Override
			public void onMapUnsettled() {

			}

			@Override
			public void onMapSettled() {
				// A settle right after a marker tap or a saved-region restore is skipped once,
				// because posts are already loaded for that view; any other settle refetches posts
				// for the new bounds.
				if(!bypassReload){
					if(mBuilder != null && mBuilder.getStatus() == AsyncTask.Status.RUNNING){
						mBuilder.cancel(true);
					}
	
					FilteredPostsRequest filter = new FilteredPostsRequest();
					filter.setPageNumber(1);
					filter.setPageSize(getResources().getInteger(R.integer.posts_page_size));
					filter.setPersonId(solvizaApplication.getLoggedInUserId());
					filter.setCallingPersonId(solvizaApplication.getLoggedInUserId());
					filter.setChannelId(mCategoryId);
					filter.setSingleDay(true);
					
					SimpleDateFormat format = new SimpleDateFormat("Z");
					// Example: a selected date of 1000 ms in a zone of -0500 gives
					// /Date(1000-0500)/, the epoch milliseconds followed by the local offset.
					filter.setMinimumDate("/Date(" + String.valueOf(mSelectedDate.getTime()) + format.format(mSelectedDate.getTime()) + ")/");
					
					if(mMap != null){
						LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
						//if this was triggered by the user, save the current region so the map can be restored to it on next load.
						Region toSave = new Region(bounds.northeast.longitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.southwest.latitude);
						// A region is only saved after a drag or a restore, so a settle caused by
						// the location zoom alone is not stored.
						if(mUserTriggeredRegion) solvizaApplication.setLastMapRegion(toSave);
						
						filter.setEastBound(String.valueOf(bounds.northeast.longitude));
						filter.setNorthBound(String.valueOf(bounds.northeast.latitude));
						filter.setWestBound(String.valueOf(bounds.southwest.longitude));
						filter.setSouthBound(String.valueOf(bounds.southwest.latitude));
					}
					
					mBuilder = new AnnotationsBuilder();
					mBuilder.execute(filter);
				}
				else{
					//only bypass one reload
					bypassReload = false;
				}
			}
			
		};
			
		//We have a saved region
		Region lastVisibleRegion = solvizaApplication.getLastMapRegion();
		// Restoring counts as a user-chosen region, so a later location fix does not move the
		// camera, and the restore's own settle is skipped since posts are fetched right here.
		if(lastVisibleRegion != null){
			mUserTriggeredRegion = true;
			bypassReload = true;
			
			//get width of window
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			// The window's pixel size is passed with no padding because the dimensionless
			// newLatLngBounds cannot be used before the map has been laid out.
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(lastVisibleRegion.getSouthBound(), lastVisibleRegion.getWestBound()), 
																				new LatLng(lastVisibleRegion.getNorthBound(), lastVisibleRegion.getEastBound())),
																				size.x,
																				size.y,
																				0));
			
			//Load the posts for the saved region
			FilteredPostsRequest filter = new FilteredPostsRequest();
			filter.setPageNumber(1);
			filter.setPageSize(getResources().getInteger(R.integer.posts_page_size));
			filter.setPersonId(solvizaApplication.getLoggedInUserId());
			filter.setCallingPersonId(solvizaApplication.getLoggedInUserId());
			filter.setChannelId(mCategoryId);
			filter.setSingleDay(true);
			
			
			SimpleDateFormat format = new SimpleDateFormat("Z");
			filter.setMinimumDate("/Date(" + String.valueOf(mSelectedDate.getTime()) + format.format(mSelectedDate.getTime()) + ")/");
			filter.setEastBound(String.valueOf(lastVisibleRegion.getEastBound()));
			filter.setNorthBound(String.valueOf(lastVisibleRegion.getNorthBound()));
			filter.setWestBound(String.valueOf(lastVisibleRegion.getWestBound()));
			filter.setSouthBound(String.valueOf(lastVisibleRegion.getSouthBound()));
			
			mBuilder = new AnnotationsBuilder();
			mBuilder.execute(filter);
		}
		else{
			// we don't have a saved region
			
			// if we have the current location - zoom to it 
			if(mLastLocation != null && !mUserTriggeredRegion){
				// A location is only known here if onConnected ran before the map was ready; zoom
				// level 13 matches the zoom used in onConnected.
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 13));
			}
			else{
				// With no location, or after the user has moved the map, the current camera bounds
				// are fetched immediately.
				FilteredPostsRequest filter = new FilteredPostsRequest();
				filter.setPageNumber(1);
				filter.setPageSize(getResources().getInteger(R.integer.posts_page_size));
				filter.setPersonId(solvizaApplication.getLoggedInUserId());
				filter.setCallingPersonId(solvizaApplication.getLoggedInUserId());
				filter.setChannelId(mCategoryId);
				filter.setSingleDay(true);
				
				SimpleDateFormat format = new SimpleDateFormat("Z");
				filter.setMinimumDate("/Date(" + String.valueOf(mSelectedDate.getTime()) + format.format(mSelectedDate.getTime()) + ")/");
				
				if(mMap != null){
					LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
					filter.setEastBound(String.valueOf(bounds.northeast.longitude));
					filter.setNorthBound(String.valueOf(bounds.northeast.latitude));
					filter.setWestBound(String.valueOf(bounds.southwest.longitude));
					filter.setSouthBound(String.valueOf(bounds.southwest.latitude));
				}
				
				mBuilder = new AnnotationsBuilder();
				mBuilder.execute(filter);
			}
			
		}
	}
	
	/**
	 * Clears every marker, then requests each post's channel image. A marker is added only when
	 * its image arrives and these posts are still the ones drawn, so markers appear one at a time
	 * and a post whose image never loads gets none. Posts without a place are skipped.
	 */
	private void AddAnnotations(final ArrayList<PostModel> plans){
		if(mMap != null){
			mMap.clear();
			mAnnotatedPlans = plans;
			
			//Adding post images to map as markers. This is done through a callback
			for (final PostModel post : plans){
				if(post.getPlace() != null){
					// Coordinates arrive as strings and are parsed as floats; a malformed value
					// throws out of the loop, and onPostExecute catches it, leaving requests
					// already queued for earlier posts in place.
					final MarkerOptions mo = new MarkerOptions().position(new LatLng(Float.parseFloat(post.getPlace().getLat()), Float.parseFloat(post.getPlace().getLng())))
						.title(post.getTitle());
					// Volley scales the image to at most 90 by 90 pixels and delivers the response
					// on the main thread, where the map may be changed.
					final ImageRequest ir = new ImageRequest(post.getChannelImageUri(), new Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap response) {	
								if(mAnnotatedPlans != plans) return;
								//Draw all the image bitmaps with a holder behind them
								Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.annotation_background);
								
								Bitmap bmOverlay = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
								Canvas canvas = new Canvas(bmOverlay);
								canvas.drawBitmap(background, new Matrix(), null);
								
								
								// The channel image is scaled into a fixed inner rectangle given
								// as fractions of the background size, e.g. a 100x100 background
								// gives the rectangle from (11,7) to (88,71).
								canvas.drawBitmap(response, null, new Rect((int)(background.getWidth()*.115), (int)(background.getHeight()*.077), (int)(background.getWidth()*.885), (int)(background.getHeight()*.718)), null);
								mo.icon(BitmapDescriptorFactory.fromBitmap(bmOverlay));
								
								Marker m = mMap.addMarker(mo);
								// Recorded so onInfoWindowClick can find the post behind this
								// marker.
								markerPosts.put(m, post);
						}					
					}, 
					90, 
					90, 
					null, 
					null);
					
					// The shared image queue sends the request, so responses arrive after
					// AddAnnotations has returned.
					ImageQueue.getInstance(mContext).addRequestToQueue(ir);
				}
			}
		}
	}
	

	/**
	 * Fetches one page of filtered posts in the background and, on success, draws them as markers;
	 * any failure ends in a toast. An AsyncTask can execute only once, which is why every caller
	 * creates a new instance.
	 */
	private class AnnotationsBuilder extends AsyncTask<FilteredPostsRequest, Void, Boolean> {
		
		/**
		 * Toast text; set only when no response arrived, otherwise onPostExecute falls back to a
		 * generic text.
		 */
		private String message;
		private ArrayList<PostModel> plans;
		private SectionedAdapter adapter;
		private Integer mStatusCode;
		private Exception mException;
		private HttpEntity respEntity;
		
		public AnnotationsBuilder(){
		}
		
		@Override
		protected void onPreExecute() {
			// Clears the previous error state before the fetch starts and shows the progress
			// indicator on the main thread.
			mException = null;			
			mStatusCode = 0;
			
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(FilteredPostsRequest... filters) {
			try {
				FilteredPostsRequest filter = filters[0];
				
				HttpClient httpClient = solvizaApplication.getHttpClient();
				HttpGet request = new HttpGet();
				String userAuthToken = solvizaApplication.getUserAuthToken();
				

				Gson gson = new Gson();
				String filterJson = gson.toJson(filter);

				Uri uri = new Uri.Builder()
						.scheme(getString(R.string.base_scheme))
						.authority(getString(R.string.host))
						.path(getString(R.string.base_path) + "posts/FilteredPlans")
						.appendQueryParameter("authToken", userAuthToken)
						.appendQueryParameter("filteredPostsRequest", filterJson)
						.build();
				request.setURI(new URI(uri.toString()));
				
				// Add the app version to the header.
				String vers = mContext.getPackageManager().getPackageInfo(mContext.getApplicationInfo().packageName, 0).versionName;
				request.addHeader(new BasicHeader("appVersion", vers));
			
				HttpResponse response = null;
				int responseCount = 0;
				// Up to three attempts: an exception leaves response null and the loop tries
				// again, while any response, whatever its status, ends the loop.
				while (response == null && responseCount < 3){
					try{
						response = httpClient.execute(request);
					}
					catch(Exception e)
					{
						
					}
					responseCount++;
				}
				
				// After three failed attempts a connection message is set, and throwing routes to
				// the false return in the matching catch.
				if(response == null){
					message = "There was a problem with your connection. Please try again.";
					throw new SolvizaException(message);
				}
				
				//Verify response is valid
				response.getStatusLine();
				mStatusCode = response.getStatusLine().getStatusCode();
				
				respEntity = response.getEntity();
				// A non-200 status returns false without reading the body; the finally block still
				// consumes the entity so the connection can be released.
				if (mStatusCode != HttpStatus.SC_OK) {
					return false;
				}
				
				String result = EntityUtils.toString(respEntity);
				JSONObject jObject = new JSONObject(result);
				JSONObject postObject = jObject.getJSONObject("Data");
				plans = new ArrayList<PostModel>();
				// getJSONObject throws rather than returning null when Data is missing, so such a
				// body lands in the generic catch and the method returns false.
				if(postObject != null){
					plans = getListFromJSON(postObject.getJSONArray("Items"));
				}
				return true;
			} catch (SolvizaException se) {
				return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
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
		protected void onPostExecute(Boolean result) {
			// On failure the toast shows. On success AddAnnotations replaces the markers, with
			// none for an empty list.
			if (result == null || !result) {
				//Show a toast that contains the error message if there was one
				if(message == null){
					message = "Connection problem. Please try again.";
				}
				Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
				toast.show();
			}
			else{
				try{
					if(plans != null){
						AddAnnotations(plans);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
			mProgressBar.setVisibility(View.GONE);
		}
		
	    @Override
	    public void onCancelled() {
	    	mProgressBar.setVisibility(View.GONE);
	    }


	}
	
	/**
	 * Stops at the first malformed item and returns what was parsed so far, e.g. if item 2 of 5
	 * fails, items 0 and 1 are returned.
	 */
	private ArrayList<PostModel> getListFromJSON(JSONArray postJSONArray){
		ArrayList<PostModel> posts = new ArrayList<PostModel>();
		
		try {
		    //Construct the list of post objects 
			for(int i = 0; i < postJSONArray.length(); i++){
				posts.add(new PostModel(postJSONArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return posts;
	}
	
	/**
	 * Stores the new day and fetches its posts within the current visible bounds, cancelling any
	 * fetch still running first.
	 */
	public void onDateChange(Calendar date){
		mSelectedDate = date.getTime();
		
		FilteredPostsRequest filter = new FilteredPostsRequest();
		filter.setPageNumber(1);
		filter.setPageSize(getResources().getInteger(R.integer.posts_page_size));
		filter.setPersonId(solvizaApplication.getLoggedInUserId());
		filter.setCallingPersonId(solvizaApplication.getLoggedInUserId());
		filter.setChannelId(mCategoryId);
		
		SimpleDateFormat format = new SimpleDateFormat("Z");
		filter.setMinimumDate("/Date(" + String.valueOf(date.getTimeInMillis()) + format.format(date.getTime()) + ")/");
		filter.setSingleDay(true);
		
		if(mMap != null){
			LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			filter.setEastBound(String.valueOf(bounds.northeast.longitude));
			filter.setNorthBound(String.valueOf(bounds.northeast.latitude));
			filter.setWestBound(String.valueOf(bounds.southwest.longitude));
			filter.setSouthBound(String.valueOf(bounds.southwest.latitude));
		}
		
		if(mBuilder != null && mBuilder.getStatus() == AsyncTask.Status.RUNNING){
			mBuilder.cancel(true);
		}
		
		mBuilder = new AnnotationsBuilder();
		mBuilder.execute(filter);
	}

	@Override
	public void onInfoWindowClick(Marker marker){
		//Open the post behind the clicked marker
		Intent intent = new Intent(this, PostDetailTabActivity.class);
		
		PostModel markerPost = markerPosts.get(marker);
		
		intent.putExtra("PostId", markerPost.getId());
		intent.putExtra("Post", markerPost.toJSONString());
		
		if(markerPost.getClickthruUrl()!=null) intent.putExtra("ClickthruUrl", markerPost.getClickthruUrl());
		
		startActivity(intent);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		bypassReload = true;
		return false;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
        
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// getLastLocation can return null when no fix is cached; the camera then stays where it
		// is.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		
		// now that we have the current location - zoom to it 
		// unless the user has already moved the map
		if(!mUserTriggeredRegion && mMap != null){
			if(mLastLocation != null){
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 13));
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {}		
}
