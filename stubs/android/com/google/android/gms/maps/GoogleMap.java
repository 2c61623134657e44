// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps): a map that draws
// nothing but keeps its markers and camera, answers its visible area from the camera and the map
// view's size, and reports camera changes and taps as the renderer would.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    static final float MIN_ZOOM = 0f;
    static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final MapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    /** The stand-in draws no location dot. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /** The markers on the map, in the order they were added (not in the library). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Moves the camera at once. The camera-change listener hears of it afterwards on the main
     * thread, as it would once the renderer has drawn the new view.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update.resolve(metrics().density);
        final CameraPosition moved = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(visibleBounds()));
    }

    /**
     * What the renderer does when the user taps a marker (not in the library): the marker-click
     * listener is told; unless it returns true, the camera centres on the marker and its info
     * window opens.
     */
    public boolean performMarkerClick(Marker marker) {
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
            marker.showInfoWindow();
        }
        return consumed;
    }

    /** What the renderer does when the user taps a marker's info window (not in the library). */
    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * The area shown by a map view of the fragment's size (the screen's size before layout)
     * around the camera target, with 256 dp tiles at 2^zoom per world, in Web Mercator.
     */
    private LatLngBounds visibleBounds() {
        DisplayMetrics dm = metrics();
        View view = fragment.getView();
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
        double worldPx = 256.0 * dm.density * Math.pow(2.0, camera.zoom);

        double halfLng = width / 2.0 / worldPx * 360.0;
        double west;
        double east;
        if (halfLng >= 180.0) {
            west = -180.0;
            east = 179.999999;
        } else {
            west = new LatLng(0, camera.target.longitude - halfLng).longitude;
            east = new LatLng(0, camera.target.longitude + halfLng).longitude;
        }
        double y = mercatorY(camera.target.latitude);
        double north = latitudeOf(Math.max(0.0, y - height / 2.0 / worldPx));
        double south = latitudeOf(Math.min(1.0, y + height / 2.0 / worldPx));
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    private DisplayMetrics metrics() {
        View view = fragment.getView();
        return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
    }

    /** Web Mercator y of a latitude: 0 at the top of the world, 1 at the bottom. */
    static double mercatorY(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }
}
