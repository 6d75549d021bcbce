/*
 * Pairs the global desktop switch with one device's switch state as returned by a query; each
 * instance logs itself when it is created.
 */
package drariro.setting;

import app.common.Logger2;

import drariro.setting.SettingFeature.SwitchState;

public class SettingSwitchResult {
    public SwitchState switchState;
    public boolean desktopSwitch;

    /**
     * Both fields are public and mutable, and switchState holds whatever the caller passes,
     * including UNKNOWN.
     */
    public SettingSwitchResult(boolean desktopSwitch, SwitchState switchState) {
        this.desktopSwitch = desktopSwitch;
        this.switchState = switchState;
        Logger2.debug("SettingSwitchResult", "SettingSwitchResult: " + this);
    }

    public SwitchState getSwitchState() {
        return switchState;
    }

    public boolean isDesktopSwitch() {
        return desktopSwitch;
    }

    @Override
    public String toString() {
        return "SettingSwitchResult{" +
                "desktopSwitch:" + desktopSwitch +
                " switchStatus:" + switchState +
                '}';
    }
}
