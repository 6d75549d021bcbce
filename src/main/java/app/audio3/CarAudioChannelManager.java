/*
 * Process-wide registry of the car audio channels for one terminal, keyed by channel type.
 * startChannels binds the first terminal it sees, picks a free port for each new channel,
 * registers the channel and calls init. Calls for other terminals are ignored until stopChannels
 * has removed every channel and cleared the binding. AudioChannelMessages from the bound terminal
 * are routed to the matching channel as mute or unmute. The manager also keeps one media relay
 * callback per package and pushes the media channel's relay volume to all of them whenever a
 * callback registers or the volume is set.
 */
package app.audio3;

import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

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

import app.mirror.util.NetworkUtils;
import audio.encode.EncodeProcessor;

public class CarAudioChannelManager {
    public static volatile CarAudioChannelManager instance;

    /**
     * Double-checked locking; instance is volatile so other threads see a fully built object.
     */
    public static CarAudioChannelManager getInstance() {
        if (instance == null) {
            synchronized (CarAudioChannelManager.class) {
                if (instance == null) {
                    instance = new CarAudioChannelManager();
                }
            }
        }
        return instance;
    }

    /**
     * channels maps an Integer channel type to its AbsCarAudioChannel, and mediaRelayCallbacks
     * maps a package name to its RelayCallbackRecord.
     */
    public final ConcurrentMap channels = new ConcurrentHashMap();
    public final Map mediaRelayCallbacks = new ConcurrentHashMap();
    /**
     * The terminal that owns the channels. While it is null, onMessage and notifyVolumeChanged do
     * nothing.
     */
    public volatile Terminal terminal;

    // channel types: 0 media, 1 navigation, 2 notification
    public AbsCarAudioChannel createChannel(int channelType, int port, Terminal terminal) {
        // Unknown types yield null, which startChannels logs and skips.
        switch (channelType) {
            case 0:
                return new CarMediaAudioChannel(port, terminal);
            case 1:
                return new NavigationAudioChannel(port, terminal);
            case 2:
                return new NotificationAudioChannel(port, terminal);
        }
        return null;
    }

    public CarMediaAudioChannel getMediaChannel() {
        // Returns null when no channel of the expected class is registered under type 0; the two
        // getters below do the same for types 1 and 2.
        AbsCarAudioChannel channel = (AbsCarAudioChannel) channels.get(0);
        if (channel instanceof CarMediaAudioChannel) {
            return (CarMediaAudioChannel) channel;
        }
        return null;
    }

    public NavigationAudioChannel getNavigationChannel() {
        AbsCarAudioChannel channel = (AbsCarAudioChannel) channels.get(1);
        if (channel instanceof NavigationAudioChannel) {
            return (NavigationAudioChannel) channel;
        }
        return null;
    }

    public NotificationAudioChannel getNotificationChannel() {
        AbsCarAudioChannel channel = (AbsCarAudioChannel) channels.get(2);
        if (channel instanceof NotificationAudioChannel) {
            return (NotificationAudioChannel) channel;
        }
        return null;
    }

    /**
     * Messages from any terminal other than the bound one, or for a type with no channel, are
     * dropped. Event types other than 3 and 4 are ignored.
     */
    public void onMessage(String terminalId, AudioChannelMessage message) {
        Terminal current = terminal;
        if (current == null || !TextUtils.equals(current.getId(), terminalId)) {
            MirrorLogger.info("CarAudioChannelManager", "onMessage mTerminal = " + current);
            return;
        }
        AbsCarAudioChannel channel = (AbsCarAudioChannel) channels.get(message.channelType);
        if (channel == null) {
            MirrorLogger.info("CarAudioChannelManager", "onMessage can't find target channel: " + message.channelType);
            return;
        }
        MirrorLogger.info("CarAudioChannelManager", "onMessage start targetChannel = " + channel);
        // event type 3: mute, 4: unmute
        switch (message.eventType) {
            case 3:
                channel.onMute();
                break;
            case 4:
                channel.onUnmute();
                break;
        }
    }

