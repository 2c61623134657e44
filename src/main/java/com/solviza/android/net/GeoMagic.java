package com.solviza.android.net;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class GeoMagic {
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	private Context mContext;
	private String mService;
	private Location bestLocation = null;
	private LocationManager locMgr = null;
	private boolean mIsStarted = false;

	// Define a listener that responds to location updates
	private LocationListener onLocationChange = new LocationListener() {

		public void onLocationChanged(Location location) {
			GeoMagic.this.updateBestLocation(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		} // end onStatusChanged()
	};// end onLocationChange

	public GeoMagic(Context context, String service) {
		mContext = context;
		mService = service;
		locMgr = (LocationManager) mContext.getSystemService(mService);
	}

	// you need at least one permission listed in your manifest:
	// android.permission.ACCESS_FINE_LOCATION or
	// android.permission.ACCESS_COARSE_LOCATION
	public void start() {
		try {
			// create the criteria class
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);

			// pick the best enabled provider for the criteria
			String provider = locMgr.getBestProvider(criteria, true);
			if (provider == null) {
				Log.e("GeoMagic", "No location provider found!");
				//returns successfully rather than throwing a java exception so
				// the program doesn't immediately crash - in this situation it
				// is okay to not show the user their location
				return;
			}

			locMgr.requestLocationUpdates(provider, 0, 0, onLocationChange);

			// start with the last known location if it is accurate enough
			Location loc = locMgr.getLastKnownLocation(provider);
			if (loc != null && loc.hasAccuracy() && loc.getAccuracy() < 2000) {
				bestLocation = loc;
			} // end if

		} catch (Exception e)
		{
			e.printStackTrace();
		} // end catch	
		mIsStarted = true;
	} // end start()

	public boolean isStarted()
	{
		return mIsStarted;
	}
	
	// returns null if no location is available
	public Location getBestLocation() {
		return bestLocation;
	} // end getBestLocation()

	public void stop() {
		if(mIsStarted && locMgr != null)
		{
			locMgr.removeUpdates(onLocationChange);
		} // end if
		
		mIsStarted = false;
	} // end stop()

	private void updateBestLocation(Location location) {
		try {

			if (bestLocation == null) {
				if (location != null) {
					bestLocation = location;
				} else {
					bestLocation = null;
				}
			} else {
				// boolean to check if the new location is significantly newer
				boolean isSignificantlyNewer = false;
				long timeDelta = location.getTime() - bestLocation.getTime();
				if (timeDelta > TWO_MINUTES) {
					isSignificantlyNewer = true;
				} // end if

				// boolean to check if the new location is newer,
				// but not necessarily significantly newer
				boolean isNewer = false;
				if (timeDelta > 0) {
					isNewer = true;
				}

				// boolean to check if the accuracy of the new location is
				// better
				boolean isMoreAccurate = false;
				int accuracyDelta = (int) (location.getAccuracy() - bestLocation
						.getAccuracy());
				if (accuracyDelta <= 0) {
					isMoreAccurate = true;
				} // end if

				if (isMoreAccurate && isNewer) {
					bestLocation = location;
				} // end if
				else if (isSignificantlyNewer) {
					bestLocation = location;
				} // end if
			} // end else
		} catch (Exception e) {
			e.printStackTrace();

		} // end catch
	}
}
