/*
 * Fixes the provider name "weibo", labels it with the weiboAppKey string and uses request code
 * 32973.
 */
package sns.auth;

import android.content.Context;

import app.resources.ResourceIds;

public abstract class WeiboProviderBase extends SnsProvider {
    public WeiboProviderBase() {
        super("weibo");
    }

    @Override public String getLabel(Context context) {
        return context.getString(ResourceIds.weiboAppKey);
    }

    @Override public int getRequestCode() {
        return 32973;
    }

}
