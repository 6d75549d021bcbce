/*
 * Holds one status query's outcome. The local and remote statuses stay -1 unless a reply sets
 * them, and both state objects start as new instances.
 */
package app.remoteauth;

import remoteauth.QuickAuthState;

import remotepassword.PasswordState;

public class AuthResult {
    public int errorCode;
    public int localStatus;
    public PasswordState passwordState;
    public QuickAuthState quickState;
    public int remoteStatus;

    public AuthResult(int errorCode) {
        this.errorCode = errorCode;
        this.localStatus = -1;
        this.remoteStatus = -1;
        this.quickState = new QuickAuthState();
        this.passwordState = new PasswordState();
    }
}
