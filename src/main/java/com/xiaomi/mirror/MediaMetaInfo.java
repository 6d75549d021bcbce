/*
 * Builds the meta record that describes one mirror media session, copying values from a builder
 * into the inherited MirrorMetaInfo fields. Each factory method picks one of three builders, sets
 * the media descriptions with the chained with* calls, and calls build. build first runs the
 * builder's fillInfo, which fills in app version, device model, device id and network type, and
 * then hands the builder to the private constructor. The builders differ only in where that peer
 * information comes from: a device id the caller passes in, the display manager's remote terminal,
 * or the connected Lyra device. The media type then decides which descriptions the record keeps.
 */
package com.xiaomi.mirror;

import android.text.TextUtils;

import com.xiaomi.miplay.report.MirrorMetaInfo;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;

import mirror.display.DisplayManagerImpl;

import app.report.MiReportUtils;

import car.CarAdapter;

import app.lyra3.LyraManager;

import app.dragdrop.DragDropCapabilitiesManager;

public class MediaMetaInfo extends MirrorMetaInfo {
    /**
     * Holds the values for one record. Subclasses fill the peer fields in fillInfo, and each with*
     * method returns this same builder so the calls can be chained.
     */
    public abstract static class MetaInfoBuilder {
        /**
         * Fixed for every record; nothing assigns it after construction.
         */
        public final AppType appType = AppType.MIUI_PLUS;
        public final MediaType mediaType;
        public final DeviceType localDeviceType;
        public final DeviceType peerDeviceType;
        public AudioDesc audioDesc;
        public VideoDesc videoDesc;
        public String videoDescPackage;
        /**
         * netType, appVersion, deviceModel and deviceId are set by fillInfo, not by the caller;
         * only PeerBuilder presets deviceId in its constructor.
         */
        public NetType netType;
        public String appVersion;
        public String deviceModel;
        public String deviceId;

        public MetaInfoBuilder(
                MediaType mediaType,
                DeviceType localDeviceType,
                DeviceType peerDeviceType) {
            this.mediaType = mediaType;
            this.localDeviceType = localDeviceType;
            this.peerDeviceType = peerDeviceType;
        }

        /**
         * These static readers are what the MediaMetaInfo constructor uses to take the builder's
         * values.
         */
        public static AppType getAppType(MetaInfoBuilder builder) {
            return builder.appType;
        }

        public static MediaType getMediaType(MetaInfoBuilder builder) {
            return builder.mediaType;
        }

        public static AudioDesc getAudioDesc(MetaInfoBuilder builder) {
            return builder.audioDesc;
        }

        public static VideoDesc getVideoDesc(MetaInfoBuilder builder) {
            return builder.videoDesc;
        }

        public static String getVideoDescPackage(MetaInfoBuilder builder) {
            return builder.videoDescPackage;
        }

        public static DeviceType getPeerDeviceType(MetaInfoBuilder builder) {
            return builder.peerDeviceType;
        }

        public static DeviceType getLocalDeviceType(MetaInfoBuilder builder) {
            return builder.localDeviceType;
        }

        /**
         * Called by build immediately before construction, so any field it assigns replaces a
         * value set earlier on the builder.
         */
        public abstract void fillInfo();

        public MediaMetaInfo build() {
            // Must run before construction, because the constructor copies the peer fields that
            // fillInfo fills; skipped, they would stay null.
            fillInfo();
            return new MediaMetaInfo(this);
        }

        public MetaInfoBuilder withAudioDesc(AudioDesc audioDesc) {
            this.audioDesc = audioDesc;
            return this;
        }

        public MetaInfoBuilder withVideoDesc(VideoDesc videoDesc) {
            this.videoDesc = videoDesc;
            return this;
        }

        public MetaInfoBuilder withVideoDescPackage(String videoDescPackage) {
            this.videoDescPackage = videoDescPackage;
            return this;
        }
    }

