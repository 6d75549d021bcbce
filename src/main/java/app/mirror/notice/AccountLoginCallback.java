/*
 * Handles the result of the account-add request started by the login dialog. It takes the activity
 * intent stored under "intent" in the result bundle and launches it, and it logs any failure
 * instead of throwing.
 */
package app.mirror.notice;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

public class AccountLoginCallback implements AccountManagerCallback<Bundle> {
    private final ScreenFlowUi screenFlowUi;

    public AccountLoginCallback(ScreenFlowUi screenFlow) {
        this.screenFlowUi = screenFlow;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            Bundle bnd = future.getResult();
            Intent intent = bnd.getParcelable("intent");
            // Starting an activity from the application context rather than an activity needs
            // NEW_TASK. A bundle without an intent fails on this call and ends in the catch.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Mirror.getApp().getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            MirrorLogger.debug3("ScreenFlowUi","Exception e= "+ e);
        }
    }
}
