/*
 * The numeric PIN entry panel. It builds ten KeyItems, finds the KeyboardItemView children in the
 * inflated layout and binds one key to each, with this view as their listener. Each tap appends to
 * enteredKeys, refreshes the dots in PasswordView and shows delete in place of cancel. Once
 * pinLength keys are entered, it reports their joined values to the completion listener.
 * setInputType must be called before input, because pinLength starts at 0 and it is what creates
 * the dots. reset disables input; clearInput and the end of showError's dot animation enable it
 * again.
 */
package com.xiaomi.trustservice.ui.numeric;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.trustservice.ui.AuthInputBaseView;

import java.util.ArrayList;
import java.util.List;

import app.common.DeviceUtils2;

import com.xiaomi.mirror.R;

import authinput.AuthInputType;

import keypad.KeyItem;

public class NumericKeypadView extends AuthInputBaseView implements KeyboardItemView.OnItemClickListener {

    private final String TAG = "NumericKeypadView";
    private final List<KeyboardItemView> keyboardItems = new ArrayList<>();
    /**
     * The ten key models in display order, bound by index to the key views that collectKeyItems
     * finds.
     */
    private final List<KeyItem> keys = new ArrayList<>();
    private PasswordView passwordView;
    private TextView titleView;
    private TextView cancelButton;
    private TextView deleteButton;

    private View keyRow1;
    private View keyRow2;
    private View keyRow3;
    private View keyRow4;
    private View keyRow5;
    private View keyRow6;
    private View keyRow7;




    private AuthInputCloseListener closeListener;
    private AuthInputCompleteListener completeListener;


    /**
     * Keys entered so far, in tap order; the password is their values joined together.
     */
    private final List<KeyItem> enteredKeys = new ArrayList<>();
    private int pinLength = 0;

