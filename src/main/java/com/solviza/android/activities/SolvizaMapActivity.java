package com.solviza.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.apptentive.android.sdk.Apptentive;
import com.google.android.maps.MapActivity;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

/**
 * Subclass of the standard {@link com.google.android.maps.MapActivity}. 
 * <p>
 * Handles analytics session lifecycle, screen on/off broadcast registration
 * and a shared progress dialog for map screens.
 */
public class SolvizaMapActivity extends MapActivity {

	private ProgressDialog mProgressDialog;
	private BroadcastReceiver mPowerKeyReceiver = null;
    private SolvizaApplication solvizaApplication;

	private boolean mFromNotification = false;

	private void registerLockBroadcastReceiver(){
	    final IntentFilter lockFilter = new IntentFilter();
	    lockFilter.addAction(Intent.ACTION_SCREEN_ON);
	    lockFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// Rebuilt and registered on the application context in every onStart; onStop must
		// unregister it or duplicate receivers will double the Countly calls.
		mPowerKeyReceiver = new BroadcastReceiver() {
	        public void onReceive(Context context, Intent intent){
	            String strAction = intent.getAction();
	            try{
	                // Screen off ends the Countly session and screen on resumes it, and exceptions
	                // are dropped so a broadcast cannot crash the app.
	                if(strAction.equals(Intent.ACTION_SCREEN_OFF)){
	                    Countly.sharedInstance().onStop();
	                }
	                else if (strAction.equals(Intent.ACTION_SCREEN_ON)){
	                    Countly.sharedInstance().onStart();
	                }
	            }
	            catch(Exception e){
	            }
	        }
	    };
	    getApplicationContext().registerReceiver(mPowerKeyReceiver, lockFilter);
	}
	
