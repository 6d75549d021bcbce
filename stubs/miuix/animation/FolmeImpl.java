// Stand-in part of the OS vendor UI library's animation (miuix.animation): the styles of one view.
// End states are set on the main looper after the config's delay; listeners hear begin/complete/cancel.
// Tint and hover styles (no pointer here) are accepted and change nothing.
package miuix.animation;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;

class FolmeImpl implements IFolme, IStateStyle, ITouchStyle, IHoverStyle, IVisibleStyle {
    private final View view;
    private final List<Pending> pending = new ArrayList<>();
    private final Map<TouchType, Float> scales = new EnumMap<>(TouchType.class);
    private final Map<TouchType, Float> alphas = new EnumMap<>(TouchType.class);
    private long showDelay;

    FolmeImpl(View view) {
        this.view = view;
    }

    private final class Pending implements Runnable {
        final Object tag;
        final Runnable apply;
        final List<TransitionListener> listeners = new ArrayList<>();

        Pending(Object tag, Runnable apply, AnimConfig... configs) {
            this.tag = tag;
            this.apply = apply;
            for (AnimConfig config : configs) {
                if (config != null) {
                    listeners.addAll(config.listeners);
                }
            }
        }

        @Override
        public void run() {
            synchronized (FolmeImpl.this) {
                pending.remove(this);
            }
            for (TransitionListener l : listeners) {
                l.onBegin(tag);
            }
            apply.run();
            for (TransitionListener l : listeners) {
                l.onComplete(tag);
            }
        }
    }

    private void schedule(Object tag, long delay, Runnable apply, AnimConfig... configs) {
        for (AnimConfig config : configs) {
            if (config != null) {
                delay += config.delay;
            }
        }
        Pending p = new Pending(tag, apply, configs);
        synchronized (this) {
            pending.add(p);
        }
        Folme.MAIN.postDelayed(p, delay);
    }

    void cancelPending() {
        List<Pending> cancelled;
        synchronized (this) {
            cancelled = new ArrayList<>(pending);
            pending.clear();
        }
        for (Pending p : cancelled) {
            Folme.MAIN.removeCallbacks(p);
            for (TransitionListener l : p.listeners) {
                l.onCancel(p.tag);
            }
        }
    }

    @Override public IStateStyle state() { return this; }
    @Override public ITouchStyle touch() { return this; }
    @Override public IHoverStyle hover() { return this; }
    @Override public IVisibleStyle visible() { return this; }

    // state
    @Override
    public IStateStyle setTo(Object state) {
        ((AnimState) state).applyTo(view);
        return this;
    }

    @Override
    public IStateStyle fromTo(Object from, Object to, AnimConfig... configs) {
        ((AnimState) from).applyTo(view);
        AnimState end = (AnimState) to;
        schedule(end.getTag(), 0, () -> end.applyTo(view), configs);
        return this;
    }

    // touch
    @Override
    public ITouchStyle setScale(float scale, TouchType... types) {
        for (TouchType type : types) {
            scales.put(type, scale);
        }
        return this;
    }

    @Override
    public ITouchStyle setAlpha(float alpha, TouchType... types) {
        for (TouchType type : types) {
            alphas.put(type, alpha);
        }
        return this;
    }

    @Override
    public ITouchStyle setTintMode(int mode) {
        return this;
    }

    private void applyTouch(TouchType type) {
        float scale = scales.containsKey(type) ? scales.get(type) : 1f;
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setAlpha(alphas.containsKey(type) ? alphas.get(type) : 1f);
    }

    @Override
    public void touchDown(AnimConfig... configs) {
        schedule(TouchType.DOWN, 0, () -> applyTouch(TouchType.DOWN), configs);
    }

    @Override
    public void touchUp(AnimConfig... configs) {
        schedule(TouchType.UP, 0, () -> applyTouch(TouchType.UP), configs);
    }

    @Override
    public void handleTouchOf(View target, AnimConfig... configs) {
        target.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                applyTouch(TouchType.DOWN);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                applyTouch(TouchType.UP);
            }
            return false;
        });
    }

    // hover
    @Override
    public IHoverStyle setMagicView(boolean magic) {
        return this;
    }

    @Override
    public IHoverStyle setPointerShapeType(int type) {
        return this;
    }

    @Override
    public IHoverStyle setEffect(HoverEffect effect) {
        return this;
    }

    @Override
    public IHoverStyle setTint(int color) {
        return this;
    }

    @Override
    public IHoverStyle addMagicPoint(Point point) {
        return this;
    }

    @Override
    public void handleHoverOf(View target, AnimConfig... configs) {
        target.setOnHoverListener((v, event) -> false);
    }

    // visible
    @Override
    public IVisibleStyle setShowDelay(long delay) {
        showDelay = delay;
        return this;
    }

    @Override
    public IVisibleStyle setHide() {
        view.setAlpha(0f);
        return this;
    }

    @Override
    public void show(AnimConfig... configs) {
        schedule("show", showDelay, () -> {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1f);
        }, configs);
    }

    @Override
    public void hide(AnimConfig... configs) {
        schedule("hide", 0, () -> view.setAlpha(0f), configs);
    }
}
