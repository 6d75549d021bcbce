/*
 * Detects when the device's Wi-Fi connection and its Wi-Fi P2P group are in the same band on
 * different frequencies, and helps the user resolve it. checkAndNotify and syncChannelInfo detect
 * the case and send the peer an MCC tips message carrying the local SSID and frequency.
 * checkAndNotify also asks the peer for its Wi-Fi configuration; a reply naming a different usable
 * network leads to showConnectDialog, which can join that network and checks the result after four
 * seconds. showMccTips takes JSON with an ssid field, the shape that sendMccTips builds. The
 * singleton keeps two dialog references, used to avoid stacking dialogs and by dismissDialogs,
 * plus the localMcc and remoteMcc flags that isMcc reads.
 */
package com.xiaomi.mirror.connection;

import cast.control.DeviceRegistry;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManager;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.WifiConfigurationRequestMessage;
import com.xiaomi.mirror.message.WifiConfigurationResponseMessage;
import com.xiaomi.mirror.sink.SinkViewController;

import wifi.WifiConfigCompat;
import wifi.WifiManagerCompat;

import miui.os.Build;

import miuix.appcompat.app.AlertDialog;

import app.lyra2.ChannelBinding;
import app.lyra2.MessageSendCallback;
import app.lyra2.OutgoingPacket;

import app.mirror.util.BuildSelector;
import app.mirror.util.FusionUtils;
import app.mirror.util.MiscUtils;
import app.mirror.util.NetworkUtils;
import app.mirror.util.RandomUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.message3.LyraUtils;

public class WifiMccManager {
    /**
     * Kept so a later call can reuse or skip a dialog that is already open, and so dismissDialogs
     * can close it.
     */
    public AlertDialog wifiDialog;
    public AlertDialog tipsDialog;
    public final Context context;
    public static volatile WifiMccManager instance;
    /**
     * Set only by syncChannelInfo from the channel's P2P info; isMcc is true if either side
     * reported MCC.
     */
    public boolean localMcc = false;
    public boolean remoteMcc = false;

    public WifiMccManager(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
    }

