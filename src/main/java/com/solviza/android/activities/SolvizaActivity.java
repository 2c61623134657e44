/*
 * Base activity that ties every screen's lifecycle to Countly analytics and Apptentive and offers
 * shared helpers for a progress dialog, event logging and loading a URL in a WebView. Countly is
 * initialised once per application, and the initialising class's name is stored in
 * SolvizaApplication so that only the same class clears it in onDestroy. onStart and onStop keep a
 * count of active activities in the application, log a start event when that count is zero, and
 * pair the Countly and Apptentive start and stop calls with registering and unregistering a screen
 * on/off receiver.
 */
package com.solviza.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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

public class SolvizaActivity extends Activity
{
	/**
	 * Set in onCreate and used by onStart, onStop and onDestroy, so subclasses must call
	 * super.onCreate first.
	 */
	private SolvizaApplication solvizaApplication;

	/**
	 * getSolvizaApplication - Return the global application. 
	 */
	protected SolvizaApplication getSolvizaApplication(){
		solvizaApplication = (SolvizaApplication) getApplication();
		return solvizaApplication;
	}

	////////////////////////////////////////////
	//Power Button code////////////////////////
	//////////////////////////////////////////
	
	private BroadcastReceiver mPowerKeyReceiver = null;

	/**
	 * While this activity is started, screen-off becomes Countly onStop and screen-on becomes
	 * onStart; exceptions from Countly are swallowed.
	 */
	private void registerLockBroadcastReceiver() {
		final IntentFilter theFilter = new IntentFilter();
		/** System Defined Broadcast */
		theFilter.addAction(Intent.ACTION_SCREEN_ON);
		theFilter.addAction(Intent.ACTION_SCREEN_OFF);

		mPowerKeyReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String strAction = intent.getAction();

				try {
					if(strAction.equals(Intent.ACTION_SCREEN_OFF)){
						Countly.sharedInstance().onStop();
					} else if(strAction.equals(Intent.ACTION_SCREEN_ON)){
						Countly.sharedInstance().onStart();
					}
				}
				catch (Exception e) {
				}
			}
		};
		
		// Registered on the application context, not the activity, so it stays registered until
		// unregisterLockReceiver runs in onStop.
		getApplicationContext().registerReceiver(mPowerKeyReceiver, theFilter);
	}
	
	@SuppressWarnings("deprecation")
	private void unregisterLockReceiver() {
		// From ECLAIR_MR1 on, an IllegalArgumentException for a receiver that isn't registered is
		// caught and the field cleared; on older levels the call is made unguarded.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			try {
				getApplicationContext().unregisterReceiver(mPowerKeyReceiver);
			} catch (IllegalArgumentException e) {
				mPowerKeyReceiver = null;
			}
		} else {
			getApplicationContext().unregisterReceiver(mPowerKeyReceiver);
			mPowerKeyReceiver = null;
		}
	}
	
    
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Does not call super, so no instance state is saved.
    }

	@Override
    protected void onCreate(Bundle bundle){
		super.onCreate(bundle);
        
        solvizaApplication = (SolvizaApplication) getApplication();
        
		// Initialises Countly only when no activity has claimed it, and records this class so
		// onDestroy of the same class releases the claim.
		if (solvizaApplication.getCountlyContextClassName() == null) {
			Countly.sharedInstance().init(this, "https://cloud.count.ly", getString(R.string.countly_api_key_planchat), getString(R.string.countly_api_key_app));
			solvizaApplication.setCountlyContextClassName(getClass().getName());
		}
		
		// True only for a fresh launch from a notification; a non-null bundle means the activity
		// is being recreated.
		mFromNotification = (getIntent().getBooleanExtra("from_notification", false) && (bundle == null));
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();		
		
		// Compares by class name, so any instance of the claiming class clears the claim, letting
		// a later onCreate or onStart initialise Countly again.
		if ((solvizaApplication.getCountlyContextClassName() != null) && solvizaApplication.getCountlyContextClassName().equals(getClass().getName())) {
			solvizaApplication.setCountlyContextClassName(null);
		}
	}
	
	private boolean mFromNotification = false;
	
	@Override
    protected void onStart(){
	    super.onStart();
	    
		if (solvizaApplication.getCountlyContextClassName() == null) {
			Countly.sharedInstance().init(this, "https://cloud.count.ly", getString(R.string.countly_api_key_planchat), getString(R.string.countly_api_key_app));
			solvizaApplication.setCountlyContextClassName(getClass().getName());
		}
	    
		// Zero means no other activity of the app is started, so this counts as an app start;
		// moving between two screens logs nothing because the new activity's onStart runs before
		// the old one's onStop, keeping the count above zero.
		if (solvizaApplication.getActiveActivities() == 0) {
			HashMap<String,String> seg = new HashMap<String,String>();
			seg.put(solvizaApplication.getString(R.string.seg_notification), (mFromNotification) ? "yes" : "no");
			logEvent(solvizaApplication.getString(R.string.key_start),seg);
	    }
	    
	    solvizaApplication.addActiveActivity();
	    
        Countly.sharedInstance().onStart();
        
		registerLockBroadcastReceiver();
	   
		Apptentive.onStart(this);
    }

	@Override    
    protected void onStop(){
		super.onStop();
		
	    solvizaApplication.removeActiveActivity();
		
        Countly.sharedInstance().onStop();
        
		unregisterLockReceiver();
		
		Apptentive.onStop(this);
	}
	
	private ProgressDialog mProgressDialog;

	/**
	 * Keeps one dialog per activity, updating only title and message on later calls; cancelling it
	 * finishes the activity.
	 */
	protected Dialog showProgressDialog(String Title, String Message) {
		if (mProgressDialog == null) {
	        ProgressDialog dialog = new ProgressDialog(SolvizaActivity.this);
	        dialog.setTitle(Title);
	        dialog.setMessage(Message);
	        dialog.setIndeterminate(true);
	        dialog.setCancelable(true);
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
	            @Override
	            public void onCancel(DialogInterface dialog)
	            {
	            	finish();
	            }
	        });
	        mProgressDialog = dialog;
		} else {
			mProgressDialog.setTitle(Title);
			mProgressDialog.setMessage(Message);
		}
		
        mProgressDialog.show();
        return(mProgressDialog);
	}

	protected void dismissProgressDialog() {
		try {mProgressDialog.dismiss();} catch (IllegalArgumentException e) {}
	}
	
	protected void logEvent(String Key, Map<String,String> Seg) {
		// count one event with segmentation
		try {
			Countly.sharedInstance().recordEvent(Key, Seg, 1);
		} catch (Exception e) {}
	}

	protected void logEvent(String Key, Map<String,String> Seg, double Count) {
		// count one event with segmentation and a sum
		try {
			Countly.sharedInstance().recordEvent(Key, Seg, 1, Count);
		} catch (Exception e) {}
	}
	
	protected void logEventWithTitle(String Key, Map<String,String> Seg, String Title) {
		logEventWithTitle(Key, Seg, 0.0, Title);
	}

	/**
	 * A non-null Title is added to the segmentation under the seg_title key, creating a map when
	 * Seg is null and otherwise changing the caller's map in place; the three-argument overload
	 * passes a sum of 0.0.
	 */
	protected void logEventWithTitle(String Key, Map<String,String> Seg, double Count, String Title) {
		if (Title != null) {
			if (Seg == null)
				Seg = new HashMap<String,String>();
			Seg.put(getString(R.string.seg_title), Title);
		}
		try {
			Countly.sharedInstance().recordEvent(Key, Seg, 1, Count);
		} catch (Exception e) {}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	protected void loadClickUrl(String ClickUrl) {
		WebView htmlWebView = (WebView)findViewById(R.id.clickthru_loader);
		
		if (htmlWebView != null) {
			// Enable Javascript.
			WebSettings webSettings = htmlWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
	 
			// Links clicked within this web view load in it instead of
			// launching the native web browser.
			htmlWebView.setWebViewClient(new WebViewClient() {});
	 
			htmlWebView.loadUrl(ClickUrl);
		}
	}
}
