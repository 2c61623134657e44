/*
 * Handles push-registration intents one at a time, each under a partial wake lock. A register
 * action sends a registration request with the sender id to the push registration service. A retry
 * action schedules that same request through an alarm after the stored delay, then doubles the
 * stored delay. An update action posts a received registration id to the server and resets the
 * delay. The delay is kept in the "c2dmPrefs" preferences under LAST_RETRY_DELAY, so it survives
 * between intents and process restarts.
 */
package com.solviza.android.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;

import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class C2DMRegistererService extends IntentService {

	/**
	 * Holds the exception caught by updateId; each later failure overwrites it.
	 */
	Exception mException;

	public C2DMRegistererService() {
		super("C2DMRegistererService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		WakeLock lock = null;
		try
		{
			// The partial wake lock keeps the CPU running until the finally block releases it, so
			// a request started in the background is not cut short by sleep.
			PowerManager pm =  (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RegistererWakeLock");
			if(!lock.isHeld()){
				lock.acquire();
			}

			String deviceRegistrationID =null;
			if(intent.hasExtra("registration_id")){
				deviceRegistrationID = intent.getStringExtra("registration_id");
			}

			// Action names are prefixed with the package name, and the action must be non-null; an
			// intent matching none of the three actions does nothing.
			if(intent.getAction().equals(getApplication().getPackageName() + ".intent.action.REGISTER_C2DM")){
				sendRegistration();
			}
			else if(intent.getAction().equals(getApplication().getPackageName() + ".intent.action.UPDATE_C2DM_ID")){
				// An update intent without registration_id is ignored and leaves the stored delay
				// unchanged.
				if(deviceRegistrationID !=null){
					updateId(deviceRegistrationID);
					// Runs after updateId whether or not the post succeeded, because updateId
					// catches its own exceptions, so an update always clears the retry delay.
					updateSyncPref();
				}
			}
			else if(intent.getAction().equals(getApplication().getPackageName() + ".intent.action.RETRY_REGISTER_C2DM")){
				// Uses the delay stored by the previous retry, so across successive retries the
				// scheduled delays are 0, 1, 2, 4 ms and so on.
				sendRegistration(getBackoff());
			}
		}
		finally
		{
			if (lock != null)
			{
				if(lock.isHeld()){
					lock.release();
				}
			}
		}
	}

	/**
	 * Posts the registration id, user id and auth token as query parameters to the user's
	 * notification endpoint, flagged as GCM. Any exception is stored in mException and printed
	 * rather than thrown. The response entity is consumed in the finally block so its connection
	 * can be reused.
	 */
	private void updateId(String registrationId) {

		HttpEntity reqEntity = null;
		HttpEntity respEntity = null;
		try{

			SolvizaApplication app = (SolvizaApplication)this.getApplication();
			app.getHttpClient();
			String userId = app.getLoggedInUserId();
			String authToken = app.getUserAuthToken();

			HttpPost postRequest = new HttpPost();
			
			Uri uri = new Uri.Builder()
			.scheme(getString(R.string.base_scheme))
			.authority(getString(R.string.host))
			.path(getString(R.string.base_path) + "/users/" + userId + "/notifications/UpdateAndroidRegistrationId")
			.appendQueryParameter("authToken", authToken)
			.appendQueryParameter("registrationId", registrationId)
			.appendQueryParameter("userId", userId)
			.appendQueryParameter("isGcm", "true")
			.build();
	
			postRequest.setURI(new URI(uri.toString()));


			// tryCtr runs from 0 to 5 inclusive, so at most six attempts. The loop stops at the
			// first call that returns any response, whatever its status code.
			Integer tryCtr = 0;
			HttpResponse httpResponse = null;
			while(httpResponse == null && tryCtr <= 5){
				try {
					httpResponse = app.getHttpClient().execute(postRequest);
				} catch (SocketTimeoutException e) {
					httpResponse = null;
				} catch (Exception e) {
					httpResponse = null;
				}
				tryCtr++;
			}

			reqEntity = postRequest.getEntity();
			// After six failed attempts this exception is caught below and only recorded.
			if(httpResponse == null){
				if(reqEntity !=null){
					reqEntity.consumeContent();
				}
				throw new SolvizaException ("connection problem");
			}
			respEntity = httpResponse.getEntity();

			if(reqEntity !=null){
				reqEntity.consumeContent();
			}
			
			// Reached only after a response arrived; it clears the retry delay.
			updateSyncPref();

		} catch(Exception e){
			mException = e;
			e.printStackTrace();
		} finally {
			if(respEntity !=null){
				try {
					respEntity.consumeContent();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} 

	}

	/**
	 * Returns 0 when no retry has stored a delay yet.
	 */
	private long getBackoff(){		
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("c2dmPrefs", Context.MODE_PRIVATE);
	    return prefs.getLong("LAST_RETRY_DELAY",0);
	}

	private void setBackoff(long backoff){		
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("c2dmPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("LAST_RETRY_DELAY",backoff);
	    // commit writes synchronously, so the next intent this service handles reads the new
	    // value.
	    editor.commit();
	}



	/**
	 * Starts the registration request at once. The "app" extra is a broadcast PendingIntent that
	 * identifies this package to the registration service.
	 */
	private void sendRegistration(){
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate		
		registrationIntent.putExtra("sender", getApplicationContext().getResources().getString(R.string.sender_id));
		getApplicationContext().startService(registrationIntent);
	}
	
	private void sendRegistration(long delay){

		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate		
		registrationIntent.putExtra("sender", getApplicationContext().getResources().getString(R.string.sender_id));

		// RTC_WAKEUP fires even while the device sleeps, delivering the registration intent as a
		// service start at now plus delay.
		PendingIntent retryPIntent = PendingIntent.getService(this, 0, registrationIntent, 0);
		AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, retryPIntent);

		// The next delay is double the current one, or 1 when the current delay is 0. For example,
		// 0 becomes 1, then 2, 4 and 8 on later retries.
		setBackoff(delay > 0 ? delay *2 : 1);

	}
	
	/**
	 * Clears the retry delay so the next retry starts again from 0.
	 */
	private void updateSyncPref() {
		setBackoff(0);
	}
}
