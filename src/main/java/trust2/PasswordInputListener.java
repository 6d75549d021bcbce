/*
 * Receives remote auth password-input events: show input, success, wrong password and lockout.
 */
package trust2;

import authinput.AuthInputType;

public interface PasswordInputListener {

    void onSuccess();

    void onShowInputUi(AuthInputType authInputType, int remainTryTime);

    void onWrongPassword(int remaingTime);

    void onLockout(int lockoutTime);
}
