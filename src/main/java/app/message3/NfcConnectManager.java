/*
 * Connects this device to a peer named by a Bluetooth address and reports the outcome through a
 * ResultCallback. connect first looks for a trusted device whose cached Bluetooth address matches
 * and returns its id at once. Otherwise it opens a channel to a Bluetooth link address, and the
 * channel listener drives handleChannelConfirm, then handleCreateSuccess or handleCreateFailed.
 * The confirm step stores each channel's trust level in trustLevels. The success step reads that
 * level and either delivers the result directly or asks the user through a timed dialog. callback,
 * channelId, pendingDeviceId and the two maps are shared across these calls until reset.
 */
package app.message3;

import app.lyra3.LyraManager;

import networking.DeviceProperty;

import cast.control.RemoteChannelRegistry;

import business.BaseBusiness;

import app.report.MiReportUtils;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.netbus.BtLinkAddress;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DeviceManager;
import com.xiaomi.continuity.netbus.LinkAddress;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.ResultCallback;
import com.xiaomi.mirror.Terminal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import miuix.appcompat.app.AlertDialog;

import app.lyra2.LyraServiceManager;

import app.mirror.util.BluetoothController;
import app.mirror.util.DeviceUtils2;

import mirror.display.DisplayManagerImpl;

public class NfcConnectManager {

    private static final String TAG = "NfcBaseConnectByLyraManager";

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    public volatile static NfcConnectManager instance;

    /**
     * Background thread whose handler schedules the confirm dialog timeout.
     */
    public HandlerThread workerThread;

    public Handler handler;

    /**
     * Channel client shared by createChannel, disconnect and the listener's confirm path.
     */
    public ChannelManagerProxy channelClient;

    /**
     * -1 means no channel. connect sets it to the id returned by createChannel, and disconnect and
     * resetChannelId put it back to -1.
     */
    public int channelId = -1;

    /**
     * Set by connect only when a channel has to be created, and read by the listener handlers and
     * the dialog buttons. clearCallback and reset set it back to null.
     */
    public ResultCallback callback = null;

    /**
     * Maps a device id to the Bluetooth address used to reach it. handleCreateSuccess fills it
     * before showing the confirm dialog, and isDeviceDiscovered reads it.
     */
    public final Map deviceBtAddresses = new ConcurrentHashMap();

    public View dialogView;

    public AlertDialog dialog;

    /**
     * Holds the Bluetooth address passed to the latest connect that created a channel.
     * handleCreateSuccess stores it against the new device id.
     */
    public String pendingDeviceId;

    /**
     * Maps a channel id to a trust level. It is written in handleChannelConfirm and read in
     * handleCreateSuccess for the same channel, and cleared only after a direct result at level
     * 16.
     */
    public final HashMap trustLevels = new HashMap();

    public NfcConnectManager() {
        // A fresh instance never has the thread yet, so this always runs. getLooper waits until
        // the started thread has its looper, so the handler can be built right away.
        if (workerThread == null) {
            workerThread = new HandlerThread("NfcManager");
            workerThread.start();
            handler = new Handler(workerThread.getLooper());
        }
        channelClient = ChannelManagerProxy.getInstance(Mirror.getApp());
    }

