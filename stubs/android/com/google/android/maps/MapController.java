// Stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on (not served): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Sets the zoom level (clamped to 1..21) and returns the level now in use. */
	public int setZoom(int zoomLevel) {
		return mMapView.setZoomLevel(zoomLevel);
	}

	/** Centres the map on the point; the stand-in has no animation, so it moves at once. */
	public void animateTo(GeoPoint point) {
		if (point != null) {
			mMapView.setMapCenter(point);
		}
	}
}
