/*
 * Shows where a post is located on a map, with a marker for its place or, when it has none, a view
 * centred on the device's own position. onCreate draws a first marker from the post JSON passed in
 * the intent and then starts ActivityDetailBuilder. That task fetches the post from the server in
 * the background, stores its place in the shared placeModel field, and its onPostExecute swaps the
 * marker for the server's version. The task runs again on every onRestart, so the map is refreshed
 * when the user comes back. onResume, onPause and onDestroy switch location updates on and off.
 */
package com.solviza.android.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.solviza.android.Extras.PlaceModel;
import com.solviza.android.Extras.PostModel;
import com.solviza.android.Extras.SolvizaItemizedOverlay;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;

import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailsWhereActivity extends SolvizaMapActivity {
	/**
	 * Holds the place marker; onPostExecute replaces this instance, so the old one must be removed
	 * from mapOverlays before the field is reassigned.
	 */
	private SolvizaItemizedOverlay itemizedOverlays;
	private MapController mapController;
	private MapView mapView;
	private MyLocationOverlay myLocOverlay;
	private List<Overlay> mapOverlays;
	private String postId;
	private SolvizaApplication mSolvizaApplication;
	private Context mContext;
	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute; onPreExecute
	 * resets it to null at the start of each run.
	 */
	private PlaceModel placeModel = null;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// myLocOverlay is only created in onCreate, so these lifecycle callbacks rely on onCreate
		// having run first.
		myLocOverlay.disableMyLocation();
	}

	@Override
	public void onPause() {
		super.onPause();
		myLocOverlay.disableMyLocation();
	}

	@Override
	public void onResume() {
		super.onResume();
		myLocOverlay.enableMyLocation();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Refetches the post so a place changed while the activity was stopped is shown.
		new ActivityDetailBuilder().execute();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_activity_details_where_activity);

		Bundle extras = getIntent().getExtras();
		// No null check is made: the intent must carry extras, and "PostId" becomes the last path
		// segment of the server request.
		postId = extras.getString("PostId");
		
		mSolvizaApplication = (SolvizaApplication) getApplication();
		mContext = this;
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		
		// getOverlays returns the list the map draws from, so adding to or removing from
		// mapOverlays changes what is shown.
		mapOverlays = mapView.getOverlays();
		// Remove all existing overlays.
		if (!mapOverlays.isEmpty()) {
			mapOverlays.clear();
			mapView.invalidate();
		}
		Drawable drawable = mContext.getResources().getDrawable(R.drawable.map_marker);
		itemizedOverlays = new SolvizaItemizedOverlay(drawable, mContext);
		myLocOverlay = new MyLocationOverlay(mContext, mapView);
		myLocOverlay.enableMyLocation();
		myLocOverlay.enableCompass();

		mapOverlays.add(myLocOverlay);
		mapController.setZoom(15);
		
		// get the intent data
		PostModel post = null;
		try {
			// A malformed "Post" string is only logged; post stays null and the map falls back to
			// following the location fix.
			if(extras.containsKey("Post"))
				post = new PostModel(new JSONObject(extras.getString("Post")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PlaceModel place = null;
		if (post != null) {
			place = post.getPlace();
		}
		if (place == null) {
			// With no place to show, the map centres on the device once the first location fix
			// arrives.
			myLocOverlay.runOnFirstFix(new Runnable() {
				public void run() {
					mapController.animateTo(myLocOverlay.getMyLocation());
				}
			});
		}
		else {
			// Populate the itemizedOverlay
			Double currentLat = Double.parseDouble(place.getLat());
			Double currentLng = Double.parseDouble(place.getLng());

			// add marker to place lat and long
			GeoPoint point = new GeoPoint((int) (currentLat * 1E6), (int) (currentLng * 1E6));
			// Fields holding the text "null" are shown as empty, so a city of "null" and a state
			// of "CA" give ", CA " on that line.
			String name = (place.getName().equals("null"))? "":place.getName().trim();
			String streetAddress = (place.getStreetAddress() == null || place.getStreetAddress().equals("null"))? "":place.getStreetAddress().trim();
			String city = (place.getCity() == null || place.getCity().equals("null"))? "":place.getCity().trim();
			String state = (place.getState() == null || place.getState().equals("null"))? "":place.getState().trim();
			String postcode = (place.getPostcode() == null || place.getPostcode().equals("null"))? "":place.getPostcode().trim();
			// The snippet puts the name, a blank line, the street address with a trailing comma,
			// then "city, state postcode".
			OverlayItem overlayitem = new OverlayItem(point, "Location", name+"\n\n"+streetAddress+",\n"+city+", "+state+" "+postcode);
			itemizedOverlays.addOverlay(overlayitem);
			mapOverlays.add(itemizedOverlays);
			mapController.animateTo(point);
		}
		// Runs even when a marker was already drawn from the intent; a successful fetch replaces
		// that marker.
		new ActivityDetailBuilder().execute();
	}
	
	protected class ActivityDetailBuilder extends AsyncTask<String, Void, Boolean> {
		private Integer mStatusCode;
		private HttpEntity respEntity;
		private String message;

		@Override
		protected void onPreExecute() {
			// Reset so that a run which never gets a response does not keep a status code or a
			// place from an earlier run.
			mStatusCode = 0;
			placeModel = null;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {

				// The token travels as the authToken query parameter rather than a header.
				String authToken = mSolvizaApplication.getUserAuthToken();
				
				HttpClient httpClient = mSolvizaApplication.getHttpClient();
				HttpGet request = new HttpGet();
				
				Uri uri = new Uri.Builder()
					.scheme(getString(R.string.base_scheme))
					.authority(getString(R.string.host))
					.path(getString(R.string.base_path) + "/posts/" + postId)
					.appendQueryParameter("authToken", authToken)
					.build();

				request.setURI(new URI(uri.toString()));
				HttpResponse response = null;
				int attempts = 0;
				// Up to three attempts, with each exception discarded; for example fail, fail,
				// succeed leaves response set after the third try.
				while ((response == null) && (attempts < 3)) {
					try {
						response = httpClient.execute(request);
					} catch (Exception e) {
					}
					attempts++;
				}

				// After three failures the thrown exception is caught below and the task returns
				// false.
				if (response == null) {
					message = "There was a problem with your connection. Please try again.";
					throw new SolvizaException(message);
				}

				mStatusCode = response.getStatusLine().getStatusCode();
				respEntity = response.getEntity();

				// The body is parsed whatever the status code is.
				String result = EntityUtils.toString(respEntity);
				try {
					JSONObject jObject = new JSONObject(result);
					// A body without a "Data" object throws here, and the task returns false.
					JSONObject detailObject = jObject.getJSONObject("Data");
					
					// A JSON null or absent Place leaves placeModel null, so a result of true
					// does not by itself mean a marker will be drawn.
					if (!detailObject.isNull("Place")) {
						JSONObject placeObject = detailObject.getJSONObject("Place");
						// getString throws if any of these keys is absent, so the whole place is
						// dropped and the result is false.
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
						placeModel = new PlaceModel(PlaceId, ThirdPartyPlaceId, Name, StreetAddress, City, State, Postcode, Country, Lat, Lng);

					}

				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			} catch (SolvizaException e) {
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
			    // Runs on every exit path, including the early returns, so the response content is
			    // consumed before the shared client is reused.
			    if (respEntity != null) {
			        try { respEntity.consumeContent(); } catch (Exception e) { e.printStackTrace();}
			    }
			}

			// Only reached when a response was received and its "Data" object parsed.
			return true;
		}

		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// The marker drawn by onCreate or an earlier run is taken off the map first, so
					// only the place the server now holds is shown, once.
					mapOverlays.remove(itemizedOverlays);
					// A fresh overlay starts empty, so an earlier marker is never duplicated.
					itemizedOverlays = new SolvizaItemizedOverlay(mContext.getResources().getDrawable(R.drawable.map_marker), mContext);
					if (placeModel == null) {
						// The new overlay is not added to the map here, so only the device
						// position remains visible.
						myLocOverlay.runOnFirstFix(new Runnable() {
							public void run() {
								mapController.animateTo(myLocOverlay.getMyLocation());
							}
						});
					}
					else {
						// Populate the itemizedOverlay
						Double currentLat = Double.parseDouble(placeModel.getLat());
						Double currentLng = Double.parseDouble(placeModel.getLng());

						// add marker to place lat and long
						GeoPoint point = new GeoPoint((int) (currentLat * 1E6), (int) (currentLng * 1E6));
						// Unlike onCreate there are no null checks, since these values come from
						// getString.
						String name = (placeModel.getName().equals("null"))? "":placeModel.getName().trim();
						String streetAddress = (placeModel.getStreetAddress().equals("null"))? "":placeModel.getStreetAddress().trim();
						String city = (placeModel.getCity().equals("null"))? "":placeModel.getCity().trim();
						String state = (placeModel.getState().equals("null"))? "":placeModel.getState().trim();
						String postcode = (placeModel.getPostcode().equals("null"))? "":placeModel.getPostcode().trim();
						OverlayItem overlayitem = new OverlayItem(point, "Location", name+"\n\n"+streetAddress+",\n"+city+", "+state+" "+postcode);
						itemizedOverlays.addOverlay(overlayitem);
						mapOverlays.add(itemizedOverlays);
						mapController.animateTo(point);
					}
				}
				else {
					// On failure the overlay is not removed, so a marker drawn by onCreate stays
					// on the map.
					myLocOverlay.runOnFirstFix(new Runnable() {
						public void run() {
							mapController.animateTo(myLocOverlay.getMyLocation());
						}
					});
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
}
