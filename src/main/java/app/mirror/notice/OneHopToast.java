/*
 * Shows a non-touchable, non-focusable overlay view pinned to the top of the screen and removes it
 * after the view's exit animation. initToastView must run first to inflate the view and get the
 * WindowManager. showToast then adds the view at most once while the showing flag is set, and
 * setState forwards a state to the view. dismiss plays the out animation and removes the view in
 * its completion callback.
 */
package app.mirror.notice;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.widget.AppCirculateToastView;

import app.mirror.util.ReflectionUtils;

public class OneHopToast {
    private WindowManager windowManager;
    private AppCirculateToastView toastView;
    /**
     * True from a successful addView until the dismiss animation finishes. It blocks adding the
     * same view twice.
     */
    private boolean showing = false;

    /**
     * Does nothing before initToastView. showing is cleared only after the animation ends, so
     * showToast during the animation still returns false.
     */
    public void dismiss() {
        if (toastView != null)
            toastView.playOutAnimation(new Runnable() {
                @Override
                public void run() {
                    MirrorLogger.info3("OneHopToast", "dismiss toast");
                    showing = false;
                    try {
                        toastView.setVisibility(View.GONE);
                        windowManager.removeView(toastView);
                    } catch (Exception e) {
                        MirrorLogger.error3("OneHopToast", "error:" + e.getMessage());
                    }
                }
            });
    }

    public void initToastView(Context context) {
        MirrorLogger.info3("OneHopToast", "initToastView");
        toastView = (AppCirculateToastView) LayoutInflater.from(context).inflate(R.layout.app_circulate_toast, null, false);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Throws NullPointerException if called before initToastView.
     */
    public void setState(int state) {
        toastView.setToState(state);
    }

    public boolean showToast() {
        MirrorLogger.info3("OneHopToast", "showToast: " + this.showing);
        if (showing || windowManager == null || toastView == null) {
            return false;
        }

        WindowManager.LayoutParams lps = new WindowManager.LayoutParams();
        try {
            // The cutout-mode constant is read by reflection. If that fails, the error is logged,
            // the default mode stays, and the window is still shown.
            int value = ReflectionUtils.getPublicField(WindowManager.LayoutParams.class, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES").getInt(null);
            lps.layoutInDisplayCutoutMode = value;
        }catch (Exception e) {
            MirrorLogger.error3("OneHopToast", "error:" + e.getMessage());
        }
        lps.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        // NOT_TOUCHABLE and NOT_FOCUSABLE let touches and key input pass through to the windows
        // beneath.
        lps.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lps.format = PixelFormat.TRANSLUCENT;
        lps.width = WindowManager.LayoutParams.MATCH_PARENT;
        lps.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lps.gravity = Gravity.TOP;

        // addView is outside any try, so a failure here propagates and showing stays false.
        windowManager.addView(toastView, lps);
        showing = true;
        return true;
    }
}
