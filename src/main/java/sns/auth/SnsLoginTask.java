/*
 * Runs the login step on a BackgroundTask: the subclass's login2 turns the credential into an
 * AccountInfo, the account is saved, and a pending static bind parameter becomes a thrown
 * BindRequiredException. start and cancel both cancel the current task and drop the reference.
 */
package sns.auth;

import android.content.Context;
import android.text.TextUtils;

import account.AccountDataStore;
import task.BackgroundTask;

import com.xiaomi.accountsdk.account.data.AccountInfo;

/**
 * 整个流程：授权+登录。
 */
public abstract class SnsLoginTask {
    public final String name;

    public SnsLoginTask(String name) {
        this.name = name;
    }

    public BackgroundTask task;

    /**
     * 注意：这里登录之后，自动保存账号。
     */
    public void start(final Context context, final AuthCredential credential,
                      BackgroundTask.SuccessListener onSuccess, BackgroundTask.FailureListener onFailure) {
        if (task != null) {
            task.cancel();
            task = null;
        }
        task = new BackgroundTask(new BackgroundTask.Job(){
            @Override
            public AccountInfo run() {
                try {
                    AccountInfo result = login2(context, credential);
                    // The account is saved before the bind check, so a valid result is stored even
                    // when BindRequiredException follows.
                    finishLogin(SnsLoginTask.this, context, result);
                    // bindParameter is static, so a value left by any provider surfaces here; it
                    // is cleared before throwing so the next login does not see it again.
                    if (SnsProvider.hasBindParameter()) {
                        BindRequiredException exception = new BindRequiredException(SnsProvider.bindParameter);
                        SnsProvider.clearBindParameter();
                        throw exception;
                    }
                    return result;
                } catch (Throwable thrown) {
                    // BindRequiredException is checked and run declares no exceptions; sneakyThrow
                    // rethrows any Throwable unchanged through an erased generic cast.
                    throw sneakyThrow(thrown);
                }
            }

            // 不声明受检异常也能抛出 BindRequiredException
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }, onSuccess, onFailure);
        task.start();
    }

    public abstract AccountInfo login2(Context context, AuthCredential credential);

    public static void finishLogin(SnsLoginTask task, Context context, AccountInfo result) {
        task.saveAccount(context, result);
    }

    public final void saveAccount(Context context, AccountInfo accountInfo) {
        // Nothing is saved for a null result or one whose field c is null or empty.
        if (accountInfo != null && !TextUtils.isEmpty(accountInfo.c)) {
            AccountDataStore.getInstance(context).saveAccount(accountInfo);
        }
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
