/*
 * Shows a focusable, wrap-content hint popup with a fixed title and an action button next to an
 * anchor view. show() first records the anchor, dismissing the popup if the anchor changed. It
 * then resets the texts and works out the x offset from the anchor's window position and the
 * gravity mode, using the anchor's top as y. Finally it calls showAtLocation with the matching
 * gravity flags. Action clicks go to whatever listener is set when the click happens, so the
 * listener can be set or replaced after construction.
 */
package com.xiaomi.mirror.sinkpc;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.R;

public class HintPopup extends PopupWindow {
    // Placement mode: 1 shows the popup after the anchor, 2 aligns it to the window's end edge.
    public int gravity = 0;

    public int horizontalPadding;

    /**
     * Read at click time and may be null, in which case clicks do nothing.
     */
    public OnActionListener actionListener;

    public final TextView titleView;

    public final Button actionButton;

    public View anchor;

    /**
     * The final true makes the popup focusable; either looked-up view may be null if the layout
     * lacks that id, and every later use checks for that.
     */
    public HintPopup(@NonNull View contentView) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        titleView = contentView.findViewById(R.id.title_view);
        actionButton = contentView.findViewById(R.id.action);
        bindClick();
    }

    public static HintPopup create(Context context) {
        // Inflated with the application context and no parent, so the root layout params are not
        // resolved against any container.
        View contentView = LayoutInflater.from(context.getApplicationContext())
                .inflate(R.layout.popup_hint, null);
        return new HintPopup(contentView);
    }

    public final void setAnchor(View v) {
        // Only a switch to a different anchor dismisses the popup; the first anchor or the same
        // one again leaves it showing.
        if (anchor != null && anchor != v) {
            dismiss();
        }
        anchor = v;
    }

    public final int[] getAnchorLocation(@NonNull View anchor) {
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        return location;
    }

    public final int getGravity() {
        // Any gravity value other than 1 or 2 keeps NO_GRAVITY, and x is then the anchor's own
        // left edge.
        int layoutGravity = Gravity.NO_GRAVITY;
        if (gravity == 1) {
            layoutGravity = Gravity.START | Gravity.TOP;
        }
        if (gravity == 2) {
            layoutGravity = Gravity.END | Gravity.TOP;
        }
        return layoutGravity;
    }

    /**
     * Example: anchor at x=100 with width 40 gives 140 in mode 1, so the popup starts just past
     * the anchor; in a 1080-wide window mode 2 gives 980, which the END gravity measures from the
     * right edge.
     */
    public final int calcX(View v) {
        int[] location = getAnchorLocation(v);
        int x = location[0];
        if (gravity == 1) {
            x += v.getMeasuredWidth();
        }
        if (gravity == 2) {
            return getScreenWidth(v) - location[0];
        }
        return x;
    }

    public final int getScreenWidth(View v) {
        // Uses the width of the current window's bounds, which needs API 30 or later.
        WindowManager wm = v.getContext().getSystemService(WindowManager.class);
        Rect rect = wm.getCurrentWindowMetrics().getBounds();
        return rect.width();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setHorizontalPadding(int horizontalPadding) {
        // The requested value is applied as padding on both start and end.
        this.horizontalPadding = horizontalPadding;
        // The popup's horizontalPadding field stores the same value for reference.
        View view = getContentView();
        view.setPaddingRelative(horizontalPadding, 0, horizontalPadding, 0);
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public final void bindClick() {
        if (actionButton != null) {
            actionButton.setOnClickListener(v -> {
                if (actionListener != null) {
                    actionListener.onAction();
                }
            });
        }
    }

    public void show(View view) {
        // A null view is ignored, with no show and no change of anchor.
        if (view == null) {
            return;
        }
        setAnchor(view);
        // The texts are set again on every show, so changes made to the views in between do not
        // last.
        setTexts();
        int[] location = getAnchorLocation(view);
        int x = calcX(view);
        // y is the anchor's top in window coordinates, so the popup's top lines up with the
        // anchor's top.
        int y = location[1];
        showAtLocation(view, getGravity(), x, y);
    }

    public final void setTexts() {
        if (titleView != null) {
            titleView.setText(R.string.mirror_poppup_hint);
        }
        if (actionButton != null) {
            actionButton.setText(R.string.mirror_dialog_open_immediately);
        }
    }

    public interface OnActionListener {
        void onAction();
    }
}
