/*
 * An authentication input view that shows an alphanumeric on-screen keyboard, builds the typed
 * text in an EditText, and passes it to a completion listener when enter is pressed with non-empty
 * text. onFinishInflate looks up the child views and registers keyListener with the keyboard, and
 * the attach and detach callbacks keep that registration matched to window attachment. The
 * completed flag is shared by the key callbacks, showError and clearInput: it blocks typing and
 * deleting after a confirmed entry until one of those two methods clears it. adjustLayout picks
 * dimension resources by device size and by DeviceUtils2.isTurnerDevice().
 */
package com.xiaomi.trustservice.ui.keypad;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.trustservice.ui.AuthInputBaseView;

import app.common.DeviceUtils2;

import com.xiaomi.mirror.R;

import authinput.AuthInputType;

public class AlphanumericKeypadView extends AuthInputBaseView {
    public KeyboardComponentView keypad;
    public Animation fadeAnimation = null;
    /**
     * Set only by onEnter with non-empty text. While it is true, onText and onDelete do nothing,
     * so the shown text stays as it was submitted.
     */
    public boolean completed = false;
    public String lastText;
    /**
     * The text that onEnter submits. onText and onDelete keep it equal to the EditText contents,
     * and showError and clearInput reset it to empty. It starts as null, which onEnter treats as
     * empty.
     */
    public String currentText;
    public AuthInputCompleteListener completeListener;
    public AuthInputCloseListener closeListener;
    public TextView titleView;
    public EditText input;
    public TextView backButton;
    public View rowOne;
    public View rowTwo;
    public View rowThree;
    public View rowFour;
    public LinearLayout container;

