/*
 * Shows a text hint in a popup next to an anchor view. showText sets the text and calls
 * showAnchored. showAnchored records the anchor, computes x from gravity, and computes y so the
 * popup is vertically centred on the anchor. gravity and paddingOffset are read on every show, so
 * set them before showText.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xiaomi.mirror.R;

public class TextPopupWindow extends PopupWindow {

    public TextView textView;
    public boolean visible = true;
    public int gravity = 0;
    public View anchorView;

    public int paddingOffset;

    /**
     * Passes false as PopupWindow's focusable argument through the two-argument constructor, then
     * binds textView. The two-argument constructor alone leaves textView null.
     */
    public TextPopupWindow(View contentView) {
        this(contentView, false);
        textView = contentView.findViewById(R.id.lib_ui_popup_hint);
    }

    public TextPopupWindow(View contentView, boolean isAnchored) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, isAnchored);
    }

    public static TextPopupWindow create(Context context) {
        Context appContext = context.getApplicationContext();
        LayoutInflater inflater = LayoutInflater.from(appContext);
        View contentView = inflater.inflate(R.layout.rpc_ui_popup_hint, null);
        return new TextPopupWindow(contentView);
    }

    public final void setAnchor(View anchorView) {
        // Dismisses only when a different anchor replaces an existing one; the first anchor, or
        // the same one again, leaves the popup showing.
        if (this.anchorView != null && this.anchorView != anchorView) {
            dismiss();
        }
        this.anchorView = anchorView;
    }

    public final int[] getLocationInWindow(View view) {
        int[] point = new int[2];
        view.getLocationInWindow(point);
        return point;
    }

    public final int getGravity() {
        // Maps 1 to START|TOP, 2 to END|TOP, and any other value to 0.
        int resultGravity = gravity == 1 ? Gravity.START | Gravity.TOP : 0;
        if (gravity == 2) {
            return Gravity.END | Gravity.TOP;
        }
        return resultGravity;
    }

    /**
     * gravity 1 gives the anchor's right edge; gravity 2 gives the distance from the screen's
     * right edge to the anchor's left edge, as an END-gravity offset. Example: anchor x 100, width
     * 50, screen 1080 gives 150 for gravity 1, 980 for gravity 2, and 100 otherwise.
     */
    public final int computeX(View anchorView) {
        int[] onScreenXY = getLocationInWindow(anchorView);
        int width = onScreenXY[0];
        // start
        if (gravity == 1) {
            width = width + anchorView.getMeasuredWidth();
        }
        // end
        if (gravity == 2) {
            return getScreenWidth(anchorView) - onScreenXY[0];
        }
        return width;
    }

    public final int computeY(View anchorView) {
        // Measures the content first so its measured height is current before centring.
        getContentView().measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int[] onScreenXY = getLocationInWindow(anchorView);
        int contentViewHeight = getContentView().getMeasuredHeight();
        int anchorViewHeight = anchorView.getMeasuredHeight();
        // Example: content 60px tall and anchor 40px tall at window y 200 give a diff of 10 and y
        // 190.
        int heightDiff = (contentViewHeight - anchorViewHeight) / 2;
        return onScreenXY[1] - heightDiff;
    }

    public final int getScreenWidth(View anchorView) {
        Context context = anchorView.getContext();
        WindowManager wm = context.getSystemService(WindowManager.class);
        Rect bounds = wm.getCurrentWindowMetrics().getBounds();
        return bounds.width();
    }

    /**
     * set text popup gravity
     *
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setPaddingOffset(int paddingOffset) {
        // Applies the change from the previous offset, not the offset itself, to start and end
        // padding. Going from 10 to 30 sets padding 20.
        int padding = paddingOffset - this.paddingOffset;
        this.paddingOffset = paddingOffset;
        getContentView().setPaddingRelative(padding, 0, padding, 0);
    }

    /**
     * show hint relative to specific view
     * @param anchorView the referenced view
     * @param textId the text to show
     */
    public void showText(View anchorView, int textId) {
        textView.setText(textId);
        showAnchored(anchorView);
    }

    public void showAnchored(View anchorView) {
        if (anchorView == null) {
            return;
        }
        setAnchor(anchorView);
        int x = computeX(anchorView);
        int y = computeY(anchorView);
        int gravity = getGravity();
        showAtLocation(anchorView, gravity, x, y);
    }

}
