/*
 * Static audio helpers for the mirroring app. They route an AudioTrack to the telephony output
 * during a call, and recycle bitmaps held in media metadata bundles. They also map audio type
 * codes to report descriptors, and decide whether any playback configuration is active media,
 * either anywhere or only away from the default display. The rest detect VoIP by mode or by a
 * recording client flagged in cloud config, mute the microphone, and set clamped stream volume.
 * Most methods get the AudioManager from Mirror.getApp() and read mode, volume limits and
 * recordings from the AudioInfoManager singleton.
 */
package com.xiaomi.mirror.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTrack;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.xiaomi.miplay.report.MirrorMetaInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;

import app.audio.PlaybackConfigWrapper;
import app.audio.NavigationAudioChannel;
import app.audio3.NotificationAudioChannel;
import app.audio.AudioInfoManager;

import java.lang.reflect.Field;
import java.util.List;

import miui.util.FeatureParser;

import app.mirror.util.ReflectionUtils;

import mirror.display.DisplayHelper;

import car.config.CarCloudConfig;

@Keep
public class AudioUtils {
    public static final String TAG = "AudioUtils";

    /**
     * Evaluated once at class load; it picks the parameter string format that setMicrophoneMute
     * sends.
     */
    public static final boolean IS_MTK = "mediatek".equals(FeatureParser.getString("vendor"));
    /**
     * Raw mode value that isVoipMode accepts as VoIP, in addition to MODE_IN_COMMUNICATION.
     */
    private static final int AUDIO_MODE_COMMUNICATION_REDIRECT = 6;

    /** Value of AudioPlaybackConfiguration's hidden started player state. */
    private static final int PLAYER_STATE_STARTED = 2;

    @Keep
    public static void changeDevice(AudioTrack audioTrack) {
        // The route changes only while the local terminal reports a call; otherwise the track's
        // preference is left alone. If no telephony output exists, null is passed, which clears
        // any preferred device and restores default routing.
        if(ConnectionManagerImpl.getInstance().getLocalTerminal().isInCall()) {
            audioTrack.setPreferredDevice(getTelephonyDevice());
        }
    }

