// Stand-in for ly.count.android.api.Countly (Countly analytics SDK): keeps the session starts and
// stops and the recorded events in memory and sends nothing.
package ly.count.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Countly {

    private static final Countly sharedInstance = new Countly();

    /** One event as it was recorded. */
    private static class Event {
        final String key;
        final Map<String, String> segmentation;
        final int count;
        final double sum;

        Event(String key, Map<String, String> segmentation, int count, double sum) {
            this.key = key;
            this.segmentation = (segmentation == null) ? null : new HashMap<String, String>(segmentation);
            this.count = count;
            this.sum = sum;
        }
    }

    private Context context;
    private String serverURL;
    private String appKey;
    private String deviceID;

    private int activityCount = 0;
    private int sessionStarts = 0;
    private int sessionStops = 0;
    private final List<Event> events = new ArrayList<Event>();

    public static Countly sharedInstance() {
        return sharedInstance;
    }

    public synchronized void init(Context context, String serverURL, String appKey, String deviceID) {
        this.context = context;
        this.serverURL = serverURL;
        this.appKey = appKey;
        this.deviceID = deviceID;
    }

    /** A session starts when the first started activity reports in. */
    public synchronized void onStart() {
        activityCount++;
        if (activityCount == 1) {
            sessionStarts++;
        }
    }

    /** The session ends when the last started activity stops; a stop with none started is ignored. */
    public synchronized void onStop() {
        if (activityCount == 0) {
            return;
        }
        activityCount--;
        if (activityCount == 0) {
            sessionStops++;
        }
    }

    public void recordEvent(String key, Map<String, String> segmentation, int count) {
        recordEvent(key, segmentation, count, 0);
    }

    public synchronized void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
        events.add(new Event(key, segmentation, count, sum));
    }
}
