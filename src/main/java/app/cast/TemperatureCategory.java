/*
 * Chooses a cast mode from a temperature reading, the scene type and whether the screen is
 * interactive, and switches it through CarConnectManager. onTemperatureChanged compares the new
 * reading with currentTemp, uses the rising table when it is higher and the falling table
 * otherwise, and applies the result only when the reading crosses that row's threshold. It never
 * writes currentTemp itself, so the previous reading changes only through setCurTemperature or the
 * lazy fill in getCurTemperature. highTempMode selects a second set of tables.
 */
package app.cast;

import com.xiaomi.mirror.MirrorLogger;

import java.util.concurrent.atomic.AtomicInteger;

import car.CarConnectManager;

import mirror.display.ThermalStateManager;

public class TemperatureCategory {

    /**
     * Result of a table lookup: mode stays null when no row matches, which happens for any reading
     * of 49000 or more, and threshold is the boundary the reading must cross before the mode is
     * applied.
     */
    public static class ModeChoice {
        public CastMode mode;
        public int threshold;

        public ModeChoice() {
        }
    }

    /**
     * Last known reading; 0 means none has been stored yet.
     */
    public AtomicInteger currentTemp = new AtomicInteger(0);

    /**
     * Chooses which of the two table sets both lookups use; nothing here changes it.
     */
    public boolean highTempMode = false;

    public void onTemperatureChanged(int screenId, SceneType sceneType, int curTemp) {
        int tempTemp = currentTemp.get();
        boolean interactive = CarConnectManager.getInstance().isInteractive(screenId, System.currentTimeMillis());
        ModeChoice modeChoice;
        // An equal reading takes the falling table, but since both readings then sit on the same
        // side of any threshold, nothing is switched.
        if (curTemp > tempTemp) {
            // temperature up
            modeChoice = getCastModeByTempUp(sceneType, curTemp, interactive);
        } else {
            // temperature down
            modeChoice = getCastModeByTempDown(sceneType, curTemp, interactive);
        }
        if (modeChoice.mode != null) {
            int threshold = modeChoice.threshold;
            // Example, normal tables, VideoType, not interactive: stored 41000, new 43000 gives
            // Balance with threshold 42000; 41000 < 42000 <= 43000 crosses, so Balance is applied
            // unless already set. A rise from 41000 to 41500 gives Performance at threshold 42000,
            // crosses nothing and leaves the mode as is.
            if (CarConnectManager.getInstance().getCastMode(screenId) != modeChoice.mode
                    && ((tempTemp >= threshold && curTemp < threshold) || (tempTemp < threshold && curTemp >= threshold))) {
                CarConnectManager.getInstance().updateCastMode(screenId, modeChoice.mode, false);
            }
        }
        MirrorLogger.debug3("TemperatureCategory", "onTemperatureChanged, screenId:"+screenId+", sceneType:" + sceneType
                + ", last temp:" + currentTemp + ", cur temp:" + curTemp);
    }

    /**
     * Sets the reading that the next onTemperatureChanged treats as previous.
     */
    public void setCurTemperature(int temp) {
        this.currentTemp.set(temp);
    }

    /**
     * A stored 0 counts as unset: the thermal manager is asked and its value cached, so a reading
     * that really is 0 is fetched again on every call.
     */
    public int getCurTemperature() {
        int cur = this.currentTemp.get();
        if (cur == 0) {
            cur = ThermalStateManager.getInstance().getTemperature();
            this.currentTemp.set(cur);
            MirrorLogger.debug3("TemperatureCategory", "getCurTemperature: " + cur);
        }
        return cur;
    }

    /**
     * Uses the rising table with no crossing check and returns Performance when no row matches, as
     * at 49000 or above.
     */
    public CastMode getCastMode(SceneType sceneType, boolean interactive) {
        int curTemp = getCurTemperature();
        CastMode castMode = CastMode.Performance;
        ModeChoice modeChoice = getCastModeByTempUp(sceneType, curTemp, interactive);
        if (modeChoice.mode != null) {
            castMode = modeChoice.mode;
        }
        return castMode;
    }

