// Stand-in for the OS vendor framework's capture format callback (miui.media.MiFormartCallback): told
// the new channel mask (msg.obj) when the played content changes channels.
package miui.media;

import android.os.Message;

public interface MiFormartCallback {
    void onChannelChanged(Message msg);
}
