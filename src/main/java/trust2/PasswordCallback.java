/*
 * Receives the outcome of callRemotePassword: a check result or a cancel reason.
 */
package trust2;

public interface PasswordCallback {

    void onCheckResult(int result);

    void onCancel(int reason);
}
