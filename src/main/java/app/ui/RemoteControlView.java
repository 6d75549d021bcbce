/*
 * Base FrameLayout for a remote control view. Subclasses implement display mode, channel,
 * lifecycle, message handling and listener hooks, while the public controlSink field backs
 * setFeatureEnabled.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirrorcontrol.MirrorControlSink;

public abstract class RemoteControlView extends FrameLayout {

    public MirrorControlSink controlSink;

    public RemoteControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setDisplayMode(int displayMode);

    public abstract void setChannel(Channel channel);

    public abstract void setHeightChange(float paddingOffset);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onRelease();

    public abstract void handleMessage(Message message);

    public abstract void setOnUserActionListener(UserActionListener listener);

    public void setFeatureEnabled(boolean enabled) {
        // Does nothing while controlSink is null, so enabling before a sink is assigned has no
        // effect. Otherwise, option 51 is set to 1 or 0.
        if (controlSink != null) {
            controlSink.setMirrorSinkOption(51, enabled ? 1 : 0);
        }
    }

    public abstract boolean getAttached();
}
