/*
 * Outcome handed to AuthResultCallback: the service's error code and a success flag.
 */
package remoteauth;

public class AuthResult {
    public int errorCode;
    public boolean authSuccess;

    public AuthResult(int code) {
        this.errorCode = code;
        // The reply listener overwrites this only when the reply contains "remoteAuthResult".
        authSuccess = true;
    }
}
