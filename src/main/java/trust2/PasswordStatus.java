package trust2;

/**
 * Remote password status of a SupportStatus and a StatusEventMessage. -1 means not filled yet;
 * conversion writes 0 when unsupported. method is the keyguard (password) type.
 */
public class PasswordStatus {
    public int supportVersion = -1;
    public int bindStatus = -1;
    public int localRisk = -1;
    public int remoteRisk = -1;
    public int method = -1;
    public int length = -1;

    @Override
    public String toString() {
        return "PasswordStatus{supportVersion=" + supportVersion + ", bindStatus=" + bindStatus
                + ", localRisk=" + localRisk + ", remoteRisk=" + remoteRisk
                + ", method=" + method + ", length=" + length + '}';
    }
}