    /**
     * Recycles every Bitmap value and then empties the bundle; a null bundle is a no-op. Those
     * bitmaps become unusable, so callers must not keep references to them.
     */
    public static void freeBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        for (String key : bundle.keySet()) {
            Object object = bundle.get(key);
            if (object instanceof Bitmap) {
                ((Bitmap) object).recycle();
            }
        }
        bundle.clear();
    }

    /**
     * Errors are swallowed; the icon is recycled first, so a failure there skips freeing the
     * extras.
     */
    public static void freeMediaDescription(MediaDescription mediaDescription) {
        try {
            mediaDescription.getIconBitmap().recycle();
            freeBundle(mediaDescription.getExtras());
        } catch (Throwable ignore) {
        }
    }

    /**
     * Reflective handle to MediaMetadata's private mBundle field, looked up lazily on first use
     * and then reused.
     */
    private static Field sMediaMetadata_mBundle;
    /**
     * Frees the bitmaps in the metadata's internal bundle through reflection; if reflection fails,
     * that bundle is left untouched. When needFreeMediaDescription is true, the description's icon
     * and extras are also freed, even after a reflection failure.
     */
    @SuppressLint("SoonBlockedPrivateApi")
    public static void freeMediaMetadata(MediaMetadata mediaMetadata, boolean needFreeMediaDescription) {
        try {
            if (sMediaMetadata_mBundle == null) {
                sMediaMetadata_mBundle = MediaMetadata.class.getDeclaredField("mBundle");
                sMediaMetadata_mBundle.setAccessible(true);
            }
            Bundle mediaMetadataBundle = (Bundle) sMediaMetadata_mBundle.get(mediaMetadata);
            freeBundle(mediaMetadataBundle);
        } catch (Throwable ignore) {
        }
        if (needFreeMediaDescription) {
            freeMediaDescription(mediaMetadata.getDescription());
        }
    }

    /**
     * Maps 0 to MEDIA, 1 to NAVIGATION and 2 to NOTIFICATION; any other code, such as -1 or 3,
     * gives NONE.
     */
    public static MirrorMetaInfo.AudioDesc getAudioDesc(int audioType) {
        switch (audioType) {
            case 0:
                return MirrorMetaInfo.AudioDesc.MEDIA;
            case 1:
                return MirrorMetaInfo.AudioDesc.NAVIGATION;
            case 2:
                return MirrorMetaInfo.AudioDesc.NOTIFICATION;
        }
        return MirrorMetaInfo.AudioDesc.NONE;
    }

    /**
     * Builds a new description whose icon is an immutable copy, so it stays usable after
     * freeMediaMetadata recycles the original. A null or already recycled icon is passed through
     * as is. Extras are not carried over.
     */
    public static MediaDescription getMediaDescriptionFree(MediaMetadata mediaMetadata) {
        MediaDescription originMediaDescription = mediaMetadata.getDescription();
        Bitmap iconBitmap = originMediaDescription.getIconBitmap();
        if (iconBitmap != null && !iconBitmap.isRecycled()) {
            iconBitmap = iconBitmap.copy(iconBitmap.getConfig(), false);
        }
        return new MediaDescription.Builder()
                .setDescription(originMediaDescription.getDescription())
                .setMediaId(originMediaDescription.getMediaId())
                .setMediaUri(originMediaDescription.getMediaUri())
                .setSubtitle(originMediaDescription.getSubtitle())
                .setTitle(originMediaDescription.getTitle())
                .setIconBitmap(iconBitmap)
                .setIconUri(originMediaDescription.getIconUri())
                .build();
    }

    /**
     * Returns the first output device of type TYPE_TELEPHONY, or null if there is none.
     */
    private static AudioDeviceInfo getTelephonyDevice() {
        AudioManager audioManager = Mirror.getApp().getAudioManager();
        AudioDeviceInfo audioDeviceInfo = null;
        AudioDeviceInfo[] audioDeviceInfoArray = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        for (AudioDeviceInfo info : audioDeviceInfoArray) {
            if(info.getType() == AudioDeviceInfo.TYPE_TELEPHONY) {
                audioDeviceInfo = info;
                break;
            }
        }

        return audioDeviceInfo;
    }

    /**
     * True only when both MODIFY_AUDIO_ROUTING and MANAGE_MEDIA_PROJECTION are granted.
     */
    public static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.MODIFY_AUDIO_ROUTING")
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context,
                "android.permission.MANAGE_MEDIA_PROJECTION")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Filters in order: notification usage, then navigation package, then media usage, then
     * started state. For example, USAGE_MEDIA from a non-navigation app in state 2 gives true, and
     * the same player paused gives false.
     */
    public static boolean isActiveMediaPlayback(PlaybackConfigWrapper conf) {
        int usage = conf.getUsage();
        if (NotificationAudioChannel.isNotificationUsage(usage)) {
            return false;
        }
        if(NavigationAudioChannel.isNavigationPackage(conf.getPackageName(), usage)) {
            return false;
        }
        if (!isMediaUsage(usage)) {
            return false;
        }
        return conf.getState() == PLAYER_STATE_STARTED;
    }

    public static boolean isActiveMediaPlaybackInSub(PlaybackConfigWrapper conf) {
        int usage = conf.getUsage();
        if (NotificationAudioChannel.isNotificationUsage(usage)) {
            return false;
        }
        if(NavigationAudioChannel.isNavigationPackage(conf.getPackageName(), usage)) {
            return false;
        }
        if (!isMediaUsage(usage)) {
            return false;
        }
        // Only in this variant: a package present on the default display is excluded, so only
        // playback from apps shown on other displays counts.
        if (DisplayHelper.isExistInDisplay(conf.getPackageName(), Display.DEFAULT_DISPLAY)) {
            return false;
        }
        return conf.getState() == PLAYER_STATE_STARTED;
    }

    /**
     * Wraps each configuration and stops at the first active one; a null or empty list gives
     * false.
     */
    public static boolean isMediaActive(List<AudioPlaybackConfiguration> configs) {
        if (configs == null) {
            return false;
        }
        return configs.stream().map(PlaybackConfigWrapper::new).anyMatch(AudioUtils::isActiveMediaPlayback);
    }

    /**
     * Same as isMediaActive, but it uses the check that skips apps on the default display.
     */
    public static boolean isMediaActiveInSub(List<AudioPlaybackConfiguration> configs) {
        if (configs == null) {
            return false;
        }
        return configs.stream().map(PlaybackConfigWrapper::new).anyMatch(AudioUtils::isActiveMediaPlaybackInSub);
    }

    /**
     * USAGE_UNKNOWN (0) is included, so untagged players count as media. Navigation guidance and
     * ringtone usages also pass here; the callers exclude navigation packages and notification
     * usages before this check.
     */
    public static boolean isMediaUsage(int usage) {
        return usage == AudioAttributes.USAGE_MEDIA
                || usage == AudioAttributes.USAGE_UNKNOWN
                || usage == AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING
                || usage == AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                || usage == AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE
                || usage == AudioAttributes.USAGE_GAME
                || usage == AudioAttributes.USAGE_ASSISTANT;
    }

    /**
     * The mode is read from AudioInfoManager rather than AudioManager and is logged on every call.
     */
    public static boolean isVoipMode() {
        int mode = AudioInfoManager.getInstance().getMode();
        MirrorLogger.info3(TAG, "isVoipMode mode: " + mode);
        return mode == AudioManager.MODE_IN_COMMUNICATION || mode == AUDIO_MODE_COMMUNICATION_REDIRECT;
    }

    /**
     * Gets each recording client's package name through reflection, skips null names, and returns
     * true at the first package that CarCloudConfig marks as special.
     */
    public static boolean isVoipRecording() {
        boolean result = false;
        List<AudioRecordingConfiguration> recordingList = AudioInfoManager.getInstance().getRecordingConfigs();
        for (AudioRecordingConfiguration info : recordingList) {
            String clientPackageName = (String) ReflectionUtils.invokeMethod(info,
                    String.class,
                    "getClientPackageName", new Class[0]);
            if (clientPackageName != null) {
                if (CarCloudConfig.getInstance().isSpecialApp(clientPackageName)) {
                    result = true;
                    break;
                }
            }
        }
        MirrorLogger.info3(TAG, "isVoipRecording: " + result);
        return result;
    }

    /**
     * Mutes through AudioManager and also sends a vendor parameter string, so the mute applies to
     * call audio paths as well.
     */
    public static void setMicrophoneMute(boolean mute) {
        AudioManager audioManager = Mirror.getApp().getAudioManager();
        audioManager.setMicrophoneMute(mute);

        // For mute=true on MTK this gives "Set_SpeechCall_UL_Mute=1;Set_SpeechCall_DL_Mute=1;".
        // Elsewhere it gives "incall_music_mute=true;".
        String keyValuePairs = IS_MTK ? ("Set_SpeechCall_UL_Mute=" + (mute ? 1 : 0) + ";Set_SpeechCall_DL_Mute=" +
                (mute ? 1 : 0) + ";") : ("incall_music_mute=" + mute + ";");
        MirrorLogger.info3(TAG, "keyValuePairs=" + keyValuePairs);
        if (!TextUtils.isEmpty(keyValuePairs)) {
            audioManager.setParameters(keyValuePairs);
        }
    }

    /**
     * Clamps index into the range from AudioInfoManager before setting it. For example, with max
     * 15 an index of 20 becomes 15, and with min 0 an index of -2 becomes 0. The limits are the
     * same for every streamType. Errors are logged and not thrown.
     */
    public static void setStreamVolume(int streamType, int index) {
        AudioManager audioManager = Mirror.getApp().getAudioManager();
        int max = AudioInfoManager.getInstance().getMaxVolume();
        int min = AudioInfoManager.getInstance().getMinVolume();
        try {
            if (index > max) {
                MirrorLogger.warn3(TAG, "cannot set a volume value that exceeds the max, set max instead");
                index = max;
            } else if (index < min) {
                MirrorLogger.warn3(TAG, "cannot set a volume value that exceeds the min, set min instead");
                index = min;
            }
            audioManager.setStreamVolume(streamType, index, AudioManager.FLAG_SHOW_UI);
        } catch (Throwable t) {
            MirrorLogger.error2(TAG, "error occurred while setting stream volume: ", t);
        }
    }

}
