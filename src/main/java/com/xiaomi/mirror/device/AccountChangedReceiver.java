/*
 * Reacts to the broadcast Android sends after login accounts change, using the "extra_update_type"
 * extra to pick the work. Type 1 is handled as a removal: the IDM connection and the account
 * manager are told. Type 2 checks the account first: for one whose type contains "com.xiaomi" it
 * reinitialises the app, sends the account hash, cancels file loads and refreshes the account
 * manager. Then, for any account, it notifies the IDM connection, retrying once a second later if
 * the connection manager does not exist yet. Every broadcast, whatever its action, ends by
 * refreshing the IDM notify service's enabled state.
 */
package com.xiaomi.mirror.device;

import loadfile.LoadFileLocalHelper;
import loadfile.LoadFileRemoteHelper;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;

import idm.IdmNotifyServiceManager;

import app.mirror.util.DeviceUtils2;

import app.synergy4.DeviceStatusManager;
import app.synergy4.MiAccountManager;

public class AccountChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MirrorLogger.info3("AccountChangedReceiver", "AccountChangedReceiver" + intent.getAction());
        if ("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED".equals(intent.getAction())) {
            // A missing extra reads as 0, which matches no case, so only the final service update
            // runs.
            int opType = intent.getIntExtra("extra_update_type", 0);
            MirrorLogger.info3("AccountChangedReceiver", "opType = " + opType);
            switch (opType) {
                case 1:
                    // The connection manager may not exist yet; a removal is then not passed to
                    // the IDM connection, and unlike type 2 there is no retry.
                    if (ConnectionManagerImpl.getInstance() != null) {
                        ConnectionManagerImpl.getInstance().getIdmConnection().onAccountRemoved();
                    }
                    MiAccountManager.getInstance().onAccountChanged(context);
                    break;
                case 2:
                    Account account = intent.getParcelableExtra("extra_account");
                    if (account != null && account.type.contains("com.xiaomi")) {
                        MirrorLogger.debug3("AccountChangedReceiver", "xiaomi account changed");
                        Mirror.getApp().init();
                        DeviceStatusManager.sendAccountHash(account.name);
                        // Pads cancel local loads and other devices cancel remote requests, each
                        // with a null argument.
                        if (DeviceUtils2.isPad()) {
                            LoadFileLocalHelper.getInstance().cancelLoad(null);
                        } else {
                            LoadFileRemoteHelper.getInstance().cancelRequest(null, false);
                        }

                        MiAccountManager.getInstance().onAccountChanged(context);
                    }
                    // Outside the Xiaomi check, so the IDM connection hears about a change to an
                    // account of any type.
                    if (ConnectionManagerImpl.getInstance() != null) {
                        ConnectionManagerImpl.getInstance().getIdmConnection().onAccountChanged();
                    } else {
                        // One retry after 1000 ms on the main handler; if the manager is still
                        // missing, the change is only logged.
                        Mirror.getApp().getMainHandler().postDelayed(() -> {
                            if (ConnectionManagerImpl.getInstance() != null) {
                                ConnectionManagerImpl.getInstance().getIdmConnection().onAccountChanged();
                            } else  {
                                MirrorLogger.debug3("AccountChangedReceiver", "ConnectionManagerImpl is null");
                            }
                        }, 1000);
                    }
                    break;
            }
        }
        // Outside the action check, so it runs even for broadcasts with other actions.
        IdmNotifyServiceManager.getInstance().updateServiceEnabled();
    }
}
