/*
 * Starts a Weixin auth request through the open SDK, using the app id from getLabel, the
 * "snsapi_userinfo" scope and a fixed state string. The provider is offered only when the Weixin
 * app package is installed and enabled. handleWeixinIntent lets an activity pass an incoming
 * intent to the SDK under the same app id.
 */
package sns.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.resources.ResourceIds;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeixinProvider extends SnsProvider {
    public WeixinProvider() {
        super("weixin");
    }

    public static boolean handleWeixinIntent(Activity activity, Intent intent) {
        // A throwaway provider is built only to read the app id through getLabel.
        SnsProvider provider = new WeixinProvider();
        String appId = provider.getLabel(activity);
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);

        IWXAPIEventHandler handler = new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {
            }

            @Override
            public void onResp(BaseResp resp) {
            }
        };
        boolean result = api.handleIntent(intent, handler);
        return result;
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(ResourceIds.weixinAppId);
    }

    @Override
    public boolean isAvailable(Context context) {
        // The three parts are joined with no separator, giving the package name "com.tencent.mm".
        return isAppInstalled(context, "com.", "tencent.", "mm");
    }

    @Override
    public void startAuthFlow(Activity activity) {
        String appId = getLabel(activity);
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);
        SendAuth.Req authReq = new SendAuth.Req();
        // Both values come from overridable getters, so a subclass can change scope or state
        // without touching this method.
        authReq.scope = getScope();
        authReq.state = getState();
        api.sendReq(authReq);
    }

    public String getScope() {
        return "snsapi_userinfo";
    }

    public String getState() {
        return "wx_api_passport";
    }

    public final boolean isAppInstalled(Context context, String s, String s2, String s3) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(s + s2 + s3, 0);
            // A package that is installed but disabled counts as unavailable;
            // NameNotFoundException, meaning not installed, returns false.
            if (packageInfo != null && packageInfo.applicationInfo.enabled) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
