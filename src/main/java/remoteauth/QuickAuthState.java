package remoteauth;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick remote auth part of a support status reply; ints stay -1 until the service reports them.
 */
public class QuickAuthState {
    public boolean isSupport;
    public int version = -1;
    public int bindStatus = -1;
    public int localRiskStatus = -1;
    public int remoteRiskStatus = -1;
    public int maxStrength = -1;
    public int minStrength = -1;
    public List<AuthType> authTypes = new ArrayList<>();
}
