/*
 * Tests PlaybackPauser through messages a pad peer sends. fromPeer hands a message to the router's
 * handler for the pad's device type, and mainMode builds the UPDATE_MAIN_MODE action that moves
 * screen 0's mirror into or out of the background. openMirrorWhileVideoPlays has the pad open the
 * mirror, grants screen permission, then installs a video app whose uid owns an active media
 * playback. recording builds binder interfaces that log their calls, so each test checks which
 * session commands or task moves were made. One test pauses through a media session; the other
 * expects a home intent, then its top task moved back to front.
 */
package app.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.session.MediaController;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import app.context.PacketRouter;
import app.mirror.util.FusionUtils;
import app.permission.ScreenPermissionRequestController;
import app.message3.LyraUtils;

import cast.control.CastStrategyFactory;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.proto.Screen;
import com.xiaomi.mirror.relay.HostShadows;

import mirror.display.DisplayManagerImpl;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * PlaybackPauser: with the phone's screen off, a pad peer switching its mirror to the
 * background pauses what still plays (through its media session when it has one whose state says
 * otherwise, else by sending its top task behind home); the peer bringing the mirror back resumes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackPauserJobTest {
    private static final String PAD = "pad-pause";
    private static final String VIDEO_APP = "com.youku.phone";

    private static void fromPeer(Message message) {
        // The handler is chosen by the device type code FusionUtils derives from the pad's id, as
        // for a message arriving from that peer.
        PacketRouter.DeviceMessageHandler handler =
                new CastStrategyFactory().getRouter().getHandler(FusionUtils.getDeviceTypeCode(PAD));
        handler.onMessage(PAD, message);
        // Idles so the handling posted to the main looper finishes before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScreenActionMessage mainMode(boolean background) {
        ScreenActionMessage message = MessageFactory.obtain(ScreenActionMessage.class);
        message.action = Screen.ProtoScreenAction.Action.UPDATE_MAIN_MODE;
        // Screen 0 is the display that openMirrorWhileVideoPlays waits for in the display map.
        message.screenId = 0;
        message.backgroundMode = background;
        return message;
    }

    /** Starts the app, lets the pad peer open the phone's mirror, and has a video app play. */
    private static Mirror openMirrorWhileVideoPlays() throws InterruptedException {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        PlaybackPauser.instance = null; // made from an earlier test's application otherwise
        app.init(true);
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        Terminal.forId(PAD).setName("AndroidPad");
        // The open request plus the permission result make the display manager open display 0. The
        // loop below polls for it up to 100 times, each time with 500 ms of looper time and 100 ms
        // of real time.
        fromPeer(ScreenActionMessage.generateOpenMirrorScreenMsg(0, null));
        ScreenPermissionRequestController.getInstance().onPermissionResult(PAD, 0);
        DisplayManagerImpl displays = DisplayManagerImpl.getInstance();
        for (int i = 0; i < 100 && displays.getDisplayMap().get(0) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }

        PackageInfo video = new PackageInfo();
        video.packageName = VIDEO_APP;
        video.applicationInfo = new android.content.pm.ApplicationInfo();
        video.applicationInfo.packageName = VIDEO_APP;
        // Uid 10123 is both the installed app's uid and the client uid set on the playback below,
        // which ties the active player to VIDEO_APP.
        video.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(video);
        AudioManager audio = app.getSystemService(AudioManager.class);
        shadowOf(audio).setIsMusicActive(true);
        shadowOf(audio).setActivePlaybackConfigurationsFor(Collections.singletonList(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()));
        for (AudioPlaybackConfiguration playing : audio.getActivePlaybackConfigurations()) {
            ReflectionHelpers.setField(playing, "mClientUid", 10123);
            ReflectionHelpers.setField(playing, "mPlayerState", 2);
        }
        return app;
    }

    /** A host service's binder interface that records its calls and answers with the given map. */
    @SuppressWarnings("unchecked")
    static <T> T recording(Class<T> type, List<String> calls, java.util.Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Each call is logged by method name; moveTaskToFront also logs its third argument, so
            // a test can check for the value 7.
            calls.add(method.getName() + (method.getName().equals("moveTaskToFront") ? " " + args[2] : ""));
            Class<?> ret = method.getReturnType();
            // Answers come from the map by method name, otherwise a default by return type: a new
            // Binder, 0, 0L, false, an empty list, or null.
            return answers.containsKey(method.getName()) ? answers.get(method.getName())
                    : ret == IBinder.class ? new Binder() : ret == int.class ? 0 : ret == long.class ? 0L
                    : ret == boolean.class ? false : ret == List.class ? new ArrayList<>() : null;
        });
    }

    @Test
    public void screenOffMirrorInBackgroundPausesPlaybackAndResumesAfter() throws Exception {
        Mirror app = openMirrorWhileVideoPlays();
        // its session reports itself paused though its player plays
        List<String> commands = new ArrayList<>();
        // Map.of() gives no answers, so every session call gets the default reply and is only
        // logged.
        ISessionController session = recording(ISessionController.class, commands, java.util.Map.of());
        MediaController controller = new MediaController(app, new MediaSession.Token(10123, session));
        shadowOf(controller).setPackageName(VIDEO_APP);
        // The session reports paused while the playback configuration plays; the pauser must still
        // send pause through this session.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);

        // While the screen is on nothing is paused; with it off the app is paused, then resumed.
        fromPeer(mainMode(true));
        fromPeer(mainMode(false));
        assertFalse(commands.contains("pause"));
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        fromPeer(mainMode(true));
        // With the screen off, going to background sends pause, and play must not come before the
        // mirror returns.
        assertTrue(commands.contains("pause") && !commands.contains("play"));
        fromPeer(mainMode(false));
        assertTrue(commands.contains("play"));

        // Disconnecting the pad and clearing the controllers keep them out of later tests.
        LyraUtils.disconnectDevice(PAD);
        shadowOf(app.getSystemService(MediaSessionManager.class)).clearControllers();
    }

    @Test
    public void playingTopAppWithoutSessionGoesBehindHomeAndComesBack() throws Exception {
        ActivityTaskManager.RootTaskInfo top = new ActivityTaskManager.RootTaskInfo();
        top.taskId = 7;
        top.topActivity = new ComponentName(VIDEO_APP, VIDEO_APP + ".Player");
        top.childTaskIds = new int[]{7};
        top.childTaskNames = new String[]{VIDEO_APP + "/.Player"};
        top.visible = true;
        List<String> tasks = new ArrayList<>();
        // Installed before the app starts; the task service answers getAllRootTaskInfosOnDisplay
        // with the visible VIDEO_APP task 7 and logs every other call.
        HostShadows.TaskList.service = recording(IActivityTaskManager.class, tasks,
                java.util.Map.of("getAllRootTaskInfosOnDisplay", List.of(top)));
        Mirror app = openMirrorWhileVideoPlays();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);

        fromPeer(mainMode(true));
        // Sending the task behind home shows up as a started activity with CATEGORY_HOME.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home != null && home.hasCategory(Intent.CATEGORY_HOME));
        fromPeer(mainMode(false));
        assertTrue(tasks.contains("moveTaskToFront 7"));

        // Clears the static task service so later tests do not get this recording proxy.
        HostShadows.TaskList.service = null;
        LyraUtils.disconnectDevice(PAD);
    }
}
