// Stand-in for com.google.android.maps.Overlay of the Google Maps v1 add-on (not served): something drawn on a MapView that may take its touches and taps.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public Overlay() {
	}

	/** Draws this overlay; the map calls it once per frame with shadow false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap on the map at the given point; true if this overlay handled it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** Every touch event the map gets; true if this overlay consumed it. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
