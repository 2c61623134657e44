/*
 * Keeps user session values, device identifiers and UI flags in one private SharedPreferences
 * file, with a getter and a setter for each key. Every setter opens an editor, writes one or a few
 * keys and commits synchronously, so a getter called right after sees the new value. The
 * helper-tip flags are linked: each per-helper setter checks every helper flag through
 * allHelpersActive and turns showAllHelpers off when any of them is off, while resetShowHelpers
 * turns the helper flags back on. Values with no native preference type are encoded: the user
 * location as a JSON string, and the map region bounds as raw double bits stored in longs.
 */
package com.solviza.android.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.solviza.android.Extras.Region;
import com.solviza.android.R;

import org.json.JSONObject;

/**
 * This class is used to host and store all the users settings and application data
 *
 */
public class AppSettings {

	/**
	 * Kept for resource lookups, system services and the content resolver, besides opening the
	 * preferences.
	 */
	private Context context;
	/** SharedPreferences file reference **/
	private SharedPreferences prefs;
	/** SharedPreferences access name **/
	private static final String APPLICATION_PREFERENCES = "solviza_app_prefs";

	/**
	 * Opens the application preferences for the given context
	 * 
	 * @param context
	 */
	public AppSettings(Context context) {
		this.context = context;
		// MODE_PRIVATE limits the file to this app, and every instance opened under this name
		// reads and writes one common store.
		this.prefs = context.getSharedPreferences(APPLICATION_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Clear all the user preferences settings
	 */
	public void clearPreferences() {
		// Removes every key in the file, including the auth token, user id, location and helper
		// flags, so getters fall back to their defaults afterwards: null for the token and id,
		// true for helpers, 0 for counts. commit blocks until the write finishes, and its result
		// is ignored.
		context.getSharedPreferences(APPLICATION_PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * Returns the server base URL full standard "http://" + host address
	 * 
	 * @return
	 */
	public String getHostAddress() {
		// The scheme is always plain http and is joined directly to the host string resource;
		// nothing follows the host, so callers supply the rest of the path.
		return "http://" + context.getString(R.string.host);
	}

	/**
	 * Returns the android phone ID
	 * 
	 * @return
	 */
	public String getPhoneId() {
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Looks up the telephony service on each call instead of caching it, and returns whatever
		// it reports as the device id.
		return telephonyManager.getDeviceId();
	}

	/**
	 * Returns the device's Android ID
	 * 
	 * @return
	 */
	public String getDeviceId() {
		// Reads the ANDROID_ID secure setting through the content resolver, so unlike getPhoneId
		// it does not go through the telephony service.
		return android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns the user phone number
	 * 
	 * @return
	 */
	public String getPhoneNumber() {
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getLine1Number();
	}

	/**
	 * Returns the most recently stored Auth Token
	 * 
	 * @return
	 */
	public String getUserAuthToken() {
		// Returns null until setUserAuthToken has stored a value, and again after
		// clearPreferences.
		return prefs.getString("SolvizaAuthToken", null);
	}

	/**
	 * Returns the stored UserId
	 * 
	 * @return
	 */
	public String getUserId() {
		// Same null-until-set rule as the auth token, under its own key.
		return prefs.getString("SolvizaUserId", null);
	}

	/**
	 * Stores both coordinates as strings inside one JSON object under a single key, so
	 * getUserLocation reads them back together; a failed put is only logged, and whatever was
	 * built is still saved.
	 */
	public void setUserLocation(String lat, String lng) {
		SharedPreferences.Editor editor = prefs.edit();
		JSONObject locationObject = new JSONObject();
		try {
			locationObject.put("Lat", lat);
			locationObject.put("Lng", lng);
		} catch (Exception e) {

			e.printStackTrace();
		}
		editor.putString("UserLocation", locationObject.toString());
		editor.commit();
	}
	
	/**
	 * Returns a two-element array, or null when nothing is stored, when the stored JSON cannot be
	 * parsed, or when it lacks either field.
	 */
	public String[] getUserLocation(){
		String locString = prefs.getString("UserLocation", null);
		if(locString != null){
			try{ 
				JSONObject locObject = new JSONObject(locString);
				// Order matches setUserLocation: index 0 is Lat, index 1 is Lng.
				return new String[] {locObject.getString("Lat"), locObject.getString("Lng")};
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Overwrites any earlier token, and the commit writes synchronously.
	 */
	public void setUserAuthToken(String solvizaAuthToken) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("SolvizaAuthToken", solvizaAuthToken);
		editor.commit();
	}

	public void setUserId(String userId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("SolvizaUserId", userId);
		editor.commit();
	}

	/**
	 * Each helper flag defaults to true, so a helper counts as shown until its setter stores
	 * false.
	 */
	public boolean getShowHelperActivity() {
		return prefs.getBoolean("ShowHelperActivity", true);
	}

	/**
	 * After writing, all helper flags are checked together, and showAllHelpers is forced to false
	 * if any of them is false. Storing true here never sets showAllHelpers back to true. Every
	 * per-helper setter below follows the same pattern.
	 */
	public void setShowHelperActivity(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowHelperActivity", show);
		editor.commit();

		/* if one of the helpers is false ShowAllHelpers is false */
		if (!allHelpersActive())
			this.setShowAllHelpers(false);
	}

	public boolean getShowHelperDate() {
		return prefs.getBoolean("ShowHelperDate", true);
	}

	public void setShowHelperDate(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowHelperDate", show);
		editor.commit();

		/* if one of the helpers is false ShowAllHelpers is false */
		if (!allHelpersActive())
			this.setShowAllHelpers(false);
	}

	public boolean getShowHelperList() {
		return prefs.getBoolean("ShowHelperList", true);
	}

	public void setShowHelperList(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowHelperList", show);
		editor.commit();

		/* if one of the helpers is false ShowAllHelpers is false */
		if (!allHelpersActive())
			this.setShowAllHelpers(false);
	}

	public boolean getShowHelperMap() {
		return prefs.getBoolean("ShowHelperMap", true);
	}

	public void setShowHelperMap(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowHelperMap", show);
		editor.commit();

		/* if one of the helpers is false ShowAllHelpers is false */
		if (!allHelpersActive())
			this.setShowAllHelpers(false);
	}

	public boolean getShowHelperNotification() {
		return prefs.getBoolean("ShowHelperNotification", true);
	}

	public void setShowHelperNotification(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowHelperNotification", show);
		editor.commit();

		/* if one of the helpers is false ShowAllHelpers is false */
		if (!allHelpersActive())
			this.setShowAllHelpers(false);
	}

	public boolean getShowHelperPinch() {
		return prefs.getBoolean("ShowHelperPinch", true);
	}

	public void setShowHelperPinch(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowHelperPinch", show);
		editor.commit();

		/* if one of the helpers is false ShowAllHelpers is false */
		if (!allHelpersActive())
			this.setShowAllHelpers(false);
	}

	public boolean getShowHelperPosting() {
		return prefs.getBoolean("ShowHelperPosting", true);
	}

	public void setShowHelperPosting(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowHelperPosting", show);
		editor.commit();

		/* if one of the helpers is false ShowAllHelpers is false */
		if (!allHelpersActive())
			this.setShowAllHelpers(false);
	}

	public boolean getShowHelperGroups() {
		return prefs.getBoolean("ShowHelperGroups", true);
	}

	public void setShowHelperGroups(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowHelperGroups", show);
		editor.commit();

		/* if one of the helpers is false ShowAllHelpers is false */
		if (!allHelpersActive())
			this.setShowAllHelpers(false);
	}

	public boolean getShowHelperForward() {
		return prefs.getBoolean("ShowHelperForward", true);
	}

	public void setShowHelperForward(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowHelperForward", show);
		editor.commit();

		/* if one of the helpers is false ShowAllHelpers is false */
		if (!allHelpersActive())
			this.setShowAllHelpers(false);
	}

	public boolean getShowHelperWho() {
		return prefs.getBoolean("ShowHelperWho", true);
	}

	public void setShowHelperWho(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowHelperWho", show);
		editor.commit();

		/* if one of the helpers is false ShowAllHelpers is false */
		if (!allHelpersActive())
			this.setShowAllHelpers(false);
	}

	public boolean getShowHelperImage() {
		return prefs.getBoolean("ShowHelperImage", true);
	}

	public void setShowHelperImage(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowHelperImage", show);
		editor.commit();

		/* if one of the helpers is false ShowAllHelpers is false */
		if (!allHelpersActive())
			this.setShowAllHelpers(false);
	}

	/**
	 * Defaults to true when the key has never been written.
	 */
	public boolean getShowAllHelpers() {
		return prefs.getBoolean("showAllHelpers", true);
	}

	/**
	 * Writes only the combined flag and leaves every per-helper flag as it is.
	 */
	public void setShowAllHelpers(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("showAllHelpers", show);
		editor.commit();
	}

	/**
	 * Returns true only when each of the eleven helper keys checked here reads true, and a missing
	 * key counts as true. For example, if only ShowHelperMap is stored as false, the result is
	 * false.
	 */
	private boolean allHelpersActive() {
		boolean allHelpers = true;
		// The Activity flag sets the starting value, and each later check can only lower it to
		// false, never raise it.
		allHelpers = prefs.getBoolean("ShowHelperActivity", true);

		if (!prefs.getBoolean("ShowHelperGroups", true))
			allHelpers = false;
		if (!prefs.getBoolean("ShowHelperDate", true))
			allHelpers = false;
		if (!prefs.getBoolean("ShowHelperList", true))
			allHelpers = false;
		if (!prefs.getBoolean("ShowHelperMap", true))
			allHelpers = false;
		if (!prefs.getBoolean("ShowHelperPinch", true))
			allHelpers = false;
		if (!prefs.getBoolean("ShowHelperPosting", true))
			allHelpers = false;
		if (!prefs.getBoolean("ShowHelperNotification", true))
			allHelpers = false;
		if (!prefs.getBoolean("ShowHelperForward", true))
			allHelpers = false;
		if (!prefs.getBoolean("ShowHelperWho", true))
			allHelpers = false;
		if (!prefs.getBoolean("ShowHelperImage", true))
			allHelpers = false;

		return allHelpers;
	}


	/**
	 * Writes true to the listed helper keys with one editor and one commit, so they change
	 * together; showAllHelpers itself is not written here.
	 */
	public void resetShowHelpers() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowHelperActivity", true);
		editor.putBoolean("ShowHelperDate", true);
		editor.putBoolean("ShowHelperList", true);
		editor.putBoolean("ShowHelperPosting", true);
		editor.putBoolean("ShowHelperNotification", true);
		editor.putBoolean("ShowHelperMap", true);
		editor.putBoolean("ShowHelperPlans", true);
		editor.putBoolean("ShowHelperGroups", true);
		editor.putBoolean("ShowHelperForward", true);
		editor.putBoolean("ShowHelperWho", true);
		editor.putBoolean("ShowHelperImage", true);
		editor.commit();
	}
	
	/**
	 * Defaults to 0 when no contest id has been stored.
	 */
	public int getDismissedContestId(){
		return prefs.getInt("DismissedContestId", 0);
	}
	
	public void setDismissedContestId(int id){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("DismissedContestId", id);
		editor.commit();	
	}
	
	/**
	 * Defaults to false, unlike the helper flags, so the dialog stays off until
	 * setShowPlansRatingsDialog(true) is called.
	 */
	public boolean showPlansRatingsDialog(){
		return prefs.getBoolean("ShowPlansRatingsDialog", false);
	}
	
	public void setShowPlansRatingsDialog(boolean showDialog){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowPlansRatingsDialog", showDialog);
		editor.commit();

	}

	/**
	 * Reverses setLastMapRegion by turning each stored long back into the double with the same
	 * bits; a missing key defaults to 0, whose bits give 0.0.
	 */
	public Region getLastMapRegion() {
		Double east = Double.longBitsToDouble(prefs.getLong("RegionEast", 0));
		Double west = Double.longBitsToDouble(prefs.getLong("RegionWest", 0));
		Double north = Double.longBitsToDouble(prefs.getLong("RegionNorth", 0));
		Double south = Double.longBitsToDouble(prefs.getLong("RegionSouth", 0));
		
		// A Region is returned only when at least one bound is positive, otherwise null. For
		// example, bounds of east -3, west -10, north -1 and south -5 read back as null, as does a
		// file where no region was ever saved.
		if( east > 0 || west > 0 || north > 0 || south > 0){
			return new Region(east, west, north, south);
		}
			
		return null;
	}

	/**
	 * SharedPreferences has no double type, so each bound is stored as its raw IEEE 754 bits in a
	 * long, which loses no precision; lastRegion must be non-null.
	 */
	public void setLastMapRegion(Region lastRegion) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong("RegionEast", Double.doubleToRawLongBits(lastRegion.getEastBound()));
		editor.putLong("RegionWest", Double.doubleToRawLongBits(lastRegion.getWestBound()));
		editor.putLong("RegionNorth", Double.doubleToRawLongBits(lastRegion.getNorthBound()));
		editor.putLong("RegionSouth", Double.doubleToRawLongBits(lastRegion.getSouthBound()));

		editor.commit();
	}

	/**
	 * Defaults to 0 when no count has been stored.
	 */
	public int getActivityBadgeCount() {
		return prefs.getInt("ActivityBadgeCount", 0);
	}

	/**
	 * Stores the count as given, with no range check.
	 */
	public void setActivityBadgeCount(int count) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ActivityBadgeCount", count);
		editor.commit();
	}



}
