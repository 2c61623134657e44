/*
 * Lets the user mark a place on a map, give it a name and hand it back to the calling activity as
 * a JSON string. Searching from the address field, or an address passed in at start, runs a
 * name-to-address lookup of up to 10 results and shows them in a chooser dialog. A chosen result
 * or a map tap places the single marker and starts a reverse lookup. That lookup fills the shared
 * marker address and coordinate fields, which the title-bar button checks and turns into the
 * result before finishing.
 */
package com.solviza.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PostAddLocationActivity extends SolvizaMapActivity implements OnGestureListener{

	private EditText edittext_post_add_location_name;
	private TextView textview_post_add_location_address;
	private Button title_bar_action;
	private String mLocationName;
	private MapView mMapView;
	private MapController mMapController;
	private MyLocationOverlay mMyLocation;
	private Context mContext;
	private AddLocationItemizedOverlay mSolvizaItemizedOverlay;
	private JSONObject mNewLocation;
	private Address searchedAddress;
	private SolvizaApplication mSolvizaApplication;
	/**
	 * Filled from Bundle.getBoolean, which yields a primitive, so once set it holds true or false
	 * and never null.
	 */
	private Boolean isAddressSearch;
	
	/**
	 * Written by GeoCodeTask on its background thread and read by the save button; null means no
	 * address has been confirmed yet.
	 */
	private Address mCurrentMarkerAddress;
	/**
	 * Marker coordinates in degrees, not the microdegree integers GeoPoint uses.
	 */
	private Double mCurrentMarkerLat;
	private Double mCurrentMarkerLng;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the title bar
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.post_add_location_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_post_add_location);

		this.mSolvizaApplication = (SolvizaApplication) getApplication();

		mContext = this;

		mMapView = (MapView) findViewById(R.id.mapview_add_location);

		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();

		mMyLocation = new MyLocationOverlay(this, mMapView);

		// Close zoom used by default; the first location fix lowers it to 13 unless an address
		// search is under way.
		this.mMapController.setZoom(17);

		Drawable marker = getResources().getDrawable(R.drawable.map_marker);
		mSolvizaItemizedOverlay = new AddLocationItemizedOverlay(marker, this.mContext, mMapView);

		getCurrentLocation();

		edittext_post_add_location_name = (EditText) findViewById(R.id.edittext_post_add_location_name);
		textview_post_add_location_address = (TextView) findViewById(R.id.edittext_post_add_location_address);
		title_bar_action = (Button) findViewById(R.id.title_bar_action);

		// Pressing the keyboard's search action geocodes the field's current text; returning true
		// consumes the action so nothing else handles it.
		textview_post_add_location_address.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ( actionId == EditorInfo.IME_ACTION_SEARCH ) {
					GeoCodeDialogTask geocoder = new GeoCodeDialogTask();
					geocoder.execute();
					HidetheKeyboard();
					return true;
				}
				return false;
			}
		});

		// Pickup the name that was entered during the post pick location option from parent activity.
		Bundle extras = getIntent().getExtras();
		mLocationName = extras.getString("location_name");
		isAddressSearch = extras.getBoolean("isAddressSearch");

		// An address passed in by the parent is put into the field first, because
		// GeoCodeDialogTask reads its query from that field.
		if ( isAddressSearch ) {
			String addressJString = extras.getString("selectedAddress");
			textview_post_add_location_address.setText(addressJString);
			GeoCodeDialogTask geocoder = new GeoCodeDialogTask();
			geocoder.execute();				
		} else if (isAddressSearch != null) {
			edittext_post_add_location_name.setText(mLocationName);
		}

		title_bar_action.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Checks run in order: a blank name is reported before a missing address, and only
				// one message is shown per press.
				if (SolvizaApplication.isNullOrBlank(edittext_post_add_location_name.getText().toString())) {
					// Handle invalid name here
					Context context = getApplicationContext();
					CharSequence text = "Enter a name for the location.";
					int duration = Toast.LENGTH_SHORT;

					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				} else if ( mCurrentMarkerAddress == null ) {
					// Handle no address selected
					Context context = getApplicationContext();
					CharSequence text = "Please confirm an address for your location.";
					int duration = Toast.LENGTH_SHORT;

					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				} else {
					try { 	
						// Address parts that the geocoder left null become empty strings, so each
						// key holds a string rather than being dropped.
						String savedAddress = (mCurrentMarkerAddress.getAddressLine(0) == null) ? "" : mCurrentMarkerAddress.getAddressLine(0);
						String savedCity = (mCurrentMarkerAddress.getLocality() == null ) ? "" : mCurrentMarkerAddress.getLocality();
						String savedPostalcode = (mCurrentMarkerAddress.getPostalCode() == null) ? "" : mCurrentMarkerAddress.getPostalCode();
						String savedState = (mCurrentMarkerAddress.getAdminArea() == null) ?  "" : mCurrentMarkerAddress.getAdminArea();
						String savedCountry = (mCurrentMarkerAddress.getCountryCode() == null)?  "" : mCurrentMarkerAddress.getCountryCode(); 

						mNewLocation = new JSONObject();
						mNewLocation.put("Name", edittext_post_add_location_name.getText());
						mNewLocation.put("StreetAddress", savedAddress);
						mNewLocation.put("City", savedCity);
						// State is sent as the geocoder gives it, e.g. "California" or "CA".
						mNewLocation.put("State", savedState);
						mNewLocation.put("Country", savedCountry);
						mNewLocation.put("Postcode", savedPostalcode);
						mNewLocation.put("Lat", mCurrentMarkerLat);
						mNewLocation.put("Lng", mCurrentMarkerLng);
						mNewLocation.put("ThirdPartyPlaceId", "0");
						mNewLocation.put("Id", "0");

						// Send the new address back to the activity that
						// originally called this form
						Intent data = new Intent(PostAddLocationActivity.this, PostPickLocationActivity.class);
						Bundle extras = new Bundle();

						extras.putString("PostLocation", mNewLocation.toString());
						data.putExtras(extras);
						setResult(RESULT_OK, data);
						finish();

					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}

			}

		});

	}

	/**
	 * Hides the soft keyboard opened for the address field, using that field's window token.
	 */
	private void HidetheKeyboard() {

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textview_post_add_location_address.getWindowToken(), 0);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Location updates are switched off when the activity pauses or is destroyed and switched
		// back on in onResume.
		if (mMyLocation != null)
			mMyLocation.disableMyLocation();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mMyLocation != null)
			mMyLocation.enableMyLocation();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mMyLocation != null)
			mMyLocation.disableMyLocation();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Converts degrees to GeoPoint microdegrees, e.g. 37.422 * 1E6 = 37422000; the int cast drops
	 * any fraction. The marker address then comes from a reverse lookup of this point, not from
	 * the chosen search result itself.
	 */
	private void geocodeAddressAndAddOverlay(Address address) {

		GeoPoint geoPoint = new GeoPoint((int) (address.getLatitude() * 1E6),
				(int) (address.getLongitude() * 1E6));

		// The lookup runs in the background while the marker is drawn and the map moves at once.
		GeoCodeTask task = new GeoCodeTask(geoPoint, true);
		task.execute();
		addOverlay(geoPoint); // Draw a point on the map

	}

	/**
	 * Waits for the first location fix, then adds the my-location overlay, centres on it at zoom
	 * 13 unless an address search is under way, and turns updates off again, so the fix is used
	 * only once.
	 */
	private void getCurrentLocation() {
		mMyLocation.enableMyLocation();

		mMyLocation.runOnFirstFix(new Runnable() {
			public void run() {
				mMapView.getOverlays().add(mMyLocation);

				if ( !isAddressSearch ) {
					mMapController.setZoom(13);
					mMapController.animateTo(mMyLocation.getMyLocation());
				}

				mMyLocation.disableMyLocation();
			}
		});
	}

	/**
	 * Records the coordinates of a point and, when geoCode is true, reverse-geocodes it into
	 * mCurrentMarkerAddress while a progress dialog is shown. Every call in this file passes true.
	 */
	private class GeoCodeTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Left unchanged and shown in the address field when the lookup finds nothing or fails.
		 */
		private String addressText = "No address found";
		private GeoPoint geoP;
		private Geocoder geocoder;
		private ProgressDialog progressDialog;
		private Boolean geoCode;

		public GeoCodeTask(GeoPoint geoP, Boolean geoCode) {
			this.geoP = geoP;
			this.geoCode = geoCode;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(PostAddLocationActivity.this, "",
					"Finding Address...", true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {
			geocoder = new Geocoder(mContext, Locale.getDefault());


			try {
				// Back from microdegrees to degrees, e.g. 37422000 / 1E6 = 37.422.
				Double lat = ((double)geoP.getLatitudeE6())/1E6;
				Double lng = ((double)geoP.getLongitudeE6())/1E6;

				// Methods depending on Geocoder/Network access
				// must go in here.
				mCurrentMarkerLat = lat;
				mCurrentMarkerLng = lng;

				if ( geoCode ) {
					// Asks for at most one address nearest the point. The previous address is
					// dropped first, so a lookup that finds nothing or throws leaves none and the
					// save button asks for an address instead of sending an older one with the new
					// coordinates.
					mCurrentMarkerAddress = null;
					List<Address> proxAddress = geocoder.getFromLocation(lat, lng, 1);
					if (proxAddress.size() > 0) {

						mCurrentMarkerAddress = proxAddress.get(0);
						if ( mCurrentMarkerAddress != null ) {
							// The first two address lines are joined with a space, e.g. "1 Main
							// St" and "Springfield" give "1 Main St Springfield"; a missing second
							// line leaves a trailing space.
							String addressLineOne = (mCurrentMarkerAddress.getAddressLine(0) == null) ? "" : mCurrentMarkerAddress.getAddressLine(0);
							String addressLineTwo = (mCurrentMarkerAddress.getAddressLine(1) == null) ? "" : mCurrentMarkerAddress.getAddressLine(1);
							addressText = addressLineOne + " " + addressLineTwo;						
						} else {
							// A null entry also clears the coordinates, so the save button treats
							// the point as having no address.
							mCurrentMarkerAddress = null;
							mCurrentMarkerLat = null;
							mCurrentMarkerLng = null;
						}

					}
				}

			} catch (Exception e) {
				// Errors are only logged and true is always returned; onPostExecute does not use
				// the result.
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The field is updated here because onPostExecute runs on the UI thread.
			if ( geoCode )
				textview_post_add_location_address.setText(addressText);

			progressDialog.dismiss();
		}
	}

	/**
	 * The gesture callbacks other than onSingleTapUp do nothing and return false, so they consume
	 * no events.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		return;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Screen pixels are turned into a map point through the current projection. Each tap
		// replaces the marker and starts a new reverse lookup, and returning false leaves the
		// event unconsumed.
		int X = (int) e.getX();
		int Y = (int) e.getY();
		GeoPoint geoPoint = mMapView.getProjection().fromPixels(X, Y);
		new GeoCodeTask(geoPoint, true).execute();
		addOverlay(geoPoint); // Draw a point on the map
		return false;
	}

	/**
	 * Looks up the address field's text by name, for up to 10 matches, and lets the user pick one
	 * from a dialog. The pick goes on to geocodeAddressAndAddOverlay.
	 */
	private class GeoCodeDialogTask extends AsyncTask<Void, Void, Boolean> {

		private String addressText = "No address found";
		private Geocoder geocoder;
		private LocationSearchResultAdapter locationResultAdapter;
		private ProgressDialog searchAddressProgressDialog;
		private List<Address> addressList;

		@Override
		protected void onPreExecute() {
			searchAddressProgressDialog = ProgressDialog.show(mContext, "",
					"Finding Address...", true);
			searchAddressProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {
			geocoder = new Geocoder(getApplicationContext(),
					Locale.getDefault());

			try {

				// Methods depending on Geocoder/Network access
				// must go in here.
				String searchQuery = textview_post_add_location_address.getText().toString();

				addressList = geocoder.getFromLocationName(searchQuery, 10);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The list is null when the lookup threw, and empty when nothing matched; both cases
			// produce the same message.
			if ( addressList == null || addressList.isEmpty() ) {
				Toast.makeText(mContext, "Could not find that location, check the address and try again.", Toast.LENGTH_SHORT).show();
			} else {


				AlertDialog.Builder searchResultDialogBuilder = new AlertDialog.Builder(mContext);
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
				View dialogLayout = inflater.inflate(R.layout.location_search_results_dialog, null);

				searchResultDialogBuilder.setView(dialogLayout)
				.setTitle("Choose a location")
				.setCancelable(true)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				final AlertDialog searchResultDialog = searchResultDialogBuilder.create();
				searchResultDialog.show();

				// The dialog layout must contain a ListView with the platform list id, because the
				// results are bound to it.
				ListView list = (ListView) dialogLayout.findViewById(android.R.id.list);

				locationResultAdapter = new LocationSearchResultAdapter(addressList);

				list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> list, View view, int position, long id) {

						// Each item is an Address from the adapter. The dialog closes before the
						// marker moves and the reverse lookup starts.
						Address currentAddress = (Address)list.getItemAtPosition(position);
						searchResultDialog.dismiss();
						geocodeAddressAndAddOverlay(currentAddress);
					}
				});

				list.setAdapter(locationResultAdapter);
			}

			searchAddressProgressDialog.dismiss();
		}
	}

	/**
	 * Keeps one marker at most: the old item is cleared before the new one is added, the overlay
	 * is added to the map only once, and the map is centred on the point.
	 */
	private void addOverlay(GeoPoint geoPoint) {

		OverlayItem oItem = new OverlayItem(geoPoint, "Selected Location", "");

		mSolvizaItemizedOverlay.clear();
		mSolvizaItemizedOverlay.addOverlay(oItem);

		if (!mMapView.getOverlays().contains(mSolvizaItemizedOverlay))
			mMapView.getOverlays().add(mSolvizaItemizedOverlay);

		mMapController.animateTo(geoPoint);
	}
	
	/**
	 * Caches the row's name TextView, so findViewById runs once per row view rather than on every
	 * bind.
	 */
	private class LocationAddressResultViewWrapper {

		View base;
		TextView locationName = null;

		LocationAddressResultViewWrapper(View base) {
			this.base = base;
		}

		TextView getName() {
			if (locationName == null) {
				locationName = (TextView) base.findViewById(R.id.TextViewLocationName);
			}
			return locationName;
		}

	}

	private class LocationSearchResultAdapter extends ArrayAdapter<Address> {
		LocationSearchResultAdapter(List<Address> address) {
			super(mContext, R.layout.location_search_results_row, address);
		}

		/**
		 * Reuses recycled rows through the wrapper stored in their tag. Row text uses the same
		 * two-line join as GeoCodeTask.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			Address address = getItem(position);

			View row = convertView;
			LocationAddressResultViewWrapper wrapper = null;

			if (row == null) {

				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.location_search_results_row, parent, false);
				wrapper = new LocationAddressResultViewWrapper(row);
				row.setTag(wrapper);

			} else {

				wrapper = (LocationAddressResultViewWrapper) row.getTag();
			}

			String addressLineOne = (address.getAddressLine(0) == null) ? "" : address.getAddressLine(0);
			String addressLineTwo = (address.getAddressLine(1) == null) ? "" : address.getAddressLine(1);
			String addressText = addressLineOne + " " + addressLineTwo; 
			wrapper.getName().setText(addressText);
			return row;
		}
	}

}
