// Stand-in for dk.composed.mapstate.TouchableWrapper (MapStateListener library): a frame around
// the map view that reports when a finger goes down on the map and when it is lifted.
package dk.composed.mapstate;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

    public interface OnTouchListener {
        void onTouch();

        void onRelease();
    }

    private OnTouchListener listener;

    public TouchableWrapper(Context context) {
        super(context);
    }

    public void setTouchListener(OnTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (listener != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    listener.onTouch();
                    break;
                case MotionEvent.ACTION_UP:
                    listener.onRelease();
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
