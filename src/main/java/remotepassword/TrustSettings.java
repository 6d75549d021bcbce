package remotepassword;

import app.remoteauth.RemoteAuthManager;

/**
 * Remote password settings of the bound trust service; created once for the manager.
 */
public class TrustSettings {
    public static TrustSettings instance;

    public static TrustSettings getInstance(RemoteAuthManager manager) {
        if (instance == null) {
            instance = new TrustSettings();
        }
        return instance;
    }
}
