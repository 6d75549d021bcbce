/*
 * Reporter backed by a OneTrack instance. The constructor configures it, installs common
 * properties, and registers a MiStatsNetworkReporter so network callbacks become service-quality
 * events. Generic events go straight to OneTrack.track. NetEvents are translated into
 * ServiceQualityEvent objects whose scheme, host, path and query parameters come from parsing the
 * event URL.
 */
package netstats;

import android.content.Context;
import android.net.Uri;

import app.callback.ListenerRegistry;

import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;
import com.xiaomi.onetrack.ServiceQualityEvent;

import java.util.HashMap;
import java.util.Map;

public class OneTrackReporter extends BaseReporter {
    public final OneTrack oneTrack;

    public OneTrackReporter(Context context, boolean isInternational, OneTrack.Mode mode) {
        this.oneTrack = OneTrack.createInstance(context,
                new Configuration.Builder()
                        .setAppId("YOUR_ONETRACK_APP_ID")
                        .setMode(mode)
                        .setChannel("default")
                        .setAutoTrackActivityAction(true)
                        .setExceptionCatcherEnable(true)
                        .setInternational(isInternational)
                        .build());

        // Common properties are set once, at construction, through the override below.
        Map<String, Object> commonProperties = getCommonProperties(context);
        setCommonProperties(commonProperties);

        // The registered listener reports through BaseReporter.getInstance(), which is not
        // necessarily this object.
        ListenerRegistry.setListener(new MiStatsNetworkReporter());
    }

    @Override
    public void setCommonProperties(Map<String, Object> eventProperties) {
        this.oneTrack.setCommonProperty(eventProperties);
    }

    @Override
    public void track(String eventName, Map<String, Object> eventProperties) {
        if (eventProperties == null) {
            eventProperties = new HashMap<>();
        }
        this.oneTrack.track(eventName, eventProperties);
    }

    @Override
    public void trackServiceQuality(NetEvent event) {
        ServiceQualityEvent.ResultType resultType = ServiceQualityEvent.ResultType.SUCCESS;
        // 1 maps to FAILED and 2 maps to TIMEOUT; 0 and any other value fall through to SUCCESS.
        if (event.resultType == 1) {
            resultType = ServiceQualityEvent.ResultType.FAILED;
        } else if (event.resultType == 2) {
            resultType = ServiceQualityEvent.ResultType.TIMEOUT;
        }

        ServiceQualityEvent serviceQualityEvent = buildServiceQualityBuilder(event.url)
                .setResponseCode(event.responseCode)
                .setResultType(resultType)
                .setRequestTimestamp(event.requestTimestamp)
                .setRetryCount(event.retryCount)
                .setDuration(event.duration)
                .setExceptionTag(event.exceptionTag)
                .build();

        this.oneTrack.trackServiceQualityEvent(serviceQualityEvent);
    }

    public final ServiceQualityEvent.Builder buildServiceQualityBuilder(String url) {
        Map<String, Object> extraParams = new HashMap<>();
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path = uri.getPath();
        String host = uri.getHost();
        // getQueryParameterNames throws UnsupportedOperationException on opaque URIs such as
        // mailto: ones, so those keep an empty extraParams map.
        if (!uri.isOpaque()) {
            for (String key : uri.getQueryParameterNames()) {
                // getQueryParameter returns the first value, so a query of a=1&a=2&b=3 yields
                // extraParams {a=1, b=3}.
                extraParams.put(key, uri.getQueryParameter(key));
            }
        }

        // Returned unbuilt so trackServiceQuality can add the response and timing fields before
        // calling build.
        return new ServiceQualityEvent.Builder()
                .setScheme(scheme)
                .setHost(host)
                .setPath(path)
                .setExtraParams(extraParams);
    }
}
