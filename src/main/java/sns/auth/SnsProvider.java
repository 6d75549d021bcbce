/*
 * Base of every sns provider, adding the platform auth flow to the login task it inherits.
 * startAuth records serviceId and runs the subclass's startAuthFlow; the token the subclass
 * receives goes to saveCredential, which stores it in the static pendingCredential. login2 takes
 * an AuthCodeCredential, and loginWithCredential sends it with the phone certification JSON
 * through SnsLoginApi.login.
 */
package sns.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import api.SnsLoginApi;
import phone.PhoneAccountLoader;
import query.QueryOptions;
import region.RegionConfig;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.passport.snscorelib.internal.entity.SNSBindParameter;
import com.xiaomi.passport.snscorelib.internal.entity.SNSLoginParameter;
import com.xiaomi.passport.ui.data.PhoneAccount;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SnsProvider extends SnsLoginTask {

    /**
     * Shared by all providers, so each saveCredential call overwrites the previous value; volatile
     * makes a write visible to any thread that reads it.
     */
    public static volatile NamedCredential pendingCredential;
    public static void clearPendingCredential() {
        pendingCredential = null;
    }
    /**
     * Read and cleared by SnsLoginTask.start after login to raise BindRequiredException.
     */
    public static volatile SNSBindParameter bindParameter;
    public static void clearBindParameter() {
        bindParameter = null;
    }
    public static boolean hasBindParameter() {
        return bindParameter != null;
    }

    public SnsProvider(String name) {
        super(name);
    }

    @Override
    public AccountInfo login2(Context context, AuthCredential originAuthCredential) {
        // Only AuthCodeCredential is supported; any other type, and null, fails instanceof and
        // throws IllegalStateException.
        if (originAuthCredential instanceof AuthCodeCredential) {
            AuthCodeCredential authCodeCredential = (AuthCodeCredential) originAuthCredential;
            AccountInfo accountInfo = loginWithCredential(context, authCodeCredential);
            return accountInfo;
        }
        throw new IllegalStateException("not support originAuthCredential:$credential");
    }

    public abstract String getLabel(Context context);

    /**
     * Set by startAuth; null until it runs, and read when saving a credential and loading phone
     * accounts.
     */
    public String serviceId;


    public final String getCertificationJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        // International regions skip the phone lookup, so the result is "{}"; an empty or null
        // phone list gives the same.
        if (!RegionConfig.isInternational()) {
            List<PhoneAccount> phoneNumbers = PhoneAccountLoader.load(context, serviceId, QueryOptions.of(0));
            if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
                for (PhoneAccount account : phoneNumbers) {
                    try {
                        // putOpt skips a null key or value, and a repeated key keeps the value of
                        // the last account.
                        jsonObject.putOpt(account.a.b,  account.a.c);
                    } catch (JSONException e) {
                        // NO WAY
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return jsonObject.toString();
    }

    /**
     * @return the request code.
     */
    public int getRequestCode() {
        // Default when a subclass does not override it; WeixinProvider keeps this value.
        return -100;
    }

    /**
     * 默认是总是可以显示的。
     * @param context context
     * @return 是否可用。
     */
    public boolean isAvailable(Context context) {
        return true;
    }

    /**
     * 在Activity.onActivityResult一样的地方被调用。
     * @param activity 当前的Activity。
     * @param requestCode 我们请求的时候所传递的request code.
     * @param resultCode 返回的resultCode
     * @param data 返回带的的intent.
     */
    public void onAuthResult(final Activity activity, int requestCode,
                                    int resultCode, Intent data) {

    }

    /**
     * @param activity  the host Activity that can be used to start another activity
     */
    public abstract void startAuthFlow(final Activity activity);

    /**
     * 记录serviceId，然后开始授权流程。
     *
     * @param activity     。
     * @param serviceId 登录所用的serviceId
     * @param displayName 用户可见的一个展示名称
     */
    public void startAuth(Activity activity, String serviceId, String displayName) {
        // serviceId must be stored before the flow starts, because saveCredential copies it into
        // the credential when the token arrives.
        this.serviceId = serviceId;
        this.startAuthFlow(activity);
    }

    /**
     * 保存授权得到的凭据，供子类调用。
     */
    public void saveCredential(Context context, String idToken) {
        // Example: a Weibo token t yields AuthCodeCredential("weibo", the weiboAppKey string, t,
        // serviceId).
        pendingCredential = new AuthCodeCredential(this.name, getLabel(context), idToken, serviceId);
    }

    public final AccountInfo loginWithCredential(Context context, AuthCodeCredential credential) {
        SNSLoginParameter snsLoginParameter = new SNSLoginParameter.b_2()
            .r(getCertificationJson(context))
            .q(credential.authCode)
            .s(credential.serviceId)
            .o(credential.displayName).p();
        return SnsLoginApi.login(snsLoginParameter);
    }
}
