/*
 * Receives the outcome of a remote auth request as an AuthResult.
 */
package remoteauth;

public interface AuthResultCallback {
    void onResult(AuthResult result);
}
