// Stand-in for the account SDK's receiver helper (v4.ReceiverRegistrar): registers the receiver with
// the framework, exported or not as asked.
package v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class ReceiverRegistrar {
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        context.registerReceiver(receiver, filter,
                exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
    }
}
