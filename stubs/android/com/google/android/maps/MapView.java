// Stand-in for com.google.android.maps.MapView of the Google Maps v1 add-on (not served): keeps the centre, the zoom level and the
// overlays, draws the overlays on a plain background (no map tiles), and hands touches and taps to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends ViewGroup {

	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final int BACKGROUND = 0xFFE8E4DC;

	private final List<Overlay> mOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final MapController mController = new MapController(this);
	private final GestureDetector mTapDetector;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoomLevel = MIN_ZOOM;
	private boolean mBuiltInZoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
		mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				GeoPoint p = getProjection().fromPixels((int) e.getX(), (int) e.getY());
				for (Overlay overlay : overlaysTopFirst()) {
					if (overlay.onTap(p, MapView.this)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	public MapController getController() {
		return mController;
	}

	/** The overlays drawn on the map, bottom first; callers add and remove them directly. */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/**
	 * Only the flag is stored and no zoom buttons appear, unlike the add-on's MapView, which shows
	 * them.
	 */
	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public Projection getProjection() {
		return new Projection() {
			public GeoPoint fromPixels(int x, int y) {
				double size = worldSize();
				double wx = worldX(mCenter, size) + x - getWidth() / 2.0;
				double wy = worldY(mCenter, size) + y - getHeight() / 2.0;
				double lng = wx / size * 360.0 - 180.0;
				double n = Math.PI - 2.0 * Math.PI * wy / size;
				double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
				return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
			}

			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				double size = worldSize();
				out.x = (int) Math.round(worldX(in, size) - worldX(mCenter, size) + getWidth() / 2.0);
				out.y = (int) Math.round(worldY(in, size) - worldY(mCenter, size) + getHeight() / 2.0);
				return out;
			}
		};
	}

	int setZoomLevel(int zoomLevel) {
		mZoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
		return mZoomLevel;
	}

	void setMapCenter(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	private double worldSize() {
		return TILE_SIZE * Math.pow(2, mZoomLevel);
	}

	// Web Mercator pixel coordinates of a point on the whole world at the current zoom level.
	private static double worldX(GeoPoint p, double size) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * size;
	}

	private static double worldY(GeoPoint p, double size) {
		double lat = Math.max(-85.05112878, Math.min(85.05112878, p.getLatitudeE6() / 1E6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	private List<Overlay> overlaysTopFirst() {
		List<Overlay> copy;
		synchronized (mOverlays) {
			copy = new ArrayList<Overlay>(mOverlays);
		}
		Collections.reverse(copy);
		return copy;
	}

	/**
	 * Drags do not pan the map here, unlike the add-on, where a drag moves the centre; only
	 * overlays and the tap detector see the events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (Overlay overlay : overlaysTopFirst()) {
			if (overlay.onTouchEvent(event, this)) {
				return true;
			}
		}
		mTapDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Each overlay is drawn once, with shadow false; the add-on draws a shadow pass with shadow
	 * true before it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		List<Overlay> overlays = overlaysTopFirst();
		Collections.reverse(overlays);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}
}
