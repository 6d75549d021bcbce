/*
 * Keeps the name of the currently logged-in account in one shared instance. register stores the
 * context, binds through BindResultCallback, and reads the account once from AccountDataStore. It
 * then listens for LOGIN_ACCOUNTS_POST_CHANGED broadcasts, which reload or clear the cached name.
 * getAccountNameValue returns whatever is cached at that moment. loadAccount uses the context
 * stored by register, so register has to run first.
 */
package device.settings;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import s4.BindResultCallback;

import t4.AccountDataStore;

import v4.ReceiverRegistrar;

import app.log.LogPrinter;
import app.log.TagCodec;

public class AccountUtil {

    private static final String TAG = "AccountUtil";

    /**
     * Created lazily by the first getInstance call and reused after that.
     */
    private static AccountUtil sInstance = null;
    /**
     * An empty string means no account has been loaded, or the account was cleared by a type 1
     * broadcast.
     */
    private String mAccountName = "";
    private AccountChangeReceiver mReceiver;
    private Context mAppContext;

    private class AccountChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED"
                    .equals(intent.getAction())) {
                // A missing extra gives 0, which matches neither branch, so in that case only the
                // log line runs.
                int type = intent.getIntExtra(
                        "extra_update_type", 0);
                // type 2 reloads the account, type 1 clears it
                if (2 == type) {
                    loadAccount();
                } else if (1 == type) {
                    mAccountName = "";
                }
                // The raw account name is never logged, only the tag that TagCodec derives from
                // it.
                LogPrinter.info(TAG, "type: " + type + " ,ACCOUNT ID: " + TagCodec.getEncodedTag(mAccountName));
            }
        }
    }

    public static AccountUtil getInstance() {
        if (null == sInstance) {
            sInstance = new AccountUtil();
        }
        return sInstance;
    }

    /**
     * get account name after login.
     */
    public String getAccountNameValue() {
        return mAccountName;
    }

    public void register(Context context) {
        mAppContext = context;
        BindResultCallback.BindOptions options = new BindResultCallback.BindOptions(true, false);
        BindResultCallback.bind(context, options);

        // The account is loaded before the receiver is registered, so the cached name is already
        // filled when broadcasts start arriving.
        loadAccount();
        registerReceiver();
        LogPrinter.info(TAG, "registerAccountChange" + TagCodec.getEncodedTag(mAccountName));
    }

    private void registerReceiver() {
        // The null check means repeated register calls add at most one receiver, while mAppContext
        // is still overwritten on each call.
        if (null == mReceiver) {
            LogPrinter.info(TAG, "registerReceiver");
            mReceiver = new AccountChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED");
            // The receiver is registered on the application context, so it is not tied to the
            // lifetime of whatever context the caller passed.
            ReceiverRegistrar.register(
                    mAppContext.getApplicationContext(), mReceiver, filter, true);
        }
    }

    /* Loads the current account, if there is one */
    public void loadAccount() {
        AccountDataStore dataStore = AccountDataStore.getInstance(mAppContext);
        Account account = dataStore.getAccount();
        // A null account leaves the previous name in place; only a type 1 broadcast clears it.
        if (null != account) {
            mAccountName = account.name;
        }
    }
}
