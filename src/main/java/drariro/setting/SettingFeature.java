/*
 * Translates between feature types and their setting keys: share_launcher is CAST and share_unlock
 * is UNLOCK. It also defines the per-device switch states with their stored int codes.
 */
package drariro.setting;

import android.text.TextUtils;

public abstract class SettingFeature {

    /**
     * Any other key, including null, gives null, so callers must handle a missing type.
     */
    public static FeatureType fromKey(String key) {
        if (TextUtils.equals(key, "share_launcher")) {
            return FeatureType.CAST;
        } else if (TextUtils.equals(key, "share_unlock")) {
            return FeatureType.UNLOCK;
        }
        return null;
    }

    /**
     * The type must not be null, because a switch on a null enum throws NullPointerException.
     */
    public static String toKey(FeatureType type) {
        switch (type) {
            case CAST:
                return "share_launcher";
            case UNLOCK:
                return "share_unlock";
            default:
                return null;
        }
    }

    public enum FeatureType {
        CAST,
        UNLOCK;
        public static FeatureType[] allValues() {
            return new FeatureType[] {CAST, UNLOCK};
        }
    }

    public enum SwitchState {
        OFF(2),
        ON(1),
        UNSET(-1),

        DEFAULT(0),
        UNKNOWN(-2),
        ;

        public final int code;

        SwitchState(int code) {
            this.code = code;
        }

        public static SwitchState[] allValues() {
            return new SwitchState[] {OFF, ON, UNSET, DEFAULT, UNKNOWN};
        }

        /**
         * Unlisted codes become UNKNOWN; for example fromCode(2) is OFF and fromCode(5) is
         * UNKNOWN.
         */
        public static SwitchState fromCode(int code) {
            for (SwitchState resultCode : SwitchState.values()) {
                if (resultCode.getCode() == code) {
                    return resultCode;
                }
            }
            return UNKNOWN;
        }

        public int getCode() {
            return code;
        }
    }
}