    public static class PeerBuilder extends MetaInfoBuilder {

        /**
         * The caller's peer device id is stored as deviceId, and fillInfo looks up its market
         * name.
         */
        public PeerBuilder(MediaType mediaType,
                    DeviceType localDeviceType,
                    DeviceType peerDeviceType,
                    String peerDeviceId) {
            super(mediaType, localDeviceType, peerDeviceType);
            this.deviceId = peerDeviceId;
        }

        @Override
        public void fillInfo() {
            // A missing market name becomes an empty model. For this builder the app version is
            // always empty and the network is always WLAN.
            String deviceName = FusionUtils.getMarketName(deviceId);
            appVersion = "";
            deviceModel = TextUtils.isEmpty(deviceName) ? "" : deviceName;
            this.netType = NetType.WLAN;
        }
    }

    public static class LocalBuilder extends MetaInfoBuilder {

        public LocalBuilder(MediaType mediaType,
                     DeviceType localDeviceType,
                     DeviceType peerDeviceType) {
            super(mediaType, localDeviceType, peerDeviceType);
        }

        @Override
        public void fillInfo() {
            // The peer is the display manager's current remote terminal. Its id also selects the
            // mirror version that is reported as appVersion.
            String terminalId = DisplayManagerImpl.getInstance().getRemoteTerminalId();
            String localDeviceName = FusionUtils.getMarketName(terminalId);
            appVersion = String.valueOf(DragDropCapabilitiesManager.getInstance().getMirrorVersion(terminalId));
            deviceModel = TextUtils.isEmpty(localDeviceName) ? "" : localDeviceName;
            deviceId = TextUtils.isEmpty(terminalId) ? "" : terminalId;
            // Maps the reported network method: "p2p" gives P2P, "wlan" gives WLAN, and any other
            // string gives NONE.
            String reportValue = MiReportUtils.getNetMethod();
            if (reportValue.equals("p2p")) {
                netType = NetType.P2P;
            } else if (reportValue.equals("wlan")) {
                netType = NetType.WLAN;
            } else {
                netType = NetType.NONE;
            }
        }
    }

    public static class RemoteBuilder extends MetaInfoBuilder {

        public RemoteBuilder(MediaType mediaType,
                      DeviceType localDeviceType,
                      DeviceType peerDeviceType) {
            super(mediaType, localDeviceType, peerDeviceType);
        }

        @Override
        public void fillInfo() {
            // When no Lyra device is connected nothing is filled, so appVersion, deviceModel,
            // deviceId and netType keep their null defaults in the record.
            if (CarAdapter.isLyraConnected()) {
                String lyraId = LyraManager.getInstance().getConnectedDevice().getId();
                String lyraName = FusionUtils.getMarketName(lyraId);
                appVersion = String.valueOf(DragDropCapabilitiesManager.getInstance().getMirrorVersion(lyraId));
                deviceModel = TextUtils.isEmpty(lyraName) ? "" : lyraName;
                deviceId = TextUtils.isEmpty(lyraId) ? "" : lyraId;
                // The network type follows the local device form: P2P when isNotPad holds,
                // otherwise WLAN when isPad holds, otherwise NONE.
                if (DeviceUtils2.isNotPad()) {
                    netType = NetType.P2P;
                } else if (DeviceUtils2.isPad()) {
                    netType = NetType.WLAN;
                } else {
                    netType = NetType.NONE;
                }
            }
        }
    }

