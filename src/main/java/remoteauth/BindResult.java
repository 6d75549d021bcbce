/*
 * Carries the bind error code. It is -1 when the reply has no errorCode and 256 when the service
 * is not connected.
 */
package remoteauth;

public class BindResult {
    public int errorCode;

    public BindResult(int code) {
        this.errorCode = code;
    }
}
