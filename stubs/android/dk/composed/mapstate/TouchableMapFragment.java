// Stand-in for dk.composed.mapstate.TouchableMapFragment (MapStateListener library): the map
// fragment with its view wrapped in a TouchableWrapper.
package dk.composed.mapstate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapFragment;

public class TouchableMapFragment extends MapFragment {
    private TouchableWrapper touchView;
    private TouchableWrapper.OnTouchListener touchListener;

    public void setTouchListener(TouchableWrapper.OnTouchListener listener) {
        touchListener = listener;
        if (touchView != null) {
            touchView.setTouchListener(listener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        touchView = new TouchableWrapper(getActivity());
        touchView.addView(mapView);
        touchView.setTouchListener(touchListener);
        return touchView;
    }
}
