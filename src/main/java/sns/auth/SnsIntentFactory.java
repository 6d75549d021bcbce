/*
 * Supplies the intents for the account login, web login and credential confirmation screens. The
 * web login intent opens a JS-bridge web view page for the given url and carries the service id
 * and authenticator response as extras.
 */
package sns.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import intent.IntentFactory;
import login.ChannelRegistry;
import webview.WebPageConfig;

import com.xiaomi.passport.ui.internal.ConfirmCredentialActivity;
import com.xiaomi.passport.ui.internal.PassportJsbWebViewActivity;
import com.xiaomi.passport.ui.page.AccountLoginActivity;
import com.xiaomi.passport.webview.UrlInterceptor;
import com.xiaomi.passport.webview.UrlLoadPrepareTask;

public class SnsIntentFactory extends IntentFactory {

    @Override
    public Intent getLoginIntent(Context context) {
        return new Intent(context, AccountLoginActivity.class);
    }

    @Override
    public Intent getWebLoginIntent(Context context, Parcelable response, String url, String serviceId, Bundle args) {
        // JS bridge on, title shown, default channel and title settings, and no URL interceptors
        // or load-prepare tasks.
        WebPageConfig loginCfg = new WebPageConfig.Builder().url(url)
            .showTitle(true)
            .jsBridgeEnabled(true).channelConfig(WebPageConfig.ChannelConfig.create(ChannelRegistry.defaultChannel, true, null))
            .settingsConfig(WebPageConfig.SettingsConfig.create(true))
            .titleConfig(WebPageConfig.TitleConfig.defaults())
                .urlLoadConfig(WebPageConfig.UrlLoadConfig.create(new UrlInterceptor[0], new UrlLoadPrepareTask[0], null)).build();
        Intent intent = PassportJsbWebViewActivity.k0(context, loginCfg);
        intent.putExtra("service_id", serviceId);
        intent.putExtra("accountAuthenticatorResponse", response);
        // Extras from args are merged last, so an args key named service_id or
        // accountAuthenticatorResponse replaces the value set above; null args adds nothing.
        if (args != null) {
            intent.putExtras(args);
        }
        return intent;
    }

    @Override
    public Intent getConfirmCredentialIntent(Context context) {
        return new Intent(context, ConfirmCredentialActivity.class);
    }
}
