// Stand-in for the connection service's report SDK result codes (tracker.TrackResult).
package tracker;

public enum TrackResult {
    NORMAL(0), EVENT_NAME_ERROR(1), MAP_ERROR(2), DURATION_REPORT_KEY_INIT_ERROR(3);

    private final int code;

    TrackResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
