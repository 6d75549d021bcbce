/*
 * Detects when this device's Wi-Fi is on the same band as the Wi-Fi P2P group but on a different
 * channel (MCC) while linked to a pad, and acts on both sides. check first requires a pad, an
 * active Wi-Fi link and isMcc. It then sends the pad a tips message with the local SSID and
 * frequency, and asks the pad for its own Wi-Fi configuration. If the pad replies with a network
 * that is neither the current one nor itself in MCC, an overlay dialog offers to switch to it. The
 * single instance keeps the application context and the current switch dialog.
 */
package com.xiaomi.mirror.connection;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.p2p.WifiP2pGroup;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.compat.WifiConfigurationCompat;
import com.xiaomi.mirror.compat.WifiManagerCompat;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManager;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.WifiConfigurationRequestMessage;
import com.xiaomi.mirror.message.WifiConfigurationResponseMessage;
import com.xiaomi.mirror.utils.NetworkUtils;
import com.xiaomi.mirror.utils.RandomUtils;
import com.xiaomi.mirror.utils.Utils;

import miuix.appcompat.app.AlertDialog;
import miuix.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class MccManager {

    public static final String TAG = "Mirror.Mcc";

    /**
     * Guards lazy creation of sInstance, so concurrent first calls build only one manager.
     */
    public static final Object sInstanceLock = new Object();

    public final Context mContext;

    public static MccManager sInstance;

    /**
     * Switch dialog kept across replies, so a repeated reply reuses the dialog that is already
     * showing instead of stacking a second one.
     */
    public AlertDialog mDialog;

    /**
     * Only the first caller's context is used; later calls return the same instance and ignore
     * their argument.
     */
    public static MccManager getInstance(Context context) {
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                sInstance = new MccManager(context);
            }
            return sInstance;
        }
    }

    public MccManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to an Activity; this is
        // also why started activities need FLAG_ACTIVITY_NEW_TASK.
        mContext = context.getApplicationContext();
    }

    /**
     * The checks run in order and each one returns early. Tips go to the pad before the local
     * request is sent.
     */
    public void check(TerminalImpl terminal) {
        if (!terminal.isPad()) {
            Log.d(TAG, "termina not pad");
            return;
        }
        WifiInfo wifiInfo = NetworkUtils.getWifiInfo();
        if (wifiInfo == null) {
            Log.d(TAG, "not connect to wifi");
            return;
        }
        int frequency = wifiInfo.getFrequency();
        if (!isMcc(frequency)) {
            Log.d(TAG, "not in mcc");
            return;
        }

        showRemoteTips(wifiInfo, terminal);
        showLocalTips(wifiInfo, terminal);
    }

    // Same band as the P2P group but a different channel
    public boolean isMcc(int frequency) {
        // Without a P2P group there is nothing to compare against, so the result is false.
        WifiP2pGroup group = ConnectionManagerImpl.get().getIDMManager().getWifiP2pGroup();
        if (group == null) {
            return false;
        }
        // A zero or negative frequency on either side gives false. For example, equal frequencies
        // give false, while two different frequencies that is5GFreq puts on the same band give
        // true.
        return frequency > 0
                && group.getFrequency() > 0
                && NetworkUtils.is5GFreq(frequency) == NetworkUtils.is5GFreq(group.getFrequency())
                && frequency != group.getFrequency();
    }

    public void showLocalTips(WifiInfo wifiInfo, TerminalImpl pad) {
        // Version gate per release line: below 30600 the minimum is 30528, below 30700 it is
        // 30627, and below 30800 it is 30727. For example, 30610 returns, 30650 continues, and
        // 30800 or higher always continues.
        if (pad.getAppVersion() < 30600) {
            if (pad.getAppVersion() < 30528) {
                Log.d(TAG, "remote device not support get wifi configuration");
                return;
            }
        } else if (pad.getAppVersion() < 30700) {
            if (pad.getAppVersion() < 30627) {
                Log.d(TAG, "remote device not support get wifi configuration");
                return;
            }
        } else if (pad.getAppVersion() < 30800) {
            if (pad.getAppVersion() < 30727) {
                Log.d(TAG, "remote device not support get wifi configuration");
                return;
            }
        }

        // A random long is passed to the request message's factory.
        WifiConfigurationRequestMessage message =
                WifiConfigurationRequestMessage.newInstance(RandomUtils.randomLong());
        MessageManagerImpl.get().send(message, pad, new MessageManager.SendCallback() {
            @Override
            public void onException(Terminal pad, Throwable e) {
                Log.e(TAG, "onException", e);
            }

            @Override
            public void onReply(Terminal pad, Message reply) {
                if (reply instanceof WifiConfigurationResponseMessage) {
                    WifiConfigurationResponseMessage configurationResponseMessage =
                            (WifiConfigurationResponseMessage) reply;
                    if (configurationResponseMessage.getConfiguration() != null) {
                        WifiConfigurationCompat configuration =
                                configurationResponseMessage.getConfiguration();
                        // Quotes are stripped from both SSIDs before comparing, because WifiInfo
                        // may report the SSID wrapped in double quotes. No dialog is shown when
                        // the pad is on the same network, or when its network's frequency would
                        // itself count as MCC against the group.
                        if (TextUtils.equals(WifiConfigurationCompat
                                        .removeDoubleQuotes(wifiInfo.getSSID()),
                                WifiConfigurationCompat.removeDoubleQuotes(configuration.getSsid()))
                                || isMcc(configuration.getFrequency())) {
                            Log.d(TAG, "already connected to : " + configuration.getSsid());
                            return;
                        }
                        showSwitchDialog(configuration);
                    } else {
                        Log.d(TAG, "remote device not connect wifi");
                    }
                } else {
                    Log.d(TAG, "reply error");
                }
            }
        });
        Log.d(TAG, "get remote device wifi configuration");
    }

    public void showRemoteTips(WifiInfo wifiInfo, TerminalImpl terminal) {
        try {
            JSONObject object = new JSONObject();
            // The SSID is sent as WifiInfo reports it, which may include the quotes.
            object.put("ssid", wifiInfo.getSSID());
            object.put("freq", wifiInfo.getFrequency());
            MessageManagerImpl.get().sendMCCTipsMessage(terminal, object.toString());
            Log.d(TAG, "send mcc tips");
        } catch (JSONException e) {
            Logs.e(TAG, "sendMCCTipsMessage excption " + wifiInfo);
        }
    }

    /**
     * Shown after an automatic switch fails. OK opens the system Wi-Fi settings, and the dialog
     * cannot be dismissed by back or outside touch.
     */
    private void showAutoSwitchFailedDialog() {
        AlertDialog dialog = new AlertDialog.Builder(Mirror.getInstance(),
                R.style.AppTheme_Dialog_Miui
        )
                .setTitle(R.string.switch_wlan_failed)
                .setMessage(
                        Build.IS_INTERNATIONAL_BUILD ? R.string.switch_wlan_failed_desc
                                : R.string.switch_wlan_failed_desc_china
                )
                .setPositiveButton(R.string.cast_mcc_tips_button_ok, (dialog1, which) -> {
                    final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create();

        // TYPE_APPLICATION_OVERLAY must be set before show() so the dialog can appear above other
        // apps without an Activity window.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.setEnableImmersive(false);
        dialog.show();
    }

    private void showSwitchDialog(final WifiConfigurationCompat configuration) {
        // An already-visible dialog is dismissed and shown again rather than rebuilt. It keeps the
        // configuration it was first built with.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog.show();
            return;
        }
        // Any security value other than NOT_SUPPORT counts as secured. That choice selects both
        // the button label and the action.
        final boolean secured =
                configuration.getSecurity() != WifiConfigurationCompat.Security.NOT_SUPPORT;
        mDialog = new AlertDialog.Builder(Mirror.getInstance(), R.style.AppTheme_Dialog_Miui)
                .setTitle(
                        Build.IS_INTERNATIONAL_BUILD ? R.string.switch_wlan_tips
                                : R.string.switch_wlan_tips_china
                )
                .setMessage(
                        Build.IS_INTERNATIONAL_BUILD ? R.string.switch_wlan_tips_desc
                                : R.string.switch_wlan_tips_desc_china
                )
                .setPositiveButton(
                        secured ? R.string.switch_wlan_action : R.string.cast_mcc_tips_button_ok,
                        ((dialog, which) -> {
                            if (secured) {
                                // A false return means the connect request itself failed, so the
                                // failed dialog is shown at once.
                                boolean connectRet = WifiManagerCompat.getInstance(mContext)
                                        .connect(configuration);
                                if (connectRet) {
                                    // After 4000 ms on the main handler, the current SSID is
                                    // compared with the target. A match shows a toast; otherwise,
                                    // or when Wi-Fi is not connected, the failed dialog is shown.
                                    Mirror.getInstance().getMainHandler().postDelayed(() -> {
                                        WifiInfo info = NetworkUtils.getWifiInfo();
                                        if (info != null) {
                                            String currentSsid = WifiConfigurationCompat
                                                    .removeDoubleQuotes(info.getSSID());
                                            String targetSsid = WifiConfigurationCompat
                                                    .removeDoubleQuotes(configuration.getSsid());
                                            // Only MD5 hashes of the SSIDs are logged, not the
                                            // names themselves.
                                            Logs.d(TAG,
                                                    "md5 currentSsid:" + Utils.md5(currentSsid)
                                                            + ",targetSsid:" +
                                                            Utils.md5(targetSsid));
                                            if (TextUtils.equals(currentSsid, targetSsid)) {
                                                Toast.makeText(mContext,
                                                        R.string.switch_wlan_success,
                                                        Toast.LENGTH_LONG).show();
                                            } else {
                                                showAutoSwitchFailedDialog();
                                            }
                                        } else {
                                            showAutoSwitchFailedDialog();
                                        }
                                    }, 4000);
                                } else {
                                    showAutoSwitchFailedDialog();
                                }
                            } else {
                                // For configurations without supported security, the user is sent
                                // to the Wi-Fi settings to connect by hand.
                                final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            }
                        })
                )
                .setNegativeButton(R.string.cancel, null)
                .create();

        mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        mDialog.setEnableImmersive(false);
        mDialog.show();
    }

}
