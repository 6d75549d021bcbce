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
import android.os.Process;
import android.os.SystemProperties;
import android.provider.OpenableColumns;
import android.view.View;

import androidx.core.content.FileProvider;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorManager;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.DragMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MouseMessage;
import com.xiaomi.mirror.message.RequestAppScreenMessage;
import com.xiaomi.mirror.permission.CheckPermissionActivity;
import com.xiaomi.resource.lock.ResourceLockProviderStandIn;

import app.message3.LyraUtils;
import app.permission.ScreenPermissionRequestController;
import app.share.SharePcController;
import business.BusinessManager;
import cast.control.CastServiceInfos;
import continuity.PeerDevice;
import control.input.InputController;
import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorDisplay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Map;

/**
 * Mac drag: a Mac shows an app of this phone and drops a file from its desktop onto
 * it. The drag comes on the Mac's cast channel; the app that takes the drop reads the file through the
 * provider (MacDragHelper), which asks the Mac for it (drag finish) and waits until it came over the
 * Mac's file channel to the SharePc business. That channel's medium is 2 here (one the SharePc service
 * lists, taken without a resource lock): a P2P one would preempt the cast channel's P2P lock. The other
 * way, the app sends a file dragged on its screen over its own (WLAN) file channel to the Mac.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayMacDropTest {
    /** The app's file provider. */
    private static final String FILES = "com.xiaomi.mirror.fileprovider";


    /** This app's businesses stop with it and its app screens go, so later tests meet neither. */
    @After
    public void stopBusinesses() throws Exception {
        // What the app posted (a receive's progress dialog) runs while its screens are still up.
        shadowOf(Looper.getMainLooper()).idle();
        if (mac != null) {
            files.close();
            cast.close();
            mac.close();
            PeerFixture.awaitCastEnded();
        }
        if (pc != null) {
            pc.close();
        }
        PeerFixture.stopBusinesses();
        DisplayManagerImpl.getInstance().releaseAllVirtualDisplays();
        shadowOf(Looper.getMainLooper()).idle();
        // The Mac's channel leaves the Apple link marked active (AppleCastHelper.onMacChannelRelease
        // keeps it while Lyra runs), which would send later provider reads to MacDragHelper.
        AppleCastHelper.macChannelActive = false;
        AppleCastHelper.macDeviceId = null;
        AppleCastHelper.deviceMap.remove(macId);
        PeerFixture.endOwnLyra();
    }

    /** This app casts its gallery to a Mac (Lyra and the SharePc business started for this app). */
    private Mirror app;
    /** The Mac's device id, one a test. */
    private String macId;
    private PeerFixture pc;
    private PeerDevice mac;
    private PeerDevice.PeerChannel cast;
    private PeerDevice.PeerChannel files;
    private PackageInfo gallery;
    private MirrorDisplay screen;

    /**
     * The Mac links, opens its cast and file channels and shows this phone's gallery (the user lets
     * it): on return the gallery's app screen is up.
     */
    private void showGalleryOnTheMac(String macId) throws Exception {
        this.macId = macId;
        SystemProperties.set("ro.miui.build.region", "cn");
        SystemProperties.set("persist.continuity.type." + macId, "13");
        // Lyra starts once a process: it starts again for this app (an earlier test's app keeps its cast
        // server), with only this app's businesses, which register their channel servers anew (an
        // earlier app's stay with the channel service and its client).
        app = (Mirror) RuntimeEnvironment.getApplication();
        PeerFixture.ownLyra(app);
        // A drop an earlier test's Apple link left waiting ends.
        MacDragHelper.getInstance().onDropEnd();
        // The Mac's PC manager links over IDM as a PC does, under its IDM id (its channels carry its
        // continuity device id).
        pc = PeerFixture.joinPc(macId + "-idm", "MacBook", true);
        pc.link.connectAdvanced();
        PeerFixture.await("message connection", () -> pc.link.getMessages().stream()
                .filter(m -> m instanceof com.xiaomi.mirror.message.HandshakeMessage).count() > 1);
        BusinessManager.getInstance().initAndStart();
        // The app the Mac shows, with its launcher page.
        gallery = PeerFixture.installLauncherApp(app, "com.miui.gallery", "com.miui.gallery.Home");

        mac = new PeerDevice(macId);
        mac.offerService(CastServiceInfos.createServiceName());
        mac.offerService(new ServiceName("pcmanager", "synergy"));
        mac.attachTo(app);
        cast = PeerFixture.openChannel(mac, app, CastServiceInfos.createServiceName(), 1, 32);
        PeerFixture.await("the Mac channel", AppleCastHelper::isMacChannelActive);
        files = PeerFixture.openChannel(mac, app, PeerFixture.SYNERGY, 16, 2);
        RequestAppScreenMessage show = new RequestAppScreenMessage();
        show.packageName = gallery.packageName;
        show.requestType = 0;
        cast.send(LyraUtils.buildPacket(show));
        PeerFixture.await("the permission page", () -> permissionPageStarted(app));
        ScreenPermissionRequestController.getInstance().onPermissionResult(macId, 0);
        PeerFixture.await("the app screen", () -> DisplayManagerImpl.getInstance().getMirrorDelegate() != null
                && galleryScreen() != null);
        screen = galleryScreen();
    }

    /** The gallery's app screen (the Mac's PC link also has the main screen mirrored). */
    private static MirrorDisplay galleryScreen() {
        return DisplayManagerImpl.getInstance().getDisplayMap().values().stream()
                .filter(d -> !d.getConfig().isMirror()).findFirst().orElse(null);
    }

    @Test
    public void fileDroppedFromTheMacIsReadThroughTheProvider() throws Exception {
        showGalleryOnTheMac("mac-drop");
        byte[] content = "notes from the mac".getBytes();

        // A file dragged from the Mac's desktop onto that screen.
        DragMessage drag = new DragMessage();
        drag.action = 0;
        drag.setSessionId(4242);
        drag.screenId = screen.getScreenId();
        drag.clipData = new ClipDataMessage();
        ClipDataMessage.FileInfo file = new ClipDataMessage.FileInfo();
        file.url = "http://" + macId + "/api/1.0/file?id=7";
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
    }

    /**
     * The other direction: a file the gallery drags on its screen that the Mac shows, dropped on the
     * Mac's desktop. The Mac's drag finish makes the app send the file over the SharePc business.
     */
    @Test
    public void fileDraggedFromThePhoneScreenIsSentToTheMac() throws Exception {
        // The app's file channel to the Mac is a WLAN one, which the connection runtime's resource
        // lock grants.
        ResourceLockProviderStandIn.install(RuntimeEnvironment.getApplication());
        showGalleryOnTheMac("mac-drag");
        byte[] content = "photo from the phone".getBytes();
        File photo = new File(app.getFilesDir(), "photo.txt");
        Files.write(photo.toPath(), content);
        // The file provider keeps its roots for the process: drop an earlier test's app's.
        ReflectionHelpers.<Map<String, ?>>getStaticField(FileProvider.class, "sCache").remove(FILES);
        ClipData clip = ClipData.newUri(app.getContentResolver(), "photo",
                FileProvider.getUriForFile(app, FILES, photo));

        // The Mac's pointer presses on the gallery's screen, where the gallery then starts a drag (the
        // framework tells the app's mirror delegate).
        MouseMessage press = new MouseMessage();
        press.action = MouseMessage.LEFT_DOWN;
        press.screenId = screen.getScreenId();
        cast.send(LyraUtils.buildPacket(press));
        PeerFixture.await("the press", () -> InputController.getInstance().getPointerDisplayId() == screen.getState());
        MirrorManager.get(app).getMirrorDelegate().onDragStart(clip, gallery.applicationInfo.uid, Process.myPid() + 1,
                View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ);
        PeerFixture.await("the drag start", () -> dragMessage(mac, 0) != null
                && SharePcController.getInstance().getShareFileMessage() != null);

        // Dropped on the Mac's desktop: the Mac ends the drag and the file comes to it.
        DragMessage finish = new DragMessage();
        finish.action = 6;
        finish.setSessionId(dragMessage(mac, 0).getSessionId());
        finish.screenId = screen.getScreenId();
        cast.send(LyraUtils.buildPacket(finish));
        PeerFixture.await("the file", () -> mac.getReceived().stream().anyMatch(p -> p.getPacketType() == 2));
        Packet sent = mac.getReceived().stream().filter(p -> p.getPacketType() == 2).findFirst().get();
        assertEquals("photo.txt", sent.getFilename());
        assertArrayEquals(content, sent.asBytes());
    }

    /** The drag finish (DragMessage 6) the app sent the Mac on its cast channel. */
    private static DragMessage askedForFile(PeerDevice mac) {
        return dragMessage(mac, 6);
    }

    /** The first DragMessage of that action the app sent the Mac on its cast channel. */
    private static DragMessage dragMessage(PeerDevice mac, int action) {
        for (Packet packet : new ArrayList<>(mac.getReceived())) {
            Message m = packet.getPacketType() == 1 ? LyraUtils.decodeMessage(packet.asBytes()) : null;
            if (m instanceof DragMessage && ((DragMessage) m).action == action) {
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
