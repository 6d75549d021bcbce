/*
 * Reads account user data from the shared AccountDataStore under the given key plus the "_slh"
 * suffix.
 */
package account;

import android.accounts.Account;
import android.content.Context;

import accountdata.AccountDataStore;

public abstract class AccountSlhKeys {
    public static String getSlhValue(Context context, Account account, String str) {
        return AccountDataStore.getInstance(context).getUserData(account, str + "_slh");
    }
}
