package app.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: AudioInfoManager tracks the Bluetooth SCO state from its broadcast once registered. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {

    @Test
    public void scoBroadcastUpdatesState() {
        Application app = RuntimeEnvironment.getApplication();
        AudioInfoManager.sInstance = null; // an earlier test's app may hold the singleton
        AudioInfoManager info = AudioInfoManager.getInstance();
        info.register();
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.SCO_AUDIO_STATE_CONNECTED, info.getScoAudioState());
        info.unregister();
    }
}
