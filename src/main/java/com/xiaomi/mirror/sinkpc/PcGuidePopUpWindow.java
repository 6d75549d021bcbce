/*
 * Shows a non-focusable guide popup beside a target view, with a text and an arrow on one side.
 * The static factory inflates the layout and wraps it. setDirect picks the side and must be called
 * before show. show sets the text, makes one arrow visible and hides the other, and places the
 * window at the target's vertical position in its window.
 */
package com.xiaomi.mirror.sinkpc;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.utils.DeviceUtils;

public class PcGuidePopUpWindow extends PopupWindow {

    public static final int DIRECT_LEFT = 0;

    public static final int DIRECT_RIGHT = 1;


    /**
     * Defaults to left and is read on every show call, so a change takes effect at the next show.
     */
    public int mDirect = DIRECT_LEFT;

    public ImageView mLeftArror;

    public ImageView mRightArror;

    public TextView mContentText;

    public static final int APEED_WIDTH = 60;

    /**
     * A horizontal gap in dip, converted to pixels against the target's context each time show
     * runs.
     */
    public static final int APEED_MARGIN = 19;

    public PcGuidePopUpWindow(View view) {
        super(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLeftArror = view.findViewById(R.id.pc_guide_show_left_arror);
        mRightArror = view.findViewById(R.id.pc_guide_show_right_arror);
        mContentText = view.findViewById(R.id.pc_guide_show_text);
    }

    public static PcGuidePopUpWindow createPcGuidePopUpWindow(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.pc_guide_layout, null);
        PcGuidePopUpWindow pcGuidePopUpWindow = new PcGuidePopUpWindow(view);
        // Not focusable, so the popup does not take input focus from the window beneath it.
        pcGuidePopUpWindow.setFocusable(false);
        return pcGuidePopUpWindow;
    }

    public void setDirect(int direct) {
        this.mDirect = direct;
    }

    public void show(View targetView, int textId) {
        mContentText.setText(textId);
        // DIRECT_RIGHT shows the left arrow and measures x from the start edge; any other value,
        // including DIRECT_LEFT, takes the else branch.
        if(mDirect == DIRECT_RIGHT) {
            mLeftArror.setVisibility(View.VISIBLE);
            mRightArror.setVisibility(View.GONE);

            int[] loc = new int[2];
            // Only loc[1], the target's y in its window, is used; x is the target's measured width
            // plus the margin, e.g. a 200 px wide target and a margin converting to 38 px give x =
            // 238.
            targetView.getLocationInWindow(loc);
            // 计算弹窗显示位置, 距左侧为目标视图宽度加19dip
            showAtLocation(targetView, Gravity.START | Gravity.TOP, targetView.getMeasuredWidth()
                    + DeviceUtils.dip2px(targetView.getContext(), APEED_MARGIN),  loc[1]);
        }else {
            mLeftArror.setVisibility(View.GONE);
            mRightArror.setVisibility(View.VISIBLE);

            int[] loc = new int[2];
            targetView.getLocationInWindow(loc);
            // 计算弹窗显示位置
            showAtLocation(targetView, Gravity.END | Gravity.TOP, targetView.getMeasuredWidth()
                    + DeviceUtils.dip2px(targetView.getContext(), APEED_MARGIN),  loc[1]);
        }

    }
}