    /**
     * Copies only the descriptions the media type needs. AUDIO keeps the audio one, VIDEO the
     * video one, AUDIO_VIDEO both, and any other type neither, even when the builder holds them.
     */
    private MediaMetaInfo(MetaInfoBuilder builder) {
        app_type_ = MetaInfoBuilder.getAppType(builder);
        media_type_ = MetaInfoBuilder.getMediaType(builder);
        switch (media_type_) {
            case AUDIO:
                audio_desc_ = MetaInfoBuilder.getAudioDesc(builder);
                break;
            case VIDEO:
                video_desc_ = MetaInfoBuilder.getVideoDesc(builder);
                break;
            case AUDIO_VIDEO:
                audio_desc_ = MetaInfoBuilder.getAudioDesc(builder);
                video_desc_ = MetaInfoBuilder.getVideoDesc(builder);
                break;
            default:
                break;
        }

        net_type_ = builder.netType;
        // Copied whatever the media type. An audio-only record therefore carries a null package,
        // because neither audio factory sets one.
        video_desc_package_ = MetaInfoBuilder.getVideoDescPackage(builder);
        // Always NO for records built here.
        is_mcc_ = MCCType.NO;
        // These peer values come from fillInfo, or, for deviceId in PeerBuilder, from the
        // constructor.
        peer_app_ver_ = builder.appVersion;
        peer_device_id_ = builder.deviceId;
        peer_device_model_ = builder.deviceModel;
        peer_device_type_ = MetaInfoBuilder.getPeerDeviceType(builder);
        local_device_type_ = MetaInfoBuilder.getLocalDeviceType(builder);
    }

    /**
     * The only factory that takes an explicit peer id. The others take the peer from the display
     * manager (the Local factories) or from the Lyra connection (createAudio and createVideo).
     */
    public static MediaMetaInfo createAudioVideo(
            AudioDesc audioDesc,
            VideoDesc videoDesc,
            String videoDescPackage,
            DeviceType localDeviceType,
            DeviceType peerDeviceType,
            String peerDeviceId) {
        return new PeerBuilder(
                MediaType.AUDIO_VIDEO,
                localDeviceType,
                peerDeviceType,
                peerDeviceId)
                .withVideoDesc(videoDesc)
                .withAudioDesc(audioDesc)
                .withVideoDescPackage(videoDescPackage)
                .build();
    }

    /**
     * Audio-only record with the Lyra device as peer; the peer fields stay null when no Lyra
     * device is connected.
     */
    public static MediaMetaInfo createAudio(
            AudioDesc audioDesc,
            DeviceType localDeviceType,
            DeviceType remoteDeviceType) {
        return new RemoteBuilder(MediaType.AUDIO,
                localDeviceType,
                remoteDeviceType)
                .withAudioDesc(audioDesc)
                .build();
    }

    /**
     * Video-only record with the Lyra device as peer. The package is kept alongside the video
     * description.
     */
    public static MediaMetaInfo createVideo(
            VideoDesc videoDesc,
            String videoDescPackage,
            DeviceType localDeviceType,
            DeviceType remoteDeviceType) {
        return new RemoteBuilder(MediaType.VIDEO,
                localDeviceType,
                remoteDeviceType)
                .withVideoDesc(videoDesc)
                .withVideoDescPackage(videoDescPackage)
                .build();
    }

    /**
     * Audio-only record whose peer is the display manager's remote terminal; the network type
     * comes from the reported net method.
     */
    public static MediaMetaInfo createLocalAudio(
            AudioDesc audioDesc,
            DeviceType localDeviceType,
            DeviceType remoteDeviceType) {
        return new LocalBuilder(MediaType.AUDIO,
                localDeviceType,
                remoteDeviceType)
                .withAudioDesc(audioDesc)
                .build();
    }

    /**
     * Audio and video record with the display manager's remote terminal as peer; both descriptions
     * are kept.
     */
    public static MediaMetaInfo createLocalAudioVideo(
            AudioDesc audioDesc,
            VideoDesc videoDesc,
            String videoDescPackage,
            DeviceType localDeviceType,
            DeviceType remoteDeviceType) {
        return new LocalBuilder(MediaType.AUDIO_VIDEO,
                localDeviceType,
                remoteDeviceType)
                .withVideoDesc(videoDesc)
                .withAudioDesc(audioDesc)
                .withVideoDescPackage(videoDescPackage)
                .build();
    }
}
