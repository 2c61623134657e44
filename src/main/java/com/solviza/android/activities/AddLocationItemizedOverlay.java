package com.solviza.android.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Holds the one marker of the add-location map. It is put on the map when created so that it sees
 * every touch on the map, and it passes those touches to the activity's gesture listener (the
 * context, when it is one), which places the marker where the map is tapped.
 */
public class AddLocationItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private GestureDetector mGestureDetector;

	public AddLocationItemizedOverlay(Drawable defaultMarker, Context context, MapView mapView) {
		super(boundCenterBottom(defaultMarker));
		if (context instanceof OnGestureListener) {
			mGestureDetector = new GestureDetector(context, (OnGestureListener) context);
		}
		populate();
		mapView.getOverlays().add(this);
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	public void clear() {
		mOverlays.clear();
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(e);
		}
		return false;
	}
}
