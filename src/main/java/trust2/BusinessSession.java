package trust2;

/**
 * Remote password status of a SupportStatus. -1 means not filled yet; conversion writes 0 when
 * unsupported.
 */
public class BusinessSession {
    public int supportVersion = -1;
    public int bindStatus = -1;
    public int localRisk = -1;
    public int remoteRisk = -1;
    public int passwordType = -1;

    @Override
    public String toString() {
        return "PasswordStatus{supportVersion=" + supportVersion + ", bindStatus=" + bindStatus
                + ", localRisk=" + localRisk + ", remoteRisk=" + remoteRisk
                + ", passwordType=" + passwordType + '}';
    }
}
