/*
 * Applies feature toggles received from a terminal and sends this device's connect-mode toggle to
 * the car side.
 */
package app.synergy4;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.FeatureMessage;

import java.util.ArrayList;
import java.util.List;

import app.mirror.util.MirrorUtils;

import car.CarAdapter;

public class FeatureManager {
    public volatile static FeatureManager featureManager;

    public static FeatureManager getInstance() {
        if (featureManager == null) {
            synchronized (FeatureManager.class) {
                if (featureManager == null) {
                    featureManager = new FeatureManager();
                }
            }
        }
        return featureManager;
    }

    // features: 1 connect mode, 2 mirror mode, 3 pair state
    public void handleFeatureMessage(String terminalId, FeatureMessage msg) {
        Terminal terminal = Terminal.forId(terminalId);
        for (int i : msg.features) {
            if (i == 1) {
                terminal.setConnectMode(msg.enableWithReason);
            } else if (i == 2) {
                terminal.setMirrorMode(msg.enableWithReason);
            } else if (i == 3) {
                terminal.setPairState(msg.enableWithReason);
            }
        }
        MirrorUtils.sendMirrorDevicesBroadcastWithInfo(Mirror.getApp(), terminalId, Terminal.forId(terminalId).getTerminalId(), 1);
    }

    public void sendFeatureMessage(int event) {
        // List.of returns an immutable list, so its single entry is copied into an ArrayList
        // before generateMsg receives it.
        FeatureMessage msg = FeatureMessage.generateMsg(new ArrayList<>(List.of(1)), event);
        CarAdapter.sendMessage(msg, null, null);
    }
}
