package miui.security;

public class SecurityManager {

    /**
     * Get the current state of the Application Access Control
     */
    public boolean getApplicationAccessControlEnabled(String packageNames) {
        // Every call throws, so no state is ever returned.
        throw new UnsupportedOperationException("Stub!");
    }


}
