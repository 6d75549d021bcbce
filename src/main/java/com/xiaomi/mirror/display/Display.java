/*
 * Mirrors or extends one screen to a remote terminal. It creates an Android virtual display and a
 * MirrorControlSource session that talks to the peer. Once the peer asks for capture, it builds a
 * ScreenHardEncoder that encodes that virtual display. The lifecycle runs through the STATE_*
 * values: open or reopen, then close, then destroy, and every change made through setState is
 * reported to the Listener. A rotation watcher and a delayed check re-run onConfigurationChanged
 * to resize the config and the encoder. Foreground-app audio routing goes through the audio
 * manager's routecast updater, always posted to the main handler.
 */
package com.xiaomi.mirror.display;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaFormat;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.IRotationWatcher;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.audio.AudioManager;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.encode.ScreenHardEncoder;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.SystemUtils;
import com.xiaomi.mirrorcontrol.MirrorControlSource;

public class Display implements IDisplay {
    public static final float DISPLAY_2K_SIZE_RATIO = 1.6F;
    public static final String TAG = "Display";
    /**
     * Bit 1 << 10 (1024), OR-ed into the virtual display flags by createVirtualDisplay only when
     * SystemUtils.IS_T is set.
     */
    public static final int VIRTUAL_DISPLAY_FLAG_TRUSTED = 1 << 10;

    /**
     * Starts as AVC and is replaced by the peer through onInitMimeType; it picks the bitrate table
     * in computeBitrate and is handed to the encoder, so it only matters if it arrives before
     * onStartCapture.
     */
    public String mMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Set from DISPLAY_INFO_MATCH_VIDEO_GAMUT; when true, onStartCapture sends 1 through
     * notifySurfaceFlinger and releaseDisplay later sends 0.
     */
    public boolean mUseGamutP3 = false;

    /**
     * Codes compared against the what argument of the two onDisplayInfo callbacks in open.
     */
    public static final int DISPLAY_INFO_ADPTIVE_BITRATE = 100012;
    public static final int DISPLAY_INFO_ADPTIVE_FPS = 100013;
    public static final int DISPLAY_INFO_ADPTIVE_BITRATE_FPS = 100014;
    public static final int DISPLAY_INFO_TRANS_ISMPT = 100015;
    public static final int DISPLAY_INFO_MATCH_VIDEO_GAMUT = 100017;

    /**
     * Uid whose audio is currently routed here; 0 means none. It is only read and written inside
     * main-handler posts.
     */
    public int mForegroundUid;
    public ScreenHardEncoder mScreenEncoder;
    public VirtualDisplay mVirtualDisplay;
    public final Listener mListener;
    public int mScreenId;
    public DisplayConfig mConfig;
    /**
     * Holds one of the STATE_* values; every change goes through setState except the failure path
     * in open.
     */
    public int mState = 0;
    public MirrorControlSource mMirrorSourceControl;
    public Terminal mTerminal;
    public int mPort;

    /**
     * INIT until startMirror succeeds, READY until the peer starts capture, OPEN while encoding,
     * CLOSE after close (the only state reopen accepts), DESTROY for good; isDisable treats INIT
     * and DESTROY alike.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_OPEN = 2;
    public static final int STATE_CLOSE = 3;
    public static final int STATE_DESTROY = 4;

    /**
     * -1 means no app run is being timed; set when the display becomes ready or is reopened, and
     * passed to TaskStackManager in releaseDisplay before being reset.
     */
    public long mStartRunAppTime = -1;

    /**
     * When the peer reports 1 here, onStartCapture keeps the peer's bitrate instead of the local
     * computeBitrate table.
     */
    public boolean mIsMpt = false;

    /**
     * Audio defaults used by onStartCapture for setAudioEncodeConfig until onNotifyAudioInfo
     * overwrites them.
     */
    public int mAudioSamplerate = 48000;
    public int mAudioChannels = 2;
    public int mAudioBitspersample = 16;
    public int mAudioEnctype = 1;
    public int mAudioEncbitrate = 192000;
    /**
     * Low-resolution flag as seen at the end of the last onConfigurationChanged, kept so the next
     * call can tell a switch into or out of low-resolution mode.
     */
    public boolean mIsLowResolution = false;
    /**
     * Short edge, in pixels, of a mirror display in low-resolution mode; the long edge is scaled
     * to keep the aspect ratio.
     */
    public static final int DISPLAY_LOW_POWER_WIDTH = 720;
    /**
     * Rotation callbacks arrive over binder, so the handling is posted to the main handler where
     * the other configuration work runs.
     */
    public final IRotationWatcher mRotationWatcher = new IRotationWatcher.Stub() {
        @Override
        public void onRotationChanged(int rotation) {
            Logs.w(TAG, "onRotationChanged " + rotation + ", displayId:" + getSystemDisplayId());
            Mirror.getInstance().getMainHandler().post(() -> onConfigurationChanged());
        }
    };

