/*
 * A LinearLayout that shows a tip panel inflated from abort_layout. The panel has an owner or
 * non-owner title, a subtitle formatted with a display name, a confirm button and a close button.
 * Call setDisPlayName and updateOrientation before initView, because initView reads the
 * displayName and orientation fields. Confirm pauses every sink view through SinkViewController
 * and hides this layout. Close forwards to the registered CloseListener. The button row is
 * anchored to the bottom with a margin that depends on orientation.
 */
package com.xiaomi.mirror.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.sink.SinkViewController;

import app.mirror.share.SinkConfig;

import app.mirror.util.BuildSelector;
import app.mirror.util.DeviceUtils2;

public class AbortLayout extends LinearLayout {
    public String displayName;
    public boolean isOwner;
    /**
     * Holds a Configuration.ORIENTATION_* value. Until updateOrientation runs it is 0, which
     * applyButtonLayout treats like portrait (150dp margin).
     */
    public volatile int orientation;
    public View rootView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView confirmButton;
    public TextView closeButton;
    public LinearLayout buttonContainer;
    public CloseListener closeListener;

    public AbortLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbortLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void updateOrientation(SinkConfig config) {
        // Equal width and height count as portrait. For example, 1920x1080 gives landscape and
        // 1080x1920 gives portrait.
        orientation = config.width > config.height ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * With no listener registered, a close click does nothing.
     */
    public final void notifyCloseListener() {
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    /**
     * 关闭按钮点击事件处理，通知关闭监听器
     *
     * @param view 触发关闭操作的视图
     */
    public final void onCloseClick(View view) {
        notifyCloseListener();
    }

    public void initView(boolean isOwner, String displayName) {
        this.isOwner = isOwner;
        // Inflated with no parent. The panel is added to this layout only in the branch below,
        // when button_container carries RelativeLayout params.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.abort_layout, null);
        closeButton = rootView.findViewById(R.id.mirror_tip_close);
        buttonContainer = rootView.findViewById(R.id.button_container);
        confirmButton = rootView.findViewById(R.id.mirror_tip_button);
        titleView = rootView.findViewById(R.id.mirror_tip_title);
        subtitleView = rootView.findViewById(R.id.mirror_tip_subtitle);
        String title = isOwner ? getContext().getString(R.string.abort_layout_text_3) :
                getContext().getString(R.string.abort_layout_text_4);
        titleView.setText(title);
        titleView.setContentDescription(title);
        titleView.requestFocus();
        int subTitleStrId = BuildSelector.selectByBuild(R.string.abort_layout_text_2,
                R.string.abort_layout_text);
        // A null or empty name becomes "", so the formatted subtitle never contains the text
        // "null".
        String displayText = TextUtils.isEmpty(this.displayName) ? "" : this.displayName;
        String subTitle = getContext().getString(subTitleStrId, displayText);
        subtitleView.setText(subTitle);
        subtitleView.setContentDescription(subTitle);

        // Pauses all sink views and then hides this whole layout, not just the panel.
        confirmButton.setOnClickListener(listener -> {
            SinkViewController.getInstance().pauseAllSinkViews();
            setVisibility(View.GONE);
        });

        closeButton.setOnClickListener(this::onCloseClick);

        ViewGroup.LayoutParams layoutParams = buttonContainer.getLayoutParams();
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            applyButtonLayout(layoutParams, orientation);
            LinearLayout.LayoutParams floatLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Clears earlier children, so calling initView again replaces the panel instead of
            // stacking a second copy.
            removeAllViews();
            addView(rootView, floatLayoutParams);
        }
    }

    /**
     * The bottom margin is 64dp in landscape and 150dp otherwise. Removing the top and
     * center-vertical rules before adding ALIGN_PARENT_BOTTOM keeps only one vertical anchor.
     * requestLayout and invalidate run even when the params are not RelativeLayout params.
     */
    public final void applyButtonLayout(ViewGroup.LayoutParams layoutParams, int orientation) {
        int buttonMargin = DeviceUtils2.dpToPx(getContext(),
                (orientation == Configuration.ORIENTATION_LANDSCAPE ? 64 : 150));
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = buttonMargin;
            buttonContainer.setLayoutParams(params);
        }

        buttonContainer.requestLayout();
        buttonContainer.invalidate();
    }

    public interface CloseListener {
        void onClose();
    }

    public void setDisPlayName(String displayName) {
        this.displayName = displayName;
    }

    public void setOnBtnCloseListener(CloseListener listener) {
        closeListener = listener;
    }
}
