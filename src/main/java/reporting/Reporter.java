package reporting;

import java.util.Map;

/**
 * An analytics reporter: one event with its properties per track call.
 */
public interface Reporter {
    void track(String eventName, Map<String, Object> properties);

    String getInstanceId();
}
