/*
 * Gesture-pattern panel built around MiuiLockPatternView. A detected pattern is turned into a
 * string of cell indexes and handed to the complete listener. showError vibrates, marks the
 * pattern wrong and clears it after two seconds. onTouchEvent forwards every touch on the panel to
 * the pattern view in that view's own coordinates, so a stroke can start anywhere on the panel.
 * adjustLayout resizes the title, spacer and pattern area for the flip-fold state and again for
 * turner devices.
 */
package com.xiaomi.trustservice.ui.gesture;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.common.DeviceUtils2;

import com.xiaomi.trustservice.ui.AuthInputBaseView;

import authinput.AuthInputType;

import com.xiaomi.mirror.R;

public class GestureDrawingView extends AuthInputBaseView {

    public MiuiLockPatternView lockPatternView;
    public TextView titleText;
    public TextView cancelButton;
    /**
     * Tracks window attachment through onAttachedToWindow and onDetachedFromWindow.
     */
    public boolean attached;
    public AuthInputBaseView.AuthInputCloseListener closeListener;
    public AuthInputBaseView.AuthInputCompleteListener completeListener;
    /**
     * Starting at -7000 means the first handled touch passes the 6900 ms check, since any
     * non-negative clock value minus -7000 exceeds 6900.
     */
    public long lastTouchTime = -7000L;
    /**
     * Reused for every touch event; it is zeroed before each offset calculation.
     */
    public final Rect touchRect = new Rect();
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public View patternSpacer;
    public LinearLayout patternContainer;
    /**
     * Stored alongside the title text set by setRemoteDeviceName.
     */
    public String remoteDeviceName;

    public GestureDrawingView(Context context, AttributeSet attrs) {
        // Passes -1 as defStyle to the three-argument constructor, which inflates the views.
        this(context, attrs, -1);
    }

