/*
 * Lists why encoder settings are being changed; EncoderInfoProcessor applies three of these
 * reasons at once and defers the others.
 */
package encoder;

public enum ChangeReason {
    FROM_TEMPERATURE_CHANGED,
    FROM_CASTMODE_CHANGED,
    FROM_INTERACTIVE_CHANGED,
    FROM_CAMERA_STATE_CHANGED,
    FROM_DISPLAY_STATE_CHANGED,
    FROM_SIZE_CHANGED,
    FROM_MIPLAY_ADAPTIVE_CHANGED,
    FROM_OTHER_REASON;

    /**
     * Builds a new array on each call, so a caller may change it without affecting other callers.
     */
    public static ChangeReason[] allValues() {
        return new ChangeReason[]{
                FROM_TEMPERATURE_CHANGED,
                FROM_CASTMODE_CHANGED,
                FROM_INTERACTIVE_CHANGED,
                FROM_CAMERA_STATE_CHANGED,
                FROM_DISPLAY_STATE_CHANGED,
                FROM_SIZE_CHANGED,
                FROM_MIPLAY_ADAPTIVE_CHANGED,
                FROM_OTHER_REASON
        };
    }
}
