/*
 * Implements every reporting method with an empty body, so all properties, events and
 * service-quality records passed here are dropped.
 */
package netstats;

import java.util.Map;

public class NoopReporter extends BaseReporter {
    @Override
    public void setCommonProperties(Map<String, Object> eventProperties) {
    }

    @Override
    public void track(String eventName, Map<String, Object> eventProperties) {
    }

    @Override
    public void trackServiceQuality(NetEvent event) {

    }
}
