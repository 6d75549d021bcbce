// Stand-in for the account SDK's account store (t4.AccountDataStore, the vendor account SDK): the
// signed-in account is the vendor framework account (miui.accounts.ExtraAccountManager), or none.
package t4;

import android.accounts.Account;
import android.content.Context;

import miui.accounts.ExtraAccountManager;

public class AccountDataStore {
    private static AccountDataStore instance;
    private final Context context;

    private AccountDataStore(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AccountDataStore getInstance(Context context) {
        if (instance == null) {
            instance = new AccountDataStore(context);
        }
        return instance;
    }

    public Account getAccount() {
        return ExtraAccountManager.getXiaomiAccount(context);
    }
}
