/*
 * Receives one integer: a quick-auth "error_code", or 256 when the service is not connected.
 */
package remoteauth;

public interface BindCallback {

    void onResult(int result);
}