    public Display(int screenId, DisplayConfig config, Listener listener) {
        mScreenId = screenId;
        // Each screen gets its own default port, e.g. screenId 0 gives 7236 and screenId 2 gives
        // 7238; error -6 from the peer can replace it later.
        mPort = mScreenId + 7236;
        mConfig = config;
        mListener = listener;
    }

    @Override
    public void open(IDisplay.DisplayCallBack displayCallBack, Terminal terminal) {
        try {
            mTerminal = terminal;
            // Casts to TerminalImpl, so the terminal must be that type; a pad in mirror mode flags
            // the mirror display as active, and close sends false again.
            if (((TerminalImpl) terminal).isPad()){
                if (mConfig.isMirror()){
                    DisplayManagerImpl.get().notifyMirrorDisplayChanged(true);
                }
            }
            mVirtualDisplay = createVirtualDisplay(terminal);
            // onConfigurationChanged returns at once unless the state is OPEN, so if the peer has
            // not started capture within the second only the watcher registration takes effect; a
            // null virtual display means it was released meanwhile.
            Mirror.getInstance().getMainHandler().postDelayed(() -> {
                if (mVirtualDisplay == null) {
                    return;
                }
                onConfigurationChanged();
                SystemUtils.registerRotationWatcher(mRotationWatcher, getSystemDisplayId());
            }, 1000);// 延迟1s检测displayid是否改变，触发onConfigurationChanged事件
        } catch (Exception e) {
            Logs.e(TAG, "open Display fail", e);
            destroy();
            DisplayManagerImpl.get().updateDisplayOpenState(false);
            return;
        }

        // Any exception while resolving the group address, or an empty result, falls back to the
        // wildcard address 0.0.0.0.
        String localIp = "0.0.0.0";
        try {
            TerminalImpl implTerm = ConnectionManagerImpl.get()
                    .resolveTerminal(terminal.getAddress());
            localIp = ConnectionManagerImpl.get().getGroupByTerminal(implTerm).getGroupInfo()
                    .getMyInetAddress().getHostAddress();
        } catch (Exception e) {
            Logs.e(TAG, "get localIp fail", e);
        }
        if (TextUtils.isEmpty(localIp)) {
            Logs.e(TAG, "use default localIp");
            localIp = "0.0.0.0";
        }

        // Audio is requested from the peer only for a mirror display whose config has audio;
        // encoder limits come from the manager.
        mMirrorSourceControl = new MirrorControlSource(localIp, mPort,
                DisplayManagerImpl.get().isEncoderSupportsH265(),
                mConfig.getWidth(), mConfig.getHeight(),
                DisplayManagerImpl.get().getVideoEncoderMaxFps(),
                DisplayManagerImpl.get().getVideoEncoderMaxBitrate(),
                mConfig.hasAudio() && mConfig.isMirror(),
                new MirrorControlSource.Callback() {
                    @Override
                    public void onDisplayError(int err, int screenId) {
                        // Errors are ignored while the service is missing or idle, and code -5 is
                        // always ignored.
                        if (Mirror.getService() == null || !Mirror.getService().isWorking() || err == -5) {
                            return;
                        }
                        // -3 tears the display down through the manager; -6 switches to the port
                        // the peer reports, and any other code is ignored.
                        if (err == -3) {
                            DisplayManagerImpl.get().destroyDisplayWithError(mScreenId);
                        } else if (err == -6) {
                            //失败，则改用对端返回的可用端口
                            String mirrorFace = mMirrorSourceControl.getMirrorFace();
                            if (mirrorFace == null) {
                                return;
                            }
                            // The mirror face must split into exactly two parts on ':', e.g.
                            // "host:7300" sets mPort to 7300; a wrong part count or a non-numeric
                            // port leaves the port unchanged.
                            String mirrorFaceInfo[] = mirrorFace.split(":");
                            if (mirrorFaceInfo == null || mirrorFaceInfo.length != 2) {
                                return;
                            }
                            String availablePort = mirrorFaceInfo[1];
                            try {
                                int port = Integer.valueOf(availablePort);
                                mPort = port;
                                mMirrorSourceControl.setPort(mPort);
                                Logs.i(TAG, "update port to " + mPort);
                            } catch (NumberFormatException e) {
                                return;
                            }
                        }

                    }

                    @Override
                    public void onDisplayInfo(int what, int val) {
                        // 低分辨率时不触发自适应
                        boolean islowResolution = DisplayManagerImpl.get().getIsLowResolution();
                        // Bitrate and fps changes need a positive value and are skipped in
                        // low-resolution mode, while the MPT and gamut codes still apply there.
                        if (what == DISPLAY_INFO_ADPTIVE_BITRATE && val > 0 && !islowResolution) {
                            Logs.d(TAG, "DISPLAY_INFO_ADPTIVE_BITRATE, bitrate: " + val);
                            if (mScreenEncoder != null) {
                                mScreenEncoder.setVideoEncodeAdptiveBitrate(val);
                            }
                        } else if (what == DISPLAY_INFO_ADPTIVE_FPS && val > 0 && !islowResolution) {
                            Logs.d(TAG, "DISPLAY_INFO_ADPTIVE_FPS, fps: " + val);
                            if (mScreenEncoder != null) {
                                mScreenEncoder.updateVideoEncoderFps(val);
                            }
                        } else if (what == DISPLAY_INFO_TRANS_ISMPT && val >= 0) {
                            Logs.d(TAG, "DISPLAY_INFO_TRANS_ISMPT, ismpt: " + val);
                            // Only 1 turns MPT on; 0 or any other non-negative value turns it off,
                            // and negatives are ignored.
                            mIsMpt = (val == 1);
                        } else if (what == DISPLAY_INFO_MATCH_VIDEO_GAMUT) {
                            Logs.d(TAG, "DISPLAY_INFO_MATCH_VIDEO_GAMU, gamut: " + val);
                            // Unlike the others this code has no range check: any value other than
                            // 1 clears the P3 flag.
                            mUseGamutP3 = (val == 1) ? true : false;
                        }
                    }

                    @Override
                    public void onDisplayInfo(int what, int bitrate, int fps) {
                        // In low-resolution mode the combined update is dropped entirely;
                        // otherwise only the positive parts are applied, e.g. bitrate 4000000 with
                        // fps 0 only updates the bitrate, and both non-positive changes nothing.
                        boolean islowResolution = DisplayManagerImpl.get().getIsLowResolution();
                        if (islowResolution) {
                            return;
                        }
                        if (what == DISPLAY_INFO_ADPTIVE_BITRATE_FPS) {
                            Logs.d(TAG, "DISPLAY_INFO_ADPTIVE_BITRATE_FPS, bitrate:" + bitrate + " fps:" + fps);
                            if (bitrate > 0 && fps > 0) {
                                if (mScreenEncoder != null) {
                                    mScreenEncoder.updateVideoEncoderBitrateFps(bitrate, fps);
                                }
                            } else if (bitrate > 0 && fps <= 0) {
                                if (mScreenEncoder != null) {
                                    mScreenEncoder.setVideoEncodeAdptiveBitrate(bitrate);
                                }
                            } else if (bitrate <= 0 && fps > 0) {
                                if (mScreenEncoder != null) {
                                    mScreenEncoder.updateVideoEncoderFps(fps);
                                }
                            }
                        }
                    }

                    @Override
                    public void onInitMimeType(String mimeType) {
                        mMimeType = mimeType;
                    }

                    @Override
                    public void onNotifyAudioInfo(int audioSampleRate, int audioBitSPS, int audioChannels, int audioEncType, int audioEncBitrate) {
                        mAudioSamplerate = audioSampleRate;
                        mAudioBitspersample = audioBitSPS;
                        mAudioChannels = audioChannels;
                        mAudioEnctype = audioEncType;
                        mAudioEncbitrate = audioEncBitrate;
                        Logs.d(TAG, "audioSampleRate:"+ audioSampleRate +" mAudioBitspersample:"+ audioBitSPS + " audioChannels:"+ audioChannels + " audioEncType:"+ audioEncType + " audioEncBitrate:"+ audioEncBitrate);
                    }

                    @Override
                    public void onRequestIDRFrame() {
                        if (mScreenEncoder != null) {
                            // Does nothing before the encoder exists, i.e. before onStartCapture.
                            mScreenEncoder.setEncodeIDR(true);
                        }
                    }

                    @Override
                    public void onStartCapture(int width, int height, int fps, int bitrate) {
                        Logs.d(TAG, "on Display Ready, screenId=" + getScreenId());
                        if (mUseGamutP3) {
                            notifySurfaceFlinger(1);
                        }

                        // Set before mScreenEncoder is assigned, so a concurrent
                        // onConfigurationChanged can run with no encoder and just skips the
                        // resize.
                        setState(STATE_OPEN);

                        if (mConfig.hasAudio()) {
                            DisplayManagerImpl.get().setAudioEncodeConfig(mAudioEnctype, mAudioEncbitrate, mAudioSamplerate, mAudioChannels, 2);
                            DisplayManagerImpl.get().attachAudioManager(Display.this);
                            applyAudio();
                        }
                        int choseBitrate = bitrate;
                        if (!mIsMpt) {
                            // Without MPT the peer's bitrate is replaced, e.g. HEVC to a pad gives
                            // 5000000 and AVC to a non-pad gives 20000000.
                            choseBitrate = computeBitrate(mMimeType);
                        }
                        Logs.d(TAG, "onStartCapture, mIsMpt=" + mIsMpt + " choseBitrate:" + choseBitrate + " fps:" + fps);

                        // The encoder captures mVirtualDisplay and sends through the mirror
                        // control; prepare must come before start.
                        mScreenEncoder = new ScreenHardEncoder(mMirrorSourceControl, mVirtualDisplay, mConfig, mMimeType, mUseGamutP3, fps, choseBitrate, mScreenId);
                        mScreenEncoder.prepare();
                        mScreenEncoder.start();
                    }

                    @Override
                    public void onStopCapture() {}
                });
        // The encoder's P3 support is passed as 1 or 0.
        mMirrorSourceControl.setAudioSourceOption(19,
                DisplayManagerImpl.get().isEncoderSupportsP3() ? 1 : 0);
        //设置音频源的编码参数
        mMirrorSourceControl.setSourceAudioInfo(48000, 16, 2, 3, 192000, 1240);
        // Bridges the control's log callback to Logs; any level other than DEBUG, INFO, WARN and
        // ERROR, including VERBOSE and ASSERT, goes to verbose.
        mMirrorSourceControl.setLogManager((level, tag, msg) -> {
            switch (level) {
                case Log.DEBUG:
                    Logs.d(tag, msg);
                    break;
                case Log.INFO:
                    Logs.i(tag, msg);
                    break;
                case Log.WARN:
                    Logs.w(tag, msg);
                    break;
                case Log.ERROR:
                    Logs.e(tag, msg);
                    break;
                default:
                    Logs.v(tag, msg);
            }
        });

        Logs.d(TAG, "Open cur display=" + getScreenId() + "-" + getDisplayId());
        // startMirror runs off the calling thread; on success the start time is stamped and the
        // state becomes READY before the callback, and either way the manager's open-in-progress
        // flag is cleared.
        Mirror.execute("Display-open", () -> {
            if (mMirrorSourceControl.startMirror()) {
                mStartRunAppTime = System.currentTimeMillis();
                setState(STATE_READY);
                if (displayCallBack != null) {
                    displayCallBack.onDisplayReady(Display.this);
                }
            } else {
                Logs.e(TAG, "openNew display ret=false");
                // Leave the initial state so destroy releases the virtual display and mirror control.
                mState = STATE_READY;
                destroy();
            }
            DisplayManagerImpl.get().updateDisplayOpenState(false);
        });
    }