    /**
     * Probes at most 100 candidates, stepping by 3. From 1678 it tries 1678, 1681, 1684 and so on,
     * up to 1678 + 99 * 3 = 1975. If every candidate is in use, it falls back to returning
     * startPort itself.
     */
    public final int findAvailablePort(int startPort) {
        int value = startPort;
        int count = 0;
        while (count < 100) {
            if (NetworkUtils.isPortInUse(value)) {
                value += 3;
            } else {
                return value;
            }
            count += 1;
        }
        return startPort;
    }

    /**
     * Matches the source by reference and stops at the first channel that holds it.
     */
    public void setAudioStreamState(MirrorControlAudioSource source, boolean isValid) {
        MirrorLogger.debug("CarAudioChannelManager", "setAudioStreamState channels size: " + channels.size());
        for (AbsCarAudioChannel channel : (Collection<AbsCarAudioChannel>) channels.values()) {
            if (channel.getAudioSource() == source) {
                channel.setAudioStreamState(isValid);
                break;
            }
        }
    }

    /**
     * synchronized so that concurrent starts cannot both bind a terminal or create the same type
     * twice. Only a call made while no terminal is bound sets the terminal; a call for a different
     * terminal returns without changes.
     */
    public synchronized void startChannels(Terminal terminal, int[] channelTypes) {
        MirrorLogger.info("CarAudioChannelManager", "start terminal: " + terminal + ", channels: " + Arrays.toString(channelTypes));
        if (this.terminal == null) {
            this.terminal = terminal;
        } else if (!Objects.equals(terminal, this.terminal)) {
            MirrorLogger.info("CarAudioChannelManager", "terminal = " + terminal + " , mTerminal = " + this.terminal);
            return;
        }

        MirrorLogger.info("CarAudioChannelManager", "start create channels");
        // Each port search begins one above the previous channel's port. For types {0, 1} with
        // free ports, channel 0 gets 1678 and channel 1 gets 1679. If 1678 were busy, channel 0
        // would get 1681 and channel 1 would search from 1682. Types already present do not
        // advance startPort.
        int startPort = 1677;
        for (int channelType : channelTypes) {
            if (channels.containsKey(channelType)) {
                MirrorLogger.info("CarAudioChannelManager", "mChannels.containsKey" + channelType);
            } else {
                startPort += 1;
                startPort = findAvailablePort(startPort);

                MirrorLogger.info("CarAudioChannelManager", "start create channel for type," + channelType);

                AbsCarAudioChannel channel = createChannel(channelType, startPort, this.terminal);
                if (channel == null) {
                    MirrorLogger.warn("CarAudioChannelManager", "not support channel type: " + channelType);
                } else {
                    // The channel is registered before init, so this manager can already reach it
                    // while it starts.
                    channels.put(channelType, channel);
                    channel.init();
                }
            }
        }
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    public void stopChannels(Terminal terminal, int[] channelTypes) {
        MirrorLogger.info("CarAudioChannelManager", "stop terminal: " + terminal + ", channels: " + Arrays.toString(channelTypes));
        if (!Objects.equals(terminal, this.terminal)) {
            MirrorLogger.info("CarAudioChannelManager", "stop Objects.equals return terminal = " + terminal + "mTerminal = " + this.terminal);
            return;
        }
        for (int channelType : channelTypes) {
            AbsCarAudioChannel audioChannel = (AbsCarAudioChannel) channels.remove(channelType);
            if (audioChannel == null) {
                MirrorLogger.info("CarAudioChannelManager", "stop audioChannel == null");
                continue;
            }
            audioChannel.release();
        }
        // Clears every encoder, not only those of the listed types, and does so even when nothing
        // was removed.
        EncodeProcessor.clearEncoders();
        MirrorLogger.info("CarAudioChannelManager", "mChannels size = " + channels.size());
        // The binding is released only when no channel is left, which then lets a different
        // terminal start channels.
        if (channels.isEmpty()) {
            this.terminal = null;
        }
    }

    public boolean hasChannel(int channelType) {
        return channels.containsKey(channelType);
    }

    /**
     * Each callback receives the terminal's id and the percent. A RemoteException from one client
     * is ignored, so the remaining clients still get the update.
     */
    public void notifyVolumeChanged(int percent) {
        Terminal current = terminal;
        if (current == null) {
            return;
        }
        for (RelayCallbackRecord record : (Collection<RelayCallbackRecord>) mediaRelayCallbacks.values()) {
            try {
                record.callback.onMediaEvent(current.getTerminalId(), percent);
            } catch (RemoteException unused) {
            }
        }
    }

    /**
     * One record per package name; a new registration replaces the old one. The new binder is
     * linked before the old one is unlinked. Binder death removes the entry for the package name
     * only while it is still that binder's record.
     */
    public void registerMediaRelayCallback(String packageName, IMediaRelayCallback mCb) {
        MirrorLogger.info("CarAudioChannelManager", "registerMediaRelayCallback " + packageName);

        // The two-argument ConcurrentMap.remove deletes the entry only if it still maps to the
        // record read just before. A registration that lands between the get and the remove
        // therefore survives.
        IBinder.DeathRecipient dr = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                MirrorLogger.info("CarAudioChannelManager", "IMediaRelayCallback death " + packageName);

                Object current = CarAudioChannelManager.this.mediaRelayCallbacks.get(packageName);
                if (current != null && ((RelayCallbackRecord) current).deathRecipient == this) {
                    ((ConcurrentMap) CarAudioChannelManager.this.mediaRelayCallbacks).remove(packageName, current);
                }
            }
        };
        RelayCallbackRecord record = new RelayCallbackRecord(mCb, dr);
        record.linkToDeath();

