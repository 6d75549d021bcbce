/*
 * Uses enabled Wi-Fi as the condition of RequestController. startRequest asks WifiOpenController
 * to turn Wi-Fi on. Its success becomes notifyResult(true, 0) and its failure becomes failure code
 * -102, and both are delivered on the base class's handler.
 */
package request;

import android.os.Bundle;
import android.os.Handler;

import app.common.Logger2;
import app.common.WifiOpenController;

public class WifiRequestController extends RequestController {
    /**
     * Shared by getTag and by the anonymous open callback, which reaches it through getTagName.
     */
    private static String tag = "WifiRequestController";

    public static String getTagName() {
        return tag;
    }

    @Override // request.RequestController
    public String getTag() {
        return tag;
    }

    @Override // request.RequestController
    public boolean isAvailable() {
        return WifiOpenController.getInstance().isWifiEnabled();
    }

    @Override // request.RequestController
    protected void startRequest(Bundle bundle) {
        Logger2.debug(getTag(), "wifi request");
        WifiOpenController.getInstance().openWifi(new WifiOpenController.OpenCallback() {
            @Override // app.common.WifiOpenController.OpenCallback
            public void onSuccess() {
                Logger2.debug(WifiRequestController.getTagName(), "wifi request onSuccess");
                // The fail code is ignored when success is true.
                WifiRequestController.this.notifyResult(true, 0);
            }

            @Override // app.common.WifiOpenController.OpenCallback
            public void onFailure() {
                Logger2.debug(WifiRequestController.getTagName(), "wifi request onFailed");
                WifiRequestController.this.notifyResult(false, -102);
            }
        });
    }

    public WifiRequestController(Handler handler) {
        super(handler);
    }
}
