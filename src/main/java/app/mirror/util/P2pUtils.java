/*
 * Reports whether peer-to-peer use is available by reading the local terminal's "p2pStatus" extra:
 * only the value 1 gives false, and a missing manager, terminal or extra counts as available.
 */
package app.mirror.util;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;

public abstract class P2pUtils {
    private static final String CURRENT_P2P_STATUS = "p2pStatus";

    public static boolean isP2pAvailable() {
        if (ConnectionManagerImpl.getInstance() != null && ConnectionManagerImpl.getInstance().getLocalTerminal() != null) {
            int currentStatus = ConnectionManagerImpl.getInstance().getLocalTerminal().getExtraInt(CURRENT_P2P_STATUS, 0);
            if (currentStatus == 1) {
                MirrorLogger.debug3("TAG", "current conflict for p2p when status = " + currentStatus);
                return false;
            }
        }
        return true;
    }
}