	private void unregisterLockReceiver(){
		//on older platforms unregister directly and clear the receiver
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR){
			try {
				getApplicationContext().unregisterReceiver(mPowerKeyReceiver);
			} catch(IllegalArgumentException iae){
				//receiver was not registered
				mPowerKeyReceiver = null;
			}
		}
		else {
			getApplicationContext().unregisterReceiver(mPowerKeyReceiver);
			mPowerKeyReceiver = null;
		}
	}
	
	/**
	 * Required by MapActivity; this screen reports that it displays no route.
	 */
	protected boolean isRouteDisplayed() { return false; }
	
	/**
	 * Assumes showProgressDialog has already run, otherwise mProgressDialog is null; an
	 * IllegalArgumentException from a detached window is ignored.
	 */
	protected void dismissProgressDialog() {
		try {
			mProgressDialog.dismiss();
		} catch (IllegalArgumentException iae){
			//nothing needs to be done
		}
	}
	
	/**
	 * getSolvizaApplication - Return the global application. 
	 */
	protected SolvizaApplication getSolvizaApplication(){
		solvizaApplication = (SolvizaApplication) getApplication();
		return solvizaApplication;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		solvizaApplication = (SolvizaApplication) getApplication();
        // The first activity to find no owner initializes Countly and stores its class name as
        // owner.
        if (solvizaApplication.getCountlyContextClassName() == null) {
			Countly.sharedInstance().init(this, "https://cloud.count.ly", 
					this.getString(R.string.countly_api_key_planchat), this.getString(R.string.countly_api_key_app));
			solvizaApplication.setCountlyContextClassName(this.getClass().getName());
		}
		// True only on a fresh launch from a notification; recreation from saved state reports
		// "no".
		mFromNotification = getIntent().getBooleanExtra("from_notification",false) && (savedInstanceState==null);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Only the owner clears the name, so the next activity to start will initialize Countly
		// again.
		if ((solvizaApplication.getCountlyContextClassName() != null) && 
			solvizaApplication.getCountlyContextClassName().equals(this.getClass().getName())) {
			solvizaApplication.setCountlyContextClassName(null);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// super is not called, so no instance state is saved
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		if (solvizaApplication.getCountlyContextClassName() == null) {
			Countly.sharedInstance().init(this, "https://cloud.count.ly", 
					this.getString(R.string.countly_api_key_planchat), this.getString(R.string.countly_api_key_app));
			solvizaApplication.setCountlyContextClassName(this.getClass().getName());
		}
		
		// log first activity as application start
		if (solvizaApplication.getActiveActivities() == 0) {
			Map<String, String> seg = new HashMap<String, String>();
			seg.put(solvizaApplication.getString(R.string.seg_notification), mFromNotification ? "yes" : "no");
			logEvent(solvizaApplication.getString(R.string.key_start), seg);
		}
		// Balanced by removeActiveActivity in onStop; the count must go up after the zero check.
		solvizaApplication.addActiveActivity();
		
        Countly.sharedInstance().onStart();
        
        registerLockBroadcastReceiver();
        
        Apptentive.onStart(this);
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		solvizaApplication.removeActiveActivity();
        Countly.sharedInstance().onStop();
        
        unregisterLockReceiver();
        
        Apptentive.onStop(this);
	}
	
	/**
	 * showProgressDialog - Creates and displays a generic progress dialog for any background activities prohibiting user interaction for its duration.
	 * Cancelling the dialog finishes the activity.
	 * 
	 * @param Title dialog title
	 * @param Message dialog message
	 */
	protected Dialog showProgressDialog(String Title, String Message){
		// Created once and reused; the title and message are refreshed on each call, and
		// cancelling finishes the activity.
		if(mProgressDialog==null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(Title);
			mProgressDialog.setMessage(Message);
			mProgressDialog.setIndeterminate(true);    
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SolvizaMapActivity.this.finish();
				}
			});
		} else {
			//already constructed, reuse, in case dialog params have changed in more recent request
			mProgressDialog.setTitle(Title);
			mProgressDialog.setMessage(Message);
		}
		mProgressDialog.show();
		return mProgressDialog;
	}
	
    /**
     * Log an event
     * @param event_id unique id for the event e.g. "clicked_search"
     * @param params map of key -> value pairs to log with an event
     */
    protected void logEvent(String event_id, Map<String, String> params) {
    	try {
    		// Count is fixed at 1, and analytics errors are ignored.
    		Countly.sharedInstance().recordEvent(event_id, params, 1);
    	} catch (Exception e) {
    		// ignore
    	}
    }

    /**
     * Log an event
     * @param event_id unique id for the event e.g. "clicked_search"
     * @param params map of key -> value pairs to log with an event
     * @param sum to log with an event
     */
    protected void logEvent(String event_id, Map<String, String> params, double sum) {
    	try {
    		Countly.sharedInstance().recordEvent(event_id, params, 1, sum);
    	} catch (Exception e) {
    		// ignore
    	}
    }

    /**
     * Log an event with a title in a segmentation
     * @param event_id unique id for the event e.g. "clicked_search"
     * @param params map of key -> value pairs to log with an event
     * @param title title to log with an event
     */
    protected void logEventWithTitle(String event_id, Map<String, String> params, String title) {
    	// Delegates with a sum of 0.
    	logEventWithTitle(event_id, params, 0, title);
    }

    /**
     * Log an event with a title and sum in a segmentation
     * @param event_id unique id for the event e.g. "clicked_search"
     * @param params map of key -> value pairs to log with an event
     * @param sum to log with an event
     * @param title title to log with an event
     */
    protected void logEventWithTitle(String event_id, Map<String, String> params, double sum, String title) {
    	// A non-null title is added to params, and a null map is replaced first; a map passed in
    	// is modified by the caller's reference, and an existing title entry is overwritten.
    	if (title != null) {
	    	if (params == null) {
	    		params = new HashMap<String, String>();
	    	}
	    	params.put(getString(R.string.seg_title), title);
    	}
    	try {
    		Countly.sharedInstance().recordEvent(event_id, params, 1, sum);
    	} catch (Exception e) {
    		// ignore
    	}
    }
}
