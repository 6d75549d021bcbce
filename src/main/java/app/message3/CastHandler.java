/*
 * Handler bound to a given looper; BaseCastServer runs it on its cast-server thread.
 */
package app.message3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class CastHandler extends Handler {
    public CastHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
