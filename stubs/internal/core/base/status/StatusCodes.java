// Stand-in for the kit service framework's result codes (internal.core.base.status.StatusCodes).
package internal.core.base.status;

public final class StatusCodes {
    public static final int SUCCESS = 0;
    public static final int NO_PERMISSION = -1001;
    public static final int START_SERVICE_FAILED = -1002;
    public static final int INTERNAL_ERROR = -1003;

    private StatusCodes() {
    }
}
