package mirror.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.ServiceManager;

import app.context.PacketRouter;
import app.message3.LyraUtils;
import app.mirror.util.FusionUtils;
import app.permission.ScreenPermissionRequestController;

import cast.control.CastStrategyFactory;

import encoder.EncoderInfoProcessor;

import com.android.wm.shell.ShellMirrorDelegateStandIn;
import com.xiaomi.mirror.IShellMirrorDelegate;
import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.RequestAppScreenMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.proto.Screen;
import com.xiaomi.mirrorcontrol.MirrorControl;
import com.xiaomi.mirrorcontrol.MirrorControlSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;

/**
 * Cast this screen: a pad peer's OPEN_MIRROR_SCREEN reaches its handler through the cast
 * router; once the screen permission is granted a main MirrorDisplay opens, its encoder and the
 * native source start, and the system UI's shell mirror delegate is told the device's working info;
 * the peer's RESIZE resizes it, camera casting sizes it down, its CLOSE_SCREEN stops it (the
 * delegate is told it ended: mode -1), and the peer leaving releases display, encoder and source.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayCastJobTest {

    static void fromPeer(String peer, Message message) {
        PacketRouter.DeviceMessageHandler handler =
                new CastStrategyFactory().getRouter().getHandler(FusionUtils.getDeviceTypeCode(peer));
        assertTrue(handler.canHandle(peer, null, message));
        handler.onMessage(peer, message);
    }

    /** Runs the main looper and lets the app's named tasks (its thread pool) finish, up to 10 s. */
    static void idleUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void peerOpensMirrorScreenResizesClosesAndLeaves() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        // The host's one AVC encoder that takes a surface, as a device has.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setIsEncoder(true).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build()).build());
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        Terminal peer = Terminal.forId("pad-1");
        peer.setName("AndroidPad");

        fromPeer("pad-1", ScreenActionMessage.generateOpenMirrorScreenMsg(0, null));
        // The permission page's answer (CheckPermissionActivity hands it on so).
        ScreenPermissionRequestController.getInstance().onPermissionResult("pad-1", 0);
        DisplayManagerImpl displays = DisplayManagerImpl.getInstance();
        idleUntil(() -> displays.getDisplayMap().get(0) != null);
        MirrorDisplay display = displays.getDisplayMap().get(0);
        assertTrue(display.isReady());
        // The system UI's shell hears how the pad works with this screen (not in desktop mode: 0).
        ShellMirrorDelegateStandIn shell = (ShellMirrorDelegateStandIn) ServiceManager.checkService(
                ShellMirrorDelegateStandIn.SERVICE).queryLocalInterface(IShellMirrorDelegate.DESCRIPTOR);
        // It hears after the open's callback has put the display in the map.
        idleUntil(() -> shell.workingInfos.size() == 1);
        assertEquals(0, shell.workingInfos.get(0).workingMode);
        MirrorControlSource source = display.getMirrorSource();
        assertNotNull(source);
        // The native source logs through the logger that the display handed it.
        MirrorControl.log(android.util.Log.WARN, "MirrorSourceNative", "encoder queue full");
        assertTrue(ShadowLog.getLogsForTag("MirrorSourceNative").stream().anyMatch(l -> l.msg.contains("encoder queue full")));

        // The native source reports the sink connected: capture starts and the encoder is made.
        source.runCapture();
        idleUntil(display::isOpened);
        assertNotNull(display.detectMirror);

        ScreenActionMessage resize = MessageFactory.obtain(ScreenActionMessage.class);
        resize.action = Screen.ProtoScreenAction.Action.RESIZE;
        resize.screenId = 0;
        resize.width = 1087;
        resize.height = 2400;
        resize.density = 320;
        fromPeer("pad-1", resize);
        assertEquals(1072, display.getConfig().getWidth());
        assertEquals(320, display.getConfig().getDensity());

        // The power keeper reports camera casting (as its broadcast's receiver hands it on): the
        // screen is sized down, and the shell hears no end.
        ThermalStateManager.getInstance().updateCastingState(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(display.getConfig().getWidth() < 1072);
        assertEquals(1, shell.workingInfos.size());
        ThermalStateManager.getInstance().updateCastingState(0);
        shadowOf(Looper.getMainLooper()).idle();

        // The peer closes the screen: the display stops; then the peer leaves and it is released.
        fromPeer("pad-1", ScreenActionMessage.generateCloseMirrorScreenMsg(0));
        assertTrue(display.isClosing());
        assertEquals(-1, shell.workingInfos.get(1).workingMode);
        LyraUtils.disconnectDevice("pad-1");
        assertNull(displays.getDisplayMap().get(0));
        assertNull(display.detectMirror);
        assertNull(display.getMirrorSource());
    }

    /**
     * The outbound-app rule: only an app that declares the outbound action opens, on a secure
     * screen of 1920x1080 at 208 dpi for a peer wider than 2000 px; an app without it opens none.
     */
    @Test
    public void outboundAppOpensOnlyWhenDeclaredOnAScreenSizedForThePeer() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        Terminal.forId("pad-2").setName("AndroidPad");
        ResolveInfo outbound = new ResolveInfo();
        outbound.activityInfo = new ActivityInfo();
        outbound.activityInfo.packageName = "com.example.notes";
        outbound.activityInfo.name = "com.example.notes.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("miui.intent.action.OUTBOUND_APP")
                .addCategory("miui.intent.category.OUTBOUND_APP").setPackage("com.example.notes"), outbound);
        DisplayManagerImpl displays = DisplayManagerImpl.getInstance();

        for (String pkg : new String[]{"com.example.plain", "com.example.notes"}) {
            ScreenActionMessage open = MessageFactory.obtain(ScreenActionMessage.class);
            open.action = Screen.ProtoScreenAction.Action.OPEN_OUTBOUND_APP;
            open.packageName = pkg;
            open.width = 2400;
            open.height = 1080;
            fromPeer("pad-2", open);
            ScreenPermissionRequestController.getInstance().onPermissionResult("pad-2", 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        idleUntil(() -> displays.getScreenIdByPackageName("com.example.notes") > 0);
        assertTrue(displays.getScreenIdByPackageName("com.example.plain") <= 0);
        DisplayConfig config = displays.getDisplayMap().get(displays.getScreenIdByPackageName("com.example.notes")).getConfig();
        assertEquals(1920, config.getWidth());
        assertEquals(1080, config.getHeight());
        assertEquals(208, config.getDensity());
        assertTrue(config.isSecure());

        // The peer resizes that app's screen; an app that is not built in takes this device's density.
        int screenId = displays.getScreenIdByPackageName("com.example.notes");
        fromPeer("pad-2", RequestAppScreenMessage.getRequestAppScreenResizeMessage(0, "com.example.notes", screenId,
                2400, 1080, 240, 0, 1, 0));
        assertEquals(displays.getDisplayConfigHelper().getDisplayMetrics().densityDpi,
                displays.getDisplayMap().get(screenId).getConfig().getDensity());
    }

    /**
     * The encoder's size and rate updates: a stop followed by a start before the stop message is
     * handled leaves the processor running.
     */
    @Test
    public void encoderInfoProcessorKeepsRunningWhenRestartedBeforeItsStopIsHandled() {
        EncoderInfoProcessor processor = new EncoderInfoProcessor();
        processor.start();
        Looper looper = processor.handlerThread.getLooper();
        shadowOf(looper).pause();
        processor.stop();
        processor.start();
        shadowOf(looper).unPause();
        shadowOf(looper).idle();
        assertNotNull(processor.handler);
        assertTrue(processor.handlerThread.isAlive());
        processor.stop();
    }
}
