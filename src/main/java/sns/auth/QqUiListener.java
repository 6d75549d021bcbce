package sns.auth;

import android.content.Context;

import com.tencent.tauth.IUiListener;

/**
 * Keeps the application context and the provider that created it.
 */
public class QqUiListener implements IUiListener {
    public final SnsProvider provider;
    public final Context context;
    public QqUiListener(Context context, SnsProvider provider) {
        this.context = context;
        this.provider = provider;
    }
}