    /**
     * Child views come from R.layout.alphanumeric_keypad, inflated into this view. Their fields
     * stay null until onFinishInflate looks them up.
     */
    public AlphanumericKeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    // Builds the typed text; once confirmed, further input is ignored until reset.
    public KeyboardComponentView.KeyboardListener keyListener = new KeyboardComponentView.KeyboardListener() {

        @Override
        public void onEnter() {
            // Empty or never-typed (null) text is rejected: the field is cleared, the error hint
            // is shown, and completed stays false so typing can go on.
            if (TextUtils.isEmpty(currentText)) {
                input.setText("");
                input.setHint(R.string.inputErrorHint);
                completed = false;
            } else {
                // The flag is set before the listener is notified, so a listener that calls
                // showError or clearInput during the callback unlocks input again.
                completed = true;
                if (completeListener != null) {
                    completeListener.onInputComplete(currentText);
                }
            }
        }

        @Override
        public void onDelete() {
            if (!completed) {
                // Works on the displayed text rather than currentText. For example, "ab1" becomes
                // "ab", and the cursor is moved to index 2, the end.
                lastText = input.getText().toString();
                if (lastText.length() > 0) {
                    currentText = lastText.substring(0, lastText.length() - 1);
                    input.setText(currentText);
                    input.setSelection(currentText.length());
                }
                // The normal hint comes back on every delete, even when there was nothing to
                // delete, which replaces an error hint left by onEnter or showError.
                input.setHint(R.string.inputHint);
            }
        }

        @Override
        public void onText(CharSequence text) {
            if (!completed) {
                lastText = input.getText().toString();
                // Appends the key's text to what is shown, so "ab" plus "C" gives "abC". Unlike
                // onDelete, this does not set the cursor position.
                currentText = lastText + text;
                input.setText(currentText);
            }
        }
    };

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.alphanumeric_keypad, this, true);
    }

    @Override
    public void adjustLayout(boolean isLargeDevice) {
        if (DeviceUtils2.isTurnerDevice()) {
            int titleRes = isLargeDevice ? R.dimen.titleTextSizeLarge : R.dimen.titleTextSizeTurner;
            // applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so titleSize is the
            // resource dimension in pixels.
            float titleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(titleRes), getResources().getDisplayMetrics());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            input.getLayoutParams().height = getResources()
                    .getDimensionPixelSize(isLargeDevice ? R.dimen.inputHeightLarge : R.dimen.inputHeight);
            rowOne.getLayoutParams().height = getResources()
                    .getDimensionPixelSize(isLargeDevice ? R.dimen.rowOneHeightLarge : R.dimen.rowOneHeightTurner);
            rowTwo.getLayoutParams().height = getResources()
                    .getDimensionPixelSize(isLargeDevice ? R.dimen.rowTwoHeightLarge : R.dimen.rowTwoHeight);
            rowThree.getLayoutParams().height = getResources()
                    .getDimensionPixelSize(isLargeDevice ? R.dimen.rowThreeHeightLargeTurner : R.dimen.rowThreeHeight);
            rowFour.getLayoutParams().height = getResources()
                    .getDimensionPixelSize(isLargeDevice ? R.dimen.rowFourHeightLarge : R.dimen.rowFourHeight);
            // On Turner devices that are not large, the keypad height goes back to WRAP_CONTENT.
            // Only this branch resizes the keypad, its key text and the container margins.
            keypad.getLayoutParams().height = isLargeDevice ? getResources()
                    .getDimensionPixelSize(R.dimen.keypadHeightLarge) : ViewGroup.LayoutParams.WRAP_CONTENT;
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(isLargeDevice ? R.dimen.keyTextSizeLarge : R.dimen.keyTextSize),
                    getResources().getDisplayMetrics());
            keypad.setKeyTextSize(textSize);
            // The same side margin is used whatever isLargeDevice is. setLayoutParams is called so
            // the changed margins are applied.
            int newWidth = getResources().getDimensionPixelSize(R.dimen.containerMargin);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.getLayoutParams();
            lp.leftMargin = newWidth;
            lp.rightMargin = newWidth;
            container.setLayoutParams(lp);
        } else {
            int titleRes = isLargeDevice ? R.dimen.titleTextSizeLarge : R.dimen.titleTextSize;
            float titleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(titleRes), getResources().getDisplayMetrics());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            input.getLayoutParams().height = getResources()
                    .getDimensionPixelSize(isLargeDevice ? R.dimen.inputHeightLarge : R.dimen.inputHeight);
            rowOne.getLayoutParams().height = getResources()
                    .getDimensionPixelSize(isLargeDevice ? R.dimen.rowOneHeightLarge : R.dimen.rowOneHeight);
            rowTwo.getLayoutParams().height = getResources()
                    .getDimensionPixelSize(isLargeDevice ? R.dimen.rowTwoHeightLarge : R.dimen.rowTwoHeight);
            rowThree.getLayoutParams().height = getResources()
                    .getDimensionPixelSize(isLargeDevice ? R.dimen.rowThreeHeightLarge : R.dimen.rowThreeHeight);
            rowFour.getLayoutParams().height = getResources()
                    .getDimensionPixelSize(isLargeDevice ? R.dimen.rowFourHeightLarge : R.dimen.rowFourHeight);
        }
    }

    @Override
    public void showError() {
        // Clears the entry and unlocks input so the user can type again after a rejected attempt.
        // It also announces the error hint through accessibility services.
        currentText = "";
        input.setText("");
        input.setHint(R.string.inputErrorHint);
        completed = false;
        announceForAccessibility(getResources().getString(R.string.inputErrorHint));
    }

    /**
     * Does nothing. Input state is cleared through clearInput or showError instead.
     */
    @Override
    public void reset() {
    }

    @Override
    public void clearInput() {
        // Unlike showError, this restores the normal hint and switches the keypad back to its
        // letter layer. It also replays the one shared fadeAnimation, loaded in onFinishInflate,
        // on the title, input and back button.
        currentText = "";
        input.setText("");
        input.setHint(R.string.inputHint);
        completed = false;
        keypad.showLetterLayer();
        titleView.startAnimation(fadeAnimation);
        input.startAnimation(fadeAnimation);
        backButton.startAnimation(fadeAnimation);
    }

    @Override
    public void setInputType(AuthInputType inputType, int fingerIndex) {
    }

    @Override
    public void showActionButton(boolean show, String text, OnClickListener click) {
        // The action text and its divider are looked up on each call and always share the same
        // visibility. The click listener is set even when they are hidden.
        TextView actionTextView = (TextView) findViewById(R.id.actionText);
        actionTextView.setText(text);
        actionTextView.setVisibility(show ? View.VISIBLE : View.GONE);
        actionTextView.setOnClickListener(click);
        View fpLine = findViewById(R.id.actionDivider);
        fpLine.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setDeviceHint(String text) {
        // Empty or null text leaves the current title unchanged, while setRiskTips always
        // overwrites it.
        if (!TextUtils.isEmpty(text)) {
            titleView.setText(getResources().getString(R.string.deviceHintFormat, text));
        }
    }

    @Override
    public void setRiskTips(String text) {
        titleView.setText(text);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first means keyListener is not added a second time while it is still registered
        // from onFinishInflate or an earlier attach.
        keypad.removeListener(keyListener);
        keypad.addListener(keyListener);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This pairs with addListener in onAttachedToWindow, which registers it again each time
        // the view is attached.
        keypad.removeListener(keyListener);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // clearInput starts this animation, so clearInput needs this method to have run first.
        fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.attr_second);

        keypad = (KeyboardComponentView) findViewById(R.id.keypad);
        keypad.addListener(keyListener);
        titleView = (TextView) findViewById(R.id.title);
        input = (EditText) findViewById(R.id.input);
        backButton = (TextView) findViewById(R.id.backButton);
        // Closing is handed to closeListener. If none has been set, a click only logs an error.
        backButton.setOnClickListener((v) -> {
            if (closeListener != null) {
                closeListener.onClose();
            } else {
                Log.e("AlphanumericKeypadView", "mBackButton onClick: mIAuthInputCloseListener is null");
            }
        });
        rowOne = findViewById(R.id.rowOne);
        rowTwo = findViewById(R.id.rowTwo);
        rowThree = findViewById(R.id.rowThree);
        rowFour = findViewById(R.id.rowFour);
        container = (LinearLayout) findViewById(R.id.container);
    }

    @Override
    public void setAuthInputCloseListener(AuthInputCloseListener listener) {
        closeListener = listener;
    }

    @Override
    public void setAuthInputCompleteListener(AuthInputCompleteListener listener) {
        completeListener = listener;
    }

    @Override
    public void setRemoteDeviceName(String deviceName) {
        if (!TextUtils.isEmpty(deviceName)) {
            // Like setDeviceHint, empty names keep the current title. The name is placed into the
            // remoteDeviceFormat string.
            titleView.setText(getResources().getString(R.string.remoteDeviceFormat, deviceName));
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Each time the view becomes visible, the back button label is set again from resources.
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            backButton.setText(getResources().getString(R.string.backButtonText));
        }
    }
}
