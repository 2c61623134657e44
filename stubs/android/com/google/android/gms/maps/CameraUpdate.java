// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps): a camera move, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(CameraPosition position) {
        this(position, null, 0, 0, 0);
    }

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this(null, bounds, width, height, padding);
    }

    private CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * The camera this update gives. Bounds are centred and zoomed so they just fit a
     * width x height pixel area less the padding, with 256 dp tiles at the given density.
     */
    CameraPosition resolve(float density) {
        if (position != null) {
            return position;
        }
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double lngSpan = east >= west ? east - west : east + 360.0 - west;
        double yNorth = GoogleMap.mercatorY(bounds.northeast.latitude);
        double ySouth = GoogleMap.mercatorY(bounds.southwest.latitude);
        double tile = 256.0 * density;
        double zoomX = lngSpan > 0 ? log2((width - 2.0 * padding) / (tile * lngSpan / 360.0)) : GoogleMap.MAX_ZOOM;
        double zoomY = ySouth > yNorth ? log2((height - 2.0 * padding) / (tile * (ySouth - yNorth))) : GoogleMap.MAX_ZOOM;
        float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY)));
        LatLng target = new LatLng(GoogleMap.latitudeOf((yNorth + ySouth) / 2.0), west + lngSpan / 2.0);
        return CameraPosition.fromLatLngZoom(target, zoom);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2.0);
    }
}
