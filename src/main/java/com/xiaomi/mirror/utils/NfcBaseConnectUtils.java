/*
 * Runs the checks that precede a connection and reports the outcome as a RESULT code. The order is
 * fixed: user agreement, a one-second guard against repeated mirror taps, a QR scan in progress,
 * Wi-Fi state, and finally a lookup of the terminal by Bluetooth MAC.
 */
package com.xiaomi.mirror.utils;

import android.util.Log;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.NfcConnectManager;
import app.mirror.notice.ScreenFlowUi;

public class NfcBaseConnectUtils {
    public static final String TAG = "NfcBaseConnectUtils";
    public static final Long RETRY_TIME = 1000L;
    public static final Object LOCK = new Object();

    public static final int NFC_SHARE = 0;
    public static final int NFC_MIRROR = 1;
    public static final int RESULT_FAILED_SCAN = -2;
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_SUCCESS_NOT_CONNECTED = 0;
    public static final int RESULT_SUCCESS_CONNECTED = 1;

    /**
     * Time of the last accepted mirror tap, read and written only under LOCK.
     */
    public static Long mMacUpdateTime;

    public static int prepareBeforeConnect(String currentMac, int type, int uiType) {
        Long currentClickTime = System.currentTimeMillis();

        if (!SharedPreferencesUtils.isCTAAgreed(Mirror.getInstance())) {
            Log.d(TAG, "CTA not agree");
            return RESULT_FAILED;
        }

        if (uiType == NFC_MIRROR) {
            synchronized (LOCK) {
                // With the last tap at 5000 ms, a tap at 5600 is rejected and leaves the time
                // unchanged, while one at 6100 is accepted. The time is stored before the later
                // checks, so a tap that then fails still blocks the next second.
                if (mMacUpdateTime != null && (Math.abs(currentClickTime - mMacUpdateTime) < RETRY_TIME)) {
                    return RESULT_FAILED;
                }
                mMacUpdateTime = currentClickTime;
            }
        }

        if (NfcConnectManager.inScanQR()) {
            Log.w(TAG, "Pc is Scanning");
            return RESULT_FAILED_SCAN;
        }

        if (!Mirror.getInstance().getWifiManager().isWifiEnabled()) {
            // Wi-Fi is off: show the screen flow UI for this case
            ScreenFlowUi.getInstance().showScreenFlowUi(1003, type);
            return RESULT_FAILED;
        }
        // A terminal found for the MAC gives RESULT_SUCCESS_CONNECTED.
        return ConnectionManagerImpl.getInstance().queryTerminalByBtMac(currentMac) != null ?
                RESULT_SUCCESS_CONNECTED : RESULT_SUCCESS_NOT_CONNECTED;
    }
}
