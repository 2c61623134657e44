/*
 * A preference screen that keeps a "show all helpers" checkbox in step with the application object
 * and opens the message center from a feedback entry, logging both choices as analytics events.
 * onCreate loads the preference XML, claims analytics setup if no activity has done it, and wires
 * the feedback click. onStart and onStop keep the application's active-activity counter and the
 * analytics session in step. The checkbox change listener is attached in onResume and removed in
 * onPause, so it only acts while the screen is in the foreground.
 */
package com.solviza.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageView;

import com.apptentive.android.sdk.Apptentive;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

/**
 * Settings {@link PreferenceActivity} for viewing and editing the application preferences.
 */
public class Settings extends PreferenceActivity{

	/**
	 * Shared application state read by every callback: the analytics owner class name, the
	 * active-activity counter and the helpers flag.
	 */
	private SolvizaApplication solvizaApplication;
	private Handler mHandler;

	private CheckBoxPreference showAllHelpers;
	
	/**
	 * True only when launched with the from_notification extra and not recreated; a non-null
	 * savedInstanceState means recreation, for example after rotation.
	 */
	private boolean mFromNotification = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		//Add preferences from the Res XML Files to Preference Activity.
		addPreferencesFromResource(R.layout.settings);
		final Preference button = findPreference("feedback_settings");
		
		//get the application
		solvizaApplication = (SolvizaApplication) getApplication();
        // A null owner name means no activity has started analytics yet, so this one starts it and
        // records its own class name as the owner.
        if (solvizaApplication.getCountlyContextClassName() == null) {
			Countly.sharedInstance().init(this, "https://cloud.count.ly", 
					this.getString(R.string.countly_api_key_planchat), this.getString(R.string.countly_api_key_app));
			solvizaApplication.setCountlyContextClassName(this.getClass().getName());
		}

		//Feedback logs the selection and opens the message center.
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Map<String, String> seg = new HashMap<String, String>();
				seg.put(solvizaApplication.getString(R.string.seg_title), (String) preference.getTitle());
				Countly.sharedInstance().recordEvent(solvizaApplication.getString(R.string.key_more_select), seg, 1);
				Apptentive.showMessageCenter(Settings.this);
				return true;
			}
		});

		showAllHelpers = (CheckBoxPreference) findPreference("show_helpers");
		
		mFromNotification = getIntent().getBooleanExtra("from_notification",false) && (savedInstanceState==null);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The owner name is cleared only when it matches this class, so a screen that never
		// started analytics does not release it.
		if ((solvizaApplication.getCountlyContextClassName() != null) && 
			solvizaApplication.getCountlyContextClassName().equals(this.getClass().getName())) {
			solvizaApplication.setCountlyContextClassName(null);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// These lookups run through the parent activity, so this screen expects to be hosted
		// inside one.
		ImageView mapIcon = (ImageView) getParent().findViewById(R.id.title_action_icon);
		mapIcon.setVisibility(View.GONE);
		
		View mainHr = getParent().findViewById(R.id.main_tabs_hr);
		mainHr.setVisibility(View.GONE);

		//Load and set proper preferences.
		showAllHelpers.setChecked(solvizaApplication.getShowAllHelpers());

		showAllHelpers.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning false rejects a non-Boolean value and leaves the checkbox unchanged;
				// returning true accepts the change.
				if (newValue instanceof Boolean) {
					boolean toChange = ((Boolean)newValue).booleanValue();
					solvizaApplication.setShowAllHelpers(toChange);
					// Only switching the setting on is logged and resets the helpers; switching it
					// off just stores false.
					if (toChange) {
						// log setting was turned on
						Map<String, String> seg = new HashMap<String, String>();
						seg.put(solvizaApplication.getString(R.string.seg_title), (String) preference.getTitle());
						Countly.sharedInstance().recordEvent(solvizaApplication.getString(R.string.key_more_select), seg, 1);
						solvizaApplication.resetShowHelpers();
					}
					return true;
				}
				return false;
			}
		});
	}//end onResume

	@Override
	protected void onPause(){
		super.onPause();
		showAllHelpers.setOnPreferenceChangeListener(null);
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		// This repeats the onCreate check, so analytics is set up again if the earlier owner was
		// destroyed and cleared its name.
		if (solvizaApplication.getCountlyContextClassName() == null) {
			Countly.sharedInstance().init(this, "https://cloud.count.ly", 
					this.getString(R.string.countly_api_key_planchat), this.getString(R.string.countly_api_key_app));
			solvizaApplication.setCountlyContextClassName(this.getClass().getName());
		}
		
		// log first activity as application start
		if (solvizaApplication.getActiveActivities() == 0) {
			Map<String, String> seg = new HashMap<String, String>();
			seg.put(solvizaApplication.getString(R.string.seg_notification), mFromNotification ? "yes" : "no");
			try {
				Countly.sharedInstance().recordEvent(solvizaApplication.getString(R.string.key_start), seg, 1);
			} catch (Exception e) {
				// ignore
			}
		}
		solvizaApplication.addActiveActivity();
        Countly.sharedInstance().onStart();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		// This decrement pairs with addActiveActivity in onStart, so once all activities stop the
		// counter returns to 0 and the next start is logged again.
		solvizaApplication.removeActiveActivity();
        Countly.sharedInstance().onStop();
	}

}
