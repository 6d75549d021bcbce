/*
 * Debug screen that lists up to three foreground tasks on the default display and sends the chosen
 * one to a connected pad or PC. getForegroundPackageName collects flattened component names and
 * task ids, from the stack query before SDK S or from the root-task query after it, and skips
 * blacklisted packages. onResume fills three radio buttons from that map and keeps each task id in
 * the button's tag. It then wires the pad and PC buttons according to whether such a terminal is
 * connected at that moment. A send reads the checked radio, parses its text back into a component
 * and runs the relay call on a new thread.
 */
package com.xiaomi.mirror.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.display.RootTaskInfo;
import com.xiaomi.mirror.display.StackInfo;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.utils.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class DebugRelayActivity extends Activity {

    public static final String TAG = "DebugRelayActivity";

    public RadioGroup mRadioGroup;
    public RadioButton mCheckRadioButton;

    public static final boolean IS_S = Build.VERSION.SDK_INT > Build.VERSION_CODES.R;

    private String charSequenceToString(CharSequence charSequence) {
        return charSequence == null ? null : charSequence.toString();
    }

    public static final ArrayList<String> BLACK_APPS = new ArrayList<String>();

    static {
        // 加入黑名单的包名，不获取包名对应taskid的转发
        BLACK_APPS.add("com.miui.home");
        BLACK_APPS.add("com.xiaomi.mirror");
    }

    /**
     * Returns a map from the first task name of each stack or root task, as a flattened component,
     * to its task id. The loop stops once the map holds more than three entries, so it can return
     * four, of which onResume shows three. Entries with no task names or an unparseable first name
     * are skipped, and a component seen twice keeps the later task id.
     */
    public static ArrayMap<String, Integer> getForegroundPackageName(int displayId) {
        ArrayMap<String, Integer> packageNames = new ArrayMap<>();
        if (!IS_S) {
            List<StackInfo> infos = SystemUtils.getAllStackInfosOnDisplay(
                    displayId);
            for (int i = 0; i < infos.size() && packageNames.size() <= 3; i++) {
                StackInfo stackInfo = infos.get(i);
                // The name is parsed here, before the package lookup below, so a malformed string
                // is skipped instead of leading to a call on null.
                if (stackInfo == null || stackInfo.taskNames.length <= 0 || null == ComponentName.unflattenFromString(stackInfo.taskNames[0])) {
                    continue;
                }
                String pkg = ComponentName.unflattenFromString(stackInfo.taskNames[0]).getPackageName();
                if (BLACK_APPS.contains(pkg)) {
                    continue;
                }
                // Stacks carry parallel arrays, so index 0 of both pairs the first task name with
                // its id.
                packageNames.put(stackInfo.taskNames[0], stackInfo.taskIds[0]);
            }
        } else {
            List<RootTaskInfo> infos = SystemUtils.getAllRootTaskInfosOnDisplay(
                    displayId);
            for (int i = 0; i < infos.size() && packageNames.size() <= 3; i++) {
                RootTaskInfo RootTaskInfo = infos.get(i);
                if (RootTaskInfo == null || RootTaskInfo.childTaskNames.length <= 0 || null == ComponentName.unflattenFromString(RootTaskInfo.childTaskNames[0])) {
                    continue;
                }
                String pkg = ComponentName.unflattenFromString(RootTaskInfo.childTaskNames[0]).getPackageName();
                if (BLACK_APPS.contains(pkg)) {
                    continue;
                }
                // A root task has a single taskId, which is paired with its first child task name.
                packageNames.put(RootTaskInfo.childTaskNames[0], RootTaskInfo.taskId);
            }
        }
        Log.w(TAG, "getForegroundPackageName fail!");
        return packageNames;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_relay);

        mCheckRadioButton = findViewById(R.id.app_1);
        mRadioGroup = findViewById(R.id.radioGroup);
        // Tracks the current selection; the click handlers below read the checked id from the
        // group again anyway.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mCheckRadioButton = findViewById(checkedId);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three slots are hidden first, so a slot filled on an earlier resume disappears when
        // fewer tasks are found now.
        RadioButton rb1 = findViewById(R.id.app_1);
        rb1.setVisibility(View.GONE);
        RadioButton rb2 = findViewById(R.id.app_2);
        rb2.setVisibility(View.GONE);
        RadioButton rb3 = findViewById(R.id.app_3);
        rb3.setVisibility(View.GONE);

        ArrayMap<String, Integer> packageNames = getForegroundPackageName(Display.DEFAULT_DISPLAY);
        // Only indices 0 to 2 have a slot, so a fourth entry is not shown. The tag holds the
        // Integer task id that the send handler casts back.
        for (int i = 0; i < packageNames.size(); i++) {
            if (i == 0) {
                rb1.setVisibility(View.VISIBLE);
                rb1.setText(packageNames.keyAt(0));
                rb1.setTag(packageNames.valueAt(0));
            }
            if (i == 1) {
                rb2.setVisibility(View.VISIBLE);
                rb2.setText(packageNames.keyAt(1));
                rb2.setTag(packageNames.valueAt(1));
            }
            if (i == 2) {
                rb3.setVisibility(View.VISIBLE);
                rb3.setText(packageNames.keyAt(2));
                rb3.setTag(packageNames.valueAt(2));
            }
        }
        Terminal pad = ConnectionManagerImpl.get().safeGetAndroidTerminal();
        Button buttonPad = findViewById(R.id.button_pad);
        // The terminal is looked up on each resume, so connecting a device while this screen is
        // open takes effect only after leaving and returning.
        if (pad != null) {
            buttonPad.setOnClickListener(v -> {
                mCheckRadioButton = findViewById(mRadioGroup.getCheckedRadioButtonId());
                ComponentName component = mCheckRadioButton == null ? null
                        : ComponentName.unflattenFromString(charSequenceToString(mCheckRadioButton.getText()));
                if (component == null) {
                    return;
                }
                ToastUtils.debugShow("发送" + component);
                // Hiding the slot and clearing its text means a repeated click on the same
                // selection no longer parses as a component and stops at the null check, until the
                // next resume refills the slots.
                mCheckRadioButton.setVisibility(View.GONE);
                mCheckRadioButton.setText(null);
                // The task id and component come from this click and are captured by the thread,
                // which makes the relay call off the main thread.
                int taskId = (int) mCheckRadioButton.getTag();
                new Thread(() -> RelayAppLocalHelper.getInstance().sendAppToRemoteDevice(pad.getId(), taskId,
                        Display.DEFAULT_DISPLAY, component.getPackageName(), false)).start();
            });
        } else {
            buttonPad.setOnClickListener(v -> ToastUtils.debugShow("先连接Pad设备"));
        }

        Terminal pc = ConnectionManagerImpl.get().safeGetPCTerminal();
        Button buttonPc = findViewById(R.id.button_pc);
        if (pc != null) {
            buttonPc.setOnClickListener(v -> {
                mCheckRadioButton = findViewById(mRadioGroup.getCheckedRadioButtonId());
                ComponentName component = mCheckRadioButton == null ? null
                        : ComponentName.unflattenFromString(charSequenceToString(mCheckRadioButton.getText()));
                if (component == null) {
                    return;
                }
                ToastUtils.debugShow("发送" + component);
                mCheckRadioButton.setVisibility(View.GONE);
                mCheckRadioButton.setText(null);
                int taskId = (int) mCheckRadioButton.getTag();
                new Thread(() -> RelayAppLocalHelper.getInstance().sendAppToRemoteDevice(pc.getId(), taskId,
                        Display.DEFAULT_DISPLAY, component.getPackageName(), false)).start();
            });
        } else {
            buttonPc.setOnClickListener(v -> ToastUtils.debugShow("先连接PC设备"));
        }

    }
}
