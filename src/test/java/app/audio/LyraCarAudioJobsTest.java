/*
 * Tests the phone's audio jobs with a car connected over a loopback continuity channel. connectCar
 * starts the app, resets the audio singletons and opens a channel whose server end decodes every
 * packet into the shared atCar list. employAndHandshake then starts a car session and feeds it a
 * strategy event and a handshake. Each test then causes an audio event on the phone (focus grant,
 * media session, call notification) or injects a car message through CommonMessageHandler. Sending
 * runs on its own thread, so awaitAtCar polls atCar in real time while idling the main looper.
 * carLeaves disconnects the car after every test.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.AudioFocusMessage;
import com.xiaomi.mirror.message.CommonMessageHandler;
import com.xiaomi.mirror.message.HandshakeMessage;
import com.xiaomi.mirror.message.MediaSessionControlMessage;
import com.xiaomi.mirror.message.MediaSessionMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.VoipMessage;
import com.xiaomi.mirror.message.proto.AudioFocus;
import com.xiaomi.mirror.message.proto.MirrorMediaSession;

import app.audio.focus.AudioFocusProxy;
import app.lyra.ChannelManager;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import car.CarAdapter;
import car.cast.LyraChannel;
import com.xiaomi.mirror.notification.MirrorNotificationListenerService;
import continuity.LoopbackConnectionService;
import networking.LoopbackNetworkingService;
import voip.VoipEventManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 3 and 4 with a Lyra car: the phone tells the car its audio strategy, the car's media control
 * is answered and its focus resync request
 * resends the focus; focus changes, the playing-app hint, the now-playing session and a WeChat
 * call's ringing go to the car. What the phone sends leaves through the app's Lyra channel for the
 * car and is read, decoded, at the car's end of that channel.
 */
@RunWith(RobolectricTestRunner.class)
public class LyraCarAudioJobsTest {

    /** The car's end of the channel: every message the app sent it, decoded. */
    static final List<Message> atCar = new CopyOnWriteArrayList<>();
    /**
     * Id of the car the current test connected; carLeaves uses it to remove that peer from the
     * loopback connection service.
     */
    static String carId;

