/*
 * Picks the MirrorDisplay subclass for a peer: a direct device gets CarDisplay, a peer whose tasks
 * should move to a new display gets MacDisplay, and any other peer gets DeviceDisplay. The checks
 * run in that order, so a direct device never reaches the second one.
 */
package mirror.display;

import app.audio.AudioChannel3;
import app.mirror.util.FusionUtils;

public abstract class ScreenFactory {

    public static MirrorDisplay createScreen(String id, int number, DisplayConfig config, String tag, AudioChannel3.AudioChannelFactory factory, MirrorDisplay.StateListener listener) {
        MirrorDisplay screen;
        if (FusionUtils.isDirectDevice(id)) {
            screen = new CarDisplay(number, config, tag, factory, listener);
        } else if (shouldSwitchTaskToNewDisplay(id, config)) {
            screen = new MacDisplay(number, config, tag, factory, listener);
        } else {
            screen = new DeviceDisplay(number, config, tag, factory, listener);
        }
        return screen;
    }

    /**
     * Authorized peers switch whatever the config says. Peers that support control follow the
     * config's flag, and all others return false.
     */
    public static boolean shouldSwitchTaskToNewDisplay(String id, DisplayConfig config) {
        if (FusionUtils.isPeerAuthorized(id)) {
            return true;
        } else if (FusionUtils.isSupportControl(id)) {
            return config.isSwitchTaskToNewDisplay();
        }
        return false;
    }
}
