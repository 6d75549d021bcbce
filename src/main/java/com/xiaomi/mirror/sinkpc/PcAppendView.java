/*
 * Shows a strip of shortcut buttons. A click sends the button's key chord through the
 * MessageListener and reports a usage event. A long click shows the button's label in a PopupHint,
 * and lifting the finger dismisses that hint. The keyboard button instead sends an OPEN_OSK
 * command, limited to one per 500 ms, and the exit button forwards key action 0 to the user action
 * listener. applyLayoutMode switches between two sets of top margins and the keyboard button's
 * visibility; setAppendPosition picks the popup mode.
 */
package com.xiaomi.mirror.sinkpc;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import app.report.MiReportUtils;
import app.ui.HidMessages;
import app.ui.MessageListener;
import app.ui.PopupHint;
import app.ui.UserActionListener;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.HidCommendMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.proto.HidReport;

import java.util.List;

public class PcAppendView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Raw SparseArray holding Integer string ids keyed by button id; onLongClick casts each entry
     * back to Integer.
     */
    public static final SparseArray labelResIds = new SparseArray();

    static {
        labelResIds.put(R.id.pc_append_add, R.string.pc_append_view_label_label);
        labelResIds.put(R.id.pc_append_s, R.string.pc_append_view_label_label_5);
        labelResIds.put(R.id.append_shift, R.string.pc_append_view_label_label_7);
        labelResIds.put(R.id.pc_append_capslock, R.string.pc_append_view_label_label_6);
        labelResIds.put(R.id.pc_append_control, R.string.pc_append_view_label_label_4);
        labelResIds.put(R.id.append_keyboard, R.string.pc_append_view_label_label_2);
        labelResIds.put(R.id.append_exit, R.string.pc_append_view_label_label_3);
    }

    public ImageView keyboardButton = null;
    public ImageView exitButton;
    public ImageView saveButton;
    /**
     * Flipped on each accepted keyboard click, so it tracks requests sent rather than anything
     * reported back.
     */
    public boolean keyboardShown = false;

    public PopupHint popup = null;
    public UserActionListener userActionListener;
    public MessageListener messageSender = null;
    public View topBar;
    public View bottomBar;
    public long lastClickTime = 0L;
    /**
     * setAppendPosition maps 1 and 2 to popup modes 1 and 0; the starting value 1 matches the mode
     * set in initViews.
     */
    public int appendPosition = 1;
    /**
     * Starts at 0, so a first applyLayoutMode call with 0 changes nothing and leaves the layout's
     * own margins.
     */
    public int layoutMode = 0;

    public PcAppendView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public void initViews(Context context) {

        LayoutInflater.from(context).inflate(R.layout.pc_append_view, this);

        // buttons
        View addButton = findViewById(R.id.pc_append_add);
        View capsLock = findViewById(R.id.pc_append_capslock);
        topBar = findViewById(R.id.pc_append_top_area);
        saveButton = findViewById(R.id.pc_append_control);
        keyboardButton = findViewById(R.id.append_keyboard);
        bottomBar = findViewById(R.id.pc_append_bottom_area);
        exitButton = findViewById(R.id.append_exit);
        View snapButton = findViewById(R.id.pc_append_s);
        View shiftButton = findViewById(R.id.append_shift);

        // All seven buttons get the same three listeners: this view handles clicks and long
        // clicks, and touchListener only dismisses the hint.
        addButton.setOnClickListener(this);
        capsLock.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shiftButton.setOnClickListener(this);
        snapButton.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        addButton.setOnLongClickListener(this);
        capsLock.setOnLongClickListener(this);
        saveButton.setOnLongClickListener(this);
        shiftButton.setOnLongClickListener(this);
        snapButton.setOnLongClickListener(this);
        keyboardButton.setOnLongClickListener(this);
        exitButton.setOnLongClickListener(this);

        addButton.setOnTouchListener(touchListener);
        capsLock.setOnTouchListener(touchListener);
        saveButton.setOnTouchListener(touchListener);
        shiftButton.setOnTouchListener(touchListener);
        snapButton.setOnTouchListener(touchListener);
        keyboardButton.setOnTouchListener(touchListener);
        exitButton.setOnTouchListener(touchListener);

        // Mode 1 matches the starting appendPosition of 1.
        popup = PopupHint.create(context);
        popup.setMode(1);
    }


    public final void sendMessage(Message message) {
        if (null != messageSender) {
            messageSender.handleMessage(message);
        }
    }

    public final void sendMessages(List<Message> message) {
        if (null != messageSender) {
            for (Message messageItem : message) {
                messageSender.handleMessage(messageItem);
            }
        }
    }

    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Dismissing on ACTION_UP hides a long-press hint once the finger lifts. Returning
            // false leaves click and long-click detection to the view itself.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
            return false;
        }
    };

    public void applyLayoutMode(int mode) {
        // The equality check skips work when the mode is unchanged, so the margins are reassigned
        // only on a real switch.
        if (layoutMode != mode) {
            layoutMode = mode;
            // top margins of the bars and buttons depend on the layout mode
            int barHeight;
            int buttonHeight;
            // Mode 1 uses the first dimension set and hides the keyboard button; every other value
            // uses the second set and shows it. The bars take barHeight and the save and exit
            // buttons take buttonHeight as top margin.
            if (1 == mode) {
                barHeight = getResources().getDimensionPixelSize(R.dimen.pc_append_view_bar_height);
                buttonHeight = getResources().getDimensionPixelSize(R.dimen.pc_append_view_button_height);
                keyboardButton.setVisibility(View.GONE);
            } else {
                barHeight = getResources().getDimensionPixelSize(R.dimen.pc_append_view_bar_height_2);
                buttonHeight = getResources().getDimensionPixelSize(R.dimen.pc_append_view_button_height_2);
                keyboardButton.setVisibility(View.VISIBLE);
            }
            ((MarginLayoutParams) topBar.getLayoutParams()).topMargin = barHeight;
            ((MarginLayoutParams) saveButton.getLayoutParams()).topMargin = buttonHeight;
            ((MarginLayoutParams) bottomBar.getLayoutParams()).topMargin = barHeight;
            ((MarginLayoutParams) exitButton.getLayoutParams()).topMargin = buttonHeight;

        }
    }


    // actions
    @Override
    public void onClick(View v) {
        // Each chord button sends its message list and then reports the click with a content
        // label. The exit report is sent only when a listener exists.
        switch (v.getId()) {
            case R.id.pc_append_add:
                sendMessages(HidMessages.createSpaceChord());
                MiReportUtils.reportTipWithExtra("click", "758.13.1.1.25271",
                        "click_content", "显示Windows桌面");
                break;
            case R.id.pc_append_capslock:
                sendMessages(HidMessages.createKeyChord61());
                MiReportUtils.reportTipWithExtra("click", "758.13.1.1.25271",
                        "click_content", "显示Windows任务列表");
                break;
            case R.id.pc_append_control:
                sendMessages(HidMessages.createKeyChord47());
                MiReportUtils.reportTipWithExtra("click", "758.13.1.1.25271",
                        "click_content", "保存");
                break;
            case R.id.pc_append_s:
                sendMessages(HidMessages.createKeyChordAlt47());
                MiReportUtils.reportTipWithExtra("click", "758.13.1.1.25271",
                        "click_content", "截屏");
                break;
            case R.id.append_shift:
                sendMessages(HidMessages.createShiftChord54Alt());
                MiReportUtils.reportTipWithExtra("click", "758.13.1.1.25271",
                        "click_content", "撤销");
                break;
            case R.id.append_keyboard:
                if (System.currentTimeMillis() - lastClickTime < 500) { //处理快速点击的问题
                    return;
                }
                // lastClickTime changes only on accepted clicks. With clicks at 1000, 1300 and
                // 1600 ms, the second is dropped (300 < 500) and the third acts (600 ≥ 500).
                lastClickTime = System.currentTimeMillis();
                keyboardShown = !keyboardShown;
                // The command object comes from MessageFactory; only its type is set before
                // sending.
                HidCommendMessage cmd = MessageFactory.obtain(HidCommendMessage.class);
                cmd.setType(HidReport.HIDReport.HIDCommand.Type.OPEN_OSK);
                sendMessage(cmd);
                MiReportUtils.reportTipWithExtra("click", "758.13.1.1.25271",
                        "click_content", "触摸键盘");
                break;
            case R.id.append_exit:
                if (null != userActionListener) {
                    userActionListener.onKeyAction(0);
                    MiReportUtils.reportTipWithExtra("click", "758.13.1.1.25271",
                            "click_content", "退出");
                }
                break;
        }
    }

    /**
     * Returning true consumes the long press, so the following ACTION_UP does not also run
     * onClick; touchListener then dismisses the hint on that up.
     */
    @Override
    public boolean onLongClick(View v) {
        // show text label tip
        Integer textId = (Integer) labelResIds.get(v.getId());
        //show popup window
        popup.showHint(v, textId);
        return true; //consume event
    }

    /**
     * Only positions 1 and 2 change the popup mode; any other value is stored but leaves the mode
     * as it was.
     */
    public void setAppendPosition(int position) {
        appendPosition = position;
        if (position == 1) {
            popup.setMode(1);
        } else if (position == 2) {
            popup.setMode(0);
        }
    }

    public void setMessageSender(MessageListener messageSender) {
        this.messageSender = messageSender;
    }

    public void setOnUserActionListener(UserActionListener listener) {
        userActionListener = listener;
    }
}
