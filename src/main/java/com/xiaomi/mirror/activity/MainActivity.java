/*
 * A debug screen that wires one button per mirroring feature: starting the remote display, putting
 * picked files on the clipboard and reading the clipboard back, sending an edit request for a
 * chosen file, launching other debug activities, and firing test broadcasts. onCreate attaches
 * every listener, registers the in-process Receiver and requests permissions. onStart and the
 * Receiver both call refreshConnectionInfo, which redraws the connection text and picks which
 * connect buttons are visible. Document-picker results come back through onActivityResult and are
 * told apart by request code. onDestroy unregisters the Receiver that onCreate registered.
 */
package com.xiaomi.mirror.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.TerminalRegistry;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ResultCallback;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.NfcConnectManager;
import idm.AccountGroupInfo;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.relay.RelayLowBatteryStatusServer;
import app.remote.ResourceManagerImpl;
import com.xiaomi.mirror.settings.GlobalConfig;
import com.xiaomi.mirror.settings.SettingsHomeActivity;
import com.xiaomi.mirror.settings.helper.DndModeHelper;
import com.xiaomi.mirror.utils.DeviceUtils;
import app.mirror.util.NetworkUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import miui.os.Build;

import miuix.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = "MainActivity";
    /**
     * Requested at the end of every onCreate; onRequestPermissionsResult closes the activity if
     * any one of them is denied.
     */
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Request codes compared in onActivityResult and onRequestPermissionsResult, so each value
     * must stay distinct from the others.
     */
    public static final int REQUEST_COPY_FILE = 1;
    public static final int REQUEST_PERMISSION = 2;
    public static final int REQUEST_DRAG_START = 3;
    public static final int CHOOSE_FILE_TO_EDIT = 4;

    /**
     * Set only by a REQUEST_DRAG_START result: either the returned ClipData or a single-URI clip
     * built from the result's data.
     */
    public ClipData mDragData;
    /**
     * Inner-class instance, so it holds this activity; onCreate registers it and onDestroy
     * unregisters it.
     */
    public Receiver mReceiver = new Receiver();
    /**
     * The checkbox fields are assigned only on the matching device type; on the other type they
     * stay null.
     */
    public CheckBox mDndModeAutoCheckBox;
    public CheckBox mSupportSubScreenCheckBox;
    public CheckBox mDefaultFloatWindowCheckBox;

    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent inside this process reach
     * it.
     */
    public class Receiver extends BroadcastReceiver {
        private Receiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null action, which matches neither string, so nothing is
            // refreshed.
            String action = intent == null ? null : intent.getAction();
            if ("com.xiaomi.mirror.action.MIRROR_SERVICE_BINDED".equals(action)
                    || "com.xiaomi.mirror.action.GROUP_INFO_UPDATE".equals(action)) {
                refreshConnectionInfo();
            }
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.xiaomi.mirror.action.MIRROR_SERVICE_BINDED");
            filter.addAction("com.xiaomi.mirror.action.GROUP_INFO_UPDATE");
            LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(this, filter);
        }

        public void unregister() {
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        mReceiver.register();
        // Returning true marks every generic motion event on the page as consumed after logging
        // it.
        findViewById(R.id.main_page).setOnGenericMotionListener((v, event) -> {
            Logs.d(TAG, "onGenericMotion event=" + event);
            return true;
        });
        findViewById(R.id.open_mirror).setOnClickListener((v) -> {
            // Tablets look up the terminal and start the display on the Mirror executor; other
            // devices call startRemoteMirrorDisplay on the click thread. In both cases the
            // activity finishes at once without waiting for the background task.
            if (Build.IS_TABLET) {
                Mirror.getExecutor().execute(() -> {
                    Terminal terminal = ConnectionManagerImpl.get().safeGetAndroidTerminal();
                    Mirror.getService().startRemoteMirrorDisplayDirectly(terminal, true, 0, "");
                });
            } else {
                Mirror.getService().startRemoteMirrorDisplay(true, 0, null);
            }
            MainActivity.this.finish();
        });
        findViewById(R.id.copy).setOnClickListener((v) -> {
            // Multi-select document picker; its result is handled by the REQUEST_COPY_FILE branch
            // of onActivityResult.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, REQUEST_COPY_FILE);
        });
        findViewById(R.id.try_to_paste).setOnClickListener((v) -> {
            ClipboardManager clipboardManager = Mirror.getInstance().getClipboardManager();
            final ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null) {
                // The content-resolver queries and reads run on a background task. URI items have
                // their type and query rows logged and are then read to the end, and text items
                // are logged. Items with neither are skipped.
                Mirror.execute("MA-onCreate", () -> {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        if (uri != null) {
                            Logs.d(TAG, "try to paste uri=" + uri);
                            Logs.d(TAG, "getType returns " + getContentResolver().getType(uri));
                            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                                Logs.d(TAG, "query returns\n" + DatabaseUtils.dumpCursorToString(cursor));
                            }

                            InputStream ins = null;
                            try {
                                ins = getContentResolver().openInputStream(uri);
                                // Only counts bytes: a 2500-byte file reads 1024, 1024 and 452, so
                                // total is 2500. The loop stops when read returns -1.
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                long total = 0;
                                while (true) {
                                    len = ins.read(buffer);
                                    if (len < 0) {
                                        break;
                                    }
                                    total += len;
                                }
                                Logs.d(TAG, "read index " + i + " complete, total=" + total);
                            } catch (Exception e) {
                                // A failed open or read is only printed, and the loop moves on to
                                // the next item.
                                e.printStackTrace();
                            } finally {
                                // Closing in finally releases the stream even when reading threw.
                                if (ins != null) {
                                    try {
                                        ins.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else if (item.getText() != null) {
                            Logs.d(TAG, "read index " + i + " complete, content=" + item.getText());
                        }
                    }
                });
            }
        });
        findViewById(R.id.choose_file_to_edit).setOnClickListener((v) -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            startActivityForResult(intent, CHOOSE_FILE_TO_EDIT);
        });
        findViewById(R.id.drag_panel).setOnClickListener((v) -> {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.xiaomi.dragpanel", "com.xiaomi.dragpanel.DragPanel"));
            // Starting an activity that does not resolve would throw, so the launch happens only
            // when the component is installed.
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                startActivity(intent);
            }
        });
        findViewById(R.id.invitation_connect).setOnClickListener((v) -> {
            // Both callbacks only log the outcome.
            ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(Bundle result) {
                    Logs.e("invitation", "onSuccess");
                }

                @Override
                public void onStatus(int reason) {
                    Logs.e("invitation", "onFailure reason " + reason);
                }
            };
            EditText editText = findViewById(R.id.invitation_mac);
            // The field's text is passed as-is, with no format check, to acceptInvitation.
            String mac = editText.getText().toString();
            Logs.e(TAG, "mac=" + mac);
            NfcConnectManager.getInstance().acceptInvitation(mac, callback, false);
        });
        findViewById(R.id.drag_shadow).setOnClickListener((v) -> {
            Intent intent = new Intent(this, DragShadow.class);
            startActivity(intent);
        });
        findViewById(R.id.relay_test).setOnClickListener((v) -> {
            Intent intent = new Intent(this, DebugRelayActivity.class);
            startActivity(intent);
        });
        findViewById(R.id.debugger_manager).setOnClickListener((v) -> {
            Intent intent = new Intent(this, DebuggerManagerActivity.class);
            startActivity(intent);
        });
        findViewById(R.id.settings).setOnClickListener((v) -> {
            Intent intent = new Intent(this, SettingsHomeActivity.class);
            startActivity(intent);
        });
        findViewById(R.id.advanced_settings).setOnClickListener((v) -> {
            Intent intent = new Intent(this, AdvancedSettingsActivity.class);
            startActivity(intent);
        });
        findViewById(R.id.send_low_battery_message).setOnClickListener((v) -> {
            RelayLowBatteryStatusServer.getInstance().sendLowBatteryMessage();
        });

        View phoneCheckbox = findViewById(R.id.phone_checkbox);
        // Phone section. Only one of this block and the pad block below runs, because they test
        // isPadDevice with opposite results.
        if (!DeviceUtils.isPadDevice()) {
            phoneCheckbox.setVisibility(View.VISIBLE);
            mDndModeAutoCheckBox = findViewById(R.id.dnd_mode_auto);
            mDndModeAutoCheckBox.setChecked(SharedPreferencesUtils.isDndModeAuto(this));
            // The preference is always saved. Do-not-disturb is switched right away only while
            // another device is connected; otherwise only the stored value changes.
            mDndModeAutoCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                SharedPreferencesUtils.setDndModeAuto(this, isChecked);
                if (ConnectionHelper.getInstance().hasOtherConnectedDevice()) {
                    DndModeHelper.enableDndMode(this, isChecked);
                }
            });
            mSupportSubScreenCheckBox = findViewById(R.id.support_sub_screen);
            mSupportSubScreenCheckBox.setChecked(GlobalConfig.isSupportSubScreenAllApp());
            mSupportSubScreenCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                GlobalConfig.setSupportSubScreenAllApp(isChecked);
            });

        }

        View padCheckbox = findViewById(R.id.pad_checkbox);
        if (DeviceUtils.isPadDevice()) {
            padCheckbox.setVisibility(View.VISIBLE);
            mDefaultFloatWindowCheckBox = findViewById(R.id.default_float_window);
            mDefaultFloatWindowCheckBox.setChecked(GlobalConfig.isDefaultFloatWindow());
            mDefaultFloatWindowCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                GlobalConfig.setDefaultFloatWindow(isChecked);
            });
        }

        // Built once in onCreate and reused by every click on sendRemoteBroadcast, so all clicks
        // send the same intent.
        final Intent intent = new Intent("com.xiaomi.mirror.ACTION_TEST");
        intent.setPackage(getPackageName());
        intent.addCategory("com.xiaomi.mirror.CATEGORY_DEFAULT");
        intent.setIdentifier("identifier");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The component is resolved by class name. If that class is missing, the exception is
        // printed and the intent keeps only its package.
        try {
            intent.setComponent(new ComponentName(this, Class.forName("com.xiaomi.mirror.TestReceiver")));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // One extra per value type. The literal 5 is an int, so "shortKey" goes through the int
        // overload.
        intent.putExtra("stringKey", "stringValue");
        intent.putExtra("booleanKey", true);
        intent.putExtra("characterKey", Character.valueOf('A'));
        intent.putExtra("doubleKey", 1.1);
        intent.putExtra("floatKey", 2.2f);
        intent.putExtra("integerKey", 3);
        intent.putExtra("longKey", 4L);
        intent.putExtra("shortKey", 5);

        findViewById(R.id.sendRemoteBroadcast).setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putString("package", getPackageName());
            args.putParcelable("intent", intent);
            // Calls the named provider method with the package name and the intent. The toast
            // shows the returned "result" int, or -1 when that key is absent.
            Bundle bundle = getContentResolver().call("com.xiaomi.mirror.callprovider", "sendRemoteBroadcast", null, args);
            Toast.makeText(this, "sendRemoteBroadcast:" + bundle.getInt("result", -1), Toast.LENGTH_LONG).show();
        });

        findViewById(R.id.powerHigh).setOnClickListener(v -> {
            // Both power buttons send the same action, differing only in "state": 1 here, 0 below.
            Intent powerIntent = new Intent("com.miui.powerKeeper.THERMAL_CASTING_STATE_CHANGED");
            powerIntent.putExtra("state", 1);
            sendBroadcast(powerIntent);
        });
        findViewById(R.id.powerLow).setOnClickListener(v -> {
            Intent powerIntent = new Intent("com.miui.powerKeeper.THERMAL_CASTING_STATE_CHANGED");
            powerIntent.putExtra("state", 0);
            sendBroadcast(powerIntent);
        });

        // Asked again on every onCreate; the answer arrives in onRequestPermissionsResult.
        requestPermissions(REQUIRED_PERMISSIONS, REQUEST_PERMISSION);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super so no refresh reaches an activity that is being destroyed.
        mReceiver.unregister();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One denial is enough to finish. An empty grantResults array leaves the loop without
        // finishing.
        if (requestCode == REQUEST_PERMISSION) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshing on each start keeps the text current after returning from another screen.
        refreshConnectionInfo();
    }

    private void refreshConnectionInfo() {
        // With no service yet the views are left untouched. The MIRROR_SERVICE_BINDED broadcast
        // triggers this method again once the service is bound.
        if (Mirror.getService() == null) {
            return;
        }
        TextView stateView = findViewById(R.id.connection_state);
        Button pad = findViewById(R.id.connection_pad);
        Button phone = findViewById(R.id.connection_phone);
        Button exit = findViewById(R.id.connection_exit);

        String ip = NetworkUtils.getLocalIpAddress(Mirror.getInstance());
        List<TerminalRegistry> groups = ConnectionManagerImpl.get().getCurrentGroups();
        StringBuilder sb = new StringBuilder();
        // The text starts with the local IP, then one header line per group followed by one
        // indented line per terminal: id, display name, platform and message port.
        sb.append("本地Wifi ip：").append(ip).append("\n连接状态：\n");
        // One group of AccountGroupInfo type anywhere in the list is enough to switch the
        // buttons to the exit-only state.
        boolean inIdmGroup = false;
        for (TerminalRegistry group : groups) {
            if (group.getConnection() instanceof AccountGroupInfo) {
                inIdmGroup = true;
            }
            sb.append("Group:").append(group.getConnection().getId()).append("\n");
            for (RemoteDevice terminal : group.getTerminals()) {
                // Every terminal in a group must be a Terminal, because of the cast needed for
                // getMsgPort.
                sb.append("\t Terminal-").append(terminal.getId()).append(":").append(((Terminal) terminal).getDisplayName())
                        .append("[").append(terminal.getPlatform()).append("]-").append(((Terminal) terminal).getMsgPort()).append("\n");
            }
        }
        stateView.setText(sb);
        // No groups shows pad and phone and hides exit. Groups with no account group show only
        // phone. Any account group shows only exit.
        if (groups.size() == 0) {
            pad.setVisibility(View.VISIBLE);
            phone.setVisibility(View.VISIBLE);
            exit.setVisibility(View.GONE);
        } else {
            if (!inIdmGroup) {
                pad.setVisibility(View.GONE);
                phone.setVisibility(View.VISIBLE);
                exit.setVisibility(View.GONE);
            } else {
                pad.setVisibility(View.GONE);
                phone.setVisibility(View.GONE);
                exit.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COPY_FILE) {
            // A multi-select pick fills getClipData; a single pick may leave it null, in which
            // case a clip labelled "data" is built from getData.
            if (data != null && resultCode == RESULT_OK) {
                ClipData selectedData = data.getClipData();
                if (selectedData == null) {
                    selectedData = ClipData.newUri(getContentResolver(), "data", data.getData());
                }
                if (selectedData == null) {
                    Logs.i(TAG, "null data");
                    return;
                }
                // A text item is appended, so the clipboard holds the picked files plus one text
                // entry.
                selectedData.addItem(getContentResolver(), new ClipData.Item("paste me >_<"));
                Logs.i(TAG, "data=" + selectedData);
                ClipboardManager clipboard = Mirror.getInstance().getClipboardManager();
                clipboard.setPrimaryClip(selectedData);
            }
        } else if (requestCode == REQUEST_DRAG_START) {
            if (data != null && resultCode == RESULT_OK) {
                // Same fallback as the copy branch, but the clip is only kept in mDragData and
                // logged.
                mDragData = data.getClipData();
                if (mDragData == null) {
                    mDragData = ClipData.newUri(getContentResolver(), "data", data.getData());
                }
                Logs.i(TAG, "data=" + mDragData);
            }
        } else if (requestCode == CHOOSE_FILE_TO_EDIT) {
            if (data != null && resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // Uses the provider's display name when the query returns a cursor; otherwise name
                // stays null.
                String name = null;
                try (Cursor cursor = getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME},
                        null, null, null)) {
                    if (cursor != null) {
                        cursor.moveToFirst();
                        name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                }
                // An empty or missing display name falls back to the URI's last path segment, so a
                // URI ending in "/document/42" gives "42".
                if (TextUtils.isEmpty(name)) {
                    name = uri.getLastPathSegment();
                }
                // The picked URI is turned into a URL string by ResourceManagerImpl, then sent
                // with the name in an edit message whose other two arguments are 0 and null.
                String realUrl = ResourceManagerImpl.getInstance().toUrlString(uri);
                MessageManagerImpl.get().sendEditMessage(name, realUrl, 0, null);
            }
        }
    }
}
