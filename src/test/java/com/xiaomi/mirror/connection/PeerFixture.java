package com.xiaomi.mirror.connection;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.idm.api.proto.IDMServiceProto;
import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.HandshakeMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.proto.IdmPrivateData;

import continuity.PeerDevice;

import app.common.ExecutorUtils;
import app.lyra2.LyraRuntimeStartReceiver;
import app.lyra3.LyraManager;
import business.BusinessManager;
import cast.control.CastServiceInfos;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import continuity.LoopbackConnectionService;
import app.message3.LyraUtils;
import idm.IdmManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test fixture for peer jobs: starts the app as the program does (init(true), then MainService) and
 * joins a PC peer through the IDM connection-service stand-in. The peer links from 127.0.0.2 as the
 * PC IDM client, the app joins it as a group, sends its handshake over IDM events and, when asked,
 * the peer answers with its own handshake. {@link #send} sends an app message from the peer;
 * {@link #received} lists what the app sent the peer. {@link #close} leaves the group through the
 * app's own disconnect, so later tests start without the peer.
 */
public final class PeerFixture implements AutoCloseable {
    public static final String PC_CLIENT = "Q8PUeNYG";
    public static final String PAD_CLIENT = "aca27627";
    public final Mirror app;
    public final PeerDevice peer;
    public final PeerDevice.IdmLink link;
    /** The peer's Terminal as the app's group holds it (set once the join settled). */
    public Terminal terminal;

    private PeerFixture(Mirror app, PeerDevice peer, PeerDevice.IdmLink link) {
        this.app = app;
        this.peer = peer;
        this.link = link;
    }

    /** Starts the app and MainService (their managers), as the start does. */
    public static Mirror startApp() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        // The start receiver is the process's: one an earlier test's app registered stays with that app
        // (unregistering it from this one would kill the business thread), so this app registers anew.
        LyraRuntimeStartReceiver.getInstance().registered = false;
        if (ConnectionManagerImpl.getInstance() == null) {
            // the device's Bluetooth is on when the app starts; a test may turn it off afterwards
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
        app.init(true);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (ConnectionManagerImpl.getInstance() == null) {
            Robolectric.buildService(MainService.class, started).create();
        }
        idle();
        return app;
    }

    /**
     * Starts the app and joins a PC peer; with answerHandshake, waits until its handshake filled the
     * Terminal, else until the app's handshake came or the app ended the link.
     */
    public static PeerFixture joinPc(String idHash, String name, boolean answerHandshake) throws Exception {
        return join(idHash, name, 3, PC_CLIENT, 0, answerHandshake);
    }

    /**
     * Starts the app and joins a peer of this IDM device type (3 PC, 8 pad: the app sends only to
     * the PC and pad IDM clients, PC_CLIENT and PAD_CLIENT) as that IDM client. A verification
     * result code above 0 makes the link wait for the app's accept or reject.
     */
    public static PeerFixture join(String idHash, String name, int deviceType, String clientId, int resultCode,
                                   boolean answerHandshake) throws Exception {
        return join(idHash, name, deviceType, clientId, resultCode, answerHandshake, true);
    }

    /**
     * Starts the app and has a PC show its QR code: linked to the IDM stand-in, not to the app, it
     * connects when the app's scan asks for it, and answers the app's handshake.
     */
    public static PeerFixture showPc(String idHash, String name) throws Exception {
        return join(idHash, name, 3, PC_CLIENT, 0, true, false);
    }

    private static PeerFixture join(String idHash, String name, int deviceType, String clientId, int resultCode,
                                    boolean answerHandshake, boolean connect) throws Exception {
        Mirror app = startApp();
        PeerDevice peer = new PeerDevice(idHash);
        IDMServiceProto.Endpoint endpoint = IDMServiceProto.Endpoint.newBuilder().setIdhash(idHash).setName(name)
                .setDeviceType(deviceType).setBdAddr("00:11:22:33:44:55").build();
        byte[] privateData = Base64.encode(IdmPrivateData.ProtoIDMPrivateData.newBuilder().setPcDeviceName(name)
                .setMsgTcpPort(peer.getPort()).build().toByteArray(), Base64.NO_WRAP);
        IDMServiceProto.ConnParam param = IDMServiceProto.ConnParam.newBuilder().setConnLevel(1).setResultCode(resultCode)
                .setPrivateData(com.google.protobuf.ByteString.copyFrom(privateData)).build();
        PeerDevice.IdmLink link = connect ? null
                : peer.presentIdm(InetAddress.getByName("127.0.0.2"), clientId, endpoint, param);
        // the app registers its IDM service on a worker thread after start: the peer looks until it is there
        for (long end = System.currentTimeMillis() + 10000; link == null; ) {
            try {
                link = peer.linkIdm(InetAddress.getByName("127.0.0.2"), IdmManager.SERVICE_TYPE, clientId, endpoint, param);
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                idle();
                Thread.sleep(50);
            }
        }
        PeerFixture fixture = new PeerFixture(app, peer, link);
        if (answerHandshake) {
            link.setOnMessage(m -> {
                if (m instanceof HandshakeMessage) {
                    fixture.sendQuietly(fixture.handshake((HandshakeMessage) m, name));
                }
            });
            if (connect) {
                await("peer handshake", () -> inGroup(idHash) != null && inGroup(idHash).isMirrorEnabled());
            }
        } else {
            // the app reaches a phone (type 1) only as the phone's IDM client, so no handshake comes here
            await("app handshake", () -> fixture.received(HandshakeMessage.class) != null
                    || fixture.link.getStatus() == 1 || fixture.link.getStatus() == 3
                    || (deviceType == 1 && inGroup(idHash) != null));
        }
        fixture.terminal = inGroup(idHash) != null ? inGroup(idHash) : Terminal.forId(idHash);
        return fixture;
    }

    private static Terminal inGroup(String id) {
        return ConnectionManagerImpl.getInstance().findTerminalById(id);
    }

    /** The peer's handshake in answer to the app's: same protocol versions, the peer's own names. */
    public HandshakeMessage handshake(HandshakeMessage from, String name) {
        HandshakeMessage h = new HandshakeMessage();
        h.mouseVersion = from.mouseVersion;
        h.keyboardVersion = from.keyboardVersion;
        h.controlVersion = from.controlVersion;
        h.featureVersion = from.featureVersion;
        h.appVersion = from.appVersion;
        h.os = "Windows";
        h.deviceName = name;
        h.productName = name;
        h.manufacturer = "other";
        h.fileServerPort = peer.getPort();
        h.capabilities = new HashMap<>();
        return h;
    }

    /** Sends an app message from the peer; the app handles it on its main looper (idle it). */
    public String send(Message message) throws Exception {
        return link.send(message);
    }

    private void sendQuietly(Message message) {
        try {
            link.send(message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last message of this type that the app sent the peer, or null. */
    public <T extends Message> T received(Class<T> type) {
        T found = null;
        for (Message m : link.getMessages()) {
            if (type.isInstance(m)) {
                found = type.cast(m);
            }
        }
        return found;
    }

    /** A peer's channel to a service of the app; it tries until the app's channel server is up. */
    public static PeerDevice.PeerChannel openChannel(PeerDevice peer, Context app, ServiceName service,
                                                     int trustLevel, int medium) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            try {
                return peer.openChannel(app, service, trustLevel, medium);
            } catch (IOException e) {
                idle();
                Thread.sleep(100);
            }
        }
        throw new AssertionError("no channel to " + service);
    }

    /** The last message of this type that the app sent a peer on its channels, or null. */
    public static <T extends Message> T receivedOnChannel(PeerDevice peer, Class<T> type) {
        T found = null;
        for (Packet packet : peer.getReceived()) {
            Message m = LyraUtils.decodeMessage(packet.asBytes());
            if (type.isInstance(m)) {
                found = type.cast(m);
            }
        }
        return found;
    }

    /** Runs the main looper, its clock going with real time, until the condition holds (up to 10 s). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Installs an app with a launcher page named home, as a peer may ask this device to show it. */
    public static PackageInfo installLauncherApp(Context app, String packageName, String home) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityInfo page = new ActivityInfo();
        page.packageName = packageName;
        page.name = home;
        page.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(page);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, home), launcher);
        return info;
    }

    /** The SharePc business's channel server. */
    public static final ServiceName SYNERGY = new ServiceName("com.xiaomi.mirror", "synergy");
    private static final Class<?> CONNECTION_MANAGER = ReflectionHelpers.loadClass(
            PeerFixture.class.getClassLoader(), "com.xiaomi.continuity.channel.ContinuityConnectionManager");
    private static Object earlierManager;
    private static ChannelManagerProxy earlierProxy;

    /**
     * Lyra starts once a process: it starts again for this app (an earlier test's app keeps its cast
     * server), with only this app's businesses, which register their channel servers anew (an earlier
     * app's stay with the channel service and its client). {@link #endOwnLyra} gives the earlier client back.
     */
    public static void ownLyra(Mirror app) {
        earlierManager = ReflectionHelpers.getStaticField(CONNECTION_MANAGER, "sInstance");
        earlierProxy = ChannelManagerProxy.instance;
        ReflectionHelpers.setField(LyraManager.getInstance(), "castServer", null);
        BusinessManager.getInstance().businesses.removeIf(b -> b.context != app);
        LoopbackConnectionService.get(app).unregisterService(CastServiceInfos.createServiceName());
        LoopbackConnectionService.get(app).unregisterService(SYNERGY);
        ReflectionHelpers.setStaticField(CONNECTION_MANAGER, "sInstance", null);
        ChannelManagerProxy.instance = null;
    }

    public static void endOwnLyra() {
        ReflectionHelpers.setStaticField(CONNECTION_MANAGER, "sInstance", earlierManager);
        ChannelManagerProxy.instance = earlierProxy;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the app's own threads (its loopers and task pools) run out what they were given, a
     * peer's teardown or a business's stop and the lock releases these post, and the main thread
     * what they posted to it, until two rounds find nothing more. A test ends that way: Robolectric
     * drops what is queued when a test ends, but work still running then posts into a later test's
     * app (which may not have its session manager yet) or never gives a lock back.
     */
    public static void settle() throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) ExecutorUtils.getExecutor();
        long pooled = -1;
        for (int quiet = 0, round = 0; quiet < 2 && round < 100; round++) {
            // The pool also runs the app's lasting loops: only tasks that came or ended count.
            long progress = tasks.getTaskCount() + tasks.getCompletedTaskCount();
            boolean busy = progress != pooled;
            pooled = progress;
            List<CountDownLatch> barriers = new ArrayList<>();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                CountDownLatch ran = new CountDownLatch(1);
                // A looper whose thread died of an uncaught exception would never run the post.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
                        && new Handler(looper).post(ran::countDown)) {
                    barriers.add(ran);
                }
            }
            for (CountDownLatch ran : barriers) {
                busy |= !ran.await(1, TimeUnit.SECONDS);
            }
            for (Executor serial : new Executor[]{ExecutorUtils.getWorkerExecutor(), ExecutorUtils.getTaskExecutor()}) {
                try {
                    ((ExecutorService) serial).submit(() -> { }).get(1, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    busy = true;
                }
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            idle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /** Stops the businesses, as the connection switch going off does, and lets their stop run out. */
    public static void stopBusinesses() throws Exception {
        BusinessManager.getInstance().stopAndUninit();
        settle();
    }

    /** A Lyra cast peer left: waits until the app ended its cast and let its teardown run out. */
    public static void awaitCastEnded() throws Exception {
        await("the cast's end", () -> !LyraUtils.isCastActive());
        settle();
    }

    /** The app leaves the peer the way its own disconnect does (exit the group), then the peer goes. */
    @Override
    public void close() throws Exception {
        TerminalGroup group = terminal == null ? null : ConnectionManagerImpl.getInstance().findGroupOf(terminal);
        if (group != null) {
            ConnectionManagerImpl.getInstance().exitGroupAndDisconnect(group);
            idle();
        }
        link.close();
        peer.close();
        // The app tears the peer down on its own threads, which post to the main thread: that ends
        // here, before a later test's app starts (such a post found no session manager there).
        settle();
    }
}
