/*
 * Wraps one MirrorControlSink session for a remote service id. The constructor configures the sink
 * (audio, refresh rate, colour gamut and jitter buffer options) and resolves the remote terminal.
 * setupConnection stores the screen, port and surface and turns authInfo into key options.
 * startMirror then connects to the remote address, so it must follow setupConnection, because it
 * returns early while the surface is null or the port is 0. Sink callbacks go to a single
 * SinkEventListener and to tracking points. stopMirror asks the remote to destroy the screen,
 * closes the sink on a named task and drops the sink reference, after which the methods that use
 * it do nothing.
 */
package com.xiaomi.mirror.sink;

import android.os.Build;
import android.util.Pair;
import android.view.Surface;

import com.google.protobuf.ByteString;
import com.xiaomi.miplay.report.MirrorMetaInfo;
import com.xiaomi.mirror.MediaMetaInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirrorcontrol.IMirrorCommon;
import com.xiaomi.mirrorcontrol.MirrorControlSink;

import app.mirror.share.RefreshRateObserver;

import appinfo.BytePairUtils;

import java.net.InetAddress;

import miuix.core.util.SystemProperties;

import app.mirror.util.AddressUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.MiplayUtils.MiplayLogger;

import mirror.display.DisplayConfig;
import mirror.display.DisplayManagerImpl;

import encoder.CpuInfoProvider;

import app.message3.LyraUtils;

import tracking2.PointTracker;

public class MirrorSinkController {
    private static final String TAG = "MirrorSinkController";

    public MirrorControlSink mirrorControlSink;
    public final String serviceId;
    public int screenId;
    public int port;
    public Surface surface;
    public DisplayConfig sinkParams;
    public ByteString authInfo;
    public String sourceTag;
    public boolean started;
    public RefreshRateObserver videoCodecController;
    public Terminal remoteDevice;
    /**
     * Records that a lookup was made, not that a terminal was found. startMirror looks up again
     * only while this is false.
     */
    public boolean hasRemoteDevice = false;  // remoteDevice is null may cause crash later

    public MirrorSinkController(String serviceId) {
        this.serviceId = serviceId;
        videoCodecController = new RefreshRateObserver(Mirror.getApp());
        setupSink();
        // The terminal is looked up only when the connection manager exists; otherwise startMirror
        // does it later.
        if (ConnectionManagerImpl.getInstance() != null) {
            hasRemoteDevice = true;
            remoteDevice = ConnectionManagerImpl.getInstance().findTerminalById(serviceId);
        }
    }

    /**
     * Null until setSinkEventListener is called. Each callback checks it, so earlier events reach
     * no listener, though tracking points are still recorded.
     */
    public SinkEventListener sinkEventListener;

