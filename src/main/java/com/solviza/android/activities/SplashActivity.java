/*
 * Runs the launch screen, which decides whether the user goes straight to the main tabs or must
 * choose a way to sign in. On start, a stored app auth token sends the user on at once. Otherwise
 * AuthTask posts any active Facebook access token to the server's users/login endpoint and,
 * depending on the reply, either moves on or reveals the sign-up, login and footer views. The
 * Facebook button, and a token saved under the facebook-session preferences, open a Facebook
 * session. Its status callback, guarded by the doFBAuth flag, starts FacebookAuthTask, which logs
 * in the same way or sends the user to SignupActivity. Both tasks store the returned auth token
 * and user id on the application object, and goToMainTabsActivity is the only path that finishes
 * this screen.
 */
package com.solviza.android.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;
import com.solviza.android.net.AppSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends SolvizaActivity {

	static final int DIALOG_LOGIN_ID = 0;
	private ProgressBar activity_details_progress_spinner;

	private TextView mTermsText,mLoginText,mPrivacyText;
	private Context mContext;
	private RelativeLayout mButtonsView, mFooterView;
	private TextView mWeTextView;

	private ImageButton mFBSignupButton;
	private ImageButton mSignupButton;
	private Button mRetryButton;

	private SolvizaApplication solvizaApplication;

	private UiLifecycleHelper mFbUiHelper;
	/**
	 * One status callback serves both the lifecycle helper and the session reopened from saved
	 * preferences, so every Facebook state change goes through onSessionStateChanged.
	 */
	private Session.StatusCallback fbCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChanged(session, state, exception);
		}
	};
	protected static final int SUCCESS_CODE = 1;
	/**
	 * Request code for the SignupActivity that FacebookAuthTask starts; its result comes back
	 * through onActivityResult, which hands it to the Facebook helper.
	 */
	protected static final int SUB_ACTIVITY_SIGNUP = 1;
	/**
	 * Set just before a session is opened so that the next OPENED callback runs FacebookAuthTask
	 * once; onSessionStateChanged clears it again, so later state changes of the same session do
	 * not repeat the server login.
	 */
	private boolean doFBAuth = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		solvizaApplication = getSolvizaApplication();
		mContext = this;
		setContentView(R.layout.splash_activity);
		
		
		final ImageView appImage = (ImageView)this.findViewById(R.id.app_image);
		ViewTreeObserver vto = appImage.getViewTreeObserver(); 
        // Runs just before drawing, when the ImageView's measured size is known, so the splash
        // bitmap can be fitted to it; returning true lets the draw go ahead.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
            @Override 
            public boolean onPreDraw() {
                float finalHeight = appImage.getMeasuredHeight();
                float finalWidth = appImage.getMeasuredWidth();
                Drawable d = getApplication().getResources().getDrawable(R.drawable.app_image);
                
                Bitmap bitmap = null;
                if (d instanceof BitmapDrawable) {
                	bitmap = ((BitmapDrawable)d).getBitmap();
                	// Portrait image: scale to the view's width and crop to its height
                	if(bitmap.getHeight() > bitmap.getWidth()) {
               			// Worked example: a 600x1000 image in a 300x400 view gives wFactor 0.5 and
               			// a 300x500 scaled bitmap, which is cut from the top to 300x400 and
               			// anchored top-left by FIT_START.
               			float wFactor = finalWidth/bitmap.getWidth();
                		Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap, (int)finalWidth, (int) (bitmap.getHeight()*wFactor), true);
                		appImage.setScaleType(ScaleType.FIT_START);
                		// A view proportionally taller than the image keeps the whole scaled height.
                		appImage.setImageBitmap(Bitmap.createBitmap(scaledBmp, 0, 0, (int) finalWidth, Math.min((int) finalHeight, scaledBmp.getHeight())));
                		return true;
                	}
                } else {
                	// Drawables that are not bitmaps are drawn onto a canvas of their intrinsic
                	// size; -1 means the drawable has no intrinsic size, and a 30x30 bitmap is
                	// used instead.
                	Bitmap temp = Bitmap.createBitmap(d.getIntrinsicWidth() == -1 ? 30 : d.getIntrinsicWidth(), d.getIntrinsicHeight() == -1 ? 30 : d.getIntrinsicHeight(), Config.ARGB_8888);
                	Canvas c = new Canvas(temp);
                	d.setBounds(0, 0, c.getWidth(), c.getHeight());
                	d.draw(c);
                	bitmap = temp;
                }
                
                float bitmapWidth = bitmap.getWidth();
                float bitmapHeight = bitmap.getHeight();
                // For landscape or square images the smaller ratio decides: an 800x600 image in a
                // 1000x900 view gives min(1.25, 1.5) = 1.25, so the image would be enlarged and
                // FIT_CENTER is set; at a ratio of 1 or less the layout's own scale type stays.
                float scale = Math.min(finalWidth/bitmapWidth, finalHeight/bitmapHeight);
                if(scale > 1)
                	appImage.setScaleType(ScaleType.FIT_CENTER);
                return true; 
            } 
        });

		// The helper must see each lifecycle call of this activity (create, resume, pause,
		// destroy, save state, activity result) so it can track the active Facebook session and
		// pass its state changes to fbCallback.
		mFbUiHelper = new UiLifecycleHelper(this, fbCallback);
		mFbUiHelper.onCreate(savedInstanceState);

		mRetryButton = (Button) this.findViewById(R.id.ButtonRetrySplash);
		mSignupButton = (ImageButton) this.findViewById(R.id.signup_button);
		mFBSignupButton = (ImageButton) this.findViewById(R.id.facebook_button);
		mFBSignupButton.setAdjustViewBounds(true);
		mFooterView = (RelativeLayout) this.findViewById(R.id.splash_footer);
		mButtonsView = (RelativeLayout) this.findViewById(R.id.splash_buttons);
		mWeTextView = (TextView) this.findViewById(R.id.we_text);
		mLoginText = (TextView)this.findViewById(R.id.splash_login);
		mPrivacyText = (TextView)this.findViewById(R.id.splash_privacy);
		mTermsText = (TextView)this.findViewById(R.id.splash_terms);
		
		activity_details_progress_spinner = (ProgressBar) this.findViewById(R.id.activity_details_progress_spinner);		

		// The retry button is shown after a failed AuthTask; it hides itself and shows the spinner
		// again, and AuthTask's onPostExecute hides the spinner when it finishes.
		mRetryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mRetryButton.setVisibility(View.GONE);
				activity_details_progress_spinner.setVisibility(View.VISIBLE);
				new AuthTask().execute();
			}
		});
		
		mFBSignupButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without an open session, a Facebook login is started and doFBAuth makes
				// fbCallback run the server login once the session opens; with an open session the
				// server login runs right away.
				Session session = Session.getActiveSession();
				if (!session.isOpened()) {
					// A session whose login failed is replaced by a fresh one before the new open
					// request is made.
					if(session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)) {
						session = new Session(SplashActivity.this);
					}
					Session.OpenRequest openRequest = new OpenRequest(SplashActivity.this);
					if (openRequest != null) {
						openRequest.setDefaultAudience(SessionDefaultAudience.NONE);
						// Only the email permission is requested, with single sign-on through the
						// Facebook app and a fallback to the web login dialog.
						openRequest.setPermissions(Arrays.asList("email"));
						openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
						session.openForRead(openRequest);
					}

					doFBAuth = true;
					// Made the active session because FacebookAuthTask reads
					// Session.getActiveSession and must work on this same session.
					Session.setActiveSession(session);
				} else {
					showProgressDialog("Authentication", "Processing...");
					new FacebookAuthTask().execute();
				}
			}
		});

		mSignupButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The plain sign-up button passes noFB as true; FacebookAuthTask starts the same
				// activity without that extra.
				Intent intent = new Intent(SplashActivity.this, SignupActivity.class).putExtra("noFB", true);
				startActivity(intent);
			}
		});

		mLoginText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		});
		
		mPrivacyText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Privacy and terms both open WebActivity with a URL taken from string resources
				// and NoGuess set to true.
				Intent webIntent = new Intent(mContext, WebActivity.class);
				webIntent.putExtra("Url", getResources().getString(R.string.privacy_url));
				webIntent.putExtra("NoGuess", true);
				mContext.startActivity(webIntent);
			}
		});
		
		mTermsText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent webIntent = new Intent(mContext, WebActivity.class);
				webIntent.putExtra("Url", getResources().getString(R.string.tos_url));
				webIntent.putExtra("NoGuess", true);
				mContext.startActivity(webIntent);
			}
		});
		
		// A non-blank stored auth token means the user is already logged in, so the splash is
		// skipped; otherwise AuthTask tries a login with any active Facebook token.
		String auth = solvizaApplication.getUserAuthToken();
		if(!SolvizaApplication.isNullOrBlank(auth)) {
			goToMainTabsActivity();
		} else {
			new AuthTask().execute();
		}
		// A Facebook token saved under facebook-session is used once: it is cleared from
		// preferences, a session is opened with it, and doFBAuth lets the OPENED callback start
		// FacebookAuthTask. This happens only when no session is active yet.
		SharedPreferences prefs = mContext.getSharedPreferences("facebook-session",
				Context.MODE_PRIVATE);
		String fbToken = prefs.getString("access_token", null);
		Session session = Session.getActiveSession();
		if (session == null) {
			Session newSession = new Session(getApplicationContext());
			if(fbToken != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("access_token", null);
				editor.commit();
				AccessToken accessToken = AccessToken.createFromExistingAccessToken(fbToken, null, null, null, null);
				newSession.open(accessToken, fbCallback);
				doFBAuth = true;
				Session.setActiveSession(newSession);
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Same check as at the end of onCreate, run when the activity receives a new intent
		// instead of being created again.
		String auth = solvizaApplication.getUserAuthToken();
		if(!SolvizaApplication.isNullOrBlank(auth)) {
			goToMainTabsActivity();
		} else {
			new AuthTask().execute();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		mFbUiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mFbUiHelper.onPause();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		mFbUiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mFbUiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Broadcasts the sync scheduling intent and makes sure the contacts account exists before
	 * leaving. finish removes this screen from the back stack, CLEAR_TOP removes any activities
	 * above an existing MainTabsActivity, and FromSplash is set on the intent.
	 */
	private void goToMainTabsActivity() {
		registerC2DM();
		addContactsAccount();
		finish();
		Intent intent = new Intent(this, MainTabsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("FromSplash", true);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so a login result returning from the Facebook login activity reaches the
		// session and, through it, fbCallback.
		mFbUiHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Silent login at startup. Its Boolean and mStatusCode together pick the outcome in
	 * onPostExecute: true with 200 goes to the main tabs, true with 404 or 0 (no Facebook token)
	 * shows the sign-in choices, and false shows a toast and the retry button.
	 */
	private class AuthTask extends AsyncTask<Void, Void, Boolean> {
		private String message;
		private HttpEntity entity;
		private String result;
		private Integer mStatusCode;

		@Override
		protected void onPreExecute() {
			// Reset so that a run which never records a response, such as one with no Facebook
			// token, reaches onPostExecute with 0.
			mStatusCode = 0;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// A blank Facebook token means there is nothing to log in with; returning true
				// with status 0 makes onPostExecute show the sign-in choices.
				String fbToken = Session.getActiveSession().getAccessToken();
				if(SolvizaApplication.isNullOrBlank(fbToken)) {
					return true;
				} else {
					HttpClient httpClient = solvizaApplication.getHttpClient();
					HttpPost request = new HttpPost();
					Uri uri = new Uri.Builder().scheme(getString(R.string.base_scheme))
							.authority(getString(R.string.host))
							.path(getString(R.string.base_path) + "/users/login")
							.build();

					request.setURI(new URI(uri.toString()));
					List<NameValuePair> nVPair = new ArrayList<NameValuePair>(1);
					nVPair.add(new BasicNameValuePair("accessToken", fbToken));
					// The form body, encoded in UTF-8, carries the Facebook accessToken and the
					// white-label id from integer resources.
					nVPair.add(new BasicNameValuePair("whiteLabelId", String.valueOf(getResources().getInteger((R.integer.white_label_id)))));
					request.setEntity(new UrlEncodedFormEntity(nVPair, HTTP.UTF_8));                    

					HttpResponse response = null;
					// Up to three attempts are made. The exception from each attempt is ignored,
					// and the loop stops at the first response, so a null response afterwards
					// means all three attempts failed.
					for (int i = 0; response == null && i < 3; i++) {
						try {
							response = httpClient.execute(request);
						} catch (Exception e) {
							
						}
					}
					HttpEntity requestEntity = request.getEntity();
					requestEntity.consumeContent();

					// The thrown SolvizaException is caught below with message already set, so
					// onPostExecute shows this text instead of the generic one.
					if (response == null) {
						message = "There was a problem with your connection. Please try again.";
						throw new SolvizaException(message);
					} else {
						mStatusCode = response.getStatusLine().getStatusCode();

						if(mStatusCode == HttpStatus.SC_OK) {
							entity = response.getEntity();
							result = EntityUtils.toString(entity);
							if (entity != null) {
								entity.consumeContent();
							}

							// The reply is read as JSON with a Data object holding AuthToken and
							// UserId; a missing key throws JSONException, and the task ends with
							// false.
							JSONObject mainObject = new JSONObject(result);
							JSONObject dataObject = mainObject.getJSONObject("Data");

							String authToken = dataObject.getString("AuthToken");
							String userId = dataObject.getString("UserId");	

							solvizaApplication.setUserAuthToken(authToken);
							solvizaApplication.setUserId(userId);
							
							return true;
						} else if(mStatusCode == HttpStatus.SC_NOT_FOUND) {
							// A 404 reply returns true, so onPostExecute shows the sign-up and
							// login buttons; any other status except 200 falls through to false.
							return true;
						}
					}
				}
			} catch (SolvizaException e) {

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached after every caught exception and for status codes other than 200 and 404.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					if(mStatusCode == HttpStatus.SC_OK) {
						goToMainTabsActivity();
					} else if(mStatusCode == HttpStatus.SC_NOT_FOUND) {
				        mFooterView.setVisibility(View.VISIBLE);
				        mWeTextView.setVisibility(View.VISIBLE);
				        mButtonsView.setVisibility(View.VISIBLE);
					} else {
				        mFooterView.setVisibility(View.VISIBLE);
				        mWeTextView.setVisibility(View.VISIBLE);
				        mButtonsView.setVisibility(View.VISIBLE);
					}
				} else {
					// message is set only when no response came back; other failures show the
					// generic connection text.
					Toast toast = Toast.makeText(getApplicationContext(), (message == null) ? "There was an issue connecting to the Solviza Servers. Please try again." : message,
							Toast.LENGTH_SHORT);
					toast.show();
					mRetryButton.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception ex) {
				// Any exception thrown while switching views is reported in the same way as a
				// failed connection.
				Toast toast = Toast.makeText(getApplicationContext(), "There was an issue connecting to the Solviza Servers. Please try again.",Toast.LENGTH_SHORT);
				toast.show();
				mRetryButton.setVisibility(View.VISIBLE);
			}

			// The spinner is hidden whatever the outcome.
			activity_details_progress_spinner.setVisibility(View.GONE);
		}
	}

	private void registerC2DM(){
		// Sent only on API level 8 and above; the action is the app's package name plus a fixed
		// suffix, so only a receiver registered for that action gets it.
		if (Build.VERSION.SDK_INT > 7) {
			Intent syncIntent = new Intent().setAction(mContext.getPackageName()
					+ ".intent.action.SCHEDULE_SYNC_C2DM");
			sendBroadcast(syncIntent);
		}
	}

	/** If no account of our type exists yet, add one to the system so that contacts sync can start,
	 * and make the new account syncable with automatic sync.
	 * 
	 */
	private void addContactsAccount() {
		AccountManager am = AccountManager.get(getApplicationContext());
		Account[] accounts = am.getAccountsByType(getString(R.string.account_type));

		if (accounts.length == 0) {
			AppSettings appSettings = new AppSettings(this);
			String username = appSettings.getPhoneNumber();
			// Phones that report no number of their own get the app's name as the account name.
			if (TextUtils.isEmpty(username)) {
				username = getString(R.string.app_name);
			}
			Account account = new Account(username, getString(R.string.account_type));

			boolean accountCreated = am.addAccountExplicitly(account, null, null);
			if (accountCreated) {
				// The account list is fetched again after the add, and its first entry is set up
				// for automatic contacts sync; that entry is the new account, because the list was
				// empty before.
				accounts = am.getAccountsByType(getString(R.string.account_type));
				ContentResolver.setIsSyncable(accounts[0], ContactsContract.AUTHORITY, 1);
				ContentResolver.setSyncAutomatically(accounts[0], ContactsContract.AUTHORITY, true);
			}
		}
	}

	private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
		// A session error only shows a toast and leaves doFBAuth as it was, so a later OPENED
		// state can still start the server login.
		if (exception != null) {
			{
				exception.printStackTrace();
				Toast.makeText(mContext, "There was an issue reaching Facebook", Toast.LENGTH_LONG).show();
			}
		} else if (doFBAuth && state.equals(SessionState.OPENED) && session.getAccessToken() != null) {
			// Reached only when a login was requested, the session is open and it carries a token;
			// the progress dialog stays up until FacebookAuthTask finishes.
			showProgressDialog("Authentication", "Processing...");
			new FacebookAuthTask().execute();
			doFBAuth = false;
		}
	}

	/**
	 * Server login with the current Facebook token. It returns Fail when the session is closed or
	 * an exception occurs, Signup when there is no token or the server answers with anything but
	 * 200, and Success after the auth token and user id are stored.
	 */
	private class FacebookAuthTask extends AsyncTask<Void, Void, String>{

		private Exception mException;
		private HttpEntity entity;
		private String result;
		private Integer mStatusCode;
		private String message;

		@Override
		protected String doInBackground(Void... params) {
			try {
				Session session = Session.getActiveSession();
				if (!session.isOpened()) {
					return "Fail";
				} else {
					String accessToken = session.getAccessToken();
					if(SolvizaApplication.isNullOrBlank(accessToken)) {
						return "Signup";
					} else {
						HttpClient httpClient = solvizaApplication.getHttpClient();
						HttpPost request = new HttpPost();
						Uri uri = new Uri.Builder().scheme(getString(R.string.base_scheme))
								.authority(getString(R.string.host))
								.path(getString(R.string.base_path) + "/users/login")
								.build();

						request.setURI(new URI(uri.toString()));
						
						List<NameValuePair> nVPair = new ArrayList<NameValuePair>(1);
						nVPair.add(new BasicNameValuePair("accessToken", accessToken));
						nVPair.add(new BasicNameValuePair("whiteLabelId", String.valueOf(getResources().getInteger((R.integer.white_label_id)))));
						request.setEntity(new UrlEncodedFormEntity(nVPair, HTTP.UTF_8));                    

						HttpResponse response = null;
						// Same three-attempt loop as in AuthTask; the exception from each failed
						// attempt is dropped.
						for (int i = 0; response == null && i < 3; i++) {
							try {
								response = httpClient.execute(request);
							} catch (Exception e) {
								e.getStackTrace();
							}
						}

						HttpEntity requestEntity = request.getEntity();
						if (requestEntity != null) {
							requestEntity.consumeContent();
						}
						
						if (response == null) {
							message = "There was a problem with your connection. Please try again.";
							throw new SolvizaException(message);
						} else {
							mStatusCode = response.getStatusLine().getStatusCode();

							if(mStatusCode == HttpStatus.SC_OK) {
								entity = response.getEntity();
								result = EntityUtils.toString(entity);

								JSONObject mainObject = new JSONObject(result);
								JSONObject dataObject = mainObject.getJSONObject("Data");

								String authToken = dataObject.getString("AuthToken");
								String userId = dataObject.getString("UserId");	

								solvizaApplication.setUserAuthToken(authToken);
								solvizaApplication.setUserId(userId);			
							} else {
								// Any status other than 200, 404 included, sends the user to
								// sign-up.
								return "Signup";
							}
						}
					}					
				}
			} catch (SolvizaException e) {
				e.printStackTrace();
				return "Fail";
			} catch (Exception e) {
				mException = e;
				e.printStackTrace();
				return "Fail";
			} finally {
				// The response entity is consumed on every path, including after a JSON error, so
				// its content stream is released.
				if (entity != null) {
					try {
						entity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return "Success";
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismisses the progress dialog shown before this task was started, either by the
			// Facebook button or by the session callback.
			dismissProgressDialog();

			if (result.equals("Success")) {
				HashMap<String,String> seg = new HashMap<String, String>();
				// On success a login event with the Facebook segment set to yes is logged before
				// moving on.
				seg.put(solvizaApplication.getString(R.string.seg_facebook), "yes");
				logEvent(solvizaApplication.getString(R.string.key_login), seg);
				goToMainTabsActivity();
			} else if (result.equals("Signup") || result.equals("NotFound")) {
				// Sign-up is started only if the Facebook session is still open, with
				// SUB_ACTIVITY_SIGNUP as the request code.
				if (Session.getActiveSession().isOpened()) {
					Intent intent = new Intent(SplashActivity.this, SignupActivity.class);
					startActivityForResult(intent, SUB_ACTIVITY_SIGNUP);
				}
			} else if (result.equals("Fail")) {					
				Toast.makeText(mContext, "There was an issue getting your Facebook info", Toast.LENGTH_LONG).show();
			}

			dismissProgressDialog();
			return;
		}

		@Override
		protected void onPreExecute() {
			mException = null;
			mStatusCode = 0;
		}
	}
}
