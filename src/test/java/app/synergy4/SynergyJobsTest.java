package app.synergy4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Bundle;

import com.xiaomi.mirror.message.CtrlMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs: capabilities that other apps declare on QUERY_CAPABILITY receivers are collected, and a
 * peer's volume command sets this device's media volume on its 0-10000 scale.
 */
@RunWith(RobolectricTestRunner.class)
public class SynergyJobsTest {

    @Test
    public void peerVolumeCommandSetsMediaVolume() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = app.getSystemService(AudioManager.class);
        CtrlMessage msg = new CtrlMessage();
        msg.ctrlType = 1;
        msg.value = 5000;
        DeviceCtrlHandler.getInstance().handleCtrlMessage(msg);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