    /**
     * Creates a new sink and applies its options before any connection exists. Each option id and
     * value is passed to the sink exactly as written.
     */
    public final void setupSink() {
        MirrorControlSink.SinkCallback sinkCallback = new MirrorControlSink.SinkCallback() {
            @Override
            public void onSinkInfo(int type, long parameter3) {
                MirrorLogger.debug3(TAG, "onSinkInfo " + type + ", more=" + parameter3);
                // kSinkInfoFirstPicDisplay fires the first-frame callback and tracking point, and is
                // still forwarded like every other type.
                if (type == IMirrorCommon.kSinkInfoFirstPicDisplay) {
                    if (sinkEventListener != null) {
                        sinkEventListener.onFirstFrameRendered();
                    }
                    PointTracker.getInstance().finishPoint("首帧渲染");
                }
                if (sinkEventListener != null) {
                    sinkEventListener.onSinkInfo(type, parameter3);
                }
            }

            @Override
            public void onSinkInfo(int type, long parameter2, long parameter3) {
                if (sinkEventListener != null) {
                    sinkEventListener.onSinkInfo(type, parameter2, parameter3);
                }
            }

            @Override
            public void onSinkConnected() {
                if (sinkEventListener != null) {
                    sinkEventListener.onSinkConnected();
                }
                PointTracker.getInstance().moveToStep(32, "RTSP协商完成",
                        true, "");
            }

            @Override
            public void onSinkDisconnected() {
                if (sinkEventListener != null) {
                    sinkEventListener.onSinkDisconnected();
                }
            }

            @Override
            public void onSinkError(int type, int extra) {
                MirrorLogger.debug3(TAG, "onSinkError " + type + ", extra=" + extra);
                PointTracker.getInstance().reportSuccess("miplay错误", " onSinkError " + type + ", extra=" + extra);
            }
        };

        mirrorControlSink = new MirrorControlSink(sinkCallback);

        // Observation starts on the new sink, then the current refresh rate is read and passed as
        // option 37.
        videoCodecController.startObserving(mirrorControlSink);
        mirrorControlSink.setSinkAudioInfo(48000, 16, 2, 3, 192000);
        mirrorControlSink.setLogManager(MiplayLogger.getInstance());
        int refreshRate = videoCodecController.readRefreshRate();
        mirrorControlSink.setMirrorSinkOption(37, refreshRate);
        mirrorControlSink.setMirrorSinkOption(39, 200);

        // gamut is a bit set: bit 0 when P3 decode is allowed and bit 1 when HDR decode is
        // allowed. Both together give 3, which goes out as video option 19.
        int gamut = 0;
        DisplayManagerImpl displayManager = DisplayManagerImpl.getInstance();
        if (displayManager != null) {
            if (displayManager.isP3DecodeAllowed()) {
                gamut = 1;
            }

            // For HDR, the property name passed as option 40 comes from the first matching
            // hardware check of three. A chip matching none gets no property, but still gets the
            // HDR bit.
            if (displayManager.isHdrDecodeAllowed()) {
                String brand = SystemProperties.get("Build.BRAND");
                if ("qcom".equals(Build.HARDWARE)) {
                    mirrorControlSink.setMirrorSinkOption(40, "vendor.qti-ext-coloraspects-force-client.value");
                } else if ("MTK".equals(brand)) {
                    mirrorControlSink.setMirrorSinkOption(40, "vendor.mtk.vdec.color.aspects.force.client.value");
                } else if (CpuInfoProvider.getChipVendor(Mirror.getApp().getApplicationContext()) == 9) {
                    mirrorControlSink.setMirrorSinkOption(40, "vendor.x.ext.force.coloraspects.client.value");
                }
                gamut |= 1 << 1;
            }
        }

        MirrorLogger.debug3(TAG, "getCurRefreshRate:" + refreshRate + " gamut " + gamut);
        mirrorControlSink.setVideoSinkOption(19, gamut);

        // The jitter buffer option is enabled only for services that FusionUtils reports as
        // supporting input.
        if (FusionUtils.isSupportInput(serviceId)) {
            MirrorLogger.debug3(TAG, "set jitter buffer enable");
            mirrorControlSink.setMirrorSinkOption(45, 1);
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * The flag is sent as 1 or 0, and nothing happens once the sink has been dropped.
     */
    public void setMirrorFlag(boolean isMirror) {
        if (mirrorControlSink != null) {
            mirrorControlSink.setMirrorSinkOption(51, isMirror ? 1 : 0);
        }
    }

    public void postStartMirror() {
        // Runs startMirror on the main handler, where updateSurfaceAsync also posts, so starting
        // and surface swaps are ordered.
        Mirror.getApp().getMainHandler().post(this::startMirror);
    }

    public void updateSurfaceAsync(Surface surface) {
        Mirror.getApp().getMainHandler().post(() -> updateMirrorSurface(surface));
    }

    public void releaseVideoCodec() {
        if (mirrorControlSink != null) {
            mirrorControlSink.releaseVideoCodec();
        }
    }

    public void setupConnection(int screenId, int port, Surface surface, DisplayConfig displayConfig, ByteString authInfo) {
        this.screenId = screenId;
        this.port = port;
        this.surface = surface;
        this.sinkParams = displayConfig;
        this.authInfo = authInfo;
        // A null split means no usable key pair, and then no key options are set at all.
        Pair<byte[], byte[]> splitPair = BytePairUtils.splitPair(authInfo);

        if (splitPair != null) {
            MirrorLogger.debug3(TAG, "set auth key");
            // The first half is passed under both option 41 and option 7, and the second half
            // under option 8, each with length 16.
            mirrorControlSink.setMirrorSinkOption(41, splitPair.first, 16);
            mirrorControlSink.setMirrorSinkOption(43, 3);
            mirrorControlSink.setMirrorSinkOption(7, splitPair.first, 16);
            mirrorControlSink.setMirrorSinkOption(8, splitPair.second, 16);
            mirrorControlSink.setMirrorSinkOption(9, 0);

            mirrorControlSink.setMirrorSinkOption(23, 1);
        }
    }

    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    public void setSinkEventListener(SinkEventListener sinkEventListener) {
        this.sinkEventListener = sinkEventListener;
    }

    /**
     * 开启投屏
     */
    public void startMirror() {
        MirrorLogger.debug3(TAG, "startMirror surface = " + surface +
                " , port = " + port);
        // Both a surface and a non-zero port are required. The started flag below makes repeated
        // calls no-ops until stopMirror resets it.
        if (surface == null || port == 0) {
            MirrorLogger.debug3(TAG, "startMirror return.");
            return;
        }

        if (!started) {
            started = true;
        } else {
            return;
        }
        if (!hasRemoteDevice) {
            hasRemoteDevice = true;
            remoteDevice = ConnectionManagerImpl.getInstance().findTerminalById(serviceId);
        }

        Terminal terminal = remoteDevice;
        // The IP comes from the terminal's address, or from LyraUtils by service id when no
        // terminal was found. It stays null if the terminal has no address.
        String remoteIp = null;
        if (terminal == null) {
            remoteIp = LyraUtils.getRemoteIp(serviceId);
        } else {
            InetAddress inetAddress = terminal.getAddress();
            if (inetAddress != null) {
                remoteIp = inetAddress.getHostAddress();
            }
        }
        MirrorLogger.debug3(TAG, "remoteIp=" + AddressUtils.maskAddress(remoteIp));
        // The screen is registered with MirrorController before the sink starts, which makes
        // hasNoScreenIds return false.
        MirrorController.getInstance().addScreenId(screenId);
        MirrorMetaInfo.DeviceType type = DeviceUtils2.isNotPad()
                ? MirrorMetaInfo.DeviceType.PHONE
                : MirrorMetaInfo.DeviceType.PAD;
        MediaMetaInfo metaInfo = MediaMetaInfo.createLocalAudioVideo(
                MirrorMetaInfo.AudioDesc.MIX, MirrorMetaInfo.VideoDesc.SUB, sourceTag,
                type, MirrorMetaInfo.DeviceType.PHONE);
        if (mirrorControlSink != null) {
            // Example: service "abc" with screen 2 gives the uid "abc-2".
            String deviceUid = serviceId + "-" + screenId;
            mirrorControlSink.setMirrorSinkOption(32, deviceUid);
            mirrorControlSink.startMirror(
                    metaInfo, remoteIp,
                    port, DisplayManagerImpl.getInstance().isHevcDecodeAllowed(),
                    surface);
            PointTracker.getInstance().moveToStep(32, "开启miplay",
                    true, "");
        }
    }

    public void stopMirror(int reason) {
        MirrorLogger.debug3(TAG, "stopMirror");

        // With reason 1, or with a negative screen id, the remote is not told and the screen id
        // stays registered.
        if (screenId >= 0 && reason != 1) {
            FusionUtils.sendMessageByP2pWithChannel(ScreenActionMessage.generateDestroyMirrorScreenMsg(screenId), serviceId, false);
            MirrorController.getInstance().removeScreenId(screenId);
        }
        // The sink is captured before the field is nulled, so the background task still closes
        // this instance.
        MirrorControlSink controlSink = mirrorControlSink;
        Mirror.runNamedTask("SinkView-closeMirror", () -> {
            MirrorLogger.debug3(TAG, "controlSink" + controlSink);
            if (controlSink != null) {
                controlSink.closeMirror();
            }
        });
        started = false;
        videoCodecController.stopObserving();

        mirrorControlSink = null;
    }

    /**
     * Does nothing after stopMirror, since the sink reference is then null.
     */
    public void updateMirrorSurface(Surface surface) {
        MirrorLogger.debug3(TAG, "updateMirrorSurface");
        if (mirrorControlSink != null) {
            mirrorControlSink.updateMirrorSurface(surface);
        }
    }

    /**
     * For the first-frame event, onFirstFrameRendered is called before the matching onSinkInfo.
     */
    public interface SinkEventListener {
        void onFirstFrameRendered();

        void onSinkInfo(int type, long parameter3);

        void onSinkInfo(int type, long parameter2, long parameter3);

        void onSinkConnected();

        void onSinkDisconnected();
    }
}
