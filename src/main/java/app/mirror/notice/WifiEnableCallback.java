/*
 * The Bluetooth-open callback given by the Wi-Fi and Bluetooth dialog. It holds the ScreenFlowUi
 * it was created with, and both of its outcome handlers do nothing.
 */
package app.mirror.notice;

import app.mirror.util.BluetoothController;

public class WifiEnableCallback implements BluetoothController.OpenCallback {
    private final ScreenFlowUi screenFlowUi;

    public WifiEnableCallback(ScreenFlowUi screenFlow) {
        this.screenFlowUi = screenFlow;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure() {
    }
}
