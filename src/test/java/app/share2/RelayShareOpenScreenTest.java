package app.share2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemProperties;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.CrossFileShareMessage;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.ShareOpenScreenMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.proto.Screen;

import androidx.core.content.FileProvider;

import app.message3.LyraUtils;
import app.mirror.util.CacheDirUtils;
import app.permission.ScreenPermissionRequestController;
import com.xiaomi.mirror.permission.CheckPermissionActivity;
import app.share.ShareChannelListener;
import business.BusinessManager;
import cast.control.CastServiceInfos;
import continuity.PeerDevice;
import mirror.display.DisplayManagerImpl;
import mirror.relay.AppleCastHelper;
import talvilin.ChannelConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Share sheet, open on the other device's screen: an iPhone shares a photo into an app of
 * this phone. Over its cross-share channel it offers the file and names the app's share page; the
 * app tells it the page is ready, the iPhone asks over its cast channel for that app's screen
 * (source 18), and the page opens on the new display with the received photo.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayShareOpenScreenTest {
    private static final String IPHONE = "iphone-share";
    /** The file provider's roots per authority, kept for the process, as earlier tests left them. */
    private final HashMap<String, Object> providerRoots = new HashMap<>();

    /** This app's businesses, app screens and file cleaner stop with it, so later tests meet none. */
    @After
    public void stopBusinesses() throws Exception {
        HashMap<String, Object> roots = ReflectionHelpers.getStaticField(FileProvider.class, "sCache");
        roots.clear();
        roots.putAll(providerRoots);
        FileCleanReceiver.stop();
        PeerFixture.stopBusinesses();
        DisplayManagerImpl.getInstance().releaseAllVirtualDisplays();
        shadowOf(Looper.getMainLooper()).idle();
        // An iPhone's channel leaves the Apple link marked active (AppleCastHelper.onMacChannelRelease
        // keeps it while Lyra runs), which would send later provider reads to MacDragHelper.
        AppleCastHelper.macChannelActive = false;
        AppleCastHelper.macDeviceId = null;
        AppleCastHelper.deviceMap.remove(IPHONE);
    }

    @Test
    public void sharedPhotoOpensInTheChosenAppOnTheIphonesScreen() throws Exception {
        SystemProperties.set("ro.miui.build.region", "cn");
        SystemProperties.set("persist.continuity.type." + IPHONE, "11");
        // The mirror cache folders are fixed for the process at first use (CacheDirUtils), maybe in an
        // earlier test's storage; the file provider's roots follow them, as on a device where both are one.
        ShadowEnvironment.setExternalStorageDirectory(CacheDirUtils.mirrorDir.toPath().getParent().getParent());
        HashMap<String, Object> roots = ReflectionHelpers.getStaticField(FileProvider.class, "sCache");
        providerRoots.putAll(roots);
        roots.clear();
        Mirror app = PeerFixture.startApp();
        BusinessManager.getInstance().initAndStart();
        // The app the iPhone's share sheet chose (one of those the built-in list lets open on another
        // screen), with its launcher and its exported share page.
        PackageInfo gallery = PeerFixture.installLauncherApp(app, "com.miui.gallery", "com.miui.gallery.Home");
        ActivityInfo page = new ActivityInfo();
        page.packageName = gallery.packageName;
        page.name = "com.miui.gallery.SharePage";
        page.exported = true;
        page.applicationInfo = gallery.applicationInfo;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(page);
        byte[] photo = "holiday photo".getBytes();

        try (PeerDevice iphone = new PeerDevice(IPHONE)) {
            iphone.offerService(CastServiceInfos.createServiceName());
            iphone.attachTo(app);
            PeerDevice.PeerChannel cast = PeerFixture.openChannel(iphone, app, CastServiceInfos.createServiceName(), 1, 32);
            PeerDevice.PeerChannel share = PeerFixture.openChannel(iphone, app, ChannelConfig.createServiceName(), 16, 128);

            CrossFileShareMessage offer = new CrossFileShareMessage();
            offer.action = 0;
            offer.setSessionId(78);
            offer.clipData = new ClipDataMessage();
            ClipDataMessage.FileInfo file = new ClipDataMessage.FileInfo();
            file.name = "photo.jpg";
            file.size = photo.length;
            offer.clipData.fileList.add(file);
            share.send(LyraUtils.buildPacket(offer));
            waitFor(() -> CrossFileShareManager.getInstance().sessionMap != null
                    && CrossFileShareManager.getInstance().sessionMap.containsKey(78L));
            // The photo itself lands in the session folder (RelayFileShareTest follows this step).
            Packet sent = Packet.fromFileStream(new ByteArrayInputStream(photo), "{\"sessionId\":78}", "photo.jpg");
            Packet received = Packet.fromWire(sent.toWire(app));
            Channel channel = ReflectionHelpers.callConstructor(Channel.class,
                    ClassParameter.from(com.xiaomi.continuity.channel.NChannelManager.class, null),
                    ClassParameter.from(int.class, 5), ClassParameter.from(String.class, IPHONE),
                    ClassParameter.from(com.xiaomi.continuity.ServiceName.class, null),
                    ClassParameter.from(com.xiaomi.continuity.channel.ChannelInfo.class, null),
                    ClassParameter.from(int.class, Channel.ROLE_SERVER));
            new ShareChannelListener().onChannelReceive(channel, received);
            new ShareChannelListener().onChannelTransferProgressUpdate(channel, received,
                    new PacketTransferProgress(PacketTransferProgress.STATE_SUCCESS, photo.length, photo.length));

            ShareOpenScreenMessage open = new ShareOpenScreenMessage();
            open.packageName = gallery.packageName;
            open.targetActivity = page.name;
            open.actions = new ArrayList<>();
            ShareOpenScreenMessage.Action send = new ShareOpenScreenMessage.Action();
            send.action = Intent.ACTION_SEND;
            send.mimeType = "image/jpeg";
            open.actions.add(send);
            open.sessionId = 78;
            share.send(LyraUtils.buildPacket(open));
            // The app tells the iPhone that the page is ready to open (event 44).
            waitFor(() -> iphone.getReceived().stream().map(p -> LyraUtils.decodeMessage(p.asBytes()))
                    .anyMatch(m -> m instanceof SimpleEventMessage && ((SimpleEventMessage) m).event == 44));

            ScreenActionMessage screen = MessageFactory.obtain(ScreenActionMessage.class);
            screen.action = Screen.ProtoScreenAction.Action.OPEN_MIRROR_SCREEN;
            screen.openMirrorScreenFrom = Screen.CreateScreenReason.PASS_THROUGH_SHARING;
            screen.packageName = gallery.packageName;
            screen.sessionId = 78;
            screen.width = 1179;
            screen.height = 2556;
            cast.send(LyraUtils.buildPacket(screen));

            // The user lets the iPhone show this phone's app (the permission page hands the answer on so).
            waitFor(() -> started(app, CheckPermissionActivity.class.getName()) != null);
            ScreenPermissionRequestController.getInstance().onPermissionResult(IPHONE, 0);
            waitFor(() -> started(app, page.name) != null);
            Intent started = lastStarted.intent;
            // It opens on the app screen made for the iPhone, not on this phone's own.
            assertEquals(1, DisplayManagerImpl.getInstance().getDisplayMap().size());
            int appScreen = DisplayManagerImpl.getInstance().getDisplayMap().values().iterator().next().getState();
            assertNotEquals(0, appScreen);
            assertEquals(appScreen, ActivityOptions.fromBundle(lastStarted.options).getLaunchDisplayId());
            assertEquals(Intent.ACTION_SEND, started.getAction());
            Uri uri = started.getParcelableExtra(Intent.EXTRA_STREAM);
            assertNotNull(uri);
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(photo, in.readAllBytes());
            }
            cast.close();
            share.close();
            PeerFixture.awaitCastEnded();
        }
    }

    private static ShadowActivity.IntentForResult lastStarted;

    /** The next activity started of this class, skipping others. */
    private static Intent started(Mirror app, String className) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            if (started.intent.getComponent() != null && className.equals(started.intent.getComponent().getClassName())) {
                return (lastStarted = started).intent;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 300 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }
}