    public static NfcConnectManager getInstance() {
        // The unsynchronized read avoids locking once the instance exists. The second read inside
        // the lock stops two threads from each building one.
        if (instance == null) {
            synchronized (NfcConnectManager.class) {
                if (instance == null) {
                    instance = new NfcConnectManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false when a prerequisite is missing, after reporting a status; a null callback
     * returns false with nothing reported. Bluetooth is checked before the account, so with both
     * missing only 1002 is sent.
     */
    public final boolean checkPrerequisites(boolean skipAccountCheck, ResultCallback callback) {
        if (callback == null) {
            return false;
        }

        // Fails only when Bluetooth is neither enabled nor half enabled; either state is enough to
        // go on.
        if (!BluetoothController.isBluetoothEnabled() && !BluetoothController.isBluetoothHalfEnabled(Mirror.getApp())) {
            callback.onStatus(1002);
            MiReportUtils.reportFunctionEnableStatus("失败", "NFC Not Enable", "手机NFC", DisplayManagerImpl.getInstance().getRemoteTerminalId());
            return false;
        }

        // With skipAccountCheck true the account requirement is bypassed entirely.
        if (!skipAccountCheck && !DeviceUtils2.hasXiaomiAccount(Mirror.getApp())) {
            callback.onStatus(1004);
            MiReportUtils.reportFunctionEnableStatus("失败", "Account Not Login", "手机NFC", DisplayManagerImpl.getInstance().getRemoteTerminalId());
            return false;
        }

        return true;
    }

    public void clearCallback() {
        callback = null;
    }

    public void resetChannelId() {
        channelId = -1;
    }

    /**
     * Either answers at once from the trusted device list or starts a channel whose listener
     * reports later. When the checks fail, the early return leaves callback and channelId
     * untouched.
     */
    public void connect(String btAddress, ResultCallback callback, boolean skipAccountCheck) {
        if (!checkPrerequisites(skipAccountCheck, callback)) {
            return;
        }

        String deviceId = findNearbyDevice(btAddress);
        // No trusted device has this address cached. The callback and address are stored for the
        // listener handlers, and a channel is opened over Bluetooth with a timeout of 10000.
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.debug3(TAG, "unable to find device , begin bt connect");
            this.callback = callback;
            pendingDeviceId = btAddress;
            LinkAddress address = buildBtLinkAddress(btAddress);
            ClientChannelOptionsV2 options = createBleOptions(10000);
            channelId = createChannel(address, options);
            MirrorLogger.debug3(TAG, "create channel:" + channelId);
        } else if (callback != null) {
            // For a known device the result carries its id under "deviceId", the same key
            // handleCreateSuccess uses. No channel is created and no stored state changes.
            Bundle data = new Bundle();
            data.putString("deviceId", deviceId);
            callback.onResult(data);
        }
    }

    /**
     * Opens a channel to the address for the cast service name and returns the id from
     * createChannelByAddress. Its listener forwards confirm, success and failure to this manager
     * and ignores receive, release and progress events.
     */
    public final int createChannel(LinkAddress address, ClientChannelOptionsV2 options) {
        MirrorLogger.debug3(TAG, "createChannelByLinkAddress:" + address + "," + options);
        ChannelListener listener = new ChannelListener() {
            @Override
            public void onChannelConfirm(String deviceId, ServiceName name, int channelId, ConfirmInfo confirmInfo) {
                // handleChannelConfirm returns true only after it has already refused the channel
                // with confirmChannel(channelId, 1). In every other case, including channels of
                // another session, the channel is confirmed here with code 0.
                if (!NfcConnectManager.this.handleChannelConfirm(channelId, deviceId, confirmInfo.getTrustLevel(), channelClient)) {
                    channelClient.confirmChannelWithCode(channelId, 0, null);
                }
            }

            @Override
            public void onChannelCreateSuccess(Channel channel) {
                NfcConnectManager.this.handleCreateSuccess(channel.getChannelId(), channel.getDeviceId());
            }

            @Override
            public void onChannelCreateFailed(String deviceId, ServiceName name, int channelId, int errorCode) {
                NfcConnectManager.this.handleCreateFailed(channelId, errorCode);
            }

            @Override
            public void onChannelReceive(Channel channel, Packet packet) {

            }

            @Override
            public void onChannelRelease(Channel channel, int status) {

            }

            @Override
            public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {

            }
        };
        return channelClient.createChannelByAddress(address, LyraUtils.buildCastServiceName(), options, listener, BaseCastServer.executor);
    }

    /**
     * Destroys the current channel if there is one; channelId ends at -1 either way, so a second
     * call does nothing.
     */
    public void disconnect() {
        if (channelId != -1) {
            channelClient.destroyChannel(channelId);
        }
        channelId = -1;
    }

    /**
     * Builds options with medium type 1, trust level 48 and the caller's timeout, and sets
     * CHANNEL_OPTIONAL_CHANNEL_IGNORE_REPORT to 1.
     */
    public final ClientChannelOptionsV2 createBleOptions(int timeout) {
        MirrorLogger.debug3(TAG, "createBleConnection ");
        ClientChannelOptionsV2 options = new ClientChannelOptionsV2();
        options.setConnectMediumType(1);
        options.setTrustLevel(48);
        options.setTimeout(timeout);
        options.getOptionalValues().putInt("CHANNEL_OPTIONAL_CHANNEL_IGNORE_REPORT", 1);
        return options;
    }

    public int getChannelId() {
        return channelId;
    }

    /**
     * Refreshes the status reporter's trusted device list, then returns the id of the first
     * non-null device whose cached Bluetooth address equals btAddress. It returns null when the
     * reporter is missing, the list is null or nothing matches. The compare is case-sensitive
     * String.equals, so "AA:BB" does not match "aa:bb".
     */
    public String findNearbyDevice(String btAddress) {
        RemoteChannelRegistry channelProvider = Mirror.getApp().getStatusReporter();
        List<TrustedDeviceInfo> channelList = new ArrayList<>();
        if (channelProvider != null) {
            channelProvider.refreshDevices();
            channelList = channelProvider.getTrustedDevices();
        }

        if (channelList != null) {
            for (TrustedDeviceInfo device : channelList) {
                if (device == null) {
                    continue;
                }

                String cacheBtAddress = LyraUtils.getDeviceProp(device.getDeviceId(), DeviceProperty.PropBtAddr);
                if (!TextUtils.isEmpty(cacheBtAddress) && btAddress.equals(cacheBtAddress)) {
                    MirrorLogger.debug3(TAG, "find nearby device " + device.getDeviceId());
                    return device.getDeviceId();
                }

            }
        }
        return null;
    }

    /**
     * Wraps the address in a Bluetooth link address with medium type 1, the same medium type that
     * createBleOptions sets.
     */
    public final LinkAddress buildBtLinkAddress(String btAddress) {
        MirrorLogger.info3(TAG, "bt mac is " + btAddress);
        BtLinkAddress.Bt btInfo = new BtLinkAddress.Bt(btAddress);
        return new BtLinkAddress.Builder().setMediumType(1).setBt(btInfo).build();
    }

    /**
     * Copies only the id, name and type; no other field of the result is set here.
     */
    public final TrustedDeviceInfo toTrustedDeviceInfo(DeviceInfo deviceInfo) {
        TrustedDeviceInfo devInfo = new TrustedDeviceInfo();
        devInfo.setDeviceId(deviceInfo.getDeviceId());
        devInfo.setDeviceName(deviceInfo.getDeviceName());
        devInfo.setDeviceType(deviceInfo.getDeviceType());
        return devInfo;
    }

    /**
     * True only when a device is connected and deviceBtAddresses maps its id to exactly btAddress.
     * For example, after "dev1" is stored with "AA:BB" and dev1 is the connected device, "AA:BB"
     * gives true and any other address gives false.
     */
    public boolean isDeviceDiscovered(String btAddress) {
        if (TextUtils.isEmpty(btAddress)) {
            return false;
        }

        Terminal connectedDevice = LyraManager.getInstance().getConnectedDevice();

        if (connectedDevice == null || !connectedDevice.isConnected()) {
            return false;
        }

        String connectedDeviceId = connectedDevice.getId();
        Map discoveredDevices = deviceBtAddresses;
        if (discoveredDevices != null && !discoveredDevices.isEmpty()) {
            for (Object deviceIdObj : discoveredDevices.keySet()) {
                String deviceId = (String) deviceIdObj;
                if (connectedDeviceId.equals(deviceId) && btAddress.equals(discoveredDevices.get(deviceId))) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Handles channel confirm for the current session only. Channels of another session return
     * false untouched.
     */
    public boolean handleChannelConfirm(int channelId, String deviceId, int trustLevel, ChannelManagerProxy channelClient) {
        boolean handled = false;
        if (LyraUtils.isSameSession(channelId, callback)) {
            DeviceManager manager = DeviceManager.getInstance(Mirror.getApp());
            // Waits up to 2000 ms for the peer's device info. A null value fails the attempt with
            // status 1010 and refuses the channel without recording a trust level.
            DeviceInfo deviceInfo = (DeviceInfo) manager.queryDeviceInfo(deviceId).await(2000L).getValue();
            if (deviceInfo == null) {
                MirrorLogger.debug3(TAG, "deviceInfo is null");
                if (callback != null) {
                    callback.onStatus(1010);
                    MiReportUtils.reportFunctionEnableStatus("失败", "Lyra Connect Timeout deviceInfo = null", "手机NFC", DisplayManagerImpl.getInstance().getRemoteTerminalId());
                }
                channelClient.confirmChannel(channelId, 1);
                return true;
            }

            // Example: a device of type 2 arriving with trust level 48 is refused with status
            // 1005, while the same device at level 16 passes and the method returns false.
            MirrorLogger.debug3(TAG, "trustLevel = " + trustLevel + " deviceInfo.getDeviceType() = " + deviceInfo.getDeviceType());
            // a pad must be logged in to the same account
            if (deviceInfo.getDeviceType() == 2 && trustLevel != 16) {
                MirrorLogger.debug3(TAG, "pad is not same account, refuse confirm");
                if (callback != null) {
                    callback.onStatus(1005);
                    MiReportUtils.reportFunctionEnableStatus("失败", "Account Check Fail", "手机NFC", DisplayManagerImpl.getInstance().getRemoteTerminalId());
                }

                channelClient.confirmChannel(channelId, 1);
                handled = true;
            }

            // Recorded even when the channel was refused just above, so the level is kept for this
            // channel id.
            trustLevels.put(channelId, trustLevel);
        }
        return handled;

    }

    /**
     * Error code 3 reports 1005 to any stored callback without checking the session. Every other
     * code reports 1010 only for the current session.
     */
    public void handleCreateFailed(int channelId, int errorCode) {
        MirrorLogger.info3(TAG, "nfcChannelCreateFail, errorCode=" + errorCode);
        if (errorCode == 3) {
            if (callback != null) {
                callback.onStatus(1005);
            }
        } else if (LyraUtils.isSameSession(channelId, callback)) {
            callback.onStatus(1010);
        }

    }

    /**
     * Completes a connection for the current session. After the device info and region checks,
     * level 16 delivers the result directly. Any other level registers the device as discovered
     * and waits for the user's choice in the dialog.
     */
    public void handleCreateSuccess(int channelId, String deviceId) {
        if (LyraUtils.isSameSession(channelId, callback)) {
            Bundle data = new Bundle();
            data.putString("deviceId", deviceId);
            DeviceManager manager = DeviceManager.getInstance(Mirror.getApp());
            // Same 2000 ms wait as in the confirm step. A null result or a region mismatch returns
            // without calling the callback.
            DeviceInfo deviceInfo = (DeviceInfo) manager.queryDeviceInfo(deviceId).await(2000L).getValue();
            if (deviceInfo == null) {
                MirrorLogger.warn3(TAG, "deviceInfo is null");
                return;
            }

            if (!LyraServiceManager.isSameRegionConverted(deviceInfo.getDeviceId())) {
                MirrorLogger.info3(TAG, deviceInfo.getDeviceId() + " is inconsistent with the current device region, ignore it");
                return;
            }

            // Reads the level that handleChannelConfirm stored for this channel id.
            int trustLevel = (int) trustLevels.get(channelId);
            MirrorLogger.debug3(TAG, "trustLevels:" + trustLevel);
            if (trustLevel == 16) {
                callback.onResult(data);
                // The whole map is emptied, not just this channel's entry.
                trustLevels.clear();
            } else {
                TrustedDeviceInfo info = toTrustedDeviceInfo(deviceInfo);
                BaseBusiness business = Mirror.getApp().getStatusReporter();
                if (business != null) {
                    // Stored before the add call, so the mapping stays even if
                    // addExtraDiscoveredDevice then fails.
                    deviceBtAddresses.put(deviceId, pendingDeviceId);
                    if (business.addExtraDiscoveredDevice(info)) {
                        showConfirmDialog(deviceInfo.getDeviceName(), data);
                        return;
                    }

                    MirrorLogger.warn3(TAG, "add extra discovered device failed. deviceId:" + deviceId);
                }
                // Reached when the status reporter is missing or adding the device failed.
                if (callback != null) {
                    callback.onStatus(1010);
                }
            }

        }
    }

    /**
     * Clears the channel id and the callback but does not destroy the channel; disconnect does
     * that.
     */
    public void reset() {
        resetChannelId();
        clearCallback();
    }

    /**
     * The dialog must be built on the main thread, so a call from any other thread re-posts itself
     * there with the same arguments.
     */
    public final void showConfirmDialog(String deviceName, Bundle data) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(() -> {
                NfcConnectManager.this.showConfirmDialog(deviceName, data);
            });
        } else {
            // the dialog times out as a failed connection
            Runnable dismissRunnable = () -> {
                if (NfcConnectManager.this.callback != null) {
                    NfcConnectManager.this.callback.onStatus(1010);
                }

                NfcConnectManager.this.dialog.dismiss();
            };
            Mirror ctx = Mirror.getApp();
            dialogView = LayoutInflater.from(ctx).inflate(R.layout.bt_pairing, null, false);
            dialogView.findViewById(R.id.passkey_view_stub).setVisibility(View.GONE);
            dialogView.findViewById(R.id.bt_pairing_hint).setVisibility(View.VISIBLE);
            TextView deviceNameView = (TextView) dialogView.findViewById(R.id.device_name);
            deviceNameView.setText(deviceName);
            // setCancelable(false) means only the two buttons or the timeout can close the dialog.
            dialog = new AlertDialog.Builder(ctx, R.style.MiuixAlertDialog).setTitle(R.string.dialog_title)
                    .setView(dialogView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (NfcConnectManager.this.callback != null) {
                            NfcConnectManager.this.callback.onResult(data);
                        }
                        // Removing the pending timeout keeps a later 1010 from following the
                        // accepted result.
                        handler.removeCallbacks(dismissRunnable);

            })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        if (NfcConnectManager.this.callback != null) {
                            // Cancel reports -20 instead of a result, and the timeout is removed
                            // in the same way.
                            NfcConnectManager.this.callback.onStatus(-20);
                        }
                        handler.removeCallbacks(dismissRunnable);

            })
                    .setCancelable(false)
                    .create();
            dialog.getWindow().setType(2038);
            dialog.setEnableImmersive(false);
            dialog.show();
            // The timeout runs on the worker handler 10000 ms after show. The button handlers
            // remove it, so it fires only if the user presses neither button.
            handler.postDelayed(dismissRunnable, 10000);
        }
    }
}