        RelayCallbackRecord oldRecord = (RelayCallbackRecord) mediaRelayCallbacks.put(packageName, record);
        if (oldRecord != null) {
            oldRecord.unlinkToDeath();
        }
        // notify
        CarMediaAudioChannel channel = getMediaChannel();
        if (channel == null) {
            return;
        }
        // The current relay volume is sent to every registered callback, not only the new one; it
        // is -1 if setRelayVolume never ran. Without a media channel, nothing is sent.
        int percent = channel.getRelayVolume();
        notifyVolumeChanged(percent);
    }

    /**
     * Ignored unless the terminal is the bound one and a media channel exists. The value is stored
     * before listeners are told, so a later registration replays it.
     */
    public void setMediaRelayVolume(Terminal terminal, int percent) {
        if (!Objects.equals(this.terminal, terminal)) {
            MirrorLogger.info("CarAudioChannelManager", "setMediaRelayVolume terminal not equal");
            return;
        }
        CarMediaAudioChannel channel = getMediaChannel();
        if (channel == null) {
            return;
        }
        channel.setRelayVolume(percent);
        notifyVolumeChanged(percent);
    }

    public void unregisterMediaRelayCallback(String packageName, IMediaRelayCallback mCb) {
        MirrorLogger.info("CarAudioChannelManager", "unregisterMediaRelayCallback " + packageName);

        // Removes by package name alone. A record whose binder differs from mCb is still removed
        // and unlinked, and the mismatch is only logged.
        RelayCallbackRecord record = (RelayCallbackRecord) mediaRelayCallbacks.remove(packageName);
        if (record == null) {
            return;
        }
        if (!Objects.equals(record.callback.asBinder(), mCb.asBinder())) {
            MirrorLogger.info("CarAudioChannelManager", "unregisterMediaRelayCallback callback not match");
        }
        record.unlinkToDeath();
    }

    /**
     * Pairs a client callback with the death recipient linked to its binder, so the same recipient
     * can be unlinked later.
     */
    public static class RelayCallbackRecord {
        public IMediaRelayCallback callback;
        public IBinder.DeathRecipient deathRecipient;

        public RelayCallbackRecord(IMediaRelayCallback callback, IBinder.DeathRecipient dr) {
            this.callback = callback;
            deathRecipient = dr;
        }

        public void linkToDeath() {
            // If the binder has already died, linkToDeath throws RemoteException, which is
            // dropped; no death notice will then arrive for this record.
            try {
                callback.asBinder().linkToDeath(deathRecipient, 0);
            } catch (RemoteException unused) {
            }
        }

        public void unlinkToDeath() {
            // Any exception from unlinking is dropped, so replacing or removing a record never
            // fails here.
            try {
                callback.asBinder().unlinkToDeath(deathRecipient, 0);
            } catch (Exception unused) {
            }
        }
    }
}
