/*
 * Receives the outcome of callRemoteAuth: the error code and the result's authSuccess flag.
 */
package trust2;

public interface AuthResultListener {

    void onResult(int code, boolean keyguardStatus);
}
