/*
 * Replies to the PC's register-device request once the virtual HID device reports how it went. On
 * open, it turns on mouse share mode, builds an IDM drag window session on the main thread and
 * sends a success reply. It then posts a status-bar entry for the remote device. On error, it
 * replies with failure. The reply, the terminal and the remote device are fixed at construction;
 * the device id is read from the processor, which stores it before creating the device.
 */
package app.sharing;

import app.share.DragWindowManager;
import app.share.ShareMirrorManager;
import app.share.SharePcController;
import app.share.ShareTarget;

import app.statusbar.DeviceType;

import com.android.commands.hid.Device;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.RegisterDeviceRespMessage;

public class RegisterDeviceCallback implements Device.ShareDeviceCallback {
    /**
     * The same message object carries the reply on both open and error.
     */
    private final RegisterDeviceRespMessage response;
    private final Terminal terminal;
    private final RemoteDevice remoteDevice;
    private final ShareIdmMessageProcessor processor;

    RegisterDeviceCallback(ShareIdmMessageProcessor processor, RegisterDeviceRespMessage message, Terminal terminal, RemoteDevice remoteDevice) {
        this.processor = processor;
        response = message;
        this.terminal = terminal;
        this.remoteDevice = remoteDevice;
    }

    @Override
    public void onDeviceOpen() {
        ShareMirrorManager.getInstance().notifyMouseShareModeState(true);

        // The session is installed before the success reply is sent, all on the main thread, so
        // the PC hears success only once a session exists.
        Mirror.runOnMainThread(() -> {
            CastProcessor.State config = new CastProcessor.State();
            config.protocol = CastProcessor.Protocol.IDM;
            DragWindowManager session = new DragWindowManager(Mirror.getApp(), config);
            SharePcController.getInstance().setSession(session);
            SharePcController.getInstance().setShareModeAndManualExit(true, false);
            response.createRegisterDeviceResp(processor.getDeviceId(), true);
            MessageManagerImpl.get().send(response, terminal, null);
        });
        //更新状态栏状态
        ShareTarget target = new ShareTarget();
        target.fileName = remoteDevice.getId();
        target.fileSize = 4;
        target.mimeType = DeviceType.nameOf(4);
        target.filePath = "share_idm_status_bar";
        target.fileUrl = remoteDevice.getModel();
        SharePcController.getInstance().handlePendingDrop(target, 1);
    }
    @Override
    public void onDeviceError() {
        response.createRegisterDeviceResp(processor.getDeviceId(), false);
        MessageManagerImpl.get().send(response, terminal, null);
    }
    @Override
    public void onDeviceClose() {

    }
}
