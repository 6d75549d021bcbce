/*
 * Receives the outcome of a remote bind request as a BindResult.
 */
package remoteauth;

public interface BindResultCallback {
    void onResult(BindResult result);
}
