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
    public void mirrorDisplayLinksAudioUntilClosed() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MainService.class, started).create();
        shadowOf(Looper.getMainLooper()).idle();

        DisplayManagerImpl displays = DisplayManagerImpl.getInstance();
        final MirrorDisplay[] opened = new MirrorDisplay[1];
        displays.openDisplay(DisplayHelper.buildMirrorConfig("pc-1", false).build(), "pc-1", null,
                display -> opened[0] = (MirrorDisplay) display);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(opened[0]);
        assertTrue(opened[0].audioChannel instanceof UniversalRouteStrategy);

        // The streaming library reports the audio the sink negotiated.
        opened[0].getMirrorSource().initAudio("audio/mp4a-latm", 2, 16, 48000);
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager2 route = displays.getRouteManager();
        assertSame(opened[0].getMirrorSource(), route.mirrorSource);
        assertEquals(AudioManager2.LinkState.OPENED, route.linkState);

        displays.destroyDisplay("pc-1", opened[0].getScreenId());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(route.mirrorSource);
        assertEquals(AudioManager2.LinkState.CLOSE, route.linkState);
    }
}
