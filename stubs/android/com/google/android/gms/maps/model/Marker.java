// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps): a marker placed on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;

    /** Made by GoogleMap.addMarker only. */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** The renderer would open the marker's info window; this map draws nothing. */
    public void showInfoWindow() {
    }
}
