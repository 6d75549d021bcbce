/*
 * Turns a scanned connect link's JSON payload into group info and joins a PC group; onCreate
 * finishes in every path. Unsupported models, too-old tablets and restricted devices simply open
 * the link with ACTION_VIEW. A disabled connectivity service, a p2p status of 1 or an active NFC
 * connect also stop it early. handleScanData validates the URI, rejects old PC versions, picks the
 * group info type from the v field, then joins directly or stores the info as pending.
 */
package com.xiaomi.mirror.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserManager;
import android.view.WindowManager;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.NfcConnectManager;
import com.xiaomi.mirror.ConnectionHelper;

import idm.DebouncedRefresher;
import idm.IdmInfoBase;
import idm.IdmManagerHelper;
import idm.IdmPcGroupInfo;
import idm.IdmExtendedGroupInfo;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;

import com.xiaomi.mirror.utils.ToastUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.SystemUtils;

import org.json.JSONObject;

import app.common.SettingsUtils;

import app.mirror.notice.ScreenFlowUi;

public class ScanQRCodeActivity extends AppCompatActivity {

    private static final String TAG = "ScanQRCodeActivity";
    public final boolean isLegacyPcVersion(String version) {
        // A plain string comparison, not a numeric one: "0.9" sorts before "1" and counts as
        // legacy, while "10" does not. It only applies where isFoldOrSpecialDevice is true.
        return DeviceUtils2.isFoldOrSpecialDevice() && version.compareTo("1") < 0;
    }

    public final boolean isValidConnectUri(Uri uri) {
        if (uri == null) {
            return false;
        } else {
            // The scheme, host and path must match exactly, and a data query parameter must be
            // present. Otherwise handleScanData logs a warning and returns false.
            return "https".equals(uri.getScheme()) && "qr.example".equals(uri.getHost()) &&
                    "/connect".equals(uri.getPath()) && uri.getQueryParameter("data") != null;
        }
    }

    public final boolean handleScanData(Uri uri) {
        if (!isValidConnectUri(uri)) {
            MirrorLogger.warn3(TAG, "invalid uri=" + uri);
            return false;
        }
        MirrorLogger.debug3(TAG, "scan data=" + uri.toString());
        String data = uri.getQueryParameter("data");
        try {
            JSONObject json = new JSONObject(data);
            String terminalId = json.optString("connectInfo");
            String version = json.optString("pc_v");
            if (isLegacyPcVersion(version)) {
                MirrorLogger.debug3(TAG, "scan data="+ uri);
                AlertDialog dlg = new AlertDialog.Builder(Mirror.getApp(), R.style.Theme_AppCompat_Light_Dialog_Alert_Custom)
                        .setTitle(R.string.qrcode_not_supported_title)
                        .setMessage(R.string.qrcode_not_supported_message)
                        .setPositiveButton(R.string.qrcode_not_supported_ok, null)
                        .create();
                if (dlg.getWindow() != null) {
                    dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }
                dlg.show();
                return false;
            }

            int port = json.optInt("port");
            int qrCodeVersion = json.optInt("v");
            IdmInfoBase groupInfo;
            // For example, v=2 with port 8000 gives extended info carrying that port. A missing v
            // reads as 0 and falls to the terminal-id-only info.
            if (qrCodeVersion >= 2) {
                groupInfo = IdmExtendedGroupInfo.ofIdWithPriority(terminalId, port);
            } else {
                // 以前没有支持这个字段，为了兼容以前的版本在这做一个简单的适配
                groupInfo = IdmPcGroupInfo.ofTerminalId(terminalId);
            }
            // pc_v is read again, this time as a number, and any value of 3 or more replaces the
            // code. So v=2 with pc_v=4 stores code 4, while v=2 without pc_v keeps 2.
            int pcCapabilityVersion = json.optInt("pc_v", -1);
            if (pcCapabilityVersion >= 3) {
                qrCodeVersion = pcCapabilityVersion;
            }
            MirrorLogger.debug3(TAG, "scan current version =" + qrCodeVersion);
            groupInfo.setCode(qrCodeVersion);

            // A code below 3 is rejected, with a toast, only on pads. Other devices continue with
            // the lower code.
            if (qrCodeVersion < 3) {
                try {
                    if(DeviceUtils2.isPad()) {
                        ToastUtils.showLongToastResId(R.string.qrcode_pc_is_too_old);
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            DebouncedRefresher.getInstance().trigger();
            // With no main service running, the info is stored as pending, and init starts only if
            // the user is unlocked. On a locked user it just stays pending.
            if (Mirror.getMainService() == null) {
                Mirror.getApp().setPendingGroupInfo(groupInfo);
                if (getSystemService(UserManager.class).isUserUnlocked()) {
                    Mirror.getApp().init();
                }
            } else {
                // 服务已经初始化了，直接加入
                ConnectionHelper.getInstance().joinGroup(groupInfo);
            }
        } catch (Exception e) {
            // Any failure during JSON parsing or joining lands here and returns false. onCreate
            // ignores the result and finishes either way.
            MirrorLogger.error2(TAG, "parse qr code", e);
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MirrorLogger.debug3(TAG, "should not go here, onActivityResult resultCode=" + requestCode);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SystemUtils.isModelSupported(this) || IdmManagerHelper.isTabletTooOld() || DeviceUtils2.isRestrictedDevice()) {
            //扫描二维码即打开浏览器
            if (getIntent() != null && getIntent().getData() != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(getIntent().getData());
                startActivity(intent);
            }
            finish();
            return;
        }
        if (getIntent() != null) {
            if (!SettingsUtils.isConnectivityServiceEnabled()) {
                ScreenFlowUi.getInstance().showOneHopShareDialog();
                finish();
                return;
            }
            // A p2pStatus of 1 on the local terminal ends the scan with a toast and no join.
            if (ConnectionManagerImpl.getInstance() != null &&
                    ConnectionManagerImpl.getInstance().getLocalTerminal().getInt("p2pStatus", 0) == 1) {
                ToastUtils.showToastResId(R.string.qrcode_bluetooth_disconnect);
                finish();
                return;
            }
            if (NfcConnectManager.getInstance().isActive()) {
                finish();
                return;
            }
            handleScanData(getIntent().getData());
        }

        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
