/*
 * Gatekeeper run before an NFC-triggered connection. prepareConnect checks, in this order,
 * interconnection privacy consent, a one-second debounce for type 1, an existing NFC connection,
 * and whether Wi-Fi is on. Each refusal is reported to MiReportUtils and to PointTracker step 1.
 * It returns -1 or -2 on refusal, 1 when ConnectionManagerImpl already knows the terminal, and 0
 * otherwise.
 */
package app.mirror.util;

import android.content.Context;
import android.util.Log;

import app.common.SettingsUtils;
import app.mirror.notice.ScreenFlowUi;
import app.report.MiReportUtils;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.NfcConnectManager;
import mirror.display.DisplayManagerImpl;
import tracking2.PointTracker;

public abstract class NfcBaseConnectUtils {
    private static final String TAG = "NfcBaseConnectUtils";

    public static final Long MIN_INTERVAL_MS = 1000L; // 1秒
    public static final Object LOCK = new Object();
    /**
     * Time of the last accepted type-1 call, guarded by LOCK; null until the first one.
     */
    public static Long lastOperationTime;

    public static int prepareConnect(String terminalId, int touchId, int type) {
        final Context context = Mirror.getInstance();
        long now = System.currentTimeMillis();
        if (!SettingsUtils.isInterconnectionPrivacyAccepted(context)) {
            Log.d(TAG, "CTA not agree");
            MiReportUtils.reportFunctionEnableStatus("失败", "CTA Not Agree", "手机NFC", DisplayManagerImpl.getInstance().getRemoteTerminalId());
            PointTracker.getInstance().moveToStep(1, "mirror错误", false, "CTA Not Agree");
            return -1;
        }
        if (type == 1) {
            synchronized(LOCK) {
                // Math.abs also rejects a call when the clock has moved back by less than a
                // second. With a stored time of 10000, a call at 10800 is refused and leaves the
                // stored time unchanged, while one at 11000 passes and is stored. The time is
                // stored before the later checks, so a call that then fails on Wi-Fi still starts
                // a new interval.
                if (lastOperationTime != null && Math.abs(now - lastOperationTime) < MIN_INTERVAL_MS) {
                    MiReportUtils.reportFunctionEnableStatus("失败", "1s内连续操作", "手机NFC", DisplayManagerImpl.getInstance().getRemoteTerminalId());
                    PointTracker.getInstance().moveToStep(1, "mirror错误", false, "1s内连续操作");
                    return -1;
                }
                lastOperationTime = now;
            }
        }
        if (NfcConnectManager.isNfcConnected()) {
            Log.w(TAG, "Pc is Scanning");
            MiReportUtils.reportFunctionEnableStatus("失败", "Pc is Scanning QR", "手机NFC", DisplayManagerImpl.getInstance().getRemoteTerminalId());
            PointTracker.getInstance().moveToStep(1, "mirror错误", false, "Pc is Scanning QR");
            return -2;
        }
        // Only this refusal also shows a failure in ScreenFlowUi, passing touchId.
        if (!Mirror.getInstance().getWifiManager().isWifiEnabled()) {
            ScreenFlowUi.getInstance().handleFailure(1003, touchId);
            MiReportUtils.reportFunctionEnableStatus("失败", "Wifi Not Enabled", "手机NFC", DisplayManagerImpl.getInstance().getRemoteTerminalId());
            PointTracker.getInstance().moveToStep(1, "mirror错误", false, "Wifi Not Enabled");
            return -1;
        }
        if (ConnectionManagerImpl.getInstance().findTerminalByDeviceName(terminalId) != null) {
            return 1;
        }
        return 0;
    }
}
