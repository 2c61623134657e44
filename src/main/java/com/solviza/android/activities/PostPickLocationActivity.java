/*
 * Lets the user pick a place for a post and returns it to the caller as a JSON string under the
 * "PostLocation" extra. On creation two background tasks run: one waits for a device fix from
 * GeoMagic and fetches nearby places from the server, the other fetches the user's recent places.
 * Each task adds a section to one shared sectioned adapter when it completes, in whichever order
 * they finish. Typing in the search box swaps the list for search options that open search or
 * add-location screens, and their OK results pass straight through onActivityResult as this
 * activity's own result. Tapping a listed place asks for confirmation before returning it.
 */
package com.solviza.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solviza.android.Extras.PlaceModel;
import com.solviza.android.Extras.SectionedAdapter;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;
import com.solviza.android.net.GeoMagic;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostPickLocationActivity extends SolvizaListActivity {
	
	private SolvizaApplication mSolvizaApplication;
	private Context mContext;
	
	/**
	 * Set by PostLocationAdapter.getView to the place of the row being drawn; every call
	 * overwrites it and nothing else reads it.
	 */
	private PlaceModel postLocationModel;
	/**
	 * Location source, started in onStart and stopped in onStop, in onDestroy, and by
	 * NearbyPlacesBuilder once it has read its fix.
	 */
	private GeoMagic geoMagic;

	private RelativeLayout pick_location_list_container;
	private EditText editTextPostPickLocationSearch;
	private RelativeLayout location_search_options;
	private RelativeLayout search_by_address_row;
	private RelativeLayout search_by_name_row;
	private Button location_search_cancel_button;
	
	private ProgressBar pick_location_progress_splash_spinner;
	private ProgressBar pick_location_progress_spinner;
	private SectionedAdapter sectionedAdapter;
	/**
	 * Both task references are kept so that each task's onPostExecute, and the cancel button, can
	 * check the other task's status before hiding the shared spinner.
	 */
	private NearbyPlacesBuilder mNearbyBuilder;
	private RecentPlacesBuilder mRecentBuilder;
	/**
	 * Each list is replaced by its task on the background thread; an adapter wraps whichever list
	 * object exists when its section is added.
	 */
	private ArrayList<PlaceModel> recentLocationList = new ArrayList<PlaceModel>();
	private ArrayList<PlaceModel> nearbyLocationList = new ArrayList<PlaceModel>();
	private View mFoursquareFooter;

	/**
	 * Request codes that tell onActivityResult which sub-activity answered: 1 for
	 * PostLocationSearchActivity, 2 for PostAddLocationActivity.
	 */
	private static final int SUB_ACTIVITY_POST_CREATE_LOCATION = 2;
	private final int SUB_ACTIVITY_POST_SET_LOCATION = 1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        // The custom title feature has to be requested before setContentView, which would
        // otherwise throw, and its layout can only be set with setFeatureInt afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.post_pick_location_activity);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_post_pick_location_title);
		
		mSolvizaApplication = getSolvizaApplication();
		mContext = this;
		
		geoMagic = new GeoMagic(mContext, "location");
		
		pick_location_progress_splash_spinner = (ProgressBar) findViewById(R.id.pick_location_progress_splash_spinner);
		pick_location_progress_spinner = (ProgressBar) findViewById(R.id.pick_location_progress_spinner);
		location_search_cancel_button = (Button) findViewById(R.id.location_search_cancel_button);
		location_search_options = (RelativeLayout) findViewById(R.id.location_search_options);
		pick_location_list_container =(RelativeLayout) findViewById(R.id.pick_location_list_container); 
		editTextPostPickLocationSearch = (EditText) findViewById(R.id.EditTextPostPickLocationSearch);
		
		// Undoes the text watcher's swap: hides the search options, shows the place list again and
		// clears the search text.
		location_search_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	location_search_cancel_button.setVisibility(View.GONE);
		        location_search_options.setVisibility(View.GONE);
		        pick_location_list_container.setVisibility(View.VISIBLE);
		        editTextPostPickLocationSearch.setText("");
		        // The nearby list is still empty while its task is running, so the spinner that
		        // the text watcher hid is shown again, but only while that task runs.
		        if(nearbyLocationList.isEmpty() && mNearbyBuilder.getStatus() == AsyncTask.Status.RUNNING){
		        	pick_location_progress_spinner.setVisibility(View.VISIBLE);
		        }
            }
    	});
		
		// Only the keyboard's search action is handled; returning false for any other action
		// leaves it to the EditText's default handling. The typed text goes to
		// PostLocationSearchActivity as a name search.
		editTextPostPickLocationSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	String searchQuery = editTextPostPickLocationSearch.getText().toString();
		    		Intent i = new Intent(mContext, PostLocationSearchActivity.class);
		    		Bundle extras = new Bundle();
		    		extras.putString("searchQuery", searchQuery);
		    		extras.putBoolean("isAddressSearch", false);
		    		i.putExtras(extras);
		    		startActivityForResult(i, SUB_ACTIVITY_POST_SET_LOCATION);
		    		HidetheKeyboard();
		            handled = true;
		        }
		        return handled;
		    }
		});
		
		editTextPostPickLocationSearch.addTextChangedListener(new TextWatcher() {
			
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,
	                int count) {
	        	// switch from the place list to the search options once text is entered
	        	if(!SolvizaApplication.isNullOrBlank(editTextPostPickLocationSearch.getText().toString())){
	        		// The swap happens only while the list is showing, so it runs once; clearing
	        		// the text later leaves the options on screen until the cancel button is
	        		// pressed.
	        		if(pick_location_list_container.getVisibility() == View.VISIBLE){
		        		pick_location_list_container.setVisibility(View.GONE);
		        		pick_location_progress_spinner.setVisibility(View.GONE);
		        		location_search_cancel_button.setVisibility(View.VISIBLE);
		        		location_search_options.setVisibility(View.VISIBLE);
	        		}
	        	}
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start,
	                int count, int after) {

	        }

	        @Override
	        public void afterTextChanged(Editable s) {
	        	
	        }
        });
		
		// Passes the raw typed text as selectedAddress, whereas GeoCodeDialogTask passes a Gson
		// JSON of a geocoded Address under the same key.
		search_by_address_row = (RelativeLayout) findViewById(R.id.search_by_address_row);
		search_by_address_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		Intent i = new Intent(mContext,PostAddLocationActivity.class);
        		Bundle extras = new Bundle();
        		extras.putBoolean("isAddressSearch", true);
        		extras.putString("selectedAddress",editTextPostPickLocationSearch.getText().toString());
        		i.putExtras(extras);
        		startActivityForResult(i, SUB_ACTIVITY_POST_CREATE_LOCATION);
            }
    	});
		
		search_by_name_row = (RelativeLayout) findViewById(R.id.search_by_name_row);
		search_by_name_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Same launch as the keyboard search action, except that the isAddressSearch extra
            	// is not set.
            	String searchQuery = editTextPostPickLocationSearch.getText().toString();
        		Intent i = new Intent(mContext, PostLocationSearchActivity.class);
        		Bundle extras = new Bundle();
        		extras.putString("searchQuery", searchQuery);
        		i.putExtras(extras);
        		startActivityForResult(i, SUB_ACTIVITY_POST_SET_LOCATION);
        		HidetheKeyboard();
            }
    	});
    	
    	// Builds section header rows. A recycled header view is reused, otherwise the header
    	// layout is inflated without a parent, and the caption given to addSection becomes its
    	// text.
    	sectionedAdapter = new SectionedAdapter() {
            protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
            	View view = convertView;
                if (convertView == null) {
                    view = getLayoutInflater().inflate(R.layout.pick_location_default_header, null);
                }
                TextView headerText = (TextView)view.findViewById(R.id.pick_location_text);
                headerText.setText(caption);
                return view;
            }
        };
        
		// Both tasks start before the adapter is set at the end of onCreate; their onPostExecute
		// runs later on the UI thread, so the adapter is attached by then. Neither task reads its
		// string arguments.
		mNearbyBuilder = new NearbyPlacesBuilder();
		mNearbyBuilder.execute("", "");
		
		mRecentBuilder = new RecentPlacesBuilder();
		mRecentBuilder.execute("", "");
		
		// Added before setListAdapter because older Android versions throw if addFooterView is
		// called after an adapter is set. The footer makes the list one row longer than the
		// adapter, and onListItemClick relies on that.
		mFoursquareFooter = getLayoutInflater().inflate(R.layout.foursquare_footer, null);
		getListView().addFooterView(mFoursquareFooter);
		
		setListAdapter(sectionedAdapter);
		
	}
	
	@Override
	public void onDestroy() {
    	super.onDestroy();
    	geoMagic.stop();
    }
    
	
	/**
	 * Restarting here also resumes location updates that NearbyPlacesBuilder turned off after its
	 * fix, for example when a sub-activity returns.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		geoMagic.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		geoMagic.stop();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
			// Both request codes are handled the same way.
			case SUB_ACTIVITY_POST_SET_LOCATION:
				// Reading PostLocation and writing it back leaves the string unchanged, so the
				// sub-activity's own intent becomes this activity's result. A cancelled result, or
				// one with no intent, keeps this screen open.
				if (resultCode == Activity.RESULT_OK && intent != null) {
					Bundle extras = intent.getExtras();
					String newLocation = extras.getString("PostLocation");
					extras.putString("PostLocation", newLocation);
					intent.putExtras(extras);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;
			case SUB_ACTIVITY_POST_CREATE_LOCATION:
				if (resultCode == Activity.RESULT_OK && intent != null) {
					Bundle extras = intent.getExtras();
					String newLocation = extras.getString("PostLocation");
					extras.putString("PostLocation", newLocation);
					intent.putExtras(extras);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;
		}
	}

	private void HidetheKeyboard() {
		// hiding keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editTextPostPickLocationSearch.getWindowToken(),
				0);
	}
	
	/**
	 * Returns null when the string does not parse as a JSON object, so any caller must check for
	 * null.
	 */
	public JSONObject ConvertLocationTOJSONObject(String stringOfLocation) {
        JSONObject convertedLocation= null;
        try {
            convertedLocation = new JSONObject(stringOfLocation);
        } catch (Exception e) {      
            e.printStackTrace();
        }
        return convertedLocation;
    }
	
	/**
	 * Geocodes the typed text in the background and lists the matches in a dialog. Choosing one
	 * opens PostAddLocationActivity with that Address as Gson JSON. onPostExecute works from
	 * addressList rather than from the Boolean, which doInBackground sets to true on every path.
	 */
	private class GeoCodeDialogTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog searchAddressProgressDialog;

		private LocationSearchResultAdapter locationResultAdapter;

		private List<Address> addressList;

		private String addressText = "No address found";

		private Geocoder geocoder;

		@Override
		protected void onPreExecute() {
			searchAddressProgressDialog = ProgressDialog
					.show(PostPickLocationActivity.this, "", "Finding Address...", true);
			searchAddressProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {

			geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
			try {

				String searchQuery = editTextPostPickLocationSearch.getText().toString();

				// Asks for at most 10 matches; any exception from the geocoder is only printed.
				addressList = geocoder.getFromLocationName(searchQuery, 10);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// A null addressList (the geocoder threw) is treated as an empty result.
				if (addressList == null || addressList.isEmpty()) {
					Toast.makeText(mContext, "Could not find that location, check the address and try again.",
							Toast.LENGTH_SHORT).show();
				} else {
					// The dialog is shown before its list has an adapter; the rows appear once
					// setAdapter runs at the end of this branch.
					AlertDialog.Builder searchResultDialogBuilder = new AlertDialog.Builder(
							mContext);

					LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View dialogView = inflater.inflate(R.layout.location_search_results_dialog, null);

					searchResultDialogBuilder
							.setView(dialogView)
							.setTitle("Choose a location")
							.setCancelable(true)
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											// clean up
											dialog.cancel();
										}
									});

					final AlertDialog searchResultDialog = searchResultDialogBuilder.create();
					searchResultDialog.show();

					// The dialog layout must contain a ListView with the platform id
					// android.R.id.list for this lookup to find it.
					ListView list = (ListView) dialogView.findViewById(android.R.id.list);

					if (!addressList.isEmpty()) {
						locationResultAdapter = new LocationSearchResultAdapter(addressList);
					}

					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> list, View view,
								int position, long id) {

							// getItemAtPosition reads through the list's adapter, so it returns
							// the Address shown in the tapped row.
							Address currentAddress = (Address) list
									.getItemAtPosition(position);

							searchResultDialog.dismiss();
							
				    		Intent i = new Intent(mContext,PostAddLocationActivity.class);
				    		Bundle extras = new Bundle();
				    		extras.putBoolean("isAddressSearch", true);
				    		Gson gson = new Gson();
				    		// Gson turns the Address's fields into a JSON string, so the whole
				    		// address can travel as a single Bundle string extra.
				    		String addressJObject = gson.toJson(currentAddress);
				    		extras.putString("selectedAddress",addressJObject);
				    		i.putExtras(extras);
				    		startActivityForResult(i, SUB_ACTIVITY_POST_CREATE_LOCATION);
						}

					});

					list.setAdapter(locationResultAdapter);
				}
				// The progress dialog is dismissed only after the toast or the results dialog has
				// been shown.
				searchAddressProgressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Waits for a device fix, asks the server for places near it, and parses the reply into
	 * nearbyLocationList. The outcome reaches onPostExecute through the Boolean result, and any
	 * message for the user through errorMessage.
	 */
	private class NearbyPlacesBuilder extends
			AsyncTask<String, Void, Boolean> {

		private Integer mStatusCode;		
		private String errorMessage;

		private HttpEntity respEntity;
		private HttpEntity respEntityRecent;
		
		@Override
		protected void onPreExecute() {
			// Both tasks show the same spinner here, and only the task that finishes last hides
			// it.
			mStatusCode = 0;
			pick_location_progress_spinner
					.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(String... query) {
			try{
				String currentLat = null;
				String currentLng = null;
				
				int locationCount = 0;
				try {
		
					// wait up to 15 seconds for a location fix
					while ((geoMagic.getBestLocation() == null)
							&& locationCount < 15) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						locationCount++;
					}
		
					// A started provider with no fix ends the task with the location message. When
					// the provider was never started and no fix arrived, the else branch still
					// dereferences getBestLocation() and throws; the catch below swallows that and
					// lat/lng stay null.
					if (geoMagic.isStarted()
							&& geoMagic.getBestLocation() == null) {
						throw new SolvizaException(
								"There was a problem getting your location. Please try again.");
					} else {
						currentLat = Double.toString(geoMagic
								.getBestLocation().getLatitude());
						currentLng = Double.toString(geoMagic
								.getBestLocation().getLongitude());
					}
		
				} catch (SolvizaException ex) {
					// Rethrown so that the outer catch records its message for the toast; every
					// other exception is only printed here.
					throw ex;
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// Stopping in finally turns location updates off whether or not a fix was
					// read.
					geoMagic.stop();
				}
				
				String authToken = mSolvizaApplication.getUserAuthToken();
		
				HttpClient httpClient = mSolvizaApplication.getHttpClient();
				
				HttpGet request = new HttpGet();
				// If the provider was never started and had no fix, currentLat and currentLng are
				// still null here and the request goes out with those parameters as they stand.
				Uri.Builder builder = new Uri.Builder().scheme(getString(R.string.base_scheme))
						.authority(getString(R.string.host))
						.path(getString(R.string.base_path)+ "/places/near")
						.appendQueryParameter("lat", currentLat)
						.appendQueryParameter("lng", currentLng)
						.appendQueryParameter("activityVerb", "")
						.appendQueryParameter("searchString", "")
						.appendQueryParameter("authToken", authToken);
				Uri uri = builder.build();
		
				request.setURI(new URI(uri.toString()));
		
				HttpResponse response = null;
				// Makes up to three attempts. Exceptions from execute are swallowed, and only a
				// null response after the third attempt becomes the connection message.
				Integer tries = 0;
				while (response == null && tries < 3) {
					try {
						response = httpClient.execute(request);
					} catch (Exception e) {
		
					}
					tries += 1;
				}
		
				if (response == null) {
					throw new SolvizaException("Sorry we had a problem with your connection - please try again.");
				}
		
				StatusLine status = response.getStatusLine();
		
				respEntity = response.getEntity();
				// Any status other than 200 skips parsing and falls through to return false with
				// no errorMessage, which gives the generic toast.
				if (status.getStatusCode() == 200) {
					String result = EntityUtils.toString(respEntity);
					// If any element lacks one of the keys, getString throws and this catch
					// returns false, so a single bad element discards the whole list. The finally
					// below still consumes the entity.
					try{
						nearbyLocationList = new ArrayList<PlaceModel>();
						
		                //Creating JSON Array
		                JSONObject jObject = new JSONObject(result);
		                JSONArray locationArray = jObject.getJSONArray("Data"); 
		
		                for (int i = 0; i < locationArray.length(); i++) {
		                	// getString turns a JSON null into the text "null", which
		                	// PostLocationAdapter later shows as empty.
		                	String Name = locationArray.getJSONObject(i).getString("Name");
	                		String StreetAddress =  locationArray.getJSONObject(i).getString("StreetAddress");
	                		String City =  locationArray.getJSONObject(i).getString("City");
	                		String State =  locationArray.getJSONObject(i).getString("State");
	                		String Country =  locationArray.getJSONObject(i).getString("Country");
	                		String Postcode =  locationArray.getJSONObject(i).getString("Postcode");
	                		String Lng =  locationArray.getJSONObject(i).getString("Lng");
	                		String Lat =  locationArray.getJSONObject(i).getString("Lat");
	                		String ThirdPartyPlaceId =  locationArray.getJSONObject(i).getString("ThirdPartyPlaceId");
	                		String Id =  locationArray.getJSONObject(i).getString("Id");
	                		PlaceModel location = new PlaceModel(Id, ThirdPartyPlaceId, Name, StreetAddress, City, State, Postcode, Country, Lat, Lng);
	                		nearbyLocationList.add(location); 
	                    }
		                // The section is added in onPostExecute, on the UI thread, since the
		                // adapter is already attached to the list.
		                return true;
					}catch(Exception e){
						return false;
					}
				}
			} catch (SolvizaException ex) {
				errorMessage = ex.getMessage();
			} catch (Exception ex) {
			} finally {
				// Runs on every way out of the try, including the returns inside it, so a body
				// already held in respEntity is consumed.
				if (respEntity != null) {
					try {
						respEntity.consumeContent();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			// Reached for non-200 statuses and for caught exceptions; only SolvizaException
			// carries a message to the user.
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Re-setting the adapter makes the list redraw with the new section.
				if (result) {
					// Unlike the recent section, this section is added even when the server
					// returned no places.
					sectionedAdapter.addSection("Nearby Locations", new PostLocationAdapter(nearbyLocationList));
					setListAdapter(sectionedAdapter);
				}
				else {
					
					CharSequence text = "There was a problem retrieving locations.";
					int duration = Toast.LENGTH_LONG;
					
					// errorMessage is only set from a SolvizaException: no location fix, or no
					// response after the retries.
					if (!SolvizaApplication.isNullOrBlank(errorMessage)) {
						text = errorMessage;
					}
			
					Toast toast = Toast.makeText(mContext, text, duration);
					toast.show();
				}
			} catch (Exception ex) {
				
				CharSequence text = "There was a problem retrieving locations.";
				int duration = Toast.LENGTH_LONG;
			
				Toast toast = Toast.makeText(mContext, text, duration);
				toast.show();
		
			} finally {
				// Whichever task finishes first hides the splash spinner and shows the list; the
				// smaller spinner waits for the other task.
				pick_location_progress_splash_spinner
						.setVisibility(View.GONE);
				// AsyncTask marks a task FINISHED only after its onPostExecute returns, and both
				// callbacks run on the UI thread, so the task that finishes later sees the earlier
				// one as not RUNNING and hides the spinner.
				if (mRecentBuilder.getStatus() != Status.RUNNING) {
					pick_location_progress_spinner
							.setVisibility(View.GONE);
				}
				getListView().setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Uses the same request, retry, parsing and cleanup steps as NearbyPlacesBuilder, but targets
	 * the logged-in user's recent places and does not wait for a location.
	 */
	private class RecentPlacesBuilder extends
			AsyncTask<String, Void, Boolean> {

		private Integer mStatusCode;		
		private String errorMessage;

		private HttpEntity respEntity;
		private HttpEntity respEntityRecent;
		
		@Override
		protected void onPreExecute() {
			mStatusCode = 0;
			pick_location_progress_spinner
					.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(String... query) {
			try{
				String authToken = mSolvizaApplication.getUserAuthToken();
		
				HttpClient httpClient = mSolvizaApplication.getHttpClient();
				
				String usersId = mSolvizaApplication.getLoggedInUserId();
				
				HttpGet request = new HttpGet();
				// The user id is placed in the path, so for id 42 the request goes to the base
				// path followed by /users/42/places/recent.
				Uri.Builder builder = new Uri.Builder().scheme(getString(R.string.base_scheme))
						.authority(getString(R.string.host))
						.path(getString(R.string.base_path)+ "/users/" + usersId + "/places/recent")
						.appendQueryParameter("authToken", authToken);
				Uri uri = builder.build();
		
				request.setURI(new URI(uri.toString()));
		
				HttpResponse response = null;
				Integer tries = 0;
				while (response == null && tries < 3) {
					try {
						response = httpClient.execute(request);
					} catch (Exception e) {
		
					}
					tries += 1;
				}
		
				if (response == null) {
					throw new SolvizaException("Sorry we had a problem with your connection - please try again.");
				}
		
				StatusLine status = response.getStatusLine();
		
				// This task keeps its body in respEntityRecent, and its finally consumes that
				// field.
				respEntityRecent = response.getEntity();
				if (status.getStatusCode() == 200) {
					String result = EntityUtils.toString(respEntityRecent);
					try{
						recentLocationList = new ArrayList<PlaceModel>();
						
		                //Creating JSON Array
		                JSONObject jObject = new JSONObject(result);
		                JSONArray locationArray = jObject.getJSONArray("Data"); 
		
		                for (int i = 0; i < locationArray.length(); i++) {
		                	String Name = locationArray.getJSONObject(i).getString("Name");
	                		String StreetAddress =  locationArray.getJSONObject(i).getString("StreetAddress");
	                		String City =  locationArray.getJSONObject(i).getString("City");
	                		String State =  locationArray.getJSONObject(i).getString("State");
	                		String Country =  locationArray.getJSONObject(i).getString("Country");
	                		String Postcode =  locationArray.getJSONObject(i).getString("Postcode");
	                		String Lng =  locationArray.getJSONObject(i).getString("Lng");
	                		String Lat =  locationArray.getJSONObject(i).getString("Lat");
	                		String ThirdPartyPlaceId =  locationArray.getJSONObject(i).getString("ThirdPartyPlaceId");
	                		String Id =  locationArray.getJSONObject(i).getString("Id");
	                		PlaceModel location = new PlaceModel(Id, ThirdPartyPlaceId, Name, StreetAddress, City, State, Postcode, Country, Lat, Lng);
	                		recentLocationList.add(location); 
	                    }
		                return true;
					}catch(Exception e){
						return false;
					}
				}
			} catch (SolvizaException ex) {
				errorMessage = ex.getMessage();
			} catch (Exception ex) {
			} finally {
				if (respEntityRecent != null) {
					try {
						respEntityRecent.consumeContent();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// An empty recent list adds no section, so no Recent Locations header appears;
					// setListAdapter still runs so the list refreshes.
					if (!recentLocationList.isEmpty()) {
						sectionedAdapter.addSection("Recent Locations", new PostLocationAdapter(recentLocationList));
					}
					setListAdapter(sectionedAdapter);
				} else {
					
					CharSequence text = "There was a problem retrieving locations.";
					int duration = Toast.LENGTH_LONG;
					
					if (!SolvizaApplication.isNullOrBlank(errorMessage)) {
						text = errorMessage;
					}
			
					Toast toast = Toast.makeText(mContext, text, duration);
					toast.show();
				}
			} catch (Exception ex) {
				
				CharSequence text = "There was a problem retrieving locations.";
				int duration = Toast.LENGTH_LONG;
			
				Toast toast = Toast.makeText(mContext, text, duration);
				toast.show();
		
			} finally {
				pick_location_progress_splash_spinner
						.setVisibility(View.GONE);
				if (mNearbyBuilder.getStatus() != Status.RUNNING) {
					pick_location_progress_spinner
							.setVisibility(View.GONE);
				}
				getListView().setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Casts the adapter item at the given position to PlaceModel; positions come straight from
	 * onListItemClick.
	 */
	private PlaceModel getModel(int position) {
	    return (PlaceModel) (getListAdapter().getItem(position));
	}
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// the last position is the footer
		if(position != sectionedAdapter.getCount()) {
			final PlaceModel selectedLocation = getModel(position);
			
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The search-results dialog layout is reused as the confirmation dialog's view, and
			// the place name is shown as the message.
			View dialogView = inflater.inflate(R.layout.location_search_results_dialog, null);
		
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Confirm location").setView(dialogView)
					.setMessage(selectedLocation.getName())
					.setCancelable(true)
					.setPositiveButton("Submit",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// The place travels as a JSON string under PostLocation, the same
								// key that onActivityResult forwards from sub-activities. The
								// intent names PlanActivity, but setResult returns it to whichever
								// activity started this one.
								String locationResult = selectedLocation.ConvertLocationToJSONString();
								Intent i = new Intent(PostPickLocationActivity.this,PlanActivity.class);
								Bundle extras = new Bundle();
								extras.putString("PostLocation", locationResult);
								i.putExtras(extras);
								setResult(Activity.RESULT_OK, i);
								finish();
							}
					})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// clean up
									dialog.cancel();
								}
							});
			builder.create().show();
		}
	}
	
	/**
	 * Shows each PlaceModel as a name line and an address line, reusing recycled row views through
	 * the wrapper kept in each row's tag.
	 */
	private class PostLocationAdapter extends ArrayAdapter<PlaceModel> {
		
		PostLocationAdapter(ArrayList<PlaceModel> locationSearchList) {
			super(PostPickLocationActivity.this, R.layout.post_pick_location_row,
					locationSearchList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			postLocationModel = getItem(position);
			View row = convertView;
			PostLocationViewWrapper wrapper;
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.post_pick_location_row, parent, false);
				wrapper = new PostLocationViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (PostLocationViewWrapper) row.getTag();
			}

			String cleanStreet;
			String cleanCity;
			String cleanState;
			String cleanPostcode;
	
			// A field that equals the text null after trimming is shown as empty; other values are
			// shown untrimmed. For street 1 Main St, city null, state CA and postcode 94000,
			// fullAddress becomes "1 Main St , CA 94000".
			if (postLocationModel.getStreetAddress().trim().equals("null")) {
				cleanStreet = "";
			} else {
				cleanStreet = postLocationModel.getStreetAddress();
			}
	
			if (postLocationModel.getCity().trim().equals("null")) {
				cleanCity = "";
			} else {
				cleanCity = postLocationModel.getCity();
			}
	
			if (postLocationModel.getState().trim().equals("null")) {
				cleanState = "";
			} else {
				cleanState = postLocationModel.getState();
			}
	
			if (postLocationModel.getPostcode().trim().equals("null")) {
				cleanPostcode = "";
			} else {
				cleanPostcode = postLocationModel.getPostcode();
			}
	
	
			String fullAddress =  cleanStreet + " " + cleanCity + ", " + cleanState + " " + cleanPostcode;
	
			wrapper.getLocationName().setText(postLocationModel.getName());
			wrapper.getLocationAddress().setText(fullAddress);
		
			return row;
		}
	}
	
	/**
	 * Looks up each row's two TextViews on first use and caches them, so recycled rows skip
	 * findViewById.
	 */
	private class PostLocationViewWrapper {

		View base;
		TextView Name = null;
		TextView StreetAddress = null;
		

		PostLocationViewWrapper(View base) {
			this.base = base;
		}

		TextView getLocationName() {
			if (Name == null) {
				Name = (TextView) base.findViewById(R.id.TextViewPostLocationName);
			}
			return (Name);
		}
		
		TextView getLocationAddress() {
			if (StreetAddress == null) {
				StreetAddress = (TextView) base.findViewById(R.id.TextViewPostLocationAddress);
			}
			return (StreetAddress);
		}		
	}
	
	private class LocationSearchResultAdapter extends ArrayAdapter<Address> {
		LocationSearchResultAdapter(List<Address> address) {
			super(mContext, R.layout.location_search_results_row,
					address);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Address address = getItem(position);
			View row = convertView;
			LocationAddressResultViewWrapper wrapper;
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.location_search_results_row,
						parent, false);
				wrapper = new LocationAddressResultViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (LocationAddressResultViewWrapper) row.getTag();
			}

			String locationAddress;
			String postCode;
			
			if (address.getAddressLine(0) == null) {
				locationAddress = "";
			} else {
				locationAddress = address.getAddressLine(0);
			}

			postCode = address.getAddressLine(1) == null ? ""
					: address.getAddressLine(1);

			locationAddress = locationAddress + " " + postCode;

			wrapper.getName().setText(locationAddress);

			return row;
		}
	}
	
	/**
	 * Caches the single TextView of a geocoder result row on its first lookup, like
	 * PostLocationViewWrapper does for place rows.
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
			return (locationName);
		}
	}
}
