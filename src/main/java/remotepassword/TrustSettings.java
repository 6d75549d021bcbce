package remotepassword;

import app.remoteauth.RemoteAuthManager;

/**
 * Remote password settings of the bound trust service; created once for the manager.
 */
public class TrustSettings {
    public static TrustSettings instance;
    public final RemoteAuthManager manager;

    public TrustSettings(RemoteAuthManager manager) {
        this.manager = manager;
    }

    public static TrustSettings getInstance(RemoteAuthManager manager) {
        if (instance == null) {
            instance = new TrustSettings(manager);
        }
        return instance;
    }
}
