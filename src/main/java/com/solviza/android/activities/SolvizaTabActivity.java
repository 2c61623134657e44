package com.solviza.android.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apptentive.android.sdk.Apptentive;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

/**
 * Subclass of the standard {@link android.app.TabActivity}. 
 * <p>
 * Handles analytics session lifecycle, screen on/off broadcast registration
 * and a shared progress dialog for tab screens.
 */
public class SolvizaTabActivity extends TabActivity {

	private ProgressDialog mProgressDialog;
	private BroadcastReceiver mPowerKeyReceiver = null;
    private SolvizaApplication solvizaApplication;
	private boolean mFromNotification = false;

	/**
	 * getSolvizaApplication - Return the global application. 
	 */
	protected SolvizaApplication getSolvizaApplication(){
		// Also refreshes the cached field, which the lifecycle methods read.
		solvizaApplication = (SolvizaApplication) getApplication();
		return solvizaApplication;
	}

	private void registerLockBroadcastReceiver(){
	    final IntentFilter lockFilter = new IntentFilter();
	    lockFilter.addAction(Intent.ACTION_SCREEN_ON);
	    lockFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// A new receiver is registered on the application context in each onStart, and
		// unregisterLockReceiver in onStop must remove it.
		mPowerKeyReceiver = new BroadcastReceiver() {
	        public void onReceive(Context context, Intent intent){
	            String strAction = intent.getAction();
	            try{
	                // Screen off stops the Countly session and screen on restarts it; errors are
	                // ignored.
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
	 * Fails with NullPointerException if no dialog has been shown yet; detached-window errors are
	 * ignored.
	 */
	protected void dismissProgressDialog() {
		try {
			mProgressDialog.dismiss();
		} catch (IllegalArgumentException iae){
			//nothing needs to be done
		}
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		solvizaApplication = (SolvizaApplication) getApplication();
        // Becomes the Countly owner only when no owner is set.
        if (solvizaApplication.getCountlyContextClassName() == null) {
			Countly.sharedInstance().init(this, "https://cloud.count.ly", 
					this.getString(R.string.countly_api_key_planchat), this.getString(R.string.countly_api_key_app));
			solvizaApplication.setCountlyContextClassName(this.getClass().getName());
		}
		// A notification launch counts only when there is no saved state.
		mFromNotification = getIntent().getBooleanExtra("from_notification",false) && (savedInstanceState==null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ownership is released only by the activity that claimed it.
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
		// Paired with the decrement in onStop.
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
		// One dialog per activity, updated on reuse; cancelling it finishes the tab host.
		if(mProgressDialog==null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);    
			mProgressDialog.setCancelable(true);
			mProgressDialog.setTitle(Title);
			mProgressDialog.setMessage(Message);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SolvizaTabActivity.this.finish();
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
    		// Count is fixed at 1, and errors are swallowed.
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
    	// Uses a sum of 0.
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
    	// A null map is replaced only when a title is given; a map passed in gains the title key.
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
    
	@SuppressLint("SetJavaScriptEnabled")
	protected void loadClickUrl(String clickthruUrl) {
		// No-op when the layout lacks clickthru_loader; the plain client keeps navigation inside
		// the WebView.
		WebView webView = (WebView) findViewById(R.id.clickthru_loader);
		if (webView != null) {
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
			});
			webView.loadUrl(clickthruUrl);
		}
	}

}
