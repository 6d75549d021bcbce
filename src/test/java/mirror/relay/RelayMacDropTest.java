package mirror.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.provider.OpenableColumns;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.DragMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.RequestAppScreenMessage;
import com.xiaomi.mirror.permission.CheckPermissionActivity;

import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.permission.ScreenPermissionRequestController;
import business.BusinessManager;
import cast.control.CastServiceInfos;
import continuity.LoopbackConnectionService;
import continuity.PeerDevice;
import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorDisplay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;

/**
 * Issue 10 job 2 (Mac drag): a Mac shows an app of this phone and drops a file from its desktop onto
 * it. The drag comes on the Mac's cast channel; the app that takes the drop reads the file through the
 * provider (MacDragHelper), which asks the Mac for it (drag finish) and waits until it came over the
 * Mac's file channel to the SharePc business. That channel's medium is 2 here (one the SharePc service
 * lists, taken without a resource lock): a P2P one would preempt the cast channel's P2P lock, and this
 * run installs no resource-lock provider for a WLAN one.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayMacDropTest {
    private static final String MAC = "mac-drag";
    /** The SharePc business's channel server, which the Mac's file channel reaches. */
    private static final ServiceName SYNERGY = new ServiceName("com.xiaomi.mirror", "synergy");

    /** The channel service's clients as earlier tests left them: their apps' servers stay registered. */
    private static final Class<?> CONNECTION_MANAGER = ReflectionHelpers.loadClass(
            RelayMacDropTest.class.getClassLoader(), "com.xiaomi.continuity.channel.ContinuityConnectionManager");
    private final Object connectionManager = ReflectionHelpers.getStaticField(CONNECTION_MANAGER, "sInstance");
    private final ChannelManagerProxy channelProxy = ChannelManagerProxy.instance;

    /** This app's businesses stop with it and its app screens go, so later tests meet neither. */
    @After
    public void stopBusinesses() {
        BusinessManager.getInstance().stopAndUninit();
        DisplayManagerImpl.getInstance().releaseAllVirtualDisplays();
        shadowOf(Looper.getMainLooper()).idle();
        // The Mac's channel leaves the Apple link marked active (AppleCastHelper.onMacChannelRelease
        // keeps it while Lyra runs), which would send later provider reads to MacDragHelper.
        AppleCastHelper.macChannelActive = false;
        AppleCastHelper.macDeviceId = null;
        AppleCastHelper.deviceMap.remove(MAC);
        // The cast terminal stays when its channel goes: Terminal.setDisplayName replaced its id, which
        // DeviceRegistry compares with the departed device's (a later pad would see a cast running).
        LyraManager.getInstance().getDeviceRegistry().terminal = null;
        ReflectionHelpers.setStaticField(CONNECTION_MANAGER, "sInstance", connectionManager);
        ChannelManagerProxy.instance = channelProxy;
    }

    @Test
    public void fileDroppedFromTheMacIsReadThroughTheProvider() throws Exception {
        SystemProperties.set("ro.miui.build.region", "cn");
        SystemProperties.set("persist.continuity.type." + MAC, "13");
        // Lyra starts once a process: it starts again for this app (an earlier test's app keeps its cast
        // server), with only this app's businesses, which register their channel servers anew (an
        // earlier app's stay with the channel service and its client).
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        ReflectionHelpers.setField(LyraManager.getInstance(), "castServer", null);
        BusinessManager.getInstance().businesses.removeIf(b -> b.context != app);
        LoopbackConnectionService.get(app).unregisterService(CastServiceInfos.createServiceName());
        LoopbackConnectionService.get(app).unregisterService(SYNERGY);
        ReflectionHelpers.setStaticField(CONNECTION_MANAGER, "sInstance", null);
        ChannelManagerProxy.instance = null;
        // A drop an earlier test's Apple link left waiting ends.
        MacDragHelper.getInstance().onDropEnd();
        // The Mac's PC manager links over IDM as a PC does.
        PeerFixture pc = PeerFixture.joinPc(MAC, "MacBook", true);
        pc.link.connectAdvanced();
        PeerFixture.await("message connection", () -> pc.link.getMessages().stream()
                .filter(m -> m instanceof com.xiaomi.mirror.message.HandshakeMessage).count() > 1);
        BusinessManager.getInstance().initAndStart();
        // The app the Mac shows, with its launcher page.
        PackageInfo gallery = PeerFixture.installLauncherApp(app, "com.miui.gallery", "com.miui.gallery.Home");
        byte[] content = "notes from the mac".getBytes();

        try (PeerDevice mac = new PeerDevice(MAC)) {
            mac.offerService(CastServiceInfos.createServiceName());
            mac.offerService(new ServiceName("pcmanager", "synergy"));
            mac.attachTo(app);
            PeerDevice.PeerChannel cast = PeerFixture.openChannel(mac, app, CastServiceInfos.createServiceName(), 1, 32);
            PeerFixture.await("the Mac channel", AppleCastHelper::isMacChannelActive);
            PeerDevice.PeerChannel files = PeerFixture.openChannel(mac, app, SYNERGY, 16, 2);
            // The Mac shows the phone's gallery (the user lets it).
            RequestAppScreenMessage show = new RequestAppScreenMessage();
            show.packageName = gallery.packageName;
            show.requestType = 0;
            cast.send(LyraUtils.buildPacket(show));
            PeerFixture.await("the permission page", () -> permissionPageStarted(app));
            ScreenPermissionRequestController.getInstance().onPermissionResult(MAC, 0);
            PeerFixture.await("the app screen", () -> DisplayManagerImpl.getInstance().getMirrorDelegate() != null
                    && !DisplayManagerImpl.getInstance().getDisplayMap().isEmpty());
            MirrorDisplay screen = DisplayManagerImpl.getInstance().getDisplayMap().values().iterator().next();

            // A file dragged from the Mac's desktop onto that screen.
            DragMessage drag = new DragMessage();
            drag.action = 0;
            drag.setSessionId(4242);
            drag.screenId = screen.getScreenId();
            drag.clipData = new ClipDataMessage();
            ClipDataMessage.FileInfo file = new ClipDataMessage.FileInfo();
            file.url = "http://" + MAC + "/api/1.0/file?id=7";
            file.name = "notes.txt";
            file.size = content.length;
            drag.clipData.fileList.add(file);
            cast.send(LyraUtils.buildPacket(drag));
            PeerFixture.await("the drop", () -> DisplayManagerImpl.getInstance().getMirrorDelegate().dragData != null);
            ClipData dropped = DisplayManagerImpl.getInstance().getMirrorDelegate().dragData;
            Uri uri = dropped.getItemAt(0).getUri();

            // The app that took the drop reads it; the provider waits for the Mac's file.
            CompletableFuture<byte[]> read = CompletableFuture.supplyAsync(() -> {
                try (ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(uri, "r");
                     FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
                    return in.readAllBytes();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            // Asked for the dropped file (drag finish), the Mac sends it over its file channel.
            PeerFixture.await("the file request", () -> askedForFile(mac) != null);
            files.send(Packet.fromFileStream(new ByteArrayInputStream(content),
                    "{\"sessionId\":" + askedForFile(mac).getSessionId() + "}", "notes.txt"));
            PeerFixture.await("the read", read::isDone);
            assertArrayEquals(content, read.get(1, TimeUnit.SECONDS));
            try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("notes.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(content.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            }
            files.close();
            cast.close();
        } finally {
            pc.close();
        }
    }

    /** The drag finish (DragMessage 6) the app sent the Mac on its cast channel. */
    private static DragMessage askedForFile(PeerDevice mac) {
        for (Packet packet : new ArrayList<>(mac.getReceived())) {
            Message m = packet.getPacketType() == 1 ? LyraUtils.decodeMessage(packet.asBytes()) : null;
            if (m instanceof DragMessage && ((DragMessage) m).action == 6) {
                return (DragMessage) m;
            }
        }
        return null;
    }

    private static boolean permissionPageStarted(Mirror app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null
                    && CheckPermissionActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
