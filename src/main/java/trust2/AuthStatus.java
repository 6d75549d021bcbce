/*
 * Holds the quick-auth state from one support query, filled by convertAuthStatus, with yes/no
 * checks over its codes.
 */
package trust2;

import java.util.ArrayList;

public class AuthStatus {

    /**
     * A value of -1 in any field means it was never filled; convertAuthStatus sets supportVersion
     * to 0 when the state is unsupported.
     */
    public int supportVersion = - 1 ;
    public int bindStatus = - 1 ;
    public int localRisk = - 1;
    public int remoteRisk = - 1;
    public ArrayList<AuthMethod> methods = new ArrayList<>();

    public boolean isBindReady() {
        return bindStatus == 0;
    }

    public boolean hasRisk() {
        // The -1 defaults count as risk, so a freshly built AuthStatus reports true here.
        return localRisk != 0 || remoteRisk != 0;
    }

    public boolean isLocalRiskHigh() {
        return localRisk == 4;
    }

    public boolean isBindBlocked() {
        // A bindStatus of 1 or -1 is neither ready nor blocked.
        return bindStatus == 2 || bindStatus == 3 || bindStatus == 4;
    }

    @Override
    public String toString() {
        return "AuthStatus{" +
                "supportVersion=" + supportVersion +
                ", bindStatus=" + bindStatus +
                ", localRisk=" + localRisk +
                ", remoteRisk=" + remoteRisk +
                ", methods=" + methods +
                '}';
    }
}
