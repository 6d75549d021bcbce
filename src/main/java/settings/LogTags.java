/*
 * Static registry of per-category log switches and a global log level. A category missing from the
 * map counts as enabled, so before init every category reports true. init turns NORMAL, FLOW and
 * RELAY on, turns every other category off, and sets the level to DEBUG.
 */
package settings;

import java.util.EnumMap;

public abstract class LogTags {

    public static final EnumMap<LogCategory, Boolean> CATEGORY_STATES = new EnumMap(LogCategory.class);

    /**
     * Holds an android.util.Log priority; it is 0 until init or setLevel runs.
     */
    public static int logLevel;

    public enum LogCategory {
        NORMAL,
        FLOW,
        MESSAGE,
        HTTP,
        TRAFFIC,
        RESOURCE,
        PROVIDER,
        DRAG,
        CONTROL,
        CLIPBOARD,
        SCREEN_ENCODER,
        AUDIO_ENCODER,
        URL_MIXER,
        RESOLVER,
        RENSAFEN,
        RPC,
        RELAY;

        /**
         * Builds a new array on each call, listing every constant in declaration order.
         */
        public static LogCategory[] allValues() {
            return new LogCategory[]{
                    NORMAL, FLOW, MESSAGE, HTTP, TRAFFIC,
                    RESOURCE, PROVIDER, DRAG, CONTROL, CLIPBOARD,
                    SCREEN_ENCODER, AUDIO_ENCODER, URL_MIXER, RESOLVER, RENSAFEN,
                    RPC, RELAY
            };
        }
    }

    public static boolean isEnabled(LogCategory category) {
        Boolean enabled = CATEGORY_STATES.get(category);
        // Missing entries count as enabled, which is why an unknown or not-yet-set category logs.
        if (enabled == null) {
            return true;
        }
        return enabled;
    }

    public static int getLevel() {
        return logLevel;
    }

    public static void init() {
        CATEGORY_STATES.put(LogCategory.NORMAL, true);
        CATEGORY_STATES.put(LogCategory.FLOW, true);
        CATEGORY_STATES.put(LogCategory.MESSAGE, false);
        CATEGORY_STATES.put(LogCategory.HTTP, false);
        CATEGORY_STATES.put(LogCategory.TRAFFIC, false);
        CATEGORY_STATES.put(LogCategory.RESOURCE, false);
        CATEGORY_STATES.put(LogCategory.PROVIDER, false);
        CATEGORY_STATES.put(LogCategory.DRAG, false);
        CATEGORY_STATES.put(LogCategory.CONTROL, false);
        CATEGORY_STATES.put(LogCategory.CLIPBOARD, false);
        CATEGORY_STATES.put(LogCategory.SCREEN_ENCODER, false);
        CATEGORY_STATES.put(LogCategory.AUDIO_ENCODER, false);
        CATEGORY_STATES.put(LogCategory.URL_MIXER, false);
        CATEGORY_STATES.put(LogCategory.RESOLVER, false);
        CATEGORY_STATES.put(LogCategory.RENSAFEN, false);
        CATEGORY_STATES.put(LogCategory.RPC, false);
        CATEGORY_STATES.put(LogCategory.RELAY, true);
        setLevel(android.util.Log.DEBUG);
    }

    public static void setEnabled(LogCategory category, boolean enabled) {
        CATEGORY_STATES.put(category, enabled);
    }

    public static void setLevel(int level) {
        logLevel = level;
    }
}
