// Stand-in for dk.composed.mapstate.MapStateListener (MapStateListener library): tells when the
// map is touched, released, moving and settled. The library waits 500 ms of stillness before
// "settled"; here the map settles as soon as the camera change arrives with no finger down, or
// when the finger is lifted.
package dk.composed.mapstate;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public abstract class MapStateListener {
    private boolean mapTouched = false;
    private boolean mapSettled = false;

    public MapStateListener(GoogleMap map, TouchableMapFragment touchableMapFragment, Activity activity) {
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                unsettleMap();
                if (!mapTouched) {
                    settleMap();
                }
            }
        });
        touchableMapFragment.setTouchListener(new TouchableWrapper.OnTouchListener() {
            @Override
            public void onTouch() {
                touchMap();
                unsettleMap();
            }

            @Override
            public void onRelease() {
                releaseMap();
                settleMap();
            }
        });
    }

    private void settleMap() {
        if (!mapSettled) {
            mapSettled = true;
            onMapSettled();
        }
    }

    private void unsettleMap() {
        if (mapSettled) {
            mapSettled = false;
            onMapUnsettled();
        }
    }

    private void touchMap() {
        if (!mapTouched) {
            mapTouched = true;
            onMapTouched();
        }
    }

    private void releaseMap() {
        if (mapTouched) {
            mapTouched = false;
            onMapReleased();
        }
    }

    public abstract void onMapTouched();

    public abstract void onMapReleased();

    public abstract void onMapUnsettled();

    public abstract void onMapSettled();
}
