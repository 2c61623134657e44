// Stand-in for com.google.android.maps.MapActivity of the Google Maps v1 add-on (not served): the base activity of screens that show a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	public MapActivity() {
	}

	/** Whether the screen shows route information (required by the map service's terms). */
	protected abstract boolean isRouteDisplayed();
}
