package app.synergy4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import app.mirror.util.FusionUtils;
import app.permission.ScreenPermissionRequestController;

import cast.control.CastStrategyFactory;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorManager;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.HandshakeMessage;
import com.xiaomi.mirror.message.InputStateMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.RequestAppScreenMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Non-car synergy mode, SubscreenImeHelper: a PC with its advanced link up asks for an app
 * screen that prefers the IME on the sub-screen; synergy runs while the screen is open, the IME's
 * visible height on it reaches the PC as "IME shown" (over the advanced link's message connection:
 * the basic link carries no input state), and synergy ends when the PC closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscreenSynergyTest {

    /** The PC opens the built-in clock on a sub-screen; waits until the IME session attached to it. */
    private static SubscreenImeHelper.SubscreenImeSession openClock(PeerFixture pc) throws Exception {
        // A system of OS version 2 lets its built-in apps open on a sub-screen.
        ShadowSystemProperties.override("ro.mi.os.version.code", "2");
        ComponentName clock = new ComponentName("com.android.deskclock", "com.android.deskclock.Main");
        shadowOf(pc.app.getPackageManager()).addActivityIfNotPresent(clock);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pc.app.getPackageManager()).addIntentFilterForActivity(clock, launcher);
        RequestAppScreenMessage open = RequestAppScreenMessage.getRequestAppScreenOpenMessage(
                "com.android.deskclock", 0, 1080, 2400, 320, 0, 0, 0);
        open.preferShowImeInSubscreen = true;
        SubscreenImeHelper.session = null;
        fromPc(pc, open);
        // The user allows the PC's screen on the permission page.
        ScreenPermissionRequestController.getInstance().onPermissionResult(pc.terminal.getId(), 0);
        PeerFixture.await("ime session", () -> SubscreenImeHelper.session != null);
        return SubscreenImeHelper.session;
    }

    /** A Lyra packet from the PC reaches its handler through the cast router. */
    private static void fromPc(PeerFixture pc, Message message) {
        String id = pc.terminal.getId();
        new CastStrategyFactory().getRouter().getHandler(FusionUtils.getDeviceTypeCode(id)).onMessage(id, message);
    }

    @Test
    public void pcAppScreenRunsSynergyAndReportsTheImeUntilClosed() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-synergy", "Desk PC", true)) {
            pc.link.connectAdvanced();
            // The app opens its message connection over the advanced link and greets the PC on it.
            PeerFixture.await("message connection", () -> pc.link.getMessages().stream()
                    .filter(m -> m instanceof HandshakeMessage).count() > 1);
            NonCarSynergyManager synergy = Mirror.getMainService().getDeviceStatusManager().getSecondaryHelper();
            MirrorManager mirror = MirrorManager.get(pc.app);
            boolean workingBefore = mirror.isWorking();

            SubscreenImeHelper.SubscreenImeSession session = openClock(pc);
            // The display listener starts on the opening thread right after the IME session.
            PeerFixture.await("synergy began", () -> synergy.isMirroring);
            assertTrue(mirror.isWorking());

            pc.app.sendBroadcast(new Intent("miui.intent.action.INPUT_METHOD_VISIBLE_HEIGHT_CHANGED")
                    .putExtra("miui.intent.extra.input_method_visible_height", 600)
                    .putExtra("miui.intent.extra.input_method_visible_height_display", session.displayId));
            PeerFixture.await("ime shown", () -> pc.received(InputStateMessage.class) != null);
            assertTrue(pc.received(InputStateMessage.class).isImeShown);
            assertEquals(session.screenId, pc.received(InputStateMessage.class).screenId);

            fromPc(pc, ScreenActionMessage.generateCloseMirrorScreenMsg(session.screenId));
            PeerFixture.await("synergy ended", () -> !synergy.isMirroring);
            assertEquals(workingBefore, mirror.isWorking());
        }
    }
}
