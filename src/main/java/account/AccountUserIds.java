/*
 * Fetches the account's "encrypted_user_id" user data entry from the shared AccountDataStore
 * instance for this context.
 */
package account;

import android.accounts.Account;
import android.content.Context;

import accountdata.AccountDataStore;

public abstract class AccountUserIds {
    public static String getEncryptedUserId(Context context, Account account) {
        return AccountDataStore.getInstance(context).getUserData(account, "encrypted_user_id");
    }
}
