/*
 * Drives the audio relay end to end under Robolectric: each test starts the app through start(),
 * attaches a car with a handshake or CarAdapter, then sends the car's messages through
 * CommonMessageHandler and reads channel, encoder and shadow AudioManager state. Encoders prepare
 * their records on their own threads, so tests poll with short sleeps before asserting. Tests
 * share static singletons and static maps in one process, so start() clears the singletons, and
 * tests that change system properties, permissions or record maps set them back before returning.
 * Most tests end by stopping their car through AudioChannelCompat.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.xiaomi.mirror.IMediaRelayCallback;
import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.AudioChannelMessage;
import com.xiaomi.mirror.message.CommonMessageHandler;
import com.xiaomi.mirror.message.CtrlStateMessage;
import com.xiaomi.mirror.message.HandshakeMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.provider.CallProvider;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import app.audio.channel.AudioChannelCompat;
import app.audio2.AudioSyncManager;
import app.audio3.CarAudioChannelManager;
import app.lyra3.LyraManager;
import audio.encode.EncodeProcessor;
import car.CarAdapter;
import encoder.AudioHardEncoder;
import miui.media.MiFormartCallback;
import voip.VoipEventManager;
import w2.AudioDataUtils;
import w2.AudioRecorderManager;
import w2.RawRecordManager;
import w2.RecordCallbackManager;
import w2.RecordManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Jobs 2, 3, 5 and 6 of the audio part, started as the program starts them: a car's handshake
 * opens the relay channels, the car's messages reach them, a car session tracks SCO and recording state,
 * and apps registered through CallProvider hear the car's volume.
 */
@RunWith(RobolectricTestRunner.class)
public class CarAudioJobsTest {

