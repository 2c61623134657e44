/*
 * Builds one shared Apache HttpClient for the whole app, and forwards session, phone, location,
 * helper-visibility, contest, dialog, map-region and badge-count reads and writes to an
 * AppSettings instance. The client is created in onCreate with a thread-safe connection pool and a
 * custom retry handler. When onLowMemory or onTerminate shuts it down, getHttpClient builds a new
 * one on the next call. The AppSettings-backed methods need onCreate to have run first, since
 * appSettings stays null until then.
 */
package com.solviza.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solviza.android.Extras.Region;
import com.solviza.android.net.AppSettings;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class SolvizaApplication extends Application {
	public static enum Helper {
		Activity, Date, Forward, Group, Image, List, Map, Notification, Phonebook, Pinch, Posting
	}

	private static final String TAG = "Logs";
	private String countlyContextClassName = null;
	/**
	 * Counts up and down only through addActiveActivity and removeActiveActivity, with no bounds,
	 * so a remove without a matching add leaves it below zero.
	 */
	private int mActiveActivities = 0;
	private ClientConnectionManager mClientConnectionManager;
	private Context mContext;
	private HttpClient mHttpClient;
	private HttpContext mHttpContext;
	private HttpParams mHttpParams;
	private AppSettings appSettings;

	public SolvizaApplication() {
	}

	public static boolean isNullOrBlank(String string) {
		return string == null || string.trim().equals("");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mHttpClient = createHttpClient();

		appSettings = new AppSettings(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		shutdownHttpClient();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		shutdownHttpClient();
	}

	public void shutdownHttpClient() {
		// When the client is already null this does nothing. Otherwise the pool is closed and the
		// client dropped, so the next getHttpClient call rebuilds both.
		if (mHttpClient != null && mClientConnectionManager != null) {
			mClientConnectionManager.shutdown();
			mHttpClient = null;
		}
	}

	public HttpClient getHttpClient() {
		if (mHttpClient == null) {
			mHttpClient = createHttpClient();
		}
		return mHttpClient;
	}

	private HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {

		@Override
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {
			// The cast picks the Exception overload below, so both signatures run the same rule.
			return retryRequest((Exception) exception, executionCount, context);
		}

		public boolean retryRequest(Exception exception, int executionCount,
				HttpContext context) {
			boolean retry = false;
			// Retries are considered only while executionCount is below 5, so a request gets at
			// most five attempts in all.
			if (executionCount < 5) {
				// A NoHttpResponseException is retried for any request. An SSLHandshakeException
				// never is. Any other IOException is retried only when the request carries no
				// entity: a GET can be retried, but a POST with a body cannot, so the body is not
				// sent twice.
				if (exception instanceof NoHttpResponseException)
					retry = true;
				else if (!(exception instanceof SSLHandshakeException)) {
					HttpRequest request = (HttpRequest) context
							.getAttribute(ExecutionContext.HTTP_REQUEST);
					if (!(request instanceof HttpEntityEnclosingRequest))
						retry = true;
				}
			}
			return retry;
		}
	};

	private HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		// Expect: 100-continue is turned off, so requests with a body are sent in one go without
		// waiting for the server's interim reply.
		HttpProtocolParams.setUseExpectContinue(params, false);
		String verName = "";
		try {
			// If the package lookup fails, verName stays empty and the agent reads like "Name/
			// (Model Release)".
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			verName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// The User-Agent has the form "AppName/versionName (Build.MODEL Build.VERSION.RELEASE)",
		// for example "Name/1.2 (Model 4.4)".
		HttpProtocolParams.setUserAgent(params, new StringBuilder()
				.append(getResources().getString(R.string.app_name))
				.append("/").append(verName).append(" (")
				.append(Build.MODEL).append(" ")
				.append(Build.VERSION.RELEASE).append(")")
				.toString());
		// With stale checking off, a pooled connection is reused without a probe first. A dead
		// socket then shows up as an IOException, which the retry handler decides on.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Default connection and socket timeout of 10 seconds. Tweak to taste.
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		HttpConnectionParams.setSoTimeout(params, 10 * 1000);

		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// Sets the longest wait, in milliseconds, for a free connection from the pool. The pool is
		// capped at 20 connections in total.
		params.setLongParameter(ConnManagerPNames.TIMEOUT, 10 * 1000);
		ConnManagerParams.setMaxTotalConnections(params, 20);
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// The manager is kept in a field so shutdownHttpClient can close it; each rebuild replaces
		// it.
		this.mClientConnectionManager = new ThreadSafeClientConnManager(params,
				schReg);
		DefaultHttpClient dHttpClient = new DefaultHttpClient(
				mClientConnectionManager, params);
		dHttpClient.setHttpRequestRetryHandler(retryHandler);
		return dHttpClient;
	}

	public String getHostAddress() {
		return appSettings.getHostAddress();
	}

	public String getPhoneId() {
		return appSettings.getPhoneId();
	}

	public String getAndroidId() {
		return appSettings.getDeviceId();
	}

	public String getPhoneNumber() {
		// When the test_mobile_number resource is not blank, it overrides the stored number for
		// every caller.
		String testNumber = getResources().getString(R.string.test_mobile_number);
		if (isNullOrBlank(testNumber)) {
			return appSettings.getPhoneNumber();
		} else {
			return testNumber;
		}	
	}

	public String getUserAuthToken() {
		return appSettings.getUserAuthToken();
	}

	public String getLoggedInUserId() {
		return appSettings.getUserId();
	}
	
	public void logOut() {
		appSettings.clearPreferences();
	}
	
	public void setUserAuthToken(String solvizaAuthToken) {
		appSettings.setUserAuthToken(solvizaAuthToken);
	}
	
	public void setUserId(String userId) {
		appSettings.setUserId(userId);
	}
	
	public void setUserLocation(String lat, String lng) {
		appSettings.setUserLocation(lat, lng);
	}
	
	public String[] getUserLocation() {
		return appSettings.getUserLocation();
	}

	// if str is longer than maxlen, truncate it, but add triple periods
	public String shorten(String string, int maxlen) {
		// The string must not be null. With maxlen 3, "abcdef" becomes "abc...", six characters,
		// so the result can be up to maxlen + 3 long. A string of length maxlen or less comes back
		// as is.
		String stringToShorten = string;
		if (stringToShorten.length() > maxlen) {
			stringToShorten = stringToShorten.substring(0, maxlen) + "...";
		}
		return stringToShorten;
	}
	
	// Helpers
	
	public boolean showHelper(Helper helper) {
		boolean showHelperNotification;
		// Each enum value maps to its own stored flag. Group reads the groups flag and Phonebook
		// reads the "Who" flag. A null helper throws NullPointerException at the switch. The
		// default branch is reached by no current enum value.
		switch (helper) {
		case Activity:
			showHelperNotification = appSettings.getShowHelperActivity();
			break;
		case Date:
			showHelperNotification = appSettings.getShowHelperDate();
			break;
		case Forward:
			showHelperNotification = appSettings.getShowHelperForward();
			break;
		case Group:
			showHelperNotification = appSettings.getShowHelperGroups();
			break;
		case Image:
			showHelperNotification = appSettings.getShowHelperImage();
			break;
		case List:
			showHelperNotification = appSettings.getShowHelperList();
			break;
		case Map:
			showHelperNotification = appSettings.getShowHelperMap();
			break;
		case Notification:
			showHelperNotification = appSettings.getShowHelperNotification();
			break;
		case Phonebook:
			showHelperNotification = appSettings.getShowHelperWho();
			break;
		case Pinch:
			showHelperNotification = appSettings.getShowHelperPinch();
			break;
		case Posting:
			showHelperNotification = appSettings.getShowHelperPosting();
			break;
		default:
			showHelperNotification = false;
			break;
		}
		return showHelperNotification;
	}

	public void setShowHelper(Helper helper, boolean showHelperNotification) {		
		// This mirrors showHelper case for case, so a new Helper value needs a branch in both
		// switches.
		switch (helper) {
		case Activity:
			appSettings.setShowHelperActivity(showHelperNotification);
			break;
		case Date:
			appSettings.setShowHelperDate(showHelperNotification);
			break;
		case Forward:
			appSettings.setShowHelperForward(showHelperNotification);
			break;
		case Group:
			appSettings.setShowHelperGroups(showHelperNotification);
			break;
		case Image:
			appSettings.setShowHelperImage(showHelperNotification);
			break;
		case List:
			appSettings.setShowHelperList(showHelperNotification);
			break;
		case Map:
			appSettings.setShowHelperMap(showHelperNotification);
			break;
		case Notification:
			appSettings.setShowHelperNotification(showHelperNotification);
			break;
		case Phonebook:
			appSettings.setShowHelperWho(showHelperNotification);
			break;
		case Pinch:
			appSettings.setShowHelperPinch(showHelperNotification);
			break;
		case Posting:
			appSettings.setShowHelperPosting(showHelperNotification);
			break;
		default:
			break;
		}
	}
	
	public boolean getShowAllHelpers() {
		return appSettings.getShowAllHelpers();
	}
	
	public void setShowAllHelpers(boolean showHelpers) {
		appSettings.setShowAllHelpers(showHelpers);
	}
	
	public void resetShowHelpers() {
		appSettings.resetShowHelpers();
	}
	
	public int getDismissedContestId() {
		return appSettings.getDismissedContestId();
	}
	
	public void setDismissedContestId(int contestId) {
		appSettings.setDismissedContestId(contestId);
	}
	
	public boolean showPlansRatingsDialog() {
		return appSettings.showPlansRatingsDialog();
	}
	
	public void setShowPlansRatingsDialog(boolean showDialog) {
		appSettings.setShowPlansRatingsDialog(showDialog);
	}
	
	public void setCountlyContextClassName(String countlyContextClassName) {
		this.countlyContextClassName = countlyContextClassName;
	}
	
	public String getCountlyContextClassName() {
		return this.countlyContextClassName;
	}
	
	public void addActiveActivity() {
		this.mActiveActivities++;
	}
	
	public void removeActiveActivity() {
		this.mActiveActivities--;
	}
	
	public int getActiveActivities() {
		return mActiveActivities;
	}
	
	public Region getLastMapRegion() {
		return appSettings.getLastMapRegion();
	}
	
	public void setLastMapRegion(Region region) {
		appSettings.setLastMapRegion(region);
	}
	
	public int getActivityBadgeCount() {
		return appSettings.getActivityBadgeCount();
	}
	
	public void setActivityBadgeCount(int count) {
		appSettings.setActivityBadgeCount(count);
	}
	
	/**
	 * Increments the current badge count, storing the incremented value in preferences
	 * @return the new badge count
	 */
	public int incrementActivityBadgeCount() {
		// This is a read-modify-write of the stored value: a stored 3 is saved as 4, and 4 is
		// returned.
		int badgeCount = appSettings.getActivityBadgeCount();
		badgeCount += 1;
		appSettings.setActivityBadgeCount(badgeCount);
		return badgeCount;
	}
}
