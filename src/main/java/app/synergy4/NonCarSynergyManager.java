/*
 * Runs synergy for non-car connections only while mirroring is on and no binding or verification
 * is in progress; each setter stores its flag and re-evaluates through updateSynergy.
 */
package app.synergy4;

import android.content.Context;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

public class NonCarSynergyManager {
    public volatile boolean isMirroring;
    public volatile boolean isBindingOrVerifying;

    public NonCarSynergyManager(Context context) {
    }

    public void beginSynergy() {
        Mirror.getApp().getMirrorManagerInterface().beginSynergy(Mirror.getApp());
    }

    public void endSynergy() {
        Mirror.getApp().getMirrorManagerInterface().endSynergy(Mirror.getApp());
    }

    public void setBindingOrVerifying(boolean isBindingOrVerifying) {
        this.isBindingOrVerifying = isBindingOrVerifying;
        updateSynergy("onBindingOrVerifyingChanged:" + isBindingOrVerifying);
    }

    public void setMirroring(boolean isMirroring) {
        this.isMirroring = isMirroring;
        updateSynergy("onMirrorChanged:" + isMirroring);
    }

    /**
     * Synchronized so concurrent setters can't interleave their begin and end calls; endSynergy
     * runs on every update that fails the condition, even if synergy was already off.
     */
    public synchronized void updateSynergy(String scene) {
        MirrorLogger.info3("NonCarSynergyManager", "updateSynergyMode from " + scene
                + " isMirroring:" + isMirroring + ", isBindingOrVerifying:" + isBindingOrVerifying);
        if (isMirroring && !isBindingOrVerifying) {
            beginSynergy();
        } else {
            endSynergy();
        }
    }
}
