/*
 * Reads account user data from the shared AccountDataStore, looking up the given key with "_ph"
 * appended.
 */
package account;

import android.accounts.Account;
import android.content.Context;

import accountdata.AccountDataStore;

public abstract class AccountPhoneKeys {
    public static String getPhoneValue(Context context, Account account, String str) {
        return AccountDataStore.getInstance(context).getUserData(account, str + "_ph");
    }
}
