// Stand-in for the connection service's report SDK tracker (tracker.EventTracker): accepts events and
// sends nothing.
package tracker;

import android.content.Context;
import android.os.Bundle;

public class EventTracker {
    public static EventTracker create(Context context, String name) {
        return new EventTracker();
    }

    public void track(String eventName, Bundle data) {
    }
}
