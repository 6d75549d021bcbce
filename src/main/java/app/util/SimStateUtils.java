/*
 * Reports whether a SIM slot is in service. It returns false when the slot has no id, when the
 * query gives null, or when the answer is anything but "true" in any letter case.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import log.DebugLogger;
import query.QueryHelper;
import query.QueryKey;
import sim.SimInfoManager;

public abstract class SimStateUtils {
    public static boolean isSimInService(final Context context,final int sim) {

        if (TextUtils.isEmpty(SimInfoManager.getInstance(context).getSimInfo(sim).id)) {
            return false;
        }
        final String state = QueryHelper.query(context,
                QueryKey.SIM_IN_SERVICE, String.valueOf(sim), String.valueOf(3000L));
        if (state == null) {
            DebugLogger.log("SimState", "unknown state");
            return false;
        }
        return Boolean.parseBoolean(state);
    }
}
