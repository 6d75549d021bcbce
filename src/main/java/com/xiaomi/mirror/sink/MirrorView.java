/*
 * Hosts the mirrored stream by inflating a layout that holds a SurfaceView and a SinkView, passing
 * surface lifecycle events to one SurfaceListener and routing drag events through one
 * SinkDragHandler. That handler is registered both on the surface and app-wide. adjustLayout
 * resizes the view inside its ConstraintLayout parent so the remote aspect ratio is kept, with one
 * axis filling the parent. The listener must be set before the surface is created, and
 * removeListeners undoes what initView registered.
 */
package com.xiaomi.mirror.sink;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;

import app.mirror.share.SinkDragHandler;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;



public class MirrorView extends FrameLayout {
    public SurfaceView surfaceView;
    public SinkView sinkView;
    public SinkDragHandler dragListener;
    public SurfaceListener surfaceListener;
    public SurfaceHolder surfaceHolder;

    /**
     * Both callbacks use surfaceListener without a null check, so setSurfaceListener has to run
     * before the holder reports its surface. surfaceChanged only logs, so size changes never reach
     * the listener.
     */
    public final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            MirrorLogger.debug3("MirrorView", "surfaceCreated");
            final Surface surface = holder.getSurface();
            surfaceListener.onSurfaceAvailable(surface);
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            MirrorLogger.debug3("MirrorView", "surfaceChanged: " + width + "x" + height);
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            MirrorLogger.debug3("MirrorView", "surfaceDestroyed");
            surfaceListener.onSurfaceDestroyed();
        }
    };


    /**
     * Reverses the three registrations from initView: the app-wide drag listener, the holder
     * callback and the surface's drag listener. After this, surface events no longer reach
     * surfaceListener.
     */
    public void removeListeners() {
        Mirror.getApp().setDragListener(null);

        surfaceHolder.removeCallback(surfaceCallback);

        surfaceView.setOnDragListener(null);
    }

    public MirrorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }


    /**
     * Inflates with this view as the attached root, so the layout's children become its own.
     * sinkView must be found before the handler is built around it, and that one handler instance
     * then serves both the app and the surface.
     */
    public final void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_mirror_sink, this);

        sinkView = (SinkView) findViewById(R.id.sink_view);
        dragListener = new SinkDragHandler(sinkView);
        Mirror.getApp().setDragListener(dragListener);

        surfaceView = (SurfaceView) findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);

        surfaceView.setOnDragListener(dragListener);
    }

    /**
     * size is the local area and rotation the remote frame size. If their width/height ratios
     * differ by less than 0.05, both sides fill the parent. Otherwise the side where the remote
     * frame is relatively shorter fills and the other side is scaled. Example: an area of
     * 2000x1000 and a remote of 1000x2000 give ratios 2 and 0.5, so height fills and width =
     * floor(1000 / 2000 * 1000) = 500.
     */
    public void adjustLayout(Size size, final Size rotation, Runnable done) {
        boolean remoteIsLand = rotation.getHeight() < rotation.getWidth();
        int activityWidth = size.getWidth();
        int activityHeight = size.getHeight();
        boolean padIsLand = activityWidth > activityHeight;
        MirrorLogger.debug3("MirrorView", "remoteIsland :" + remoteIsLand + " ,padIsLand : " + padIsLand
                + " ,activityWidth :" + activityWidth + " ,activityHeight :" + activityHeight
                + " , remoteWidth" + rotation.getWidth() + " , remoteHeight" + rotation.getHeight());
        // Runs later on the UI thread. The parent must be a ConstraintLayout or the cast throws.
        // done runs right after setLayoutParams, before the layout pass it requests.
        post(() -> {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) getLayoutParams();
            float remoteWHRatio = rotation.getWidth() * 1f / rotation.getHeight();
            float padWHRatio = activityWidth * 1f / activityHeight;
            if (Math.abs(remoteWHRatio - padWHRatio) < 0.05) {
                params.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
                params.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            } else {
                if (rotation.getWidth() * 1f / rotation.getHeight() < padWHRatio) {
                    params.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
                    params.width = (int) Math.floor((activityHeight * 1f / rotation.getHeight() * rotation.getWidth()));
                } else {
                    params.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                    params.height = (int) Math.floor(activityWidth / (float) rotation.getWidth() * rotation.getHeight());
                }
            }
            MirrorLogger.debug3("MirrorView", "viewWidth" + params.width + ",viewHeight" + params.height);
            // Constraining all four edges to the parent with 0.5 bias centers the sized view.
            // Example: a remote of 2000x500 in a 1000x1000 area makes width fill and height
            // floor(1000 / 2000 * 500) = 250.
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            params.verticalBias = 0.5f;
            params.horizontalBias = 0.5f;
            setLayoutParams(params);
            invalidate();
            if (done != null) {
                done.run();
            }
        });
    }


    public SinkView getSinkView() {
        return sinkView;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setSurfaceListener(SurfaceListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    public interface SurfaceListener {
        void onSurfaceAvailable(Surface surface);
        void onSurfaceDestroyed();
    }
}
