/*
 * Shows a non-focusable popup beside an anchor view, holding a hint text and one of two icons.
 * create inflates the layout, and the constructor binds both icons and the text view. mode is read
 * only when showHint runs, so setMode must come before showHint to pick the icon and gravity.
 */
package app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xiaomi.mirror.R;

import app.mirror.util.DeviceUtils2;

public class PopupHint extends PopupWindow {

    public ImageView leftIcon;

    public ImageView rightIcon;

    public TextView hintText;

    /**
     * Read only by showHint. A value of 1 selects the left icon with start gravity; any other
     * value, including the default 0, selects the right icon with end gravity.
     */
    public int mode = 0;

    public PopupHint(View contentView) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftIcon = contentView.findViewById(R.id.lib_rc_hint_icon_left);
        rightIcon = contentView.findViewById(R.id.lib_rc_hint_icon_right);
        hintText = contentView.findViewById(R.id.lib_rc_hint_text);
    }

    public static PopupHint create(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.rpc_ui_popup, null);
        PopupHint popupHint = new PopupHint(contentView);
        popupHint.setFocusable(false);
        return popupHint;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void showHint(View anchorView, int textId) {
        hintText.setText(textId);

         if (mode == 1) {
            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.GONE);
            int[] location = new int[2];
            anchorView.getLocationInWindow(location);
            // The x offset is the anchor's measured width plus 19dp, not its window x, and y is
            // the anchor's top in the window. For example, if dpToPx returns 38, a 200px-wide
            // anchor gives x 238.
            showAtLocation(anchorView, Gravity.START | Gravity.TOP, anchorView.getMeasuredWidth() + DeviceUtils2.dpToPx(anchorView.getContext(), 19f), location[1]);
        } else {
            leftIcon.setVisibility(View.GONE);
            rightIcon.setVisibility(View.VISIBLE);
             int[] location = new int[2];
             anchorView.getLocationInWindow(location);
            showAtLocation(anchorView, Gravity.END | Gravity.TOP, anchorView.getMeasuredWidth() + DeviceUtils2.dpToPx(anchorView.getContext(), 19f), location[1]);
        }

    }


}