    private final String[] digits = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
    /**
     * Paired by index with digits: "1" has no letters and "0" carries "+".
     */
    private final String[] letters = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "+"};

    public NumericKeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initKeys();
        initViews(context);

    }

    private void initKeys() {
        keys.clear();
        for (int i = 0; i < digits.length; i++) {
            KeyItem key = new KeyItem();
            key.value = digits[i];
            key.label = digits[i];
            key.letters = letters[i];
            keys.add(key);
        }
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.numeric_keypad_view, this, true);

        titleView = findViewById(R.id.title);
        passwordView = findViewById(R.id.passwordView);
        cancelButton = findViewById(R.id.cancelButton);
        deleteButton = findViewById(R.id.deleteButton);
        keyRow1 = findViewById(R.id.keyRow1);
        keyRow2 = findViewById(R.id.keyRow2);
        keyRow3 = findViewById(R.id.keyRow3);
        keyRow4 = findViewById(R.id.keyRow4);
        keyRow5 = findViewById(R.id.keyRow5);
        keyRow6 = findViewById(R.id.keyRow6);
        keyRow7 = findViewById(R.id.keyRow7);

        // Collects the keys in depth-first layout order, which sets which digit each key shows;
        // the layout must hold no more than ten keys, or keys.get runs past the list.
        collectKeyItems(this, keyboardItems);

        for (int i = 0; i < keyboardItems.size(); i++) {
            KeyboardItemView item = keyboardItems.get(i);
            item.setNumKeyItem(keys.get(i));
            item.setOnItemClickListener(this);
        }

        // 取消按钮点击事件
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });

        // 删除按钮点击事件
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing on an empty entry, which cannot be seen anyway because delete is
                // hidden then.
                if (enteredKeys.isEmpty()) {
                    return;
                }
                enteredKeys.remove(enteredKeys.size() - 1);
                updatePassword();
                updateButtons();
            }
        });

        // Nothing is entered at start, so cancel is shown and delete is hidden.
        updateButtons();
    }

    /**
     * Walks the tree in pre-order, checking each view before its children, so keys are found top
     * to bottom and left to right as they nest.
     */
    private void collectKeyItems(View view, List<KeyboardItemView> items) {
        if (view instanceof KeyboardItemView) {
            items.add((KeyboardItemView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                collectKeyItems(group.getChildAt(i), items);
            }
        }
    }

    /**
     * Cancel and delete share one spot: exactly one of them is shown, depending on whether any key
     * has been entered.
     */
    private void updateButtons() {
        if (enteredKeys.isEmpty()) {
            cancelButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(KeyItem key) {
        // Taps are dropped while disabled, as after reset and until clearInput or the end of
        // showError's animation.
        if (!isEnabled()) {
            return;
        }
        // Adds only while there is room; with pinLength 4, the fourth tap fills the entry and a
        // fifth adds nothing.
        if (enteredKeys.size() < pinLength) {
            enteredKeys.add(key);
            updatePassword();
            updateButtons();
        }
        // Not tied to the add above: each tap on a full entry reports the same password again, and
        // with pinLength 0 every tap reports an empty string.
        if (enteredKeys.size() >= pinLength) {
            String password = getPassword();
            if (completeListener != null) {
                completeListener.onInputComplete(password);
            }
        }
    }


    @Override
    public void clearInput() {
        enteredKeys.clear();
        // clearDots removes the dot views themselves, so the dots come back only when setInputType
        // creates them again.
        passwordView.clearDots();
        setEnabled(true);
        updateButtons();

    }

    @Override
    public void showError() {
        enteredKeys.clear();


        // Input is enabled again only when PasswordView posts the listener, 100 ms per dot after
        // the start, for example 600 ms for six dots.
        passwordView.animateDots(() -> {
            setEnabled(true);
            passwordView.announceForAccessibility(getResources().getString(R.string.pinErrorAnnouncement));
        });

        updateButtons();
    }

    @Override
    public void reset() {
        // Only disables input; the entered keys and the dots stay as they are.
        this.setEnabled(false);
    }

    @Override
    public void setAuthInputCloseListener(AuthInputCloseListener listener) {
        this.closeListener = listener;
    }

    @Override
    public void setAuthInputCompleteListener(AuthInputCompleteListener listener) {
        this.completeListener = listener;
    }

    @Override
    public void setInputType(AuthInputType authInputType, int pinLength) {
        // Sets the limit that onItemClick checks and creates one dot per digit; both must use the
        // same length.
        this.pinLength = pinLength;
        passwordView.setPinLength(pinLength);
    }

    @Override
    public void adjustLayout(boolean isLarge) {

        // A pixel-to-pixel applyDimension keeps the resource size unchanged, so the title is sized
        // in plain pixels.
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(isLarge ? R.dimen.titleTextSizeLarge : R.dimen.titleTextSize), getResources().getDisplayMetrics()));

        // The Turner layout sizes seven rows: rows 1 to 3 use their own large dimensions, and rows
        // 6 and 7 reuse row 5's. Other devices size only the first four rows.
        if (DeviceUtils2.isTurnerDevice()) {
            keyRow1.getLayoutParams().height = getResources().getDimensionPixelSize(isLarge ? R.dimen.keyRow1HeightLargeTurner : R.dimen.keyRow1Height);
            keyRow2.getLayoutParams().height = getResources().getDimensionPixelSize(isLarge ? R.dimen.keyRow2HeightLargeTurner : R.dimen.keyRow2Height);
            keyRow3.getLayoutParams().height = getResources().getDimensionPixelSize(isLarge ? R.dimen.keyRow3HeightLargeTurner : R.dimen.keyRow3Height);
            keyRow4.getLayoutParams().height = getResources().getDimensionPixelSize(isLarge ? R.dimen.keyRow4HeightLarge : R.dimen.keyRow4Height);
            keyRow5.getLayoutParams().height = getResources().getDimensionPixelSize(isLarge ? R.dimen.keyRow5HeightLarge : R.dimen.keyRow5Height);
            keyRow6.getLayoutParams().height = getResources().getDimensionPixelSize(isLarge ? R.dimen.keyRow5HeightLarge : R.dimen.keyRow5Height);
            keyRow7.getLayoutParams().height = getResources().getDimensionPixelSize(isLarge ? R.dimen.keyRow5HeightLarge : R.dimen.keyRow5Height);
        } else {
            keyRow1.getLayoutParams().height = getResources().getDimensionPixelSize(isLarge ? R.dimen.keyRow1HeightLarge : R.dimen.keyRow1Height);
            keyRow2.getLayoutParams().height = getResources().getDimensionPixelSize(isLarge ? R.dimen.keyRow2HeightLarge : R.dimen.keyRow2Height);
            keyRow3.getLayoutParams().height = getResources().getDimensionPixelSize(isLarge ? R.dimen.keyRow3HeightLarge : R.dimen.keyRow3Height);
            keyRow4.getLayoutParams().height = getResources().getDimensionPixelSize(isLarge ? R.dimen.keyRow4HeightLarge : R.dimen.keyRow4Height);
        }

        // Each key also resizes its own frame and text, so the rows and the keys change together.
        for (KeyboardItemView keyboardItem : keyboardItems) {
            keyboardItem.applyLayoutSize(isLarge);
        }

    }

    @Override
    public void setDeviceHint(String deviceName) {
        // A null or empty name leaves the current title as it is.
        if (!TextUtils.isEmpty(deviceName)) {
            titleView.setText(getResources().getString(R.string.deviceHintFormat, deviceName));
        }
    }

    @Override
    public void setRemoteDeviceName(String remoteDeviceName) {
        // Unlike setDeviceHint, the name is put into the format without checking it first.
        titleView.setText(getResources().getString(R.string.remoteDeviceNameFormat, remoteDeviceName));
    }

    @Override
    public void setRiskTips(String riskTips) {
        titleView.setText(riskTips);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Runs on every visibility change, so the keypad container's layout animation is set again
        // each time, with children starting one after another in normal order.
        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.attr_third);
        animationController.setDelay(0.1f);
        animationController.setOrder(LayoutAnimationController.ORDER_NORMAL);
        LinearLayout keypadContainer = this.findViewById(R.id.keypadContainer);
        keypadContainer.setLayoutAnimation(animationController);

        if (visibility == View.VISIBLE) {

            // Resets the cancel label each time the panel is shown.
            cancelButton.setText(getResources().getString(R.string.cancel));
        }
    }

    @Override
    public void showActionButton(boolean show, String forgotText, OnClickListener listener) {

        // The action button and its divider are shown or hidden together with the same flag.
        TextView forgetButton = findViewById(R.id.actionButton);

        forgetButton.setText(forgotText);
        forgetButton.setVisibility(show ? View.VISIBLE : View.GONE);
        forgetButton.setOnClickListener(listener);

        View forgetView = findViewById(R.id.actionButtonDivider);
        forgetView.setVisibility(show ? View.VISIBLE : View.GONE);

        // When the action button shows, cancel and delete move to the end; otherwise they stay
        // centred. This applies only when their parent uses FrameLayout params.
        ViewGroup.LayoutParams cancelLp = cancelButton.getLayoutParams();
        if (cancelLp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) cancelLp).gravity = show ? Gravity.END : Gravity.CENTER;

        }
        ViewGroup.LayoutParams deleteLp = deleteButton.getLayoutParams();
        if (deleteLp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) deleteLp).gravity = show ? Gravity.END : Gravity.CENTER;
        }
    }


    private void updatePassword() {
        String password = getPassword();
        passwordView.setPassword(password);
    }

    /**
     * Joins the key values in tap order; keys 1, 0, 5 give "105".
     */
    private String getPassword() {
        StringBuilder sb = new StringBuilder();
        for (KeyItem item : enteredKeys) {
            sb.append(item.value);
        }
        return sb.toString();
    }

}
