/*
 * Picks a cast mode for each screen by asking the package classifier for a scene type and passing
 * it to a TemperatureCategory, which makes the decision. Screen ids given to beginModeDeciding
 * stay in screenIds until cancelModeDeciding removes them. onTemperatureChanged walks that list,
 * looks up each screen's package again, reports the new temperature for each screen, and then
 * stores it as current.
 */
package app.cast;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;

import java.util.ArrayList;
import java.util.Iterator;

import mirror.display.MirrorDisplay;
import mirror.display.DisplayManagerImpl;

public class CastModeDecider {
    public final PackageClassifier classifier;
    public final TemperatureCategory modeDecider;
    /**
     * Screens currently being decided. Duplicates are allowed because beginModeDeciding adds
     * without checking, so a screen begun twice needs two cancels.
     */
    public final ArrayList screenIds = new ArrayList();

    /**
     * packageClassifier may be null, in which case every screen is treated as SceneType.OtherType.
     */
    public CastModeDecider(PackageClassifier packageClassifier) {
        classifier = packageClassifier;
        modeDecider = new TemperatureCategory();
    }

    public CastMode beginModeDeciding(int screenId, String pkgName, boolean isPrimeMemoryDevice) {
        MirrorLogger.debug3(CastModeDecider.class.getSimpleName(),
                "beginModeDeciding, screenId:" + screenId
                + ", pkgName:" + pkgName + ", interactive:" + isPrimeMemoryDevice);
        screenIds.add(screenId);
        return getCastMode(screenId, pkgName, isPrimeMemoryDevice);
    }

    public void cancelModeDeciding(int screenId) {
        MirrorLogger.debug3(CastModeDecider.class.getSimpleName(), "cancelModeDeciding, screenId:" + screenId);
        if (!screenIds.isEmpty()) {
            try {
                // The Integer cast selects remove(Object), which drops the first matching id;
                // without the cast, the int would be taken as a list index.
                screenIds.remove((Integer) screenId);
            } catch (ArrayIndexOutOfBoundsException e) {
                MirrorLogger.error3(CastModeDecider.class.getSimpleName(),
                        "cancelModeDeciding, screenId:" + screenId + ", exception:" + e);
            }
        }
    }

    public String getScreenPackageName(int screenId) {
        // Screen 0 takes the package currently run by the relay helper. Other screens use the
        // source id of their display, or an empty string when the display map has no entry.
        if (screenId == 0) {
            return RelayAppLocalHelper.getInstance().getRunAppPkg();
        }
        MirrorDisplay display = DisplayManagerImpl.getInstance().getDisplayMap().get(screenId);
        if (display != null) {
            return display.getSourceId();
        }
        return "";
    }

    public CastMode getCastMode(int screenId, String pkgName, boolean isPrimeMemoryDevice) {
        // Falls back to Performance and OtherType when either collaborator is missing.
        CastMode mode = CastMode.Performance;
        SceneType sceneType = SceneType.OtherType;
        if (classifier != null) {
            sceneType = classifier.getSceneType(screenId, pkgName);
        }
        if (modeDecider != null) {
            mode = modeDecider.getCastMode(sceneType, isPrimeMemoryDevice);
        }
        MirrorLogger.debug3(CastModeDecider.class.getSimpleName(),
                "getCastMode, screenId:" + screenId + ", pkgName:" + pkgName
                + ", interactive:" + isPrimeMemoryDevice + ", get castMode:" + mode + ", get sceneType:" + sceneType);
        return mode;
    }

    public void onTemperatureChanged(int temperature) {
        SceneType sceneType = SceneType.OtherType;
        if (modeDecider != null) {
            String pkgName = "";
            Iterator it = screenIds.iterator();
            while (it.hasNext()) {
                int screenId = ((Integer) it.next()).intValue();
                if (classifier != null) {
                    pkgName = getScreenPackageName(screenId);
                    sceneType = classifier.getSceneType(screenId, pkgName);
                }
                MirrorLogger.debug3(CastModeDecider.class.getSimpleName(),
                        "onTemperatureChanged, screenId size:"
                        + screenIds.size() + ", screenId:" + screenId
                        + ", pkgName:" + pkgName + ", sceneType:" + sceneType);
                modeDecider.onTemperatureChanged(screenId, sceneType, temperature);
            }
            // The temperature is stored as current only after every tracked screen has been
            // notified of it.
            modeDecider.setCurTemperature(temperature);
        }
    }
}
