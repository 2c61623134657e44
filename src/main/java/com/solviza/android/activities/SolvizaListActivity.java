package com.solviza.android.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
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
 * Base {@link android.app.ListActivity} class for the application.
 */
public class SolvizaListActivity extends ListActivity {
	
	private ProgressDialog mProgressDialog;
	private BroadcastReceiver mPowerKeyReceiver = null;
	
	private boolean mFromNotification = false;
	
	SolvizaApplication solvizaApplication;

	private void registerLockBroadcastReceiver(){
	    final IntentFilter lockFilter = new IntentFilter();
	    lockFilter.addAction(Intent.ACTION_SCREEN_ON);
	    lockFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// The receiver is rebuilt on each onStart and registered on the application context, so it
		// has to be unregistered in onStop or a second copy would double the Countly start and
		// stop calls.
		mPowerKeyReceiver = new BroadcastReceiver() {
	        public void onReceive(Context context, Intent intent){
	            String strAction = intent.getAction();
	            // Analytics failures from the broadcast are swallowed so that a screen toggle can
	            // never crash the app.
	            try{
	                // Screen off ends the Countly session and screen on resumes it, so time with
	                // the display dark is not counted while this activity is started.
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
	    // Registration uses the application context, so unregistering must also use the
	    // application context, as unregisterLockReceiver does.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		solvizaApplication = (SolvizaApplication) getApplication();
		// Only the first activity to see no owner initializes Countly and records itself as owner;
		// later activities skip init while that name is set.
		if (solvizaApplication.getCountlyContextClassName() == null) {
			Countly.sharedInstance().init(this, "https://cloud.count.ly", 
					this.getString(R.string.countly_api_key_planchat), this.getString(R.string.countly_api_key_app));
			solvizaApplication.setCountlyContextClassName(this.getClass().getName());
		}
		// The notification flag holds only for a fresh launch; a recreated activity with saved
		// state reports "no" even if the intent carried the extra.
		mFromNotification = getIntent().getBooleanExtra("from_notification",false) && (savedInstanceState == null);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the activity that initialized Countly clears ownership, so the next activity to
		// start or be created will initialize it again.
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
		// Ownership is checked again on start because the owner may have been destroyed while this
		// activity sat stopped in the back stack.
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
		// The counter goes up after the check above and goes down in onStop; each onStart must be
		// paired with exactly one onStop to keep it balanced.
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
		// The dialog is built once per activity, and cancelling it by back press finishes the
		// activity.
		if(mProgressDialog==null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);    
			mProgressDialog.setCancelable(true);
			mProgressDialog.setTitle(Title);
			mProgressDialog.setMessage(Message);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SolvizaListActivity.this.finish();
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
	 * startProgressAnimation - builds a spinning rotation animation; it is not applied to any view.
	 * @param iconid
	 */
	public void startProgressAnimation(int iconid) {
		// Pivot at the view's centre (0.5, 0.5) for a full 0 to 360 degree turn every 1200 ms at
		// constant speed, repeating without end.
		RotateAnimation r = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		r.setDuration(1200L);
		r.setInterpolator(new LinearInterpolator());
		r.setRepeatMode(Animation.RESTART);
		r.setRepeatCount(Animation.INFINITE);
	}
	
	/**
	 * stopProgressAnimation - does nothing.
	 */
	public void stopProgressAnimation() {
	}
	
	/**
	 * getSolvizaApplication - Return the global application. 
	 */
	protected SolvizaApplication getSolvizaApplication(){
		return (SolvizaApplication) getApplication();
	}
	
	protected void dismissProgressDialog() {
		// A dialog whose window is already detached throws IllegalArgumentException on dismiss;
		// that case is ignored.
		try {
			mProgressDialog.dismiss();
		} catch (IllegalArgumentException iae){
			//nothing needs to be done
		}
	}
	
    /**
     * Log an event
     * @param event_id unique id for the event e.g. "clicked_search"
     * @param params map of key -> value pairs to log with an event
     */
    protected void logEvent(String event_id, Map<String, String> params) {
    	try {
    		// Each event is recorded with a count of 1, and analytics errors are ignored so
    		// logging never interrupts the caller.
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
    	// A sum of 0 is passed so that titled events always use the sum form of recordEvent.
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
    	// A null title leaves params unchanged, which may be null. Otherwise a null map is
    	// replaced with a new one, and a map passed in is modified in place with the title key,
    	// overwriting any earlier title value.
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
		// Does nothing on layouts without the clickthru_loader view.
		WebView webView = (WebView) findViewById(R.id.clickthru_loader);
		if (webView != null) {
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// Setting a plain WebViewClient keeps redirects inside this WebView, so no external
			// browser opens.
			webView.setWebViewClient(new WebViewClient() {
			});
			webView.loadUrl(clickthruUrl);
		}
	}

}
