package remotepassword;

/**
 * Remote password part of a support status reply; ints stay -1 until the service reports them.
 */
public class PasswordState {
    public boolean isSupport;
    public int version = -1;
    public int bindStatus = -1;
    public int localRiskStatus = -1;
    public int remoteRiskStatus = -1;
    public int passwordType = -1;
    public int passwordLength = -1;
}
