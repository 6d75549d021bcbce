package app.remoteauth;

/**
 * Told when the trust service interface RemoteAuthManager bound connects or disconnects.
 */
public interface AuthServiceListener {
    void onServiceConnected();

    void onServiceDisconnected();
}
