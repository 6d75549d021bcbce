package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;

import app.audioroute.UniversalRouteStrategy;
import mirror.display.DisplayHelper;
import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorDisplay;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A mirror display that opens gets its own audio route; once the sink has negotiated audio,
 * its rate and channels configure the encoder and the route links the display's source to it; closing
 * the display unlinks it. A headset keeps the sound on the phone unless the peer is a car.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorAudioJobTest {

    /** Starts the app, opens a mirror display for a PC and lets the sink negotiate its audio. */
    private static MirrorDisplay openMirrorWithAudio(String pc) throws InterruptedException {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MainService.class, started).create();
        shadowOf(Looper.getMainLooper()).idle();

        final MirrorDisplay[] opened = new MirrorDisplay[1];
        DisplayManagerImpl.getInstance().openDisplay(DisplayHelper.buildMirrorConfig(pc, false).build(), pc, null,
                display -> opened[0] = (MirrorDisplay) display);
        // The source starts on a worker thread ("Display-open"); its callback reports the display.
        for (int i = 0; i < 500 && opened[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertNotNull(opened[0]);
        assertTrue(opened[0].audioChannel instanceof UniversalRouteStrategy);
        // The streaming library reports the audio the sink negotiated.
        opened[0].getMirrorSource().initAudio("audio/mp4a-latm", 2, 16, 48000);
        shadowOf(Looper.getMainLooper()).idle();
        return opened[0];
    }

    @Test
    public void mirrorDisplayLinksAudioUntilClosed() throws InterruptedException {
        MirrorDisplay display = openMirrorWithAudio("pc-audio");
        AudioManager2 route = DisplayManagerImpl.getInstance().getRouteManager();
        assertSame(display.getMirrorSource(), route.mirrorSource);
        assertEquals(AudioManager2.LinkState.OPENED, route.linkState);
        // The encoder takes the rate and channels the sink negotiated.
        assertEquals(48000, route.encoder.config.sampleRate);
        assertEquals(2, route.encoder.config.channels);
        // The mirror link starts the encoder, and its record thread reports to the display, not a relay channel.
        assertTrue(route.encoder.recording);
        assertFalse(route.encoder.filterByUsage);

        DisplayManagerImpl.getInstance().destroyDisplay("pc-audio", display.getScreenId());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(route.mirrorSource);
        assertEquals(AudioManager2.LinkState.CLOSE, route.linkState);
    }

    @Test
    public void headsetKeepsPcMirrorSoundOnPhone() throws InterruptedException {
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        openMirrorWithAudio("pc-headset");
        AudioManager2 route = DisplayManagerImpl.getInstance().getRouteManager();
        assertNull(route.mirrorSource);
        assertEquals(AudioManager2.LinkState.CLOSE, route.linkState);
    }
}
