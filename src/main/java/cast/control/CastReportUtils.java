/*
 * Reports the outcome of a connection attempt as a "connect" tracking event carrying the result,
 * model type and peer device type.
 */
package cast.control;

import errors.DisconnectReasons;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.common.ReportUtils;
import app.common.Logger2;

import app.context.PageCache;

public abstract class CastReportUtils {
    public static void reportConnectResult(boolean success, int msgCode, String modelType, String peerDeviceType) {
        // Without a context the failure reason can't be resolved, so nothing is reported at all.
        Context context = PageCache.getInstance().obtainContext(null);
        if (context == null) {
            Logger2.error("CastReportUtils", "reportConnectResult but context is null");
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("result", success ? "成功" : "失败");
        if (!success) {
            // The reason is looked up from msgCode only on failure, so success events carry no
            // fail_reason key.
            map.put("fail_reason", DisconnectReasons.getReason(context, msgCode));
        }
        map.put("model_type", modelType);
        map.put("peer_device_type", peerDeviceType);
        ReportUtils.trackWithTip("connect", "758.0.0.0.40255", map);
    }
}
