/*
 * Static map from service id to the time a disconnect was last requested through sendThrottled,
 * shared across all callers.
 */
package idm;

import java.util.HashMap;
import java.util.Map;

/**
 * 记录10秒内是否发送断开请求
 */
public abstract  class RecentRequestGuard
{
    private static final Map sentTimes = new HashMap<>();

    public static void sendThrottled(IdmManager idmManager, AbstractIdmService.IdmClientService service)
    {
        if (idmManager != null && service != null)
        {
            sentTimes.put(service.getServiceId(), System.currentTimeMillis());
            idmManager.clientDisconnectBasic(service);
        }
    }

    public static boolean isRecentlySent(String id)
    {
        // Example: a request logged at t=0 gives true when checked at 9999 ms; at 10000 ms it
        // gives false and the stale entry is removed.
        Long lastTime = (Long) sentTimes.get(id);
        if (lastTime != null)
        {
            if (System.currentTimeMillis() - lastTime < 10_000L)
            {
                return true;
            }
            sentTimes.remove(id);
        }
        return false;
    }

}
