/*
 * Logs in through the Tencent SDK using the QQ app id from getLabel; a QqUiListener saves the
 * access_token of a completed login as the pending credential.
 */
package sns.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.resources.ResourceIds;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class QqProvider extends QqProviderBase {

    public QqProvider() {
        super();
    }

    @Override public String getLabel(Context context) {
        return context.getString(ResourceIds.qqAppId);
    }

    @Override public int getRequestCode() {
        return 11101;
    }

    @Override public void onAuthResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A fresh listener is made per result; it needs only the application context and this
        // provider, so nothing from startAuthFlow carries over.
        IUiListener _listener = new QqUiListener(activity.getApplicationContext(), this);
        Tencent.onActivityResultData(requestCode, resultCode, data, _listener);
    }

    @Override
    public void startAuthFlow(Activity activity) {
        IUiListener _listener = new QqUiListener(activity.getApplicationContext(), this);
        final Tencent tencent = Tencent.createInstance(getLabel(activity), activity);
        tencent.login(activity,"" , _listener);
    }
}
