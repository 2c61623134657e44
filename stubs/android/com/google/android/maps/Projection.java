// Stand-in for com.google.android.maps.Projection of the Google Maps v1 add-on (not served): converts between screen pixels and points.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** The point under the given pixel of the MapView. */
	GeoPoint fromPixels(int x, int y);

	/** The pixel of the MapView where the point lies, written into out (a new Point if null). */
	Point toPixels(GeoPoint in, Point out);
}
