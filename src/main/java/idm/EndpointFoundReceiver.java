/*
 * Listens for the endpoint-found broadcast and, when the endpoint reports a verified status, pokes
 * the manager's state machines based on the local terminal's type. The client machine is asked to
 * start discovery with no delay, and pad or phone hosts also get message 11 on the main state
 * machine. Call register before any broadcast can arrive; the receiver goes on the application
 * returned by Mirror.getInstance().
 */
package idm;

import app.idm.code.VerifyStatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.Terminal;

import app.common.SdkCompatUtils;

public class EndpointFoundReceiver extends BroadcastReceiver
{
    private final IdmManager handler;

    public EndpointFoundReceiver(IdmManager handler)
    {
        this.handler = handler;
    }

    public void register()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xiaomi.mi_connect_service.mi_mirror_endpoint_found");
        SdkCompatUtils.registerReceiverCompat(
                Mirror.getInstance(), this, intentFilter, null, null,
                2
        );
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null intent yields a null action, which fails the equals check below, so it is
        // ignored.
        String action = intent ==null ? null:intent.getAction();
        if ("com.xiaomi.mi_connect_service.mi_mirror_endpoint_found".equals(action))
        {
            // A missing extra reads as 0, so unverified or unknown endpoints fall through and
            // trigger nothing.
            int verifystatus = intent.getIntExtra("verifystatus", 0);
            if (verifystatus == VerifyStatus.VERIFIED_SUCCEED.getCode())
            {
                Terminal local = ConnectionManagerImpl.getInstance().getLocalTerminal();
                // The two checks are independent, so one broadcast can both start discovery and
                // send message 11 when the local terminal matches both.
                if (local.isNotPadCar()){
                    handler.getClientStateMachine().requestStartDiscovery("ACTION_ENDPOINT_FOUND ", 0L);
                }
                if (local.isPad() || local.isPhone()){
                    handler.getStateMachine().sendMessage(11);
                }
            }
        }
    }

}
