// Stand-in for the OS vendor framework's account helper (miui.accounts.ExtraAccountManager): the vendor
// account is the first framework account of type "com.xiaomi"; listeners hear framework account changes.
package miui.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class ExtraAccountManager {
    public static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";
    private static ExtraAccountManager instance;
    private final Context context;

    private ExtraAccountManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ExtraAccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new ExtraAccountManager(context);
        }
        return instance;
    }

    public static Account getXiaomiAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(XIAOMI_ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    public void addOnAccountsUpdatedListener(MiuiOnAccountsUpdateListener listener) {
        AccountManager.get(context).addOnAccountsUpdatedListener(accounts -> {
            for (Account account : accounts) {
                if (account.type.equals(XIAOMI_ACCOUNT_TYPE)) {
                    listener.onPostAccountUpdated(account, 0, null);
                }
            }
        }, null, false);
    }
}
