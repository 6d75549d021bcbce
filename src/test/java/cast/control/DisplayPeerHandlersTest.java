package cast.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.context.PacketRouter;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.activity.PermissionDialogActivity;
import com.xiaomi.mirror.message.ScreenPermissionMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Per-peer handlers: on a phone the cast router hands a PC, iPhone, iPad or pad peer's
 * message to that type's handler; a denied screen permission from each opens the permission
 * dialog for that peer.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayPeerHandlersTest {

    @Test
    public void eachPeerTypesHandlerTakesItsDeniedPermission() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        // Mirror.onCreate asked for MainService; it is created as the system would.
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        String[][] peers = {
                {"1", "app.remotedevice.RemotePcDeviceHandler"},
                {"8", "remote.ios.RemoteIosPhoneDeviceHandler"},
                {"9", "remote.input.RemoteIPadDeviceHandler"},
                {"2", "remote.pad.RemotePadDeviceHandler"}};
        for (String[] peer : peers) {
            String id = "peer-" + peer[0];
            ScreenPermissionMessage denied = new ScreenPermissionMessage();
            denied.deviceId = id;
            denied.permissionState = 3;

            // The type code FusionUtils.getDeviceTypeCode gives a PC, iPhone, iPad or pad peer.
            PacketRouter.DeviceMessageHandler handler =
                    new CastStrategyFactory().getRouter().getHandler(Integer.parseInt(peer[0]));
            assertEquals(peer[1], handler.getClass().getName());
            assertTrue(handler.canHandle(id, null, denied));
            assertTrue(handler.onMessage(id, denied));
            shadowOf(Looper.getMainLooper()).idle();

            Intent dialog = shadowOf(app).getNextStartedActivity();
            assertEquals(PermissionDialogActivity.class.getName(), dialog.getComponent().getClassName());
            assertEquals(id, dialog.getStringExtra("extra_key_device_id"));
        }
    }
}
