package app.dragdrop;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.os.ServiceManager;
import android.os.SystemProperties;

import com.android.wm.shell.ShellMirrorDelegateStandIn;
import com.xiaomi.mirror.IShellMirrorDelegate;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.SubScreenDragDropOperationWindowMessage;
import com.xiaomi.mirror.message.SubScreenDragDropPrepareDragMessage;
import com.xiaomi.mirror.message.proto.SubScreenDragDrop;
import com.xiaomi.mirror.relay.HostShadows;

import app.message3.LyraUtils;
import business.BusinessManager;
import cast.control.CastServiceInfos;
import continuity.LoopbackConnectionService;
import continuity.PeerDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Subscreen drag-drop: a pad drags an app of this phone out to its own screen. Its prepare
 * step, over its cast channel, has the system UI's shell mirror delegate close the app's task here;
 * the drop's end without a new window (the pad's operation-window CANCEL) has it reopen that task.
 * The screenshot, allow-dragging and system drag steps are the pad's own.
 */
@RunWith(RobolectricTestRunner.class)
public class RelaySubscreenDragTest {

    /**
     * This app's businesses stop with it, so a later app's stop doesn't meet this app's receivers; its
     * channel servers go, so a later app's Lyra registers its own; the pad goes, so a later app doesn't
     * find it trusted.
     */
    @After
    public void padLeaves() {
        HostShadows.TaskList.top = null;
        BusinessManager.getInstance().stopAndUninit();
        PeerFixture.endOwnLyra();
        LoopbackConnectionService loopback = LoopbackConnectionService.get(RuntimeEnvironment.getApplication());
        loopback.unregisterService(CastServiceInfos.createServiceName());
        loopback.unregisterService(PeerFixture.SYNERGY);
        loopback.removePeer("pad-drag");
    }

    @Test
    public void padsDragClosesTheAppsTaskAndTheDropsEndReopensIt() throws Exception {
        SystemProperties.set("ro.miui.build.region", "cn");
        // Lyra starts again for this app (an earlier test's app keeps its cast server).
        PeerFixture.ownLyra((Mirror) RuntimeEnvironment.getApplication());
        Mirror app = PeerFixture.startApp();
        BusinessManager.getInstance().initAndStart();
        // The notes app runs on this phone's main display (its task is 7).
        HostShadows.TaskList.top = new ComponentName("com.example.notes", "com.example.notes.Main");
        ShellMirrorDelegateStandIn shell = (ShellMirrorDelegateStandIn) ServiceManager.checkService(
                ShellMirrorDelegateStandIn.SERVICE).queryLocalInterface(IShellMirrorDelegate.DESCRIPTOR);
        try (PeerDevice pad = new PeerDevice("pad-drag")) {
            pad.offerService(CastServiceInfos.createServiceName());
            pad.attachTo(app);
            PeerDevice.PeerChannel cast = PeerFixture.openChannel(pad, app, CastServiceInfos.createServiceName(), 1, 32);

            cast.send(LyraUtils.buildPacket(SubScreenDragDropPrepareDragMessage.newInstance(31, 7, "com.example.notes")));
            PeerFixture.await("the task closed", () -> !shell.closedTasks.isEmpty());
            assertEquals(Collections.singletonList(7), shell.closedTasks);

            cast.send(LyraUtils.buildPacket(SubScreenDragDropOperationWindowMessage.newInstance(31, 7,
                    "com.example.notes", SubScreenDragDrop.OperationWindow.Type.CANCEL)));
            PeerFixture.await("the task reopened", () -> !shell.openedTasks.isEmpty());
            assertEquals(Collections.singletonList(7), shell.openedTasks);
            cast.close();
        }
    }
}
