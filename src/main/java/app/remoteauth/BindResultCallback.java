package app.remoteauth;

/**
 * Receives a support status query's result.
 */
public interface BindResultCallback {
    void onResult(AuthResult result);
}
