// Stand-in for com.google.android.maps.MyLocationOverlay of the Google Maps v1 add-on (not served): follows the device's location through
// LocationManager while enabled, marks it on the map with a dot, and runs queued runnables (on the main thread here) at the first fix.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private final LocationManager mLocationManager;
	private final MapView mMapView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location mLastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMapView = mapView;
		mPaint.setColor(0xFF2A7BDE);
	}

	/** Starts following the location on the enabled providers; false if none could be used. */
	public synchronized boolean enableMyLocation() {
		boolean any = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (mLocationManager.isProviderEnabled(provider)) {
					mLocationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
					Location last = mLocationManager.getLastKnownLocation(provider);
					if (last != null && mLastFix == null) {
						onLocationChanged(last);
					}
					any = true;
				}
			} catch (SecurityException e) {
				// no location permission: nothing to follow
			} catch (IllegalArgumentException e) {
				// provider not present on this device
			}
		}
		return any;
	}

	public synchronized void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	/** The stand-in has no compass; it reports that none could be enabled. */
	public boolean enableCompass() {
		return false;
	}

	/** The last fix, or null before the first one. */
	public GeoPoint getMyLocation() {
		Location fix = mLastFix;
		if (fix == null) {
			return null;
		}
		return new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	/**
	 * Runs the runnable as soon as there is a fix: now (posted to the main thread) if there is one
	 * already, and then returns true; otherwise at the first fix, and returns false.
	 */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (mLastFix != null) {
			mHandler.post(runnable);
			return true;
		}
		mFirstFixRunnables.add(runnable);
		return false;
	}

	public synchronized void onLocationChanged(Location location) {
		mLastFix = location;
		for (Runnable runnable : mFirstFixRunnables) {
			mHandler.post(runnable);
		}
		mFirstFixRunnables.clear();
		mMapView.postInvalidate();
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint me = getMyLocation();
		if (shadow || me == null) {
			return;
		}
		Point at = mapView.getProjection().toPixels(me, null);
		canvas.drawCircle(at.x, at.y, 8, mPaint);
	}
}
