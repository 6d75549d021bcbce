/*
 * A relative layout that passes each configuration change, after the default handling, to one
 * optional listener; FloatBubbleController registers itself so that rotations reposition the
 * bubble.
 */
package com.xiaomi.mirror.pole;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FloatBubbleView extends RelativeLayout {

    public interface ConfigurationListener {
        void onConfigurationChanged(Configuration newConfig);
    }

    public ConfigurationListener configurationListener;

    public FloatBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With no listener set, the change is not forwarded.
        if (configurationListener != null) {
            configurationListener.onConfigurationChanged(newConfig);
        }
    }

    public void setConfigurationListener(ConfigurationListener listener) {
        configurationListener = listener;
    }
}
