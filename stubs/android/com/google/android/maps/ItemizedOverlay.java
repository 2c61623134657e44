// Stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps v1 add-on (not served): an overlay of markers that the subclass
// supplies through size()/createItem() and publishes with populate(); draws each marker at its point and reports a tap on one to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();
	private int mLastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Bounds the drawable so that its bottom centre is the point it marks. */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		balloon.setBounds(-balloon.getIntrinsicWidth() / 2, -balloon.getIntrinsicHeight(),
				balloon.getIntrinsicWidth() - balloon.getIntrinsicWidth() / 2, 0);
		return balloon;
	}

	/** Bounds the drawable so that its centre is the point it marks. */
	protected static Drawable boundCenter(Drawable balloon) {
		balloon.setBounds(-balloon.getIntrinsicWidth() / 2, -balloon.getIntrinsicHeight() / 2,
				balloon.getIntrinsicWidth() - balloon.getIntrinsicWidth() / 2,
				balloon.getIntrinsicHeight() - balloon.getIntrinsicHeight() / 2);
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads every item from the subclass (size() and createItem()); call it after the items change. */
	protected final void populate() {
		mItems.clear();
		int size = size();
		for (int i = 0; i < size; i++) {
			mItems.add(createItem(i));
		}
		mLastFocusedIndex = -1;
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	public int getLastFocusedIndex() {
		return mLastFocusedIndex;
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		mLastFocusedIndex = lastFocusedIndex;
	}

	/** A tap on the item at this index; true if handled. */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point at = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			projection.toPixels(mItems.get(i).getPoint(), at);
			if (markerBounds().contains(tap.x - at.x, tap.y - at.y)) {
				mLastFocusedIndex = i;
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mDefaultMarker == null) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point at = new Point();
		for (Item item : mItems) {
			projection.toPixels(item.getPoint(), at);
			canvas.save();
			canvas.translate(at.x, at.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	private Rect markerBounds() {
		Rect bounds = mDefaultMarker != null ? mDefaultMarker.copyBounds() : new Rect();
		if (bounds.isEmpty()) {
			bounds.set(-16, -16, 16, 16);
		}
		return bounds;
	}
}
