/*
 * Client for a named-entity recognition content provider. recognize sends the entity text in a
 * Bundle through ContentResolver.call, then wraps the returned reply, status code and service
 * version, together with the protocol version string, into an NerResult.
 */
package ner.client;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import ner.model.NerResult;

public class NerClient {

    public static volatile NerClient instance;

    public final Context context;

    public NerClient(Context context) {
        this.context = context;
    }

    /**
     * The first context passed in fixes the singleton, and later calls ignore their argument.
     */
    public static NerClient getInstance(Context context) {
        if (instance == null) {
            synchronized (NerClient.class) {
                if (instance == null) {
                    instance = new NerClient(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public NerResult recognize(String entities) {
        // Null or empty input throws NullPointerException before the provider is called.
        if (TextUtils.isEmpty(entities)) {
            throw new NullPointerException("ner source data should not be null or empty");
        }
        Bundle bundle = new Bundle();
        bundle.putString("key_ner_send", entities);
        Bundle receiveBundle = context.getApplicationContext().getContentResolver().call(Uri.parse("content://com.miui.privacycomputing.provider.mlkitprovider"), "getNerResult", "0.0.2", bundle);
        int reply = receiveBundle.getInt("key_ner_reply");
        // A missing status code reads as -1, while a missing reply or service version reads as 0.
        int code = receiveBundle.getInt("key_status_code", -1);
        int serviceVersion = receiveBundle.getInt("key_service_version");
        return new NerResult(reply, code, "0.0.2", serviceVersion);
    }

    /**
     * True when the provider authority resolves on this device, which means recognize has a
     * provider to call.
     */
    public boolean isServiceAvailable() {
        return context.getPackageManager()
                .resolveContentProvider("com.miui.privacycomputing.provider.mlkitprovider", 0) != null;
    }
}
