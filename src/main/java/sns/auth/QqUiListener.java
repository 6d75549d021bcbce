package sns.auth;

import android.content.Context;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * Keeps the application context and the provider that created it, and saves the access token of
 * a completed login as the provider's credential.
 */
public class QqUiListener implements IUiListener {
    public final SnsProvider provider;
    public final Context context;
    public QqUiListener(Context context, SnsProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    @Override
    public void onComplete(Object response) {
        String accessToken = ((JSONObject) response).optString("access_token", null);
        if (accessToken != null) {
            provider.saveCredential(context, accessToken);
        }
    }

    @Override
    public void onError(UiError error) {
    }

    @Override
    public void onCancel() {
    }
}