    /**
     * The context from the first call creates the instance; contexts passed later are ignored.
     */
    public static WifiMccManager getInstance(Context context) {
        if (instance == null) {
            synchronized (WifiMccManager.class) {
                if (instance == null) {
                    instance = new WifiMccManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Tablets are checked first, then a null or non-phone terminal, then phones. Each branch gives
     * BuildSelector.selectByBuild two strings and returns its choice.
     */
    public static int getTipsTextRes(Terminal terminal) {
        if (Build.IS_TABLET) {
            return BuildSelector.selectByBuild(R.string.wifi_mcc_manager_text_10, R.string.wifi_mcc_manager_text_9);
        } else if (terminal == null || !terminal.isAndroidPhone()) {
            return BuildSelector.selectByBuild(R.string.wifi_mcc_manager_text_8, R.string.wifi_mcc_manager_text_7);
        } else {
            return BuildSelector.selectByBuild(R.string.wifi_mcc_manager_text, R.string.wifi_mcc_manager_text_2);
        }
    }

    public void checkAndNotify(Terminal sourceTerminal) {
        // sourceTerminal must not be null, since it is used first. Only a pad source continues;
        // other terminals, no Wi-Fi or no conflict just log and return.
        if (!sourceTerminal.isAndroidPad()) {
            Log.d("Mirror.Mcc", "terminal not pad");
            return;
        }
        WifiInfo currentWifiInfo = NetworkUtils.getCurrentWifiInfo();
        if (currentWifiInfo == null) {
            Log.d("Mirror.Mcc", "not connect to wifi");
            return;
        }
        int frequency = currentWifiInfo.getFrequency();
        if (!isInMcc(frequency)) {
            Log.d("Mirror.Mcc", "not in mcc");
            return;
        }
        // Both steps run: the peer receives the tips message and is also asked for its Wi-Fi
        // configuration.
        sendMccTips(currentWifiInfo, sourceTerminal.getId());
        requestRemoteWifiConfig(currentWifiInfo, sourceTerminal);
    }

    public void syncChannelInfo(final String deviceId) {
        WifiInfo currentWifiInfo = NetworkUtils.getCurrentWifiInfo();
        if (currentWifiInfo == null) {
            Log.d("Mirror.Mcc", "not connect to wifi");
            return;
        }
        ChannelManagerProxy instance = ChannelManagerProxy.getInstance(Mirror.getApp());
        if (instance == null) {
            return;
        }
        Channel channel = Mirror.getApp().getStatusReporter().getChannel();
        // Only the device behind the status reporter's current channel is handled. A null id or
        // channel, or a different device, returns without any change.
        if (deviceId == null || channel == null || !deviceId.equals(channel.getDeviceId())) {
            return;
        }
        BaseBundle channelInfoExt = instance.getChannelInfoExt(channel.getChannelId(), 2);
        if (channelInfoExt == null) {
            MirrorLogger.debug3("Mirror.Mcc", "mcc getChannelInfoExt bundle is null");
            return;
        }
        // A missing result key gives -1, so only an explicit 0 counts as success; any other value
        // is logged together with the msg string.
        int result = channelInfoExt.getInt("result", -1);
        if (result != 0) {
            MirrorLogger.debug3("Mirror.Mcc", "mcc getChannelInfoExt result=" + result + ",errorlog=" + channelInfoExt.getString("msg"));
            return;
        }
        String p2pInfo = channelInfoExt.getString("p2pInfo");
        MirrorLogger.debug3("Mirror.Mcc", "p2pinfo:" + p2pInfo);
        if (!TextUtils.isEmpty(p2pInfo)) {
            try {
                JSONObject jSONObject = new JSONObject(p2pInfo);
                // Absent keys read as false. Both flags are stored before the check below, so
                // isMcc reflects the latest info even when nothing is sent. For example,
                // isLocalMcc true with isRemoteMcc true updates both flags and then returns.
                this.localMcc = jSONObject.optBoolean("isLocalMcc");
                boolean isRemoteMcc = jSONObject.optBoolean("isRemoteMcc");
                this.remoteMcc = isRemoteMcc;
                if (!this.localMcc || isRemoteMcc) {
                    return;
                }
                sendMccTips(currentWifiInfo, deviceId);
                // Sent only when the local side is MCC and the remote side is not. The request is
                // built before the binding lookup, so a missing binding simply drops it.
                final WifiConfigurationRequestMessage request = WifiConfigurationRequestMessage.newInstance(RandomUtils.nextRandomLong());
                ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(deviceId);
                if (channelBinding == null) {
                    return;
                }
                // The packet carries no MessageSendCallback and no progress callback, so this
                // method handles neither a reply nor a delivery result.
                channelBinding.sendPacketWithOptions(new OutgoingPacket() {
                    public MessageSendCallback getTarget() {
                        return null;
                    }

                    public Packet getPacket() {
                        return LyraUtils.packetFromBytes(request);
                    }

                    public PacketTransferProgressCallback getProgressCallback() {
                        return null;
                    }

                    public int getClassType() {
                        return request.getClassType();
                    }
                }, false, false);
            } catch (JSONException e) {
                // A malformed p2pInfo fails in the JSONObject constructor before either flag is
                // set, so both keep their previous values.
                e.printStackTrace();
            }
        }
    }

    /**
     * Each field is cleared only if its dialog was showing; a dialog that exists but is hidden
     * stays referenced.
     */
    public void dismissDialogs() {
        AlertDialog alertDialog = this.tipsDialog;
        if (alertDialog != null && alertDialog.isShowing()) {
            this.tipsDialog.dismiss();
            this.tipsDialog = null;
        }
        AlertDialog alertDialog2 = this.wifiDialog;
        if (alertDialog2 != null && alertDialog2.isShowing()) {
            this.wifiDialog.dismiss();
            this.wifiDialog = null;
        }
    }

    public boolean isMcc() {
        return this.localMcc || this.remoteMcc;
    }

    public boolean isInMcc(int frequency) {
        // Without a P2P group there is nothing to conflict with, so the result is false.
        WifiP2pGroup p2pGroup = ConnectionManagerImpl.getInstance().getIdmConnection().getP2pGroup();
        if (p2pGroup == null) {
            return false;
        }
        int i = 0;
        // True only when both frequencies are positive, NetworkUtils.is5GhzFrequency classes them
        // the same way, and they differ. Example: 5180 against 5180 is false because the values
        // match, and 0 against any group frequency is false.
        if (frequency > 0 && p2pGroup.getFrequency() > 0) {
            boolean is5GhzFrequency = NetworkUtils.is5GhzFrequency(frequency);
            if (NetworkUtils.is5GhzFrequency(p2pGroup.getFrequency()) == is5GhzFrequency && frequency != p2pGroup.getFrequency()) {
                i = 1;
            }
        }
        if (i != 0) {
            return true;
        }
        return false;
    }

    public final void showWifiSettingsDialog() {
        // Built on the application context and not cancelable, so it closes only through its two
        // buttons.
        AlertDialog dialog = new AlertDialog.Builder(Mirror.getApp(), R.style.alert_dialog_theme).setTitle(R.string.wifi_mcc_manager_title).setMessage(BuildSelector.selectByBuild(R.string.wifi_mcc_manager_message_2, R.string.wifi_mcc_manager_message)).setPositiveButton(R.string.wifi_mcc_manager_positive_button, (dialogInterface, i) -> {
            Intent intent = new Intent("android.settings.WIFI_SETTINGS");
            // NEW_TASK is required when an activity is started from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }).setNegativeButton(R.string.password_prompt_dialog_negative_button, (DialogInterface.OnClickListener) null).setCancelable(false).create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.setEnableImmersive(false);
        dialog.show();
    }

    public void requestRemoteWifiConfig(final WifiInfo wifiInfo, final Terminal terminal) {
        // Which ports pass depends on the range they fall in. Below 30600 a port needs at least
        // 30528, from 30600 to 30699 at least 30627, and from 30700 to 30799 at least 30727; 30800
        // or above always passes. Example: 30610 is rejected and 30650 goes ahead.
        int port = terminal.getPort();
        if (port < 30600) {
            if (terminal.getPort() < 30528) {
                Log.d("Mirror.Mcc", "remote device not support get wifi configuration");
                return;
            }
        } else if (port < 30700) {
            if (terminal.getPort() < 30627) {
                Log.d("Mirror.Mcc", "remote device not support get wifi configuration");
                return;
            }
        } else if (port < 30800 && terminal.getPort() < 30727) {
            Log.d("Mirror.Mcc", "remote device not support get wifi configuration");
            return;
        }
        MessageManagerImpl.get().send(WifiConfigurationRequestMessage.newInstance(RandomUtils.nextRandomLong()), terminal, new MessageManager.SendCallback() {
            @Override
            public void onReply(RemoteDevice remoteDevice, Message message) {
                // A reply of the wrong type, or one with no configuration, is only logged.
                if (!(message instanceof WifiConfigurationResponseMessage)) {
                    Log.d("Mirror.Mcc", "reply error");
                } else if (((WifiConfigurationResponseMessage)message).getConfiguration() != null) {
                    WifiConfigCompat configuration = ((WifiConfigurationResponseMessage)message).getConfiguration();
                    // SSIDs are compared with quotes stripped on both sides. No dialog is offered
                    // when the peer is on the same network, or when isInMcc finds that the peer
                    // network's frequency would itself conflict with the P2P group.
                    if (TextUtils.equals(WifiConfigCompat.stripQuotes(wifiInfo.getSSID()), WifiConfigCompat.stripQuotes(configuration.getSsid())) || isInMcc(configuration.getFrequency())) {
                        Log.d("Mirror.Mcc", "already connected to : " + configuration.getSsid());
                    } else {
                        showConnectDialog(configuration, (Terminal)remoteDevice);
                    }
                } else {
                    Log.d("Mirror.Mcc", "remote device not connect wifi");
                }
            }

            @Override
            public void onException(RemoteDevice remoteDevice, Throwable th) {
                Log.e("Mirror.Mcc", "onException", th);
            }
        });
        // The send is asynchronous, so this log runs right after the request goes out, before any
        // reply.
        Log.d("Mirror.Mcc", "get remote device wifi configuration");
    }

    public void showMccTips(String tipsJson, boolean force, final String deviceId) {
        // Nothing is shown without the main service, which later becomes the dialog's context, or
        // while a tips dialog is already showing.
        if (Mirror.getMainService() == null) {
            return;
        }
        AlertDialog alertDialog = this.tipsDialog;
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        try {
            String ssid = new JSONObject(tipsJson).optString("ssid");
            WifiInfo currentWifiInfo = NetworkUtils.getCurrentWifiInfo();
            // The ssid is compared raw, quotes included, to match the raw getSSID value that
            // sendMccTips puts in the message; an empty or matching SSID shows nothing.
            if (currentWifiInfo == null || TextUtils.isEmpty(currentWifiInfo.getSSID()) || TextUtils.isEmpty(ssid) || ssid.equals(currentWifiInfo.getSSID())) {
                return;
            }
            // force shows the dialog even when the local Wi-Fi does not conflict with the P2P group.
            boolean shouldShow = force || !getInstance(Mirror.getApp()).isInMcc(currentWifiInfo.getFrequency());
            if (!shouldShow) {
                return;
            }
            // On tablets the tips appear only while the sink view is connected.
            if (Build.IS_TABLET && !SinkViewController.getInstance().isSinkViewConnected()) {
                return;
            }
            final int titleRes = BuildSelector.selectByBuild(R.string.wifi_mcc_manager_text_6, R.string.wifi_mcc_manager_text_5);
            // Tablets get text_8/text_7, devices that FusionUtils reports as supporting input get
            // text/text_2, and all others get text_10/text_9; BuildSelector.selectByBuild picks
            // from each pair.
            final int messageRes = Build.IS_TABLET ? BuildSelector.selectByBuild(R.string.wifi_mcc_manager_text_8, R.string.wifi_mcc_manager_text_7) : FusionUtils.isSupportInput(deviceId) ? BuildSelector.selectByBuild(R.string.wifi_mcc_manager_text, R.string.wifi_mcc_manager_text_2) : BuildSelector.selectByBuild(R.string.wifi_mcc_manager_text_10, R.string.wifi_mcc_manager_text_9);

            // The dialog is created and shown on the main thread, and tipsDialog is assigned
            // there, not on the calling thread.
            Mirror.runOnMainThread(() -> {
                tipsDialog = new AlertDialog.Builder(Mirror.getMainService(), R.style.alert_dialog_theme).setTitle(titleRes).setMessage(messageRes).setPositiveButton(R.string.wifi_mcc_manager_positive_button_2, (DialogInterface.OnClickListener) null).create();
                tipsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                tipsDialog.show();
            });
        } catch (JSONException e) {
            MirrorLogger.error2("Mirror.Mcc", "showMccTipsDialog JSONException", e);
        }
    }

    public void sendMccTips(WifiInfo wifiInfo, String deviceId) {
        // Devices that FusionUtils judges to be direct devices get no tips message.
        if (FusionUtils.isDirectDevice(deviceId)) {
            return;
        }
        try {
            JSONObject jSONObject = new JSONObject();
            // The SSID is sent exactly as WifiInfo returns it, and freq is the frequency in MHz.
            jSONObject.put("ssid", wifiInfo.getSSID());
            jSONObject.put("freq", wifiInfo.getFrequency());
            FusionUtils.sendMessage(SimpleEventMessage.mccTipsMessage(jSONObject.toString()), deviceId);
            Log.d("Mirror.Mcc", "send mcc tips");
        } catch (JSONException unused) {
            MirrorLogger.error3("Mirror.Mcc", "sendMCCTipsMessage excption " + wifiInfo);
        }
    }

    public void showConnectDialog(final WifiConfigCompat wifiConfigCompat, final Terminal terminal) {
        AlertDialog alertDialog = this.wifiDialog;
        // A dialog that is already showing is dismissed and shown again with the configuration it
        // was built for; the new configuration and terminal are not used.
        if (alertDialog != null && alertDialog.isShowing()) {
            this.wifiDialog.dismiss();
            this.wifiDialog.show();
            return;
        }
        // With an unsupported security type, the positive button opens Wi-Fi settings instead of
        // connecting.
        boolean canConnect = wifiConfigCompat.getSecurityType() != WifiConfigCompat.SecurityType.NOT_SUPPORT;
        int tipsTextRes = getTipsTextRes(terminal);
        AlertDialog dialog = new AlertDialog.Builder(Mirror.getMainService(), R.style.alert_dialog_theme).setTitle(BuildSelector.selectByBuild(R.string.wifi_mcc_manager_text_6, R.string.wifi_mcc_manager_text_5)).setMessage(tipsTextRes).setPositiveButton(canConnect ? R.string.wifi_mcc_manager_positive_button_3 : R.string.wifi_mcc_manager_positive_button, (dialogInterface, i) -> {
            if (canConnect) {
                // If connect accepts the request, the result is checked 4000 ms later on the main
                // handler; if it refuses, the settings dialog appears at once.
                if (WifiManagerCompat.getInstance(context).connect(wifiConfigCompat)) {
                    Mirror.getApp().getMainHandler().postDelayed(() -> {
                        WifiInfo currentWifiInfo = NetworkUtils.getCurrentWifiInfo();
                        if (currentWifiInfo != null) {
                            String currentSsid = WifiConfigCompat.stripQuotes(currentWifiInfo.getSSID());
                            String targetSsid = WifiConfigCompat.stripQuotes(wifiConfigCompat.getSsid());
                            // Only the md5Hex values of the two SSIDs are logged, not the SSIDs
                            // themselves.
                            MirrorLogger.debug3("Mirror.Mcc", "md5 currentSsid:" + MiscUtils.md5Hex(currentSsid) + ",targetSsid:" + MiscUtils.md5Hex(targetSsid));
                            // A matching SSID after stripping quotes shows the success toast; no
                            // Wi-Fi or a different SSID falls through to the settings dialog.
                            if (TextUtils.equals(currentSsid, targetSsid)) {
                                ToastUtils.showLongToastResId(BuildSelector.selectByBuild(R.string.wifi_mcc_manager_text_4, R.string.wifi_mcc_manager_text_3));
                                return;
                            }
                        }
                        showWifiSettingsDialog();
                    }, 4000);
                    return;
                }
                showWifiSettingsDialog();
                return;
            }
            Intent intent = new Intent("android.settings.WIFI_SETTINGS");
            // CLEAR_TASK is added here as well, and a failure to open settings is logged rather
            // than thrown.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                MirrorLogger.debug2("Mirror.Mcc", "open wifi page", e);
            }
        }).setNegativeButton(R.string.password_prompt_dialog_negative_button, (DialogInterface.OnClickListener) null).create();
        this.wifiDialog = dialog;
        // The overlay window type is set before show so the dialog can appear from the service
        // context.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        this.wifiDialog.setEnableImmersive(false);
        this.wifiDialog.show();
        // 100 ms after the dialog shows, the message view requests focus and sends accessibility
        // event type 128.
        this.wifiDialog.getMessageView().postDelayed(() -> {
            wifiDialog.getMessageView().requestFocus();
            wifiDialog.getMessageView().sendAccessibilityEvent(128);
        }, 100L);
    }
}