    public GestureDrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * A single instance, so the delayed clear posted by showError always refers to the same task
     * object.
     */
    public Runnable resetPatternTask = new Runnable() {

        @Override
        public void run() {
            lockPatternView.clearPattern();
        }
    };

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.gesture_drawing_view, this, true);
        lockPatternView = (MiuiLockPatternView) findViewById(R.id.lockPatternView);
        titleText = (TextView) findViewById(R.id.gestureTitle);
        cancelButton = (TextView) findViewById(R.id.gestureCancelButton);
        lockPatternView.setOnPatternListener(new MiuiLockPatternView.OnPatternListener() {

            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<MiuiLockPatternView.Cell> list) {
            }

            @Override
            public void onPatternDetected(List<MiuiLockPatternView.Cell> pattern) {
                // Ends the current stroke before the indexes are read.
                lockPatternView.finishPattern();
                final StringBuilder builder = new StringBuilder();
                // Each index is appended as decimal digits with no separator; cells 0, 4 and 8
                // give "048".
                for (int i = 0; i < pattern.size(); i++) {
                    MiuiLockPatternView.Cell cell = pattern.get(i);
                    builder.append(cell.index);
                }
                if (completeListener != null) {
                    completeListener.onInputComplete(builder.toString());
                }
            }
        });

        // Reads closeListener at click time, so a listener set after construction is used.
        cancelButton.setOnClickListener(v->{
            if (closeListener != null) {
                closeListener.onClose();
            }
        });

        patternSpacer = findViewById(R.id.patternSpacer);
        patternContainer = (LinearLayout) findViewById(R.id.patternContainer);
    }

    @Override
    public void adjustLayout(boolean isFlipFold) {
        // applyDimension with COMPLEX_UNIT_PX returns its input unchanged, so textSize is the
        // pixel size from getDimension.
        int titleSizeRes = isFlipFold ? R.dimen.titleTextSizeFlip : R.dimen.titleTextSize;
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(titleSizeRes), getResources().getDisplayMetrics());
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // The spacer height and container margins are written directly into the existing
        // LayoutParams objects.
        this.patternSpacer.getLayoutParams().height = this.getResources().getDimensionPixelSize(isFlipFold ? R.dimen.patternSpacerHeightFlip : R.dimen.patternSpacerHeight);
        ((ViewGroup.MarginLayoutParams) this.patternContainer.getLayoutParams()).topMargin = this.getResources()
                .getDimensionPixelSize(isFlipFold ? R.dimen.patternContainerTopMarginFlip : R.dimen.patternContainerTopMargin);
        ((ViewGroup.MarginLayoutParams) this.patternContainer.getLayoutParams()).bottomMargin = this.getResources()
                .getDimensionPixelSize(isFlipFold ? R.dimen.patternContainerBottomMarginFlip : R.dimen.patternContainerBottomMargin);

        // On turner devices the title size is set a second time, and the pattern view gets a fixed
        // width and height plus side margins. With isFlipFold true, the flip dimensions are used
        // for everything except the side margin.
        if (DeviceUtils2.isTurnerDevice()) {
            int turnerSizeRes = isFlipFold ? R.dimen.titleTextSizeFlip : R.dimen.titleTextSizeTurner;
            float sizeTurner = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(turnerSizeRes), getResources().getDisplayMetrics());
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTurner);
            ViewGroup.LayoutParams lockPatternViewLayoutParams = this.lockPatternView.getLayoutParams();
            lockPatternViewLayoutParams.width = this.getResources().getDimensionPixelSize(isFlipFold ? R.dimen.lockPatternWidthFlip : R.dimen.lockPatternWidthTurner);
            lockPatternViewLayoutParams.height = this.getResources().getDimensionPixelSize(isFlipFold ? R.dimen.lockPatternHeightFlip : R.dimen.lockPatternHeightTurner);

            int margin = this.getResources().getDimensionPixelSize(R.dimen.patternContainerSideMargin);
            LinearLayout.LayoutParams patternContainerLayoutParamsTurner = (LinearLayout.LayoutParams) this.patternContainer.getLayoutParams();
            patternContainerLayoutParamsTurner.leftMargin = margin;
            patternContainerLayoutParamsTurner.rightMargin = margin;

            // setLayoutParams requests a new layout with the changed margins.
            this.patternContainer.setLayoutParams(patternContainerLayoutParamsTurner);
        }
    }

    @Override
    public void setInputType(AuthInputType authMode, int tipType) {
    }

    public void showError() {
        // FLAG_IGNORE_VIEW_SETTING makes the feedback fire even if haptic feedback is turned off
        // on this view.
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        this.lockPatternView.setDisplayMode(MiuiLockPatternView.DisplayMode.Wrong);
        // The wrong-pattern display lasts 2000 ms, then resetPatternTask clears the pattern.
        this.lockPatternView.postDelayed(resetPatternTask, 2000L);
    }

    public void reset() {
    }

    @Override
    public void clearInput() {
        this.lockPatternView.clearPattern();
    }

    @Override
    public void showActionButton(boolean show, String text, OnClickListener onClickListener) {
        // The label comes from AuthInputBaseView.setActionButton; the spacer's visibility always
        // follows the button's.
        TextView positiveOptionTextView = (TextView) this.findViewById(R.id.positiveOption);
        positiveOptionTextView.setText(text);
        positiveOptionTextView.setVisibility(show ? VISIBLE : GONE);
        positiveOptionTextView.setOnClickListener(onClickListener);

        View spaceView = this.findViewById(R.id.positiveOptionSpace);
        spaceView.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void setDeviceHint(String hint) {
        // A null or empty hint leaves the title text unchanged.
        if (!TextUtils.isEmpty(hint)) {
            this.titleText.setText(getResources().getString(R.string.deviceHint, hint));
        }
    }

    @Override
    public void setRiskTips(String tip) {
        this.titleText.setText(tip);
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean flag = super.onTouchEvent(motionEvent);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // The timestamp changes only when the superclass handled the event and more than 6900 ms
        // have passed. With a last value of 10000 and now 15000, the difference is 5000 and
        // nothing changes.
        if (flag && elapsedRealtime - this.lastTouchTime > 6900L) {
            this.lastTouchTime = SystemClock.elapsedRealtime();
        }

        // Forward the event to the pattern view in its own coordinates
        this.touchRect.set(0, 0, 0, 0);
        // Starting from a zero rect, this yields the negated position of the pattern view inside
        // this view. For a child at left 40 and top 100 the rect becomes (-40, -100), so a touch
        // at x 60 is delivered at x 20.
        this.offsetRectIntoDescendantCoords(this.lockPatternView, this.touchRect);
        motionEvent.offsetLocation((float) this.touchRect.left, (float) this.touchRect.top);
        // The event counts as handled if either the pattern view or the superclass handled it.
        flag = this.lockPatternView.dispatchTouchEvent(motionEvent) || flag;
        // Restores the original coordinates so the event is unchanged for the caller.
        motionEvent.offsetLocation((float) (-this.touchRect.left), (float) (-this.touchRect.top));
        return flag;
    }

    public void setAuthInputCloseListener(AuthInputBaseView.AuthInputCloseListener listener) {
        this.closeListener = listener;
    }

    @Override
    public void setAuthInputCompleteListener(AuthInputCompleteListener listener) {
        this.completeListener = listener;
    }

    @Override
    public void setRemoteDeviceName(String deviceName) {
        Log.i("GestureDrawingView", "GestureDrawingView setRemoteDeviceName remoteDeviceName: " + deviceName);
        this.remoteDeviceName = deviceName;
        titleText.setText(getResources().getString(R.string.gestureTitleWithDevice, deviceName));
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // A new layout animation is loaded and attached to gestureContent on every visibility
        // change, hidden ones included.
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.attr_third);
        controller.setDelay(0.1f);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        LinearLayout gestureContent = (LinearLayout) findViewById(R.id.gestureContent);
        gestureContent.setLayoutAnimation(controller);
        // Only becoming VISIBLE restores the cancel button's label.
        if (visibility == VISIBLE) {
            cancelButton.setText(getResources().getString(R.string.closeText));
        }
    }
}
