/*
 * Reports back over the peer's Lyra channel whether the HID device built for a PC register request
 * opened, failed or closed. On open it turns mouse share mode on, resets the HID queue and its
 * delay smoother, and then, on the main thread, installs a new drag window session and share mode
 * before it sends a success response. On error it sends a failure response, and on close it clears
 * the queue and sends a share exit message.
 */
package app.sharing;

import app.lyra3.LyraManager;
import app.share.DragWindowManager;
import app.share.SharePcController;
import app.share.ShareMirrorManager;

import com.android.commands.hid.Device;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.RegisterDeviceRespMessage;
import com.xiaomi.mirror.message.ShareExitMessage;

public class RegisterDeviceLyraCallback implements Device.ShareDeviceCallback {
    public final ShareMessageProcessor processor;
    public final int requestId;
    public final RegisterDeviceRespMessage registerResp;

    public RegisterDeviceLyraCallback(ShareMessageProcessor processor, RegisterDeviceRespMessage registerResp, int requestId) {
        this.processor = processor;
        this.registerResp = registerResp;
        this.requestId = requestId;
    }

    @Override
    public void onDeviceOpen() {
        MirrorLogger.debug3(ShareMessageProcessor.getTag(), "onDeviceOpen");
        ShareMirrorManager.getInstance().notifyMouseShareModeState(true);
        processor.hidQueue.resetSmoother();
        // The session and share mode are set inside the same main-thread task, before the response
        // is sent, so the PC hears of success only after the drag window exists.
        Mirror.runOnMainThread(() -> {
            DragWindowManager dragWindowManager = new DragWindowManager(Mirror.getApp(), processor.peer);
            SharePcController.getInstance().setSession(dragWindowManager);
            SharePcController.getInstance().setShareModeAndManualExit(true, false);
            registerResp.createRegisterDeviceResp(requestId, true);
            LyraManager.getInstance().sendMessage(processor.peer.channel, registerResp);
        });
    }

    @Override
    public void onDeviceError() {
        MirrorLogger.debug3(ShareMessageProcessor.getTag(), "onDeviceError");
        registerResp.createRegisterDeviceResp(requestId, false);
        LyraManager.getInstance().sendMessage(processor.peer.channel, registerResp);
    }

    @Override
    public void onDeviceClose() {
        // Pending reports are dropped but the delay smoother is kept; only onDeviceOpen replaces
        // it.
        processor.hidQueue.reset();
        MirrorLogger.debug3(ShareMessageProcessor.getTag(), "onDeviceClose");
        ShareExitMessage shareExitMessage = MessageFactory.obtain(ShareExitMessage.class);
        LyraManager.getInstance().sendMessage(processor.peer.channel, shareExitMessage);
    }
}