    public final ModeChoice getCastModeByTempUp(SceneType sceneType, int curTemp, boolean interactive) {
        MirrorLogger.debug3("TemperatureCategory", "getCastModeByTempUp, sceneType:" + sceneType
                + ", temp:" + curTemp + ", interactive:" + interactive);
        ModeChoice modeChoice = new ModeChoice();
        // High-temperature tables: VideoType joins MirrorType and starts at Balance instead of
        // Performance, and OtherType gains a band at 36000.
        if (highTempMode) {
            switch (sceneType) {
                case VideoType: // fall through
                case MirrorType:
                    if (curTemp < 42000) {
                        modeChoice.mode = CastMode.Balance;
                        modeChoice.threshold = 42000;
                    } else if (curTemp < 49000) {
                        modeChoice.mode = interactive ? CastMode.Balance : CastMode.Saving;
                        modeChoice.threshold = 42000;
                    }
                    break;
                case SubScreenType:
                    if (curTemp < 42000) {
                        modeChoice.mode = interactive ? CastMode.Balance : CastMode.Saving;
                        modeChoice.threshold = 42000;
                    } else if (curTemp < 49000) {
                        modeChoice.mode = interactive ? CastMode.Balance : CastMode.Saving;
                        modeChoice.threshold = 42000;
                    }
                    break;
                case OtherType:
                    if (curTemp < 36000) {
                        modeChoice.mode = CastMode.Performance;
                        modeChoice.threshold = 36000;
                    } else if (curTemp < 42000) {
                        modeChoice.mode = interactive ? CastMode.Performance : CastMode.Balance;
                        modeChoice.threshold = 36000;
                    } else if (curTemp < 49000) {
                        modeChoice.mode = interactive ? CastMode.Balance : CastMode.Saving;
                        modeChoice.threshold = 42000;
                    }
                    break;
            }
        } else {
            // Normal tables: VideoType and OtherType start at Performance, MirrorType at Balance,
            // and SubScreenType never selects Performance.
            switch (sceneType) {
                case VideoType: // fall through
                case OtherType:
                    if (curTemp < 42000) {
                        modeChoice.mode = CastMode.Performance;
                        modeChoice.threshold = 42000;
                    } else if (curTemp < 49000) {
                        modeChoice.mode = interactive ? CastMode.Performance : CastMode.Balance;
                        modeChoice.threshold = 42000;
                    }
                    break;
                case MirrorType:
                    if (curTemp < 42000) {
                        modeChoice.mode = CastMode.Balance;
                        modeChoice.threshold = 42000;
                    } else if (curTemp < 49000) {
                        modeChoice.mode = interactive ? CastMode.Balance : CastMode.Saving;
                        modeChoice.threshold = 42000;
                    }
                    break;
                case SubScreenType:
                    if (curTemp < 42000) {
                        modeChoice.mode = interactive ? CastMode.Balance : CastMode.Saving;
                        modeChoice.threshold = 42000;
                    } else if (curTemp < 49000) {
                        modeChoice.mode = interactive ? CastMode.Balance : CastMode.Saving;
                        modeChoice.threshold = 42000;
                    }
                    break;
            }
        }
        return modeChoice;
    }

    /**
     * Falling counterpart of getCastModeByTempUp with the row boundaries 42000 and 36000 lowered
     * to 40000 and 34000, so a reading must drop further before a switch back is applied.
     */
    public final ModeChoice getCastModeByTempDown(SceneType sceneType, int curTemp, boolean interactive) {
        MirrorLogger.debug3("TemperatureCategory", "getCastModeByTempDown, sceneType:" + sceneType
                + ", temp:" + curTemp + ", interactive:" + interactive);
        ModeChoice modeChoice = new ModeChoice();
        if (highTempMode) {
            switch (sceneType) {
                case VideoType: // fall through
                case MirrorType:
                    if (curTemp < 40000) {
                        modeChoice.mode = CastMode.Balance;
                        modeChoice.threshold = 40000;
                    } else if (curTemp < 49000) {
                        modeChoice.mode = interactive ? CastMode.Balance : CastMode.Saving;
                        modeChoice.threshold = 40000;
                    }
                    break;
                case SubScreenType:
                    if (curTemp < 40000) {
                        modeChoice.mode = interactive ? CastMode.Balance : CastMode.Saving;
                        modeChoice.threshold = 40000;
                    } else if (curTemp < 49000) {
                        modeChoice.mode = interactive ? CastMode.Balance : CastMode.Saving;
                        modeChoice.threshold = 40000;
                    }
                    break;
                case OtherType:
                    if (curTemp < 34000) {
                        modeChoice.mode = CastMode.Performance;
                        modeChoice.threshold = 34000;
                    } else if (curTemp < 40000) {
                        modeChoice.mode = interactive ? CastMode.Performance : CastMode.Balance;
                        modeChoice.threshold = 34000;
                    } else if (curTemp < 49000) {
                        modeChoice.mode = interactive ? CastMode.Balance : CastMode.Saving;
                        modeChoice.threshold = 40000;
                    }
                    break;
            }
        } else {
            switch (sceneType) {
                case VideoType: // fall through
                case OtherType:
                    // Example: stored 43000, new 39000 on VideoType gives Performance at threshold
                    // 40000; 43000 >= 40000 > 39000 crosses, so Performance is applied when not
                    // already set.
                    if (curTemp < 40000) {
                        modeChoice.mode = CastMode.Performance;
                        modeChoice.threshold = 40000;
                    } else if (curTemp < 49000) {
                        modeChoice.mode = interactive ? CastMode.Performance : CastMode.Balance;
                        // This band reports 49000 rather than the 40000 used by the other scenes'
                        // matching band, so a fall from 45000 to 41000 crosses nothing and the
                        // mode stays.
                        modeChoice.threshold = 49000;
                    }
                    break;
                case MirrorType:
                    if (curTemp < 40000) {
                        modeChoice.mode = CastMode.Balance;
                        modeChoice.threshold = 40000;
                    } else if (curTemp < 49000) {
                        modeChoice.mode = interactive ? CastMode.Balance : CastMode.Saving;
                        modeChoice.threshold = 40000;
                    }
                    break;
                case SubScreenType:
                    if (curTemp < 40000) {
                        modeChoice.mode = interactive ? CastMode.Balance : CastMode.Saving;
                        modeChoice.threshold = 40000;
                    } else if (curTemp < 49000) {
                        modeChoice.mode = interactive ? CastMode.Balance : CastMode.Saving;
                        modeChoice.threshold = 40000;
                    }
                    break;
            }

        }
        return modeChoice;
    }
}
