/*
 * Runs a two-step sign-in: an email address, then a PIN sent to that address. The first button
 * posts the typed address to the users/EmailPassword endpoint on a background task. On a 200 reply
 * the screen switches to PIN entry by hiding that button and showing the verify button. The verify
 * button posts the saved address and the typed PIN to users/Login, stores AuthToken and UserId
 * from the JSON reply in the application object, then closes this screen and opens SplashActivity.
 * Both tasks show a progress dialog before running, dismiss it afterwards, and report failures as
 * short toasts.
 */
package com.solviza.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginActivity extends SolvizaActivity {
	
	private TextView mText;
	private EditText mEmail;
	private Button mLoginButton;
	private Button mVerifyButton;
	/**
	 * The address saved by the first button at click time. LoginTask sends this value, because by
	 * then the email field holds the PIN.
	 */
	private String mAddress;
	/**
	 * Supplies the HTTP client and phone number, and receives the login result. Assigned in
	 * onCreate before any click can reach it.
	 */
	private SolvizaApplication solvizaApplication;
	
	private void initViews(){
		// The feature request must come before setContentView, which Android requires.
		// setFeatureInt comes after it to install the custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.login_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_login);

		mText = (TextView) 		findViewById(R.id.login_instructions_text);
		mEmail = (EditText) 	findViewById(R.id.email);
		mLoginButton = (Button) findViewById(R.id.button_login);
		
		mLoginButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				mAddress = mEmail.getText().toString();
				//Check that field is filled
				if(!SolvizaApplication.isNullOrBlank(mAddress)){
					// An empty or blank field sends nothing and shows no message.
					new EmailTask().execute(mAddress);
				}	
			}
			
		});

		mVerifyButton = (Button) findViewById(R.id.button_verify);
		mVerifyButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				HashMap<String, String> seg = new HashMap<String,String>();
				seg.put(solvizaApplication.getString(R.string.seg_facebook), "no");
				// Logs the login event with the facebook segment set to "no" before the request is
				// sent.
				logEvent(solvizaApplication.getString(R.string.key_login), seg);
				
				// The field now holds the PIN, which goes out as the Password form value.
				new LoginTask().execute(mEmail.getText().toString());
			}
			
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before initViews because both click listeners use solvizaApplication.
		solvizaApplication = getSolvizaApplication();
		initViews();
	}
	
	/**
	 * The returned string picks the branch in onPostExecute. errorMessage is set only when a
	 * SolvizaException is caught, so every other failure shows the generic text.
	 */
	private class EmailTask extends AsyncTask<String, Void, String> {

		private Integer mStatusCode;
		private HttpEntity responseEntity;
		private String errorMessage;

		@Override
		protected String doInBackground(String... args) {
			try {
				//Fire POST request
				HttpClient httpClient = solvizaApplication.getHttpClient();

				HttpPost request = 	new HttpPost();
				Uri uri = new Uri.Builder().scheme(getString(R.string.base_scheme)).authority(getString(R.string.host)).path(getString(R.string.base_path) + "/users" + "/EmailPassword").build();
				request.setURI(new URI(uri.toString()));

				List<NameValuePair> nVPair = new ArrayList<NameValuePair>(1);
				nVPair.add(new BasicNameValuePair("emailAddress", args[0]));
				nVPair.add(new BasicNameValuePair("mobileNumber", solvizaApplication.getPhoneNumber()));
				nVPair.add(new BasicNameValuePair("mobileHash", null));
				nVPair.add(new BasicNameValuePair("whiteLabelId", String.valueOf(getResources().getInteger(R.integer.white_label_id))));

				request.setEntity(new UrlEncodedFormEntity(nVPair, HTTP.UTF_8));


				HttpResponse response = null;

				// Any failure of execute, including a socket timeout, is turned into a
				// SolvizaException with user-facing connection text. The outer catch stores that
				// text for the toast.
				try{
					response = httpClient.execute(request);
				}
				catch (SocketTimeoutException e){
					throw new SolvizaException("There was a problem with your connection. Please try again.");		
				}
				catch (Exception e){
					throw new SolvizaException("There was a problem with your connection. Please try again.");
				}
				finally {
					// Releases the request body whether or not execute succeeded.
					request.getEntity().consumeContent();
				}

				mStatusCode = response.getStatusLine().getStatusCode();

				responseEntity = response.getEntity();

				// Maps the status to a result: 200 gives "OK", 400 gives "Bad Request", 404 gives
				// "Not Found", and anything else (500, for example) gives "Error" with
				// errorMessage still null.
				if (mStatusCode == 200)
					return "OK";
				else if (mStatusCode == 400)
					return "Bad Request";
				else if (mStatusCode == 404)
					return "Not Found";
				else 
					return "Error";			

			}
			catch(SolvizaException e){
				errorMessage = e.getMessage();
				return "Error";
			}
			catch(Exception e){
				e.printStackTrace();
				return "Error";
			}
			finally {
				//Release response entity
				if (responseEntity != null){
					try {
						responseEntity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}	

			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			if(result == "OK"){
				// On success the same field is reused for the PIN: it is cleared and given the PIN
				// hint, and the verify button replaces the login button.
				mLoginButton.setVisibility(View.GONE);
				mVerifyButton.setVisibility(View.VISIBLE);
				mEmail.setText("");
				mEmail.setHint(R.string.login_pin);
				mText.setText("Enter the PIN we just emailed you");
			}
			else if(result == "Bad Request"){
				Context context = getApplicationContext();
				CharSequence text = "Invalid email address.";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
			else if (result == "Not Found"){
				Context context = getApplicationContext();
				CharSequence text = "User does not exist for this email address.";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
			else {
				Context context = getApplicationContext();
				CharSequence text = "A problem occured during login.";
				int duration = Toast.LENGTH_SHORT;

				// A connection message set by SolvizaException replaces the generic text; a blank
				// or null message falls back to it.
				CharSequence toastText = (SolvizaApplication.isNullOrBlank(errorMessage)) ?  text : errorMessage;		
				Toast toast = Toast.makeText(context, toastText, duration);
				toast.show();
			}
		}

		@Override
		protected void onPreExecute(){
			mStatusCode  = 0;	
			// Runs on the UI thread before doInBackground. The dialog stays up until onPostExecute
			// dismisses it.
			showProgressDialog("Login", "Processing...");
		}

	}
	
	/**
	 * Returns true only when a 200 response with a body parses into an auth token and a user id.
	 */
	private class LoginTask extends AsyncTask<String, Void, Boolean> {

		private Integer mStatusCode;
		private HttpEntity entity;
		private String errorMessage;

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				//Fire POST request
				HttpParams params =new BasicHttpParams();
				int timeoutConnection = 1000;
				HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
				int timeoutSocket = 1000;
				HttpConnectionParams.setSoTimeout(params, timeoutSocket);

				HttpClient httpClient = solvizaApplication.getHttpClient();

				HttpPost request = 	new HttpPost();
				Uri uri = new Uri.Builder().scheme(getString(R.string.base_scheme)).authority(getString(R.string.host)).path(getString(R.string.base_path) + "/users" + "/Login").build();
				request.setURI(new URI(uri.toString()));

				List<NameValuePair> nVPair = new ArrayList<NameValuePair>(1);
				// Pairs the remembered address with the PIN passed in args[0].
				nVPair.add(new BasicNameValuePair("EmailAddress", mAddress));
				nVPair.add(new BasicNameValuePair("Password", args[0]));
				nVPair.add(new BasicNameValuePair("whiteLabelId", String.valueOf(getResources().getInteger(R.integer.white_label_id))));
				nVPair.add(new BasicNameValuePair("platformType", String.valueOf(2)));
				request.setEntity(new UrlEncodedFormEntity(nVPair, HTTP.UTF_8));

				HttpResponse response = null;

				try{
					response = httpClient.execute(request);
				}
				catch (SocketTimeoutException e){
					throw new SolvizaException("There was a problem with your connection. Please try again.");		
				}
				catch (Exception e){
					throw new SolvizaException("There was a problem with your connection. Please try again.");
				}
				finally {
					// Releases the request body on both success and failure, as in EmailTask.
					HttpEntity requestEntity = request.getEntity();
					requestEntity.consumeContent();
				}


				mStatusCode = response.getStatusLine().getStatusCode();

				entity = response.getEntity();

				//Get JSON data
				if (mStatusCode == 200 && entity != null) {

					String json = EntityUtils.toString(entity);		
					// Expects a reply shaped like {"Data":{"AuthToken":...,"UserId":...}}. A
					// missing key throws JSONException; the generic catch turns that into false.
					JSONObject data = (new JSONObject(json)).getJSONObject("Data");

					String authToken = data.getString("AuthToken");
					String userId = data.getString("UserId");


					// Stores both values in the shared application object so they outlive this
					// activity.
					solvizaApplication.setUserAuthToken(authToken);
					solvizaApplication.setUserId(userId);

					return true;
				}
				else
					return false;

			}
			catch(SolvizaException e){
				errorMessage = e.getMessage();
				return false;
			}
			catch(Exception e){
				e.printStackTrace();
				return false;
			}
			finally {
				//Release response entity
				if (entity != null){
					try {
						entity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}	

			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			if(result){
				// Closes this screen and starts SplashActivity. CLEAR_TOP removes any activities
				// above an existing SplashActivity in the task.
				finish();
				Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else{
				Context context = getApplicationContext();
				CharSequence text = "A problem occured during login.";
				int duration = Toast.LENGTH_SHORT;

				// A blank or null errorMessage falls back to the generic text, the same rule
				// EmailTask uses.
				CharSequence toastText = (SolvizaApplication.isNullOrBlank(errorMessage)) ?  text : errorMessage;
				Toast toast = Toast.makeText(context, toastText, duration);
				toast.show();
			}
		}

		@Override
		protected void onPreExecute(){
			// Resets the status code before each run and shows the progress dialog that
			// onPostExecute dismisses.
			mStatusCode  = 0;	
			showProgressDialog("Login", "Processing...");
		}

	}
}
