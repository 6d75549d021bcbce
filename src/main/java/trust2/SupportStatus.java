/*
 * Combined result of getSupportStatus: an error code, the quick-auth and password states, and the
 * local and remote keyguard codes, built by convertSupportStatus.
 */
package trust2;

public class SupportStatus {
    /**
     * A value of -1 means the field was never filled.
     */
    public int code = -1;
    public AuthStatus authStatus = new AuthStatus();
    public PasswordStatus passwordStatus = new PasswordStatus();
    public int localKeyguardStatus = -1;
    public int remoteKeyguardStatus = -1;

    /**
     * Sets only code, to 0x100 (256); every other field keeps its unfilled default.
     */
    public static SupportStatus createDefault() {
        SupportStatus defaultStatus = new SupportStatus();
        defaultStatus.code = 0x100;
        return defaultStatus;
    }

    @Override
    public String toString() {
        return "SupportStatus{" +
                "code=" + code +
                ", authStatus=" + authStatus +
                ", passwordStatus=" + passwordStatus +
                ", localKeyguardStatus=" + localKeyguardStatus +
                ", remoteKeyguardStatus=" + remoteKeyguardStatus +
                '}';
    }
}
