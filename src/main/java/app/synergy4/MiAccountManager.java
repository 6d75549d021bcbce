/*
 * Caches the first account of one account type in a volatile field and derives an int hash from
 * it; onAccountChanged re-queries the account and replaces the cache.
 */
package app.synergy4;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.xiaomi.mirror.MirrorLogger;

public class MiAccountManager {
    public volatile static MiAccountManager miAccountManager;
    public volatile Account currentAccount;

    public static MiAccountManager getInstance() {
        if (miAccountManager == null) {
            synchronized (MiAccountManager.class) {
                if (miAccountManager == null) {
                    miAccountManager = new MiAccountManager();
                }
            }
        }
        return miAccountManager;
    }

    public final Account queryXiaomiAccount(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("com.xiaomi");
        // Returns null when no account of that type exists.
        return accounts.length > 0 && accounts[0] != null ? accounts[0] : null;
    }

    /**
     * Queries only while the cache is empty. A null result is stored as null, so a device with no
     * account re-queries on every call and gets 0. The hash is Account.hashCode, which depends on
     * the account's name and type.
     */
    public int getAccountHash(Context context) {
        Account account = currentAccount;
        if (account == null) {
            currentAccount = account = queryXiaomiAccount(context);
        }
        if (account != null) {
            return account.hashCode();
        }
        return 0;
    }

    public void onAccountChanged(Context context) {
        Account account = currentAccount = queryXiaomiAccount(context);
        if (account != null) {
            MirrorLogger.debug3("MiAccountManager", "onAccountChanged: mCurrentAccount=" + account.hashCode());
        } else {
            MirrorLogger.debug3("MiAccountManager", "onAccountChanged: mCurrentAccount is null");
        }
    }
}
