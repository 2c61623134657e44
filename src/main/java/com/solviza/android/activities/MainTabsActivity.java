/*
 * Builds the app's main four-tab screen, keeps the activity tab's badge in step with the
 * application's count, and sends the device location to the server on request. onCreate reads the
 * stored badge count once, and afterwards BadgeUpdateReceiver changes the same badge view whenever
 * a BADGE_UPDATE broadcast arrives. A child screen calls refreshLoc with a started GeoMagic.
 * UpdateLocTask then waits on a background thread for a usable fix, stops GeoMagic, posts the
 * latitude and longitude, and on success fires the caller's listener back on the UI thread.
 */
package com.solviza.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.net.GeoMagic;
import com.solviza.android.services.SolvizaLocationService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainTabsActivity extends SolvizaTabActivity {
	private static final int DIALOG_SOLVIZA_REDIRECT = 0;

	
	/**
	 * Broadcast action that carries a "BadgeCount" int extra. The receiver is only registered
	 * while this activity exists, between onCreate and onDestroy.
	 */
	public static final String BADGE_UPDATE = "com.solviza.android.activities.maintab.activity.update";

	Context context;
	boolean fromSplash = false;
	boolean fromSignup = false;
	SolvizaApplication solvizaApplication;
	SolvizaLocationService locService;
	GeoMagic mGeoMagic;
	
	private TextView mActivityBadge;
	/**
	 * Read when the task finishes rather than when it starts, so the callback most recently given
	 * to refreshLoc is the one fired.
	 */
	private UpdateLocListener mUpdateLocListener;
	
	private BadgeUpdateReceiver mBadgeUpdateReceiver = new BadgeUpdateReceiver();

	/**
	 * Inflates a tab indicator holding a label and icon. The layout also holds a tab_badge view,
	 * which onCreate looks up only for the activity tab.
	 */
	private static View createTabView(final Context context, final String text,
			final Drawable image) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.tabs_background_icons, null);
		TextView tv = (TextView) view.findViewById(R.id.tab_text);
		tv.setText(text);
		ImageView iv = (ImageView) view.findViewById(R.id.tab_icon);
		iv.setImageDrawable(image);
		return view;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Custom title features must be requested before setContentView, and setFeatureInt can
		// only apply the title layout after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
				
		setContentView(R.layout.main_tabs_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		
		if (this.getResources().getBoolean(R.bool.hide_title_app_name)) {
			findViewById(R.id.activity_title_header_textview).setVisibility(View.GONE);
		}
		
		context = this.getApplicationContext();
		solvizaApplication = getSolvizaApplication();

		final Resources res = getResources();
		final TabHost tabHost = getTabHost(); // The activity TabHost
		tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider_black);
		TabHost.TabSpec spec;
		Intent intent;

		// fromSplash is forwarded only to the plans tab's intent. No other tab receives either
		// flag.
		fromSignup = getIntent().getBooleanExtra("FromSignup", false);
		fromSplash = getIntent().getBooleanExtra("FromSplash", false);

		// Create an Intent to launch an Activity for the tab (to be reused)
		final View tabviewPlans = createTabView(tabHost.getContext(),
				getResources().getString(R.string.tab_title_plans),
				res.getDrawable(R.drawable.ic_doingit));
		intent = new Intent().setClass(this, PlansActivity.class);
		if (fromSplash)
			intent.putExtra("FromSplash", true);

		spec = tabHost
				.newTabSpec("plans")
				.setIndicator(tabviewPlans)
				.setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		final View tabviewHistory = createTabView(tabHost.getContext(),
				getResources().getString(R.string.tab_title_activity),
				res.getDrawable(R.drawable.ic_tab_activity));
		// A count of zero or less hides the badge instead of showing "0". The receiver applies the
		// same rule.
		mActivityBadge = (TextView) tabviewHistory.findViewById(R.id.tab_badge);
		int badgeCount = solvizaApplication.getActivityBadgeCount();
		if (badgeCount > 0) {
			mActivityBadge.setText(String.valueOf(badgeCount));
			mActivityBadge.setVisibility(View.VISIBLE);
		} else {
			mActivityBadge.setVisibility(View.GONE);
		}
		
		intent = new Intent().setClass(this, UserActivityActivity.class);

		spec = tabHost
				.newTabSpec("history")
				.setIndicator(tabviewHistory)
				.setContent(intent);
		tabHost.addTab(spec);

		final View tabviewGroups = createTabView(tabHost.getContext(),
				getResources().getString(R.string.tab_title_groups),
				res.getDrawable(R.drawable.ic_groups));
		intent = new Intent().setClass(this, GroupActivity.class);

		spec = tabHost
				.newTabSpec("groups")
				.setIndicator(tabviewGroups)
				.setContent(intent);
		tabHost.addTab(spec);

		final View tabviewMore = createTabView(tabHost.getContext(),
				getResources().getString(R.string.tab_title_more),
				res.getDrawable(R.drawable.ic_more));
		intent = new Intent().setClass(this, Settings.class);
		spec = tabHost.newTabSpec("more").setIndicator(tabviewMore)
				.setContent(intent);
		tabHost.addTab(spec);

		// Index 0 is the plans tab, the first one added, so the screen always opens on it.
		tabHost.setCurrentTab(0);

		IntentFilter filter = new IntentFilter(BADGE_UPDATE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Paired with unregisterReceiver in onDestroy. Without that call the registration would
		// leak once the activity is destroyed.
		registerReceiver(mBadgeUpdateReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBadgeUpdateReceiver);
	}
	
	/**
	 * Does nothing when geoMagic has not been started, and in that case the callback is never
	 * fired. The task itself stops geoMagic when it finishes polling, so each call needs a freshly
	 * started instance.
	 */
	public void refreshLoc(UpdateLocListener callback, GeoMagic geoMagic) {
		if (geoMagic.isStarted()) {
			mGeoMagic = geoMagic;
			UpdateLocTask locTask = new UpdateLocTask();
			mUpdateLocListener = callback;
			locTask.execute();
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inner class so it can update mActivityBadge directly. A missing extra reads as 0 and hides
	 * the badge.
	 */
	private class BadgeUpdateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BADGE_UPDATE)) {
				int count = intent.getIntExtra("BadgeCount", 0);
				if (count > 0) {
					mActivityBadge.setText(String.valueOf(count));
					mActivityBadge.setVisibility(View.VISIBLE);
				} else {
					mActivityBadge.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;
		final AlertDialog.Builder b;
		switch (id) {
		// The button labels are swapped against their roles: the positive "Not now" button only
		// cancels, and the negative "Ok" button opens the store listing through ACTION_VIEW.
		case DIALOG_SOLVIZA_REDIRECT: {
			b = new AlertDialog.Builder(this);
			b.setTitle("Download solviza");
			b.setMessage("Take the pain out of making\nplans with friends. Download\nour FREE app now.")
					.setCancelable(true)
					.setPositiveButton("Not now",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									dialog.cancel();
								}
							})
					.setNegativeButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									final Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setData(Uri
											.parse("market://details?id=com.solviza.android"));
									startActivity(intent);
								}
							});
			dialog = b.create();
			return dialog;
		}
		}

		// Any id other than DIALOG_SOLVIZA_REDIRECT returns null, so no dialog is shown.
		return null;
	}
	
	interface UpdateLocListener {
		public void fire();
	}
	
	/**
	 * Yields true only when a fix was found and the server answered 200. onPostExecute uses that
	 * result to decide whether to fire the listener.
	 */
	private class UpdateLocTask extends AsyncTask<Void, Void, Boolean> {
		private int mStatusCode;
		/**
		 * Held in a field so the outer finally can consume the response body on every exit path
		 * after the request runs.
		 */
		private HttpEntity entity;
		private String currentLat;
		private String currentLng;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ok = true;
			try {
				HttpClient httpClient = solvizaApplication.getHttpClient();
				String userId = solvizaApplication.getLoggedInUserId();
				String userAuthToken = solvizaApplication.getUserAuthToken();
				
				currentLat = null;
				currentLng = null;
				
				HttpPost request = new HttpPost();
				Uri uri = new Uri.Builder()
						.scheme(getString(R.string.base_scheme))
						.authority(getString(R.string.host))
						.appendQueryParameter("authToken", userAuthToken)
						.path(getString(R.string.base_path) + "/users/"
								+ userId + "/location").build();
				request.setURI(new URI(uri.toString()));

				List<NameValuePair> nVPair = new ArrayList<NameValuePair>(1);
				try {
					int count = 0;
					try {
						// Poll once a second: up to ~30 s while there is no fix at all,
						// up to ~15 s while the fix is not accurate to within 1 km
						while (((mGeoMagic.getBestLocation() == null && count <= 30)
								|| count <= 15)
								&& (mGeoMagic.getBestLocation() == null
										|| !mGeoMagic.getBestLocation()
												.hasAccuracy() || !(mGeoMagic
										.getBestLocation().getAccuracy() < 1000.0f))) {
							Thread.sleep(1000);
							count++;
						}
						if (mGeoMagic.isStarted()
								&& mGeoMagic.getBestLocation() != null) {
							currentLat = Double.toString(mGeoMagic.getBestLocation().getLatitude());
							currentLng = Double.toString(mGeoMagic.getBestLocation().getLongitude());							
						} else {
							// Returning here still runs the finally below, so GeoMagic is stopped
							// on every path.
							return false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} finally {
					mGeoMagic.stop();
				}
				
				// Also catches an exception thrown during polling, which leaves both coordinates
				// null.
				if (currentLat == null || currentLng == null) {
					return false;
				}
				nVPair.add(new BasicNameValuePair("lat", currentLat));
				nVPair.add(new BasicNameValuePair("lng", currentLng));
				// Form-encoded body in UTF-8 with exactly two fields, "lat" and "lng", each the
				// Double.toString text of the coordinate.
				request.setEntity(new UrlEncodedFormEntity(nVPair, HTTP.UTF_8));
				
				HttpResponse response;
				try {
					response = httpClient.execute(request);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				mStatusCode = response.getStatusLine().getStatusCode();
				entity = response.getEntity();
				// Get response
				if (mStatusCode == HttpStatus.SC_OK) {
					ok = true;
				} else {
					// Any status other than 200 makes the result false. A body that is not JSON,
					// or that lacks "ErrorMessage", throws and reaches the same result through the
					// catch below.
					String jsonString = EntityUtils.toString(response.getEntity());
					JSONObject jsonObj = new JSONObject(jsonString);
					String errorMsg = jsonObj.getString("ErrorMessage");
					ok = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ok = false;
			} finally {
				if (entity != null) {
		            try {
		                entity.consumeContent();
		            } catch (Exception e) {
						e.printStackTrace();
		            }
		        }
			}
			
			return ok;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Fires the listener only on success, then clears it so one callback runs at most
			// once. On failure it stays set until the next refreshLoc replaces it.
			if (result) {
				if (mUpdateLocListener != null) {
					mUpdateLocListener.fire();
					mUpdateLocListener = null;				
				}
			}
		}
	}
}