    /**
     * Builds the app as a fresh process would and then clears the audio singletons, so every test
     * begins with no terminal attached to the channels.
     */
    private static Mirror start() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        // As in a process that ran nothing before: the app's start picks the audio strategy anew
        // and sets its mix rules (retried a second later, when the channels' encoders record).
        AudioSyncManager.getInstance().strategy = null;
        app.init(true);
        // Robolectric only records started services, so a MainService the start asked for is
        // created here by hand.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            Robolectric.buildService(MainService.class, started).create();
        }
        // Runs the main looper's pending work so everything the start posted is done before the
        // singletons below are cleared.
        shadowOf(Looper.getMainLooper()).idle();
        // Earlier tests' apps and peers may still hold the audio singletons (one terminal at a time).
        AudioChannelManager.sInstance = null;
        CarAudioChannelManager.instance = null;
        AudioInfoManager.sInstance = null;
        VoipEventManager.instance = null;
        // The media session manager is stopped rather than replaced, unlike the fields above; its
        // observer is then cleared.
        MirrorMediaSessionManager.getInstance().stop();
        MediaSessionObserver.instance = null;
        return app;
    }

    /**
     * Sends a handshake listing the given capabilities under this app's package name as if from
     * peer id, and returns that id's Terminal, which tests later pass to stop.
     */
    private static Terminal handshake(Mirror app, String id, String capabilities) {
        HandshakeMessage handshake = new HandshakeMessage();
        handshake.capabilities = new HashMap<>();
        handshake.capabilities.put(app.getPackageName(), capabilities);
        LyraManager.getInstance().onNewHandshake(handshake, id);
        return Terminal.forId(id);
    }

    @Test
    public void handshakeStartsMediaAndNavigationChannelsThatMuteAndStop() throws InterruptedException {
        Mirror app = start();
        // An empty capability string keeps the car single-channel, which the next assertion
        // checks.
        Terminal car = handshake(app, "car-a", "");
        AudioChannelManager manager = AudioChannelManager.getInstance();
        assertFalse(AudioChannelCompat.getInstance().isMultiChannelEnabled());
        List<AudioHardEncoder> encoders = new ArrayList<>();
        // Both channels must already be started by the handshake alone, before the sink asks for
        // audio.
        for (AudioChannel2 channel : new AudioChannel2[] {manager.getPrimaryChannel(), manager.getSecondaryChannel()}) {
            assertTrue(channel.isStarted);
            // The car's sink asks for the stream (the streaming library's callback); the channel
            // builds its encoder, which prepares its record on its own thread.
            channel.getAudioSource().startAudio();
            // Polls up to 500 times at 20 ms, about ten seconds, until the encoder exists and has
            // its AudioRecord; a slower start fails the recording assertion below.
            for (int i = 0; i < 500 && (channel.getEncoder() == null || channel.getEncoder().audioRecord == null); i++) {
                Thread.sleep(20);
            }
            AudioHardEncoder encoder = channel.getEncoder();
            assertTrue(encoder.recording);
            encoders.add(encoder);

            AudioChannelMessage mute = new AudioChannelMessage();
            mute.channelType = channel.channelType;
            // eventType 3 mutes and 4 unmutes the channel named by channelType, as the paired
            // assertions show; the message goes through the common handler as if from car-a.
            mute.eventType = 3;
            CommonMessageHandler.handleMessage("test", "car-a", mute, true);
            assertTrue(channel.isMuted);
            mute.eventType = 4;
            CommonMessageHandler.handleMessage("test", "car-a", mute, true);
            assertFalse(channel.isMuted);
        }
        // The start's mix rules reach the recording encoders, which set the host's routing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only checks that the host got a routecast parameter, not its value; the two seconds
        // idled above cover the one-second retry.
        assertNotNull(shadowOf(app.getAudioManager()).getParameter("routecast"));

        // Stopping the car must stop every encoder collected above, clear the manager's terminal
        // and empty its channel map.
        AudioChannelCompat.getInstance().stop(car);
        for (AudioHardEncoder encoder : encoders) {
            assertFalse(encoder.recording);
        }
        assertNull(manager.getTerminal());
        assertEquals(0, manager.channels.size());
    }

    @Test
    public void multiChannelCarGetsCarMediaChannel() {
        Mirror app = start();
        // With dynamic record reported and the multi_audio_channel capability, media goes to
        // CarAudioChannelManager's channel 0 while AudioChannelManager holds channel 1 but not 0.
        ShadowSystemProperties.override("ro.vendor.audio.dynamic_record", "true");
        AudioChannelCompat compat = AudioChannelCompat.getInstance();
        compat.supportsDynamicRecord = compat.isDynamicRecordSupported(); // probed again on this platform
        Terminal car = handshake(app, "car-m", "multi_audio_channel");
        assertTrue(compat.isMultiChannelEnabled());
        assertTrue(CarAudioChannelManager.getInstance().hasChannel(0));
        assertTrue(AudioChannelManager.getInstance().hasChannel(1));
        assertFalse(AudioChannelManager.getInstance().hasChannel(0));

        compat.stop(car);
        assertFalse(CarAudioChannelManager.getInstance().hasChannel(0));
        assertFalse(AudioChannelManager.getInstance().hasChannel(1));
        // reset and the restored property undo this test's platform state so later tests in the
        // process see a single-channel device again.
        compat.reset();
        ShadowSystemProperties.override("ro.vendor.audio.dynamic_record", "false");
        compat.supportsDynamicRecord = compat.isDynamicRecordSupported();
    }

    @Test
    public void peerStrategyEventSwitchesAndKeepsStrategy() {
        Mirror app = start();
        SimpleEventMessage event = new SimpleEventMessage();
        // Event 40 carries the strategy type in intValue; the test checks the live strategy and
        // the value kept in shared preferences, then that a second event replaces it.
        event.event = 40;
        event.intValue = 1;
        CommonMessageHandler.handleMessage("test", "car-s", event, true);
        assertEquals(1, AudioSyncManager.getInstance().getStrategy().type());
        assertEquals(1, SharedPreferencesUtils.getAudioSyncedStrategy(app));
        event.intValue = 2;
        CommonMessageHandler.handleMessage("test", "car-s", event, true);
        assertEquals(2, AudioSyncManager.getInstance().getStrategy().type());
    }

    @Test
    public void phoneStrategyKeepsSubDisplayUidReportedAgain() throws InterruptedException {
        Mirror app = start();
        Terminal car = handshake(app, "car-u", "");
        AudioChannel2 media = AudioChannelManager.getInstance().getPrimaryChannel();
        media.getAudioSource().startAudio();
        for (int i = 0; i < 500 && (media.getEncoder() == null || media.getEncoder().audioRecord == null); i++) {
            Thread.sleep(20);
        }
        // A sub display's foreground app is reported again while it stays in front.
        AudioSyncManager.getInstance().dispatchMessage(5, 2, null, 10123);
        // The repeated identical report is the case under test: the uid must still be in the
        // host's uid parameter afterwards.
        AudioSyncManager.getInstance().dispatchMessage(5, 2, null, 10123);
        assertTrue(shadowOf(app.getAudioManager()).getParameter("uid").contains("10123"));
        AudioChannelCompat.getInstance().stop(car);
    }

    @Test
    public void channelsServeOneCarAtATime() {
        Mirror app = start();
        Terminal first = handshake(app, "car-1st", "");
        handshake(app, "car-2nd", "");
        AudioChannelManager manager = AudioChannelManager.getInstance();
        // The second handshake does not take the channels: the terminal stays the first car, and a
        // mute from car-2nd leaves the primary channel unmuted.
        assertSame(first, manager.getTerminal());
        AudioChannelMessage mute = new AudioChannelMessage();
        mute.channelType = 0;
        mute.eventType = 3;
        CommonMessageHandler.handleMessage("test", "car-2nd", mute, true);
        assertFalse(manager.getPrimaryChannel().isMuted);
        AudioChannelCompat.getInstance().stop(first);
    }

    @Test
    public void carSessionTracksScoAndRecordingUntilFreed() throws InterruptedException {
        Mirror app = start();
        Terminal.local().setName("AndroidPhone");
        Terminal car = Terminal.forId("car-r");
        car.setName("AndroidPadCar");
        // The car is employed before any handshake, so AudioInfoManager already follows recording
        // configurations when the shadow reports one below.
        CarAdapter.onCarEmployed(Terminal.local(), car);
        shadowOf(Looper.getMainLooper()).idle();

        AudioManager audio = app.getSystemService(AudioManager.class);
        List<AudioRecordingConfiguration> configs = new ArrayList<>();
        configs.add(shadowOf(audio).createActiveRecordingConfiguration(1, 1, "com.example.recorder"));
        // Reporting one active recording config and idling delivers the change, and
        // AudioInfoManager must then hold an equal list.
        shadowOf(audio).setActiveRecordingConfigurations(configs, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(configs, AudioInfoManager.getInstance().getRecordingConfigs());
        // The car's media channel records with its channel's mix rule; SCO takes the ringtone out.
        handshake(app, "car-r", "");
        AudioChannel2 media = AudioChannelManager.getInstance().getPrimaryChannel();
        media.getAudioSource().startAudio();
        // Once its encoder is prepared (on the encoder's thread) the channel listens for SCO.
        for (int i = 0; i < 500 && AudioInfoManager.getInstance().listeners.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Before SCO connects, the media mix rule includes ringtone usage; the broadcast below
        // must take it out.
        assertTrue(media.getEncoder().config.mixRule.usage.contains(AudioAttributes.USAGE_NOTIFICATION_RINGTONE));
        assertNotNull(media.getEncoder().recordThread); // the car asked for raw PCM: the thread reads it
        // The SCO update goes through the app's broadcast path, and idling runs the receiver
        // before the state and mix rule are read.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.SCO_AUDIO_STATE_CONNECTED, AudioInfoManager.getInstance().getScoAudioState());
        assertFalse(media.getEncoder().config.mixRule.usage.contains(AudioAttributes.USAGE_NOTIFICATION_RINGTONE));
        AudioChannelCompat.getInstance().stop(car);

        // Freeing the car ends its employment and drops the recording configs, so
        // getRecordingConfigs returns null again.
        CarAdapter.onCarFreeWhenLocalPhone(Terminal.local(), car);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CarAdapter.isCarEmployed());
        assertNull(AudioInfoManager.getInstance().getRecordingConfigs());
    }

    @Test
    public void registeredAppHearsCarVolume() {
        Mirror app = start();
        Terminal car = Terminal.forId("car-v");
        car.setName("AndroidPadCar");
        handshake(app, "car-v", "");
        final List<Integer> heard = new ArrayList<>();
        // A plain Binder serves as the callback: it checks the IMediaRelayCallback interface
        // token, skips the string and records the int, so the state is read without the generated
        // stub.
        Binder callback = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.xiaomi.mirror.IMediaRelayCallback");
                data.readString();
                heard.add(data.readInt());
                return true;
            }
        };
        Bundle extras = new Bundle();
        extras.putBinder("callback", callback);
        CallProvider provider = Robolectric.setupContentProvider(CallProvider.class, "com.xiaomi.mirror.callprovider");
        shadowOf(provider).setCallingPackage("com.example.carmusic");
        Bundle result = app.getContentResolver().call(Uri.parse("content://com.xiaomi.mirror.callprovider"),
                "registerMediaRelayCallback", null, extras);
        // A value of 0 in the provider's reply is what the test takes as a registered callback.
        assertEquals(0, result.getInt("value"));

        CtrlStateMessage volume = new CtrlStateMessage();
        volume.ctrlType = 1;
        // Volume 7 from the car must reach the callback; the last heard int is compared, not the
        // first, since other calls may come before it.
        volume.value = 7;
        CommonMessageHandler.handleMessage("test", "car-v", volume, true);
        assertEquals(Integer.valueOf(7), heard.get(heard.size() - 1));
        AudioChannelCompat.getInstance().stop(car);
    }

    @Test
    public void appStubHearsCarVolumeAndPeerCalls() throws Exception {
        Mirror app = start();
        Terminal car = Terminal.forId("car-s");
        car.setName("AndroidPadCar");
        handshake(app, "car-s", "");
        final List<Integer> heard = new ArrayList<>();
        IMediaRelayCallback.Stub callback = new IMediaRelayCallback.Stub() {
            @Override
            public void onMediaEvent(String trigger, int state) {
                heard.add(state);
            }
        };
        Bundle extras = new Bundle();
        extras.putBinder("callback", callback);
        CallProvider provider = Robolectric.setupContentProvider(CallProvider.class, "com.xiaomi.mirror.callprovider");
        shadowOf(provider).setCallingPackage("com.example.carradio");
        app.getContentResolver().call(Uri.parse("content://com.xiaomi.mirror.callprovider"),
                "registerMediaRelayCallback", null, extras);

        CtrlStateMessage volume = new CtrlStateMessage();
        volume.ctrlType = 1;
        volume.value = 5;
        // The same volume path as the previous test, but the callback here is the generated stub
        // registered through the provider.
        CommonMessageHandler.handleMessage("test", "car-s", volume, true);
        assertEquals(Integer.valueOf(5), heard.get(heard.size() - 1));
        // A peer in another process reaches the same stub through the proxy's transaction.
        new IMediaRelayCallback.Stub.Proxy2(callback).onMediaEvent("peer", 3);
        // The proxy's transaction reaches onMediaEvent with state 3, so the local call and the
        // binder path end in the same list.
        assertEquals(Integer.valueOf(3), heard.get(heard.size() - 1));
        AudioChannelCompat.getInstance().stop(car);
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void multichannelCaptureKeepsCarMediaRecordThread() throws InterruptedException {
        Mirror app = start();
        // Copies the static record and encoder maps so the end of the test can put them back; the
        // capture started here would otherwise leave its entries for later tests.
        Map[] kept = {RecordManager.records, RecordManager.mixingRules, EncodeProcessor.configs, EncodeProcessor.recordReadyFlags,
                EncodeProcessor.recordChangeTimes, RecordCallbackManager.recordStates, RecordCallbackManager.recordListeners};
        Map[] found = new Map[kept.length];
        for (int i = 0; i < kept.length; i++) {
            found[i] = new HashMap(kept[i]);
        }
        // These two permissions let the capture path run under Robolectric; they are denied again
        // at the end.
        String[] capture = {"android.permission.MODIFY_AUDIO_ROUTING", "android.permission.MANAGE_MEDIA_PROJECTION"};
        shadowOf(app).grantPermissions(capture);
        ShadowSystemProperties.override("ro.vendor.audio.dynamic_record", "true");
        AudioChannelCompat compat = AudioChannelCompat.getInstance();
        compat.supportsDynamicRecord = compat.isDynamicRecordSupported();
        // The capture reported 5.1 and then mono, so it stays in multichannel mode.
        AudioRecorderManager.isDynamicChannel = true;
        AudioRecorderManager.channelMask = AudioFormat.CHANNEL_IN_MONO;
        Terminal car = handshake(app, "car-d", "multi_audio_channel");
        // The car asks for raw PCM media: the encoder's record thread waits for the capture.
        CarAudioChannelManager.getInstance().getMediaChannel().getAudioSource().startAudio();
        // Waits up to about ten seconds until record 0 is recording, before taking its raw record
        // thread.
        for (int i = 0; i < 500 && !AudioDataUtils.isRecording(RecordManager.getRecord(0)); i++) {
            Thread.sleep(20);
        }
        RawRecordManager.RawRecordThread reader = RawRecordManager.getThread(0);
        // The capture reports 5.1 again; the encoder wakes the thread, whose passes read no format.
        ((MiFormartCallback) AudioRecorderManager.formatCallbacks.get(0)).onChannelChanged(Message.obtain(null, 0, 252));
        // join(500) returns after half a second if the thread keeps running, so isAlive being true
        // means the channel change did not end the reader.
        reader.join(500);
        assertTrue(reader.isAlive());

        compat.stop(car);
        // Stopping the car must end the reader; a join without a timeout would hang the test if it
        // did not.
        reader.join();
        compat.reset();
        AudioRecorderManager.isDynamicChannel = false;
        AudioRecorderManager.channelMask = AudioFormat.CHANNEL_IN_STEREO;
        AudioRecorderManager.channelListener = null;
        // Each kept map is cleared and refilled from its copy, so the same map objects return to
        // their state from before the test.
        for (int i = 0; i < kept.length; i++) {
            kept[i].clear();
            kept[i].putAll(found[i]);
        }
        shadowOf(app).denyPermissions(capture);
        ShadowSystemProperties.override("ro.vendor.audio.dynamic_record", "false");
        compat.supportsDynamicRecord = compat.isDynamicRecordSupported();
    }
}