    /**
     * Starts the app and connects a Lyra car: the car's terminal as ChannelProcessor.createTerminal
     * sets it up, and a continuity channel to it registered as ChannelProcessor does.
     */
    private static Terminal connectCar(String id) throws InterruptedException {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        // init(true) queues MainService's start, and building the service from that intent and
        // then idling the main looper lets its startup work finish before the channel is set up.
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        shadowOf(Looper.getMainLooper()).idle();
        // Earlier tests' apps may still hold the audio singletons.
        AudioChannelManager.sInstance = null;
        AudioFocusProxy.instance = null;
        VoipEventManager.instance = null;
        // This singleton is reset by stopping it, not by clearing a static field like the ones
        // above.
        MirrorMediaSessionManager.getInstance().stop();
        MediaSessionObserver.instance = null;
        // atCar is static, so messages from an earlier test are cleared before this car connects.
        atCar.clear();
        carId = id;

        LoopbackConnectionService service = LoopbackConnectionService.get(app);
        // A trusted pad-car device (type 8) of this machine's connection service.
        ShadowSystemProperties.override("persist.continuity.type." + id, "8");
        // The peer is announced at this machine's own host and port, so a channel to id comes back
        // into the same process.
        LoopbackNetworkingService.get(app).announcePeer(id, service.getHost(), service.getLocalPort());
        ChannelManagerProxy proxy = ChannelManagerProxy.getInstance(app);
        // Both ends use the same service name, car_<id>, so the client channel created below
        // reaches the listener registered here.
        ServiceName name = new ServiceName(app.getPackageName(), "car_" + id);
        final Channel[] opened = new Channel[1];
        // The server end turns each received packet into a Message with LyraUtils.decodeMessage;
        // Runnable::run runs the callbacks on whichever thread delivers them.
        proxy.registerChannelListener(name, new ServerChannelOptions(0), new CarEnd() {
            @Override
            public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo info) {
                // Every channel request is confirmed without checking the device or service, so
                // createChannel can complete.
                proxy.confirmChannel(channelId, 0);
            }

            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                atCar.add(LyraUtils.decodeMessage(packet.asBytes()));
            }
        }, Runnable::run);
        ClientChannelOptions options = new ClientChannelOptions();
        options.setPackageName(app.getPackageName());
        proxy.createChannel(id, name, options, new CarEnd() {
            @Override
            public void onChannelCreateSuccess(Channel channel) {
                opened[0] = channel;
            }
        }, Runnable::run);
        // Waits at most 500 × 20 ms, about 10 s of real time, for the client end to open; the loop
        // ends after that whether or not it opened.
        for (int i = 0; i < 500 && opened[0] == null; i++) {
            Thread.sleep(20);
        }
        // Registering the client end with the app's ChannelManager is what lets the app's outgoing
        // car messages reach the server end above.
        ChannelManager.getInstance().addChannel(new LyraChannel(opened[0]));

        Terminal car = Terminal.forId(id);
        car.setLocalTerminal(true); // marks a Lyra terminal, as DeviceRegistry.createLyraTerminalInternal does
        car.setTrusted(true);
        car.setName("AndroidPadCar");
        car.setAddress(InetAddress.getLoopbackAddress());
        LyraManager.getInstance().setConnectedDevice(car);
        return car;
    }

    /** The car is employed (a car session on this phone) and its handshake opens the relay channels. */
    private static void employAndHandshake(Terminal car, int strategy) {
        // The local terminal is named before onCarEmployed pairs it with the car.
        Terminal.local().setName("AndroidPhone");
        CarAdapter.onCarEmployed(Terminal.local(), car);
        SimpleEventMessage strategyEvent = new SimpleEventMessage();
        // Event 40 carries the strategy in intValue; the tests pass 1 or 2, and the focus test
        // later waits for an event 40 that the phone sends back to the car.
        strategyEvent.event = 40;
        strategyEvent.intValue = strategy;
        // Handled as a message from the car, with the car's id as sender.
        CommonMessageHandler.handleMessage("test", car.getId(), strategyEvent, true);
        HandshakeMessage handshake = new HandshakeMessage();
        // An empty capabilities map is all the handshake carries; onNewHandshake opens the relay
        // channels from it.
        handshake.capabilities = new HashMap<>();
        LyraManager.getInstance().onNewHandshake(handshake, car.getId());
        // Runs whatever the strategy event and the handshake posted to the main looper before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void grantFocus(String pkg) {
        // The system reports focus to the app's audio policy; grants in the first 3 s count as sticky.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The grant names pkg as the client package with client id pkg@1, game usage and
        // AUDIOFOCUS_GAIN; the focus test expects it at the car as unmuted MEDIA focus.
        AudioFocusProxy.getInstance().onAudioFocusGrant(new AudioFocusInfo(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build(), 10123, pkg + "@1",
                pkg, AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_NONE, 0, 35),
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The car leaves: later tests of this JVM must not find a Lyra car connected. */
    @After
    public void carLeaves() {
        // Undoes connectCar in reverse order: connected device, then channels, then the announced
        // peer.
        LyraManager.getInstance().setConnectedDevice(null);
        ChannelManager.getInstance().clearChannels();
        LoopbackConnectionService.get(RuntimeEnvironment.getApplication()).removePeer(carId);
    }

    /** Waits (real time, the sender has its own thread) for a message the car got. */
    private static <T extends Message> T awaitAtCar(Class<T> type, Predicate<T> match) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about 10 s). Each pass returns the first message, in
        // arrival order, that has the type and passes match.
        for (int i = 0; i < 500; i++) {
            for (Message m : atCar) {
                if (type.isInstance(m) && match.test(type.cast(m))) {
                    return type.cast(m);
                }
            }
            // Idling between scans lets main-looper work that leads to a send run while the test
            // waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The error lists everything the car did get, to show what arrived instead.
        throw new AssertionError("the car got no " + type.getSimpleName() + " in " + atCar);
    }

    @Test
    public void carMediaControlIsCarriedOutAndAnswered() throws Exception {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        Terminal car = connectCar("car-ly");
        MediaController player = new MediaSession(app, "player").getController();
        shadowOf(player).setPackageName("com.example.music");
        shadowOf(player).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PAUSED, 0, 1f).build());
        // Registering the paused controller with the session manager lets a control message naming
        // com.example.music find it.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(player);

        // A PLAY control for the paused session; the car expects a reply with the same sessionId
        // and a true result.
        MediaSessionControlMessage play = MediaSessionControlMessage.generateMsg(
                MirrorMediaSession.ControlAction.PLAY, 0, true);
        play.packageName = "com.example.music";
        // sessionId only ties the reply to its request; awaitAtCar matches on it.
        play.sessionId = 7;
        CommonMessageHandler.handleMessage("test", car.getId(), play, true);
        MediaSessionControlMessage result = awaitAtCar(MediaSessionControlMessage.class, m -> m.sessionId == 7);
        assertTrue(result.result);
        // Pausing a session that is already paused reports no change.
        MediaSessionControlMessage pause = MediaSessionControlMessage.generateMsg(
                MirrorMediaSession.ControlAction.PAUSE, 0, true);
        pause.packageName = "com.example.music";
        pause.sessionId = 8;
        CommonMessageHandler.handleMessage("test", car.getId(), pause, true);
        assertFalse(awaitAtCar(MediaSessionControlMessage.class, m -> m.sessionId == 8).result);
    }

    @Test
    public void focusGoesToTheCarAndIsResentWhenAsked() throws Exception {
        Terminal car = connectCar("car-fo");
        employAndHandshake(car, 1);
        // On connect the phone told the Lyra car its audio strategy.
        awaitAtCar(SimpleEventMessage.class, m -> m.event == 40);
        grantFocus("com.example.game");
        AudioFocusMessage focus = awaitAtCar(AudioFocusMessage.class, m -> "com.example.game".equals(m.pkgName));
        assertEquals(AudioFocus.ProtoAudioFocus.ChannelType.MEDIA, focus.channelType);
        assertFalse(focus.mute);

        AudioFocusMessage resync = new AudioFocusMessage();
        // A resync request from the car makes the phone send the current focus again, so a second
        // AudioFocusMessage must arrive.
        resync.eventType = AudioFocus.ProtoAudioFocus.EventType.RESYNC_CURRENT_AUDIO_FOCUS;
        CommonMessageHandler.handleMessage("test", car.getId(), resync, true);
        // Waits up to 10 s for a second focus message; the assert then requires exactly 2, so a
        // third one fails the test too.
        for (int i = 0; i < 500 && atCar.stream().filter(AudioFocusMessage.class::isInstance).count() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, atCar.stream().filter(AudioFocusMessage.class::isInstance).count());
        // Ends the car session that employAndHandshake began.
        CarAdapter.onCarFreeWhenLocalPhone(Terminal.local(), car);
    }

    @Test
    public void appPlayingOffTheCarScreenIsHinted() throws Exception {
        Terminal car = connectCar("car-hi");
        employAndHandshake(car, 2);
        grantFocus("com.example.radio");
        // Under strategy 2, the focus grant must also produce event 41 naming the playing package
        // in strValue; no focus message is checked here.
        awaitAtCar(SimpleEventMessage.class, m -> m.event == 41 && "com.example.radio".equals(m.strValue));
        CarAdapter.onCarFreeWhenLocalPhone(Terminal.local(), car);
    }

    @Test
    public void topMediaSessionIsSentToTheCar() throws Exception {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        Terminal car = connectCar("car-np");
        employAndHandshake(car, 1);
        MediaController player = new MediaSession(app, "player").getController();
        shadowOf(player).setPackageName("com.example.music");
        shadowOf(player).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Some Artist").build());
        shadowOf(player).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        // Adding a playing controller with metadata is enough: the car gets the session without
        // asking, with its artist read from METADATA_KEY_ARTIST.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(player);
        MediaSessionMessage playing = awaitAtCar(MediaSessionMessage.class, m -> "com.example.music".equals(m.packageName));
        assertEquals("Some Artist", playing.mArtist);
        CarAdapter.onCarFreeWhenLocalPhone(Terminal.local(), car);
    }

    /** Installs WeChat and binds the app's own notification listener, as the system does for MainService. */
    private static MirrorNotificationListenerService weChatListener(Mirror app) {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.nonLocalizedLabel = "WeChat";
        // The package is installed with a label so the app finds com.tencent.mm among installed
        // packages.
        shadowOf(app.getPackageManager()).installPackage(weChat);
        // The service is created for real, and bind requests for its component get its binder, so
        // the app's own bind reaches this instance.
        MirrorNotificationListenerService listener =
                Robolectric.buildService(MirrorNotificationListenerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MirrorNotificationListenerService.class), listener.onBind(new Intent()));
        return listener;
    }

    private static StatusBarNotification weChatCall(Mirror app) {
        Notification call = new Notification.Builder(app, "calls").setCategory(Notification.CATEGORY_CALL).build();
        // CATEGORY_CALL marks the notification as a call; the other arguments give id 1, uid 10100
        // and the current user.
        return new StatusBarNotification("com.tencent.mm", "com.tencent.mm", 1, null,
                10100, 0, call, Process.myUserHandle(), null, 0L);
    }

    @Test
    public void weChatCallRingsOnTheCar() throws Exception {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        MirrorNotificationListenerService listener = weChatListener(app);
        Terminal car = connectCar("car-vo");
        employAndHandshake(car, 2);

        // Calls the listener directly with the posted call notification.
        listener.onNotificationPosted(weChatCall(app));
        // The test waits for the VoipMessage with eventType 3 as the ring; the calling package
        // travels in pkg.
        VoipMessage ring = awaitAtCar(VoipMessage.class, m -> m.eventType == 3);
        assertEquals("com.tencent.mm", ring.pkg);
        assertTrue(AudioChannelManager.getInstance().hasChannel(2)); // the alert channel opens for the ring

        // Freeing the car must also end the call state: the active package is cleared and channel
        // 2 closes.
        CarAdapter.onCarFreeWhenLocalPhone(Terminal.local(), car);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(VoipEventManager.getInstance().activePackage);
        assertFalse(AudioChannelManager.getInstance().hasChannel(2));
    }

    @Test
    public void weChatCallSoonAfterARingThatPlaybackEndedKeepsRinging() throws Exception {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        MirrorNotificationListenerService listener = weChatListener(app);
        Terminal car = connectCar("car-vp");
        employAndHandshake(car, 2);
        // WeChat's process plays its ringtone (usage 6).
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.tencent.mm", 4321, new String[] {"com.tencent.mm"})));
        AudioManager audio = app.getAudioManager();
        shadowOf(audio).setActivePlaybackConfigurationsFor(Collections.singletonList(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()));
        AudioPlaybackConfiguration ringtone = audio.getActivePlaybackConfigurations().get(0);
        // The reflected fields attribute the ringtone playback to pid 4321; mPlayerState goes from
        // 2 here to 4 further down, the step the test describes as the playback stopping.
        ReflectionHelpers.setField(ringtone, "mClientPid", 4321);
        ReflectionHelpers.setField(ringtone, "mPlayerState", 2);
        VoipEventManager voip = VoipEventManager.getInstance();

        // The first call's notification rings, its playback takes the ring over, the notification
        // goes and the playback stops; the next call's notification comes at once.
        try {
            listener.onNotificationPosted(weChatCall(app));
            // The callback is called by hand after each state change, so the manager sees the
            // playback start and then stop.
            voip.playbackCallback.onPlaybackConfigChanged(audio.getActivePlaybackConfigurations());
            listener.onNotificationRemoved(weChatCall(app));
            ReflectionHelpers.setField(ringtone, "mPlayerState", 4);
            voip.playbackCallback.onPlaybackConfigChanged(audio.getActivePlaybackConfigurations());
            // Once the notification is gone and the playback has ended, no call is active.
            assertNull(voip.activePackage);
            listener.onNotificationPosted(weChatCall(app));
            // The second notification comes at once; idling 6 s lets any delayed handling run, and
            // the call must still be active after it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals("com.tencent.mm", voip.activePackage);
            assertTrue(voip.isCallActive());
            assertTrue(AudioChannelManager.getInstance().hasChannel(2));
        } finally {
            // Runs even when an assert fails, so the car session and the call state end before the
            // next test.
            CarAdapter.onCarFreeWhenLocalPhone(Terminal.local(), car);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Empty callbacks; each end overrides what it needs. */
    abstract static class CarEnd implements ChannelListener {
        @Override
        public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo info) {
        }

        @Override
        public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
        }

        @Override
        public void onChannelCreateSuccess(Channel channel) {
        }

        @Override
        public void onChannelReceive(Channel channel, Packet packet) {
        }

        @Override
        public void onChannelRelease(Channel channel, int reason) {
        }

        @Override
        public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {
        }
    }
}
