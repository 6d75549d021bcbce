package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
 * Job 1: a mirror display that opens gets its own audio route; once the sink has negotiated audio,
 * the route links the display's source to the mirror audio encoder, and closing the display unlinks
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorAudioJobTest {

    @Test
    public void mirrorDisplayLinksAudioUntilClosed() throws InterruptedException {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MainService.class, started).create();
        shadowOf(Looper.getMainLooper()).idle();

        DisplayManagerImpl displays = DisplayManagerImpl.getInstance();
        final MirrorDisplay[] opened = new MirrorDisplay[1];
        displays.openDisplay(DisplayHelper.buildMirrorConfig("pc-audio", false).build(), "pc-audio", null,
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
        AudioManager2 route = displays.getRouteManager();
        assertSame(opened[0].getMirrorSource(), route.mirrorSource);
        assertEquals(AudioManager2.LinkState.OPENED, route.linkState);

        displays.destroyDisplay("pc-audio", opened[0].getScreenId());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(route.mirrorSource);
        assertEquals(AudioManager2.LinkState.CLOSE, route.linkState);
    }
}
