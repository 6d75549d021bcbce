/*
 * Keeps the audio channels for one terminal at a time, keyed by channel type, and routes terminal
 * messages and media relay callbacks to them. start() binds the first terminal it sees and creates
 * a MediaAudioChannel, NavigationAudioChannel or NotificationAudioChannel on a free port for each
 * new type. Calls for any other terminal are ignored until stop() has removed every channel and
 * cleared the binding. Mute and unmute messages from the bound terminal reach the matching
 * channel, and the media channel's route type is pushed to every registered IMediaRelayCallback,
 * each tracked with a binder death recipient.
 */
package app.audio;

import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import app.mirror.util.NetworkUtils;
import com.xiaomi.mirror.IMediaRelayCallback;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.AudioChannelMessage;
import com.xiaomi.mirrorcontrol.MirrorControlAudioSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AudioChannelManager {

    /**
     * Volatile so that the double-checked lazy creation in getInstance() publishes a fully built
     * instance.
     */
    public static volatile AudioChannelManager sInstance;

    /**
     * Bound terminal; null until start() and again once stop() empties the map.
     */
    public volatile Terminal terminal;
    /**
     * Channel type (0, 1 or 2) mapped to its channel.
     */
    public final ConcurrentMap channels = new ConcurrentHashMap();
    /**
     * Callback key mapped to its holder; a newer registration under the same key replaces the
     * older one.
     */
    public final Map relayCallbacks = new ConcurrentHashMap();

    public static AudioChannelManager getInstance() {
        if (sInstance == null) {
            synchronized (AudioChannelManager.class) {
                if (sInstance == null) {
                    sInstance = new AudioChannelManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * synchronized so concurrent starts cannot create the same channel type twice or pick ports
     * from the same base.
     */
    public synchronized void start(Terminal terminal, int[] channels) {
        MirrorLogger.info3("AudioChannelManager", "start terminal: " + terminal + ", channels: " + Arrays.toString(channels));
        Terminal currentTerminal = this.terminal;
        if (currentTerminal != null) {
            if (!Objects.equals(terminal, currentTerminal)) {
                MirrorLogger.info3("AudioChannelManager", "!Objects.equals" + terminal + "mTerminal = " + this.terminal);
                return;
            }
        } else {
            this.terminal = terminal;
        }
        // Each new channel probes from one past the last port chosen. Example: types {0,1} with
        // every port free get 1678 and 1679; if 1678 is busy, type 0 gets 1681 and type 1 probes
        // from 1682. Types already present do not move the base, but an unsupported type still
        // consumes a port.
        int port = 1677;
        for (int channelType : channels) {
            if (this.channels.containsKey(Integer.valueOf(channelType))) {
                MirrorLogger.info3("AudioChannelManager", "mChannels.containsKey" + channelType);
            } else {
                port = findAvailablePort(port + 1);
                AudioChannel2 channel = createChannel(channelType, port, this.terminal);
                if (channel == null) {
                    MirrorLogger.warn3("AudioChannelManager", "not support channel type: " + channelType);
                } else {
                    // Stored before init(), so the channel is visible through the getters while it
                    // starts.
                    this.channels.put(Integer.valueOf(channelType), channel);
                    channel.init();
                }
            }
        }
    }

    // Probes up to 100 ports in steps of 3; falls back to the given port if all are in use
    public final int findAvailablePort(int port) {
        int candidate = port;
        for (int i = 0; i < 100; i++) {
            if (!NetworkUtils.isPortInUse(candidate)) {
                return candidate;
            }
            candidate += 3;
        }
        // Candidates run from port to port+297; if all are taken, the unchanged starting port is
        // returned.
        return port;
    }

    /**
     * Only the bound terminal's channels are touched. Each is removed from the map before
     * release(), and the binding is dropped once no channel is left, so a different terminal can
     * start.
     */
    public void stop(Terminal terminal, int[] channels) {
        MirrorLogger.info3("AudioChannelManager", "stop terminal: " + terminal + ", channels: " + Arrays.toString(channels));
        if (Objects.equals(terminal, this.terminal)) {
            for (int channelType : channels) {
                AudioChannel2 audioChannel = (AudioChannel2) this.channels.remove(Integer.valueOf(channelType));
                if (audioChannel != null) {
                    audioChannel.release();
                }
            }
            if (this.channels.isEmpty()) {
                this.terminal = null;
            }
        }
    }

    /**
     * The key must match the current terminal's id. Event 3 mutes and event 4 unmutes;
     * every other event is ignored.
     */
    public void onMessage(String key, AudioChannelMessage message) {
        Terminal terminal = this.terminal;
        if (terminal == null || !TextUtils.equals(terminal.getId(), key)) {
            MirrorLogger.info3("AudioChannelManager", " , mTerminal = " + this.terminal);
            return;
        }
        // The int channel type is boxed to match the Integer keys used by start().
        AudioChannel2 targetChannel = (AudioChannel2) this.channels.get(message.channelType);
        if (targetChannel == null) {
            MirrorLogger.info3("AudioChannelManager", "onMessage can't find target channel: " + message.channelType);
            return;
        }
        MirrorLogger.info3("AudioChannelManager", "targetChannel = " + targetChannel);
        int eventType = message.eventType;
        if (eventType != 3) {
            if (eventType == 4) {
                targetChannel.onUnmute();
                return;
            }
            return;
        }
        targetChannel.onMute();
    }

    public boolean hasChannel(int channelType) {
        return this.channels.containsKey(Integer.valueOf(channelType));
    }

    /**
     * Any other type returns null, which start() logs and skips.
     */
    public AudioChannel2 createChannel(int channelType, int port, Terminal terminal) {
        switch (channelType) {
            case 0:
                return new MediaAudioChannel(port, terminal);
            case 1:
                return new NavigationAudioChannel(port, terminal);
            case 2:
                return new NotificationAudioChannel(port, terminal);
            default:
                return null;
        }
    }

    /**
     * These getters return null when the type is absent or holds an unexpected class.
     */
    public MediaAudioChannel getPrimaryChannel() {
        AudioChannel2 audioChannel = (AudioChannel2) this.channels.get(0);
        if (audioChannel instanceof MediaAudioChannel) {
            return (MediaAudioChannel) audioChannel;
        }
        return null;
    }

    public NavigationAudioChannel getSecondaryChannel() {
        AudioChannel2 audioChannel = (AudioChannel2) this.channels.get(1);
        if (audioChannel instanceof NavigationAudioChannel) {
            return (NavigationAudioChannel) audioChannel;
        }
        return null;
    }

    public NotificationAudioChannel getTertiaryChannel() {
        AudioChannel2 audioChannel = (AudioChannel2) this.channels.get(2);
        if (audioChannel instanceof NotificationAudioChannel) {
            return (NotificationAudioChannel) audioChannel;
        }
        return null;
    }

    public Terminal getTerminal() {
        return this.terminal;
    }

    /**
     * Matches by identity against each channel's current source; the first match handles the call,
     * and no match does nothing. The channel itself moves the work to the main thread.
     */
    public void setAudioStreamState(MirrorControlAudioSource source, boolean isValid) {
        MirrorLogger.debug3("AudioChannelManager", "setAudioStreamState channels size: " + this.channels.size());
        for (AudioChannel2 audioChannel : (Collection<AudioChannel2>) this.channels.values()) {
            if (audioChannel.getAudioSource() == source) {
                audioChannel.setAudioStreamState(isValid);
                return;
            }
        }
    }

    /**
     * Returns false when there is no media channel.
     */
    public boolean isPrimaryActive() {
        MediaAudioChannel audioChannel = getPrimaryChannel();
        if (audioChannel == null) {
            return false;
        }
        return audioChannel.isBluetoothActive();
    }

    /**
     * Ignored for any terminal but the bound one; without a media channel, the route type is
     * neither stored nor dispatched.
     */
    public void setMediaRelayVolume(Terminal terminal, int type) {
        if (!Objects.equals(this.terminal, terminal)) {
            MirrorLogger.info3("AudioChannelManager", "setMediaRelayVolume terminal not equal");
            return;
        }
        MediaAudioChannel audioChannel = getPrimaryChannel();
        if (audioChannel == null) {
            return;
        }
        audioChannel.setRouteType(type);
        dispatchVolume(type);
    }

    /**
     * The death recipient is set before linkToDeath() because the holder links whatever the field
     * holds at that moment. On death, it removes the key only if the key still maps to this
     * holder, so a newer registration under the same key survives. A replaced holder is unlinked,
     * and the media channel's current route type is then sent to every registered callback, not
     * just the new one.
     */
    public void registerMediaRelayCallback(final String key, IMediaRelayCallback callback) {
        MirrorLogger.info3("AudioChannelManager", "registerMediaRelayCallback " + key);
        RelayCallbackHolder holder = new RelayCallbackHolder(callback, null);
        holder.deathRecipient = () -> {
            MirrorLogger.info3("AudioChannelManager", "IMediaRelayCallback death " + key);
            this.relayCallbacks.remove(key, holder);
        };
        holder.linkToDeath();
        RelayCallbackHolder oldHolder = (RelayCallbackHolder) this.relayCallbacks.put(key, holder);
        if (oldHolder != null) {
            oldHolder.unlinkToDeath();
        }
        MediaAudioChannel audioChannel = getPrimaryChannel();
        if (audioChannel == null) {
            return;
        }
        int volume = audioChannel.getRouteType();
        dispatchVolume(volume);
    }

    /**
     * Nothing is sent while no terminal is bound; a RemoteException from one callback is ignored,
     * so the rest are still called.
     */
    public void dispatchVolume(int type) {
        Terminal terminal = this.terminal;
        if (terminal == null) {
            return;
        }
        for (RelayCallbackHolder holder : (Collection<RelayCallbackHolder>) this.relayCallbacks.values()) {
            try {
                holder.callback.onMediaEvent(terminal.getTerminalId(), type);
            } catch (RemoteException e2) {
            }
        }
    }

    /**
     * The key is removed even when the binders differ; the mismatch is only logged.
     */
    public void unregisterMediaRelayCallback(String key, IMediaRelayCallback callback) {
        MirrorLogger.info3("AudioChannelManager", "unregisterMediaRelayCallback " + key);
        RelayCallbackHolder holder = (RelayCallbackHolder) this.relayCallbacks.remove(key);
        if (holder == null) {
            return;
        }
        if (!Objects.equals(holder.callback.asBinder(), callback.asBinder())) {
            MirrorLogger.info3("AudioChannelManager", "unregisterMediaRelayCallback callback not match");
        }
        holder.unlinkToDeath();
    }

    /**
     * Pairs a callback with the recipient linked to its binder.
     */
    public static class RelayCallbackHolder {

        public IMediaRelayCallback callback;
        public IBinder.DeathRecipient deathRecipient;

        public RelayCallbackHolder(IMediaRelayCallback callback, IBinder.DeathRecipient deathRecipient) {
            this.callback = callback;
            this.deathRecipient = deathRecipient;
        }

        /**
         * A RemoteException here is ignored, so the holder is still stored even if linking failed.
         */
        public void linkToDeath() {
            try {
                this.callback.asBinder().linkToDeath(this.deathRecipient, 0);
            } catch (RemoteException e) {
            }
        }

        /**
         * Any exception is swallowed, so unlinking a recipient that is not linked never reaches
         * the caller.
         */
        public void unlinkToDeath() {
            try {
                this.callback.asBinder().unlinkToDeath(this.deathRecipient, 0);
            } catch (Exception e) {
            }
        }
    }
}
