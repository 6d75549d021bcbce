/*
 * Shows a bitmap in an overlay window placed over the sink window's content area, clipped to
 * rounded corners. The constructor builds the image view and the window parameters. show adds the
 * view to the window manager, watches the binder of the shell.mirror.delegate service, and arms a
 * one-shot pre-draw hook that resends the drag-and-drop message. showBitmap refreshes the bounds
 * and swaps the image. On attach, the SurfaceControl of the view's window is looked up for
 * getSurfaceControl. release drops every reference and the binder watch; after it, show,
 * showBitmap and removeFromWindow have no view to work on.
 */
package app.mirror.share;

import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.ServiceManager;
import android.view.Gravity;
import android.view.SurfaceControl;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewRootImpl;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import app.dragdrop.StartDragAndDropMessageHandler;
import app.mirror.util.ReflectionUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.sink.SinkWindow;
import com.xiaomi.mirror.sink.SinkViewController;

public class ScreenshotWindow {
    private static final String TAG = "ScreenshotWindowManager";
    private ImageView imageView;
    private FrameLayout container;
    private SurfaceControl surfaceControl;
    private SinkWindow sinkWindow;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Registered on the delegate binder only while monitoringCrashes is true.
     */
    private IBinder.DeathRecipient deathRecipient;
    private boolean monitoringCrashes;

    /**
     * Fires once after each show, before the next frame: it resends the drag-and-drop message and
     * then removes itself. Returning true lets that frame draw.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            StartDragAndDropMessageHandler.getInstance().resendDragDropMessage();
            imageView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            return true;
        }
    };

    /**
     * The container's current size is read at once, so a container not yet laid out gives a
     * zero-sized window until showBitmap refreshes the bounds.
     */
    public ScreenshotWindow(SinkWindow sinkWindow, FrameLayout container) {
        imageView = new AppCompatImageView(Mirror.getApp()) {
            @Override
            public void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Looked up on attach because a view has no ViewRootImpl before it is added to a
                // window. The value stays null if the lookup fails.
                surfaceControl = resolveSurfaceControl(imageView);
                MirrorLogger.debug3(TAG, "mSurfaceControl:" + surfaceControl);
            }

            @Override
            public void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                // Clears the image on removal, so a later show starts empty until showBitmap is
                // called.
                imageView.setImageBitmap(null);
            }
        };
        this.sinkWindow = sinkWindow;
        this.container = container;
        applyRoundedOutline(imageView, Mirror.getApp().getResources().getDimensionPixelSize(R.dimen.sink_window_corner_radius));
        initLayoutParams();
        updateLayoutBounds();
    }

    public void release() {
        imageView = null;
        sinkWindow = null;
        container = null;
        surfaceControl = null;
        layoutParams = null;
        stopMonitorSystemCrashes();
    }

    /**
     * Walks from the root view to its ViewRootImpl through a reflective getViewRootImpl call, then
     * takes its surface control. Returns null when there is no root.
     */
    private SurfaceControl resolveSurfaceControl(View view) {
        ViewRootImpl viewRootImpl = findViewRootImpl(view.getRootView());
        if (viewRootImpl == null) {
            return null;
        }
        return getViewRootSurfaceControl(viewRootImpl);
    }

    private SurfaceControl getViewRootSurfaceControl(ViewRootImpl viewRoot) {
        return viewRoot.getSurfaceControl();
    }

    private ViewRootImpl findViewRootImpl(View view) {
        return (ViewRootImpl) ReflectionUtils.invokeMethodWithClass(view, "getViewRootImpl", View.class, null);
    }

    /**
     * Removes the view only when it is both attached and parented, so a call before show, or a
     * second call, does nothing.
     */
    public void removeFromWindow() {
        if (imageView.isAttachedToWindow() && imageView.getParent() != null) {
            Mirror.getApp().getWindowManager().removeView(imageView);
        }
    }

    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = 2027;
        // The overlay takes no key focus and is not touch-modal, so touches outside it reach the
        // windows behind while outside touches are still reported. Layout-in-screen and no-limits
        // let x and y place it anywhere.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Top-left gravity makes x and y offsets from the display's top-left corner.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.horizontalMargin = 0;
        layoutParams.verticalMargin = 0;
        layoutParams.windowAnimations = 0;
    }

    /**
     * Size follows the container and position follows the content rect's top-left corner. For
     * example, a 1080x720 container with a content rect at left 40, top 120 gives a 1080x720
     * window at (40, 120).
     */
    private void updateLayoutBounds() {
        Rect rect = new Rect();
        sinkWindow.getContentRect(rect);
        layoutParams.width = container.getWidth();
        layoutParams.height = container.getHeight();
        layoutParams.x = rect.left;
        layoutParams.y = rect.top;
    }

    public void show() {
        // Any earlier addition is removed first, because adding a view that is already in a window
        // fails.
        if (imageView.isAttachedToWindow() || imageView.getParent() != null) {
            Mirror.getApp().getWindowManager().removeView(imageView);
        }
        Mirror.getApp().getWindowManager().addView(imageView, layoutParams);
        startMonitorSystemCrashes();
        // Registered after addView, so the hook fires on the new window's first draw.
        imageView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    private void startMonitorSystemCrashes() {
        // Skips linking while a recipient is registered. The flag turns true only after
        // linkToDeath succeeds, so if the service is missing, a later show tries again.
        if (monitoringCrashes) {
            return;
        }
        deathRecipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                MirrorLogger.debug3(TAG, "systemUi crash");
                SinkViewController.getInstance().stopSinkWindow();
                stopMonitorSystemCrashes();
                monitoringCrashes = false;
            }
        };
        // linkToDeath throws if the binder is already dead; that and any other failure are only
        // logged, leaving monitoring off.
        try {
            IBinder binder = ServiceManager.checkService("shell.mirror.delegate");
            if (binder != null) {
                binder.linkToDeath(deathRecipient, 0);
                monitoringCrashes = true;
            }
        } catch (Exception e) {
            MirrorLogger.debug3(TAG, "startMonitorSystemCrashes err:" + e);
        }
    }

    private void stopMonitorSystemCrashes() {
        if (monitoringCrashes) {
            try {
                IBinder binder = ServiceManager.checkService("shell.mirror.delegate");
                if (binder != null) {
                    binder.unlinkToDeath(deathRecipient, 0);
                }
            } catch (Exception e) {
                MirrorLogger.debug3(TAG, "stopMonitorSystemCrashes err:" + e);
            }
        }
    }

    /**
     * Bounds are refreshed before the image is set, so the window matches the sink's current
     * content area.
     */
    public void showBitmap(Bitmap bitmap) {
        updateLayoutBounds();
        imageView.setImageBitmap(bitmap);
    }

    private void applyRoundedOutline(View view, float radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Recomputed from the view's current size on each outline query, so the corners
                // follow resizes. setClipToOutline below clips the bitmap to this shape.
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), radius);
            }
        });
        view.setClipToOutline(true);
    }

    public SurfaceControl getSurfaceControl() {
        return surfaceControl;
    }
}