    /**
     * Routes the audio of the new foreground uid to this display.
     */
    public void onForegroundUidChanged(int foregroundUid) {
        Logs.d(TAG, " foregroundUid " + foregroundUid + ", displayId " + getDisplayId());
        // All reads and writes of mForegroundUid happen in main-handler posts, so checking and
        // updating it here does not race with resetForegroundAudio.
        Mirror.getInstance().getMainHandler().post(() -> {
            Logs.d(TAG, "do handle message");
            if (mForegroundUid != foregroundUid) {
                boolean ret = false;
                try {
                    Logs.d(TAG, "do update ");
                    AudioManager.RoutecastUpdater updater = DisplayManagerImpl.get().getAudioManager().getRoutecastUpdater();
                    if (updater != null) {
                        // The old uid is removed from the same updater before the new one is
                        // added, so only one uid stays routed; 0 means nothing to remove and an
                        // unchanged uid does nothing.
                        if (mForegroundUid != 0) {
                            updater.remove(mForegroundUid);
                        }
                        ret = updater.add(foregroundUid).apply();
                    }
                    // if failed, don't update foreground uid for keep consistence
                    if (ret) {
                        mForegroundUid = foregroundUid;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Re-applies the updater's current routecast set without changing it; used when audio is
     * attached and when the mirror display is reset with no foreground uid.
     */
    private void applyAudio() {
        Mirror.getInstance().getMainHandler().post(() -> {
            try {
                AudioManager.RoutecastUpdater updater = DisplayManagerImpl.get().getAudioManager().getRoutecastUpdater();
                if (updater != null) {
                    updater.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Removes the routed uid and resets it to 0 even if no updater exists; with no uid, only a
     * display reporting id 0 (a mirror) re-applies audio.
     */
    private void resetForegroundAudio() {
        Mirror.getInstance().getMainHandler().post(() -> {
            try {
                if (mForegroundUid != 0) {
                    AudioManager.RoutecastUpdater updater = DisplayManagerImpl.get().getAudioManager().getRoutecastUpdater();
                    if (updater != null) {
                        updater.remove(mForegroundUid).apply();
                    }
                    mForegroundUid = 0;
                } else if (getDisplayId() == 0) {
                    applyAudio();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs only while OPEN. It rebuilds the config from the system metrics of getDisplayId, which
     * is 0 for a mirror display. Only a size change is treated as an update, which resizes the
     * encoder and may notify the peer; otherwise display 0 only follows the full-screen mode.
     */
    public void onConfigurationChanged() {
        if (mState != STATE_OPEN) {
            Logs.d(TAG, "onConfigurationChanged cancel, mScreenId:" + mScreenId + " isOpen:" + isOpen() + ",mState="+mState);
            return;
        }

        DisplayMetrics newMatrics = DisplayManagerImpl.get().getSystemDisplayManager().getSystemDisplayMetrics(getDisplayId());

        boolean updateConfig = false;

        final DisplayConfig currentConfig = getConfig();
        DisplayConfig.Builder builder = currentConfig.toBuilder();

        boolean isOutScreen = DeviceUtils.isOutScreen(Mirror.getInstance());
        // The out-screen flag is set on the builder each time, but it is only kept if a size
        // change or a full-screen change builds and stores the config.
        builder.setOutScreen(isOutScreen);

        boolean islowResolution = DisplayManagerImpl.get().getIsLowResolution();

        // 低分辨率时短边固定为DISPLAY_LOW_POWER_WIDTH，长边按比例缩放
        if (islowResolution && currentConfig.isMirror()) {
            // Example: portrait 1080x2400 becomes 720 wide and 2400*720/1080 = 1600 high;
            // landscape 2400x1080 becomes 1600x720; integer division truncates any remainder.
            int width_old = newMatrics.widthPixels;
            int height_old = newMatrics.heightPixels;
            int width_new = 0;
            int height_new = 0;
            if (width_old < height_old) {
                width_new = DISPLAY_LOW_POWER_WIDTH;
                height_new = height_old * width_new / width_old;
                builder.setHeight(height_new);
                builder.setWidth(width_new);
            } else {
                height_new = DISPLAY_LOW_POWER_WIDTH;
                width_new = width_old * height_new / height_old;
                builder.setHeight(height_new);
                builder.setWidth(width_new);
            }
        } else {
            // Density is copied only together with a width or height change, so a density change
            // alone leaves the config alone.
            if (currentConfig.getWidth() != newMatrics.widthPixels) {

                builder.setWidth(newMatrics.widthPixels);
                builder.setDensity(newMatrics.densityDpi);
            }

            if (currentConfig.getHeight() != newMatrics.heightPixels) {

                builder.setHeight(newMatrics.heightPixels);
                builder.setDensity(newMatrics.densityDpi);
            }
        }

        DisplayConfig newConfig = builder.build();
        // Only width and height count; a change in density or out-screen alone does not set
        // updateConfig.
        if (newConfig.getHeight() != currentConfig.getHeight() ||
                newConfig.getWidth() != currentConfig.getWidth()) {
            updateConfig = true;
        }

        DisplayConfig configToApply = updateConfig ? newConfig : currentConfig;
        if (updateConfig) {
            setConfig(configToApply);
            // The peer is told of the new size unless this is a pad mirror whose low-resolution
            // mode just flipped; only in that case is the notice skipped.
            if (!newConfig.isMirror() || !newConfig.isPad() || mIsLowResolution == islowResolution) {
                setRemoteResolutionChanged();
                MessageManagerImpl.get().notifyDisplayChanged(this);
            }
            if (mScreenEncoder != null) {
                mScreenEncoder.resize(getConfig());
                // 低功耗切回，需要及时切回编码参数
                if (mIsLowResolution != islowResolution) {
                    if (islowResolution) {
                        mScreenEncoder.setLowPowerVideoEncoderBitrateFps();
                    } else {
                        mScreenEncoder.restoreVideoEncoderBitrateFps();
                    }
                }
            }
        } else {
            // With no size change, only display id 0 checks whether the manager's full-screen mode
            // differs from the config and, if so, stores and announces it.
            if (getDisplayId() == 0) {
                boolean isFullScreenMode = DisplayManagerImpl.get().fullScreenMode();
                if (configToApply.isFullScreen() != isFullScreenMode) {
                    builder.setFullScreen(isFullScreenMode);
                    DisplayConfig targetConfig = builder.build();
                    setConfig(targetConfig);
                    MessageManagerImpl.get().notifyFullScreenChanged(this);
                }
            }
        }
        // Recorded after both branches so the next call can see a low-resolution transition.
        mIsLowResolution = islowResolution;
        Logs.d(TAG, "onConfigurationChanged=" + getConfig() + ", mBitrate:" + ((mScreenEncoder != null)?mScreenEncoder.getBitrate():"mScreenEncoder is null"));
    }

    /**
     * Publishes the current size to the manager's remote fields only for a low-resolution mirror;
     * every other case just clears the remote low-resolution flag.
     */
    private void setRemoteResolutionChanged() {
        boolean islowResolution = DisplayManagerImpl.get().getIsLowResolution();
        //低分辨率
        if (getConfig().isMirror() && islowResolution) {
            DisplayManagerImpl.get().setIsRemoteLowResolution(true);
            DisplayManagerImpl.get().mRemoteWidth = getConfig().getWidth();
            DisplayManagerImpl.get().mRemoteHeight = getConfig().getHeight();
        } else {
            DisplayManagerImpl.get().setIsRemoteLowResolution(false);
        }
    }

    public void invalidate() {
        // Unlike onConfigurationChanged this ignores the state and never edits the config; it
        // re-sends the current config when the system metrics no longer match it.
        DisplayManagerImpl managerImpl = DisplayManagerImpl.get();
        DisplayMetrics metrics = managerImpl.getSystemDisplayManager().getSystemDisplayMetrics(getDisplayId());
        boolean changeSize = false;

        // notify message channel and encoder once the system display size differs from the config
        if (getConfig().getWidth() != metrics.widthPixels) {
            changeSize = true;
        }

        if (getConfig().getHeight() != metrics.heightPixels) {
            changeSize = true;
        }

        if (changeSize) {
            setRemoteResolutionChanged();
            MessageManagerImpl.get().notifyDisplayChanged(this);
            if (mScreenEncoder != null) {
                mScreenEncoder.resize(getConfig());
            }
        }
    }

    /**
     * Fixed table in bits per second: HEVC 7000000 (5000000 to a pad), any other type 20000000
     * (8000000 to a pad); the mime check ignores case and mTerminal must be a TerminalImpl.
     */
    private int computeBitrate(String mimeType) {
        int bitrate;
        if (MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(mimeType)) {
            bitrate = 7 * 1000000;
            if (((TerminalImpl) mTerminal).isPad()){
                bitrate = 5 * 1000000;
            }
        } else {
            bitrate = 20 * 1000000;
            if (((TerminalImpl) mTerminal).isPad()){
                bitrate = 8 * 1000000;
            }
        }
        return bitrate;
    }

    @Override
    public synchronized boolean close() {
        Logs.d(TAG, "close cur display=" + getScreenId() + "-" + getDisplayId());
        int oldState = mState;
        if (mState == STATE_CLOSE || mState == STATE_INIT) {
            return true;
        }
        setState(STATE_CLOSE);

        if (((TerminalImpl) mTerminal).isPad()){
            if (mConfig.isMirror()) {
                DisplayManagerImpl.get().notifyMirrorDisplayChanged(false);
            }
        }

        // READY is the state before the peer starts capture, so the encoder stop and audio detach
        // run only for the other states.
        if (oldState != STATE_READY) {
            if (mConfig.hasAudio()) {
                DisplayManagerImpl.get().detachAudioManager(this);
            }
            if (mScreenEncoder != null) {
                mScreenEncoder.stop();
            }
        }

        // Only the virtual display and audio routing are released here; the mirror control and
        // encoder object remain so reopen can reuse them.
        releaseDisplay();
        resetForegroundAudio();
        return true;
    }

    @Override
    public synchronized void destroy() {
        Logs.d(TAG, "destroy cur display=" + getScreenId() + "-" + getDisplayId());
        if (getScreenId() == 0){
            DisplayManagerImpl.get().setIsRemoteLowResolution(false);
        }
        if (mState == STATE_DESTROY || mState == STATE_INIT) {
            return;
        }
        if (mState != STATE_CLOSE) {
            close();
        }
        setState(STATE_DESTROY);

        if (mScreenEncoder != null) {
            mScreenEncoder.release();
            mScreenEncoder = null;
        }

        if (mMirrorSourceControl != null) {
            Mirror.execute("Display-destroy", () -> {
                MirrorControlSource control = mMirrorSourceControl;
                if (control != null) {
                    control.closeMirror();
                    mMirrorSourceControl = null;
                }
            });
        }
        mTerminal = null;
    }

    @Override
    public boolean reopen(IDisplay.DisplayCallBack callback, Terminal terminal) {
        if (!isIdle()) {
            return false;
        }

        try {
            mTerminal = terminal;
            if (((TerminalImpl) mTerminal).isPad()){
                if (mConfig.isMirror()){
                    DisplayManagerImpl.get().notifyMirrorDisplayChanged(true);
                }
            }
            mVirtualDisplay = createVirtualDisplay(terminal);
            if (mScreenEncoder != null){
                mScreenEncoder.setVirtualDisplay(mVirtualDisplay);
                mScreenEncoder.setDisplayConfig(getConfig());
            }

            Mirror.getInstance().getMainHandler().postDelayed(() -> {
                if (mVirtualDisplay == null) {
                    return;
                }
                onConfigurationChanged();
                SystemUtils.registerRotationWatcher(mRotationWatcher, getSystemDisplayId());
            }, 1000);// 延迟1s检测displayid是否改变，触发onConfigurationChanged事件
        } catch (Exception e) {
            Logs.e(TAG, "reopen Display fail", e);
            return false;
        }
        // Clears any uid routed before the close so the foreground-app routing starts fresh for
        // the new display.
        resetForegroundAudio();
        Logs.d(TAG, "reOpen cur display=" + getScreenId() + "-" + getDisplayId());
        if (callback != null) {
            callback.onDisplayReady(this);
        }

        if (mScreenEncoder == null) {
            if (mMirrorSourceControl == null) {
                Mirror.getService().onExitPCGroupAndSendMsg();
            }
            setState(STATE_READY);
        } else {

            mScreenEncoder.start();
            if (mConfig.hasAudio()){
                DisplayManagerImpl.get().attachAudioManager(this);
            }
            setState(STATE_OPEN);
        }
        mStartRunAppTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public int getDisplayId() {
        return getConfig().isMirror() ? 0 : getSystemDisplayId();
    }

    @Override
    public int getScreenId() {
        return mScreenId;
    }

    public void setConfig(DisplayConfig config) {
        mConfig = config;
    }

    @Override
    public DisplayConfig getConfig() {
        return mConfig;
    }

    public MirrorControlSource getMirrorControl() {
        return mMirrorSourceControl;
    }

    public android.view.Display getSystemDisplay() {
        return mVirtualDisplay == null ? null : mVirtualDisplay.getDisplay();
    }

    public Terminal getTerminal() {
        return mTerminal;
    }

    @Override
    public int getPort() {
        return mPort;
    }

    /**
     * The listener is called synchronously on whatever thread changes the state: main handler,
     * background executor or control callback.
     */
    private void setState(int state) {
        mState = state;
        if (mListener != null) {
            mListener.onDisplayStateChanged(this, mState);
        }
    }

    public int getState() {
        return mState;
    }

    public boolean isOpen() {
        return mState == STATE_OPEN;
    }

    public boolean isIdle() {
        return mState == STATE_CLOSE;
    }

    public boolean isDisable() {
        return mState == STATE_DESTROY || mState == STATE_INIT;
    }

    /**
     * A mirror uses AUTO_MIRROR and SECURE; an extended display uses SECURE and OWN_CONTENT_ONLY,
     * plus PUBLIC unless the config is private; TRUSTED is added when IS_T is set. The display is
     * created with a null surface and the config's size and density.
     */
    private VirtualDisplay createVirtualDisplay(Terminal terminal) {
        boolean isMirror = getConfig().isMirror();
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_SECURE;

        Logs.d(TAG, "flags " + flags);

        if (isMirror) {
            flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_SECURE;

        } else {
            flags |= DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY;
            if (!getConfig().isPrivate()) {
                flags |= DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
            }
        }

        if (SystemUtils.IS_T) {
            flags = flags | VIRTUAL_DISPLAY_FLAG_TRUSTED;
        }

        if (isMirror){
            return DisplayManagerImpl.get().getSystemDisplayManager().createVirtualDisplay("screen-mirror" + "-ScreenRecorder",
                    mConfig.getWidth(),
                    mConfig.getHeight(),
                    mConfig.getDensity(),
                    null,
                    flags);
        }else {
            return DisplayManagerImpl.get().getSystemDisplayManager().createVirtualDisplay(getVirtualDisplayName(terminal),
                    mConfig.getWidth(),
                    mConfig.getHeight(),
                    mConfig.getDensity(),
                    null,
                    flags);
        }
    }

    /**
     * Order: P3 reset, downloading UI and task stacks are released first (using the start time),
     * even when no virtual display exists, and only then the virtual display itself.
     */
    private void releaseDisplay() {
        if (mUseGamutP3) {
            notifySurfaceFlinger(0);
        }
        Mirror.getInstance().getDownloadingUiHelper().handleScreenReleased(mScreenId);
        TaskStackManager.getInstance().releaseAllStacksInDisplay(this,
                mStartRunAppTime);
        mStartRunAppTime = -1;
        VirtualDisplay toRelease = mVirtualDisplay;
        if (toRelease == null) {
            return;
        }
        // reset to null here
        mVirtualDisplay = null;

        // Non-zero screens on IS_S hand the display to the manager; everything else is released by
        // the manager's static helper one second later on the main handler.
        if (getScreenId() != 0
                && SystemUtils.IS_S) {
            // hand over to display manager, which releases it later
            DisplayManagerImpl.get().setToBeDelDisplay(toRelease.getDisplay().getDisplayId(), toRelease);
        } else {
            Mirror.getInstance().getMainHandler().postDelayed(() ->
                    DisplayManagerImpl.releaseToBeDelDisplay(toRelease), 1000);
        }
    }

    private String getVirtualDisplayName(Terminal terminal) {
        // Named "displayName:platform" from the terminal, e.g. "Tablet:android", or
        // "private-display" when no terminal is given.
        return terminal == null ? "private-display" :
                (terminal.getDisplayName() + ":" + terminal.getPlatform());
    }

    private int getSystemDisplayId() {
        // -1 when no virtual display exists, as after releaseDisplay.
        return mVirtualDisplay == null ? -1 : mVirtualDisplay.getDisplay().getDisplayId();
    }

    /**
     * Sends a raw binder transaction to the system compositor carrying the interface token and two
     * ints; callers pass 1 when P3 capture starts and 0 on release. Any exception, including one
     * read from the reply, is only logged.
     */
    public static void notifySurfaceFlinger(int value) {
        try {
            IBinder surfaceFlinger = ServiceManager.getServiceOrThrow("SurfaceFlinger");
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeInterfaceToken("android.ui.ISurfaceComposer");
            data.writeInt(31024);
            data.writeInt(value);
            surfaceFlinger.transact(900, data, reply, 0);
            Logs.i(TAG, " notifySurfaceFlinger " + surfaceFlinger + "  value: " + value);
            reply.readException();
            data.recycle();
            reply.recycle();
        } catch (Exception e) {
            Logs.i(TAG, " notifySurfaceFlinger " + e.getStackTrace());
        }
    }

    @Override
    public String toString() {
        return "Display{" +
                "mDisplayId=" + getDisplayId() +
                ", mScreenId=" + mScreenId +
                ", mPort=" + mPort +
                ", mState=" + mState +
                '}';
    }

    /**
     * Told of each state change made through setState, with the new STATE_* value.
     */
    public interface Listener {
        void onDisplayStateChanged(Display display, int state);
    }
}
