/*
 * Caches audio system state in one lazily built instance: the current audio mode, the active
 * recording configurations, the Bluetooth SCO audio state and the volume range of stream 3.
 * register() seeds the mode and recording list from AudioManager, then keeps them current through
 * a mode listener, a recording callback and a SCO broadcast receiver; unregister() removes all
 * three. Each SCO change is also forwarded to the ScoStateListener instances added through
 * addListener().
 */
package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioInfoManager {

    public static volatile AudioInfoManager sInstance;

    /**
     * null before register() and after unregister().
     */
    public volatile List recordingConfigs;

    /**
     * The mode listener updates this only on API 31 and later; on older versions, it keeps the
     * value read in register().
     */
    public volatile int mode;

    /**
     * 0 until the first SCO broadcast arrives, and -1 when a broadcast lacks the state extra.
     */
    public volatile int scoAudioState;

    /**
     * Makes repeated register() or unregister() calls no-ops.
     */
    public volatile boolean registered;

    /**
     * Copy-on-write, so listeners can be added or removed while a broadcast is being dispatched.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    public final AudioManager.OnModeChangedListener modeChangedListener;

    public final int minVolume;

    public final int maxVolume;

    public final AudioManager.AudioRecordingCallback recordingCallback;

    public final ScoStateReceiver scoStateReceiver;

    public interface ScoStateListener {
        void onScoStateChanged(int state);
    }

    /**
     * Static accessors used by the inner receiver and callback to reach this instance's fields.
     */
    public static List setRecordingConfigs(AudioInfoManager audioInfoManager, List list) {
        audioInfoManager.recordingConfigs = list;
        return list;
    }

    public static int setScoAudioState(AudioInfoManager audioInfoManager, int state) {
        audioInfoManager.scoAudioState = state;
        return state;
    }

    public static CopyOnWriteArrayList getListeners(AudioInfoManager audioInfoManager) {
        return audioInfoManager.listeners;
    }

    public static int getScoAudioState(AudioInfoManager audioInfoManager) {
        return audioInfoManager.scoAudioState;
    }

    public static AudioInfoManager getInstance() {
        if (sInstance == null) {
            synchronized (AudioInfoManager.class) {
                if (sInstance == null) {
                    sInstance = new AudioInfoManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The volume range is read once, at construction, and never refreshed.
     */
    public AudioInfoManager() {
        AudioManager audioManager = Mirror.getApp().getAudioManager();
        this.maxVolume = audioManager.getStreamMaxVolume(3);
        this.minVolume = audioManager.getStreamMinVolume(3);
        this.modeChangedListener = newMode -> {
            MirrorLogger.info3("AudioInfoManager", "onModeChanged@" + hashCode() + " mode: " + newMode);
            this.mode = newMode;
        };
        this.recordingCallback = new AudioManager.AudioRecordingCallback() {
            @Override
            public void onRecordingConfigChanged(List configs) {
                MirrorLogger.info3("AudioInfoManager", "onRecordingConfigChanged@" + hashCode());
                AudioInfoManager.setRecordingConfigs(AudioInfoManager.this, configs);
            }
        };
        this.scoStateReceiver = new ScoStateReceiver();
    }

    public List getRecordingConfigs() {
        return this.recordingConfigs;
    }

    public int getMode() {
        return this.mode;
    }

    public int getMaxVolume() {
        return this.maxVolume;
    }

    public int getMinVolume() {
        return this.minVolume;
    }

    public int getScoAudioState() {
        return this.scoAudioState;
    }

    public void addListener(ScoStateListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(ScoStateListener listener) {
        this.listeners.remove(listener);
    }

    public void register() {
        if (this.registered) {
            return;
        }
        this.registered = true;
        AudioManager audioManager = Mirror.getApp().getAudioManager();
        // Current values are read before the listeners are attached, so the getters are filled
        // even before the first change event.
        this.mode = audioManager.getMode();
        this.recordingConfigs = audioManager.getActiveRecordingConfigurations();
        // addOnModeChangedListener exists from API 31, so earlier versions get no mode updates.
        if (Build.VERSION.SDK_INT >= 31) {
            audioManager.addOnModeChangedListener(Mirror.getWorkExecutor(), this.modeChangedListener);
        }
        // Recording changes arrive on the main handler, while mode changes arrive on the work
        // executor.
        audioManager.registerAudioRecordingCallback(this.recordingCallback, Mirror.getApp().getMainHandler());
        IntentFilter filter = new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        Mirror.getApp().registerReceiver(this.scoStateReceiver, filter);
    }

    public void unregister() {
        if (!this.registered) {
            return;
        }
        this.registered = false;
        AudioManager audioManager = Mirror.getApp().getAudioManager();
        if (Build.VERSION.SDK_INT >= 31) {
            audioManager.removeOnModeChangedListener(this.modeChangedListener);
        }
        audioManager.unregisterAudioRecordingCallback(this.recordingCallback);
        Mirror.getApp().unregisterReceiver(this.scoStateReceiver);
        // Only the recording list is cleared; mode and SCO state keep their last values.
        this.recordingConfigs = null;
    }

    public class ScoStateReceiver extends BroadcastReceiver {
        public ScoStateReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            // Stores the new state first, then notifies each listener with the stored value.
            AudioInfoManager.setScoAudioState(AudioInfoManager.this, intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1));
            for (ScoStateListener listener : (CopyOnWriteArrayList<ScoStateListener>) AudioInfoManager.getListeners(AudioInfoManager.this)) {
                listener.onScoStateChanged(AudioInfoManager.getScoAudioState(AudioInfoManager.this));
            }
        }
    }
}
