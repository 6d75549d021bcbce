/*
 * Sub-screen mirror activity that reports SubScreenMirrorActivity1 as its auth source and listens
 * for close requests through local broadcasts while it exists.
 */
package com.xiaomi.mirror.sink;

import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SubScreen1MirrorActivity extends SubScreenActivity {
    @Override // com.xiaomi.mirror.sink.SubScreenActivity
    public String getAuthFromName() {
        return "SubScreenMirrorActivity1";
    }

    @Override // com.xiaomi.mirror.sink.SubScreenActivity, android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        IntentFilter intentFilter = new IntentFilter();
        // Two actions target only this activity. SubScreen2MirrorActivity also registers the
        // force-close action, so one broadcast of it reaches both.
        intentFilter.addAction("closeMirrorReLay1Activity");
        intentFilter.addAction("closeMirrorReLay1ActivityById");
        intentFilter.addAction("com.xiaomi.mirror.forceCloseSubMirror");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, intentFilter);
    }

    @Override // com.xiaomi.mirror.sink.SubScreenActivity, android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so that closeReceiver gets no broadcasts after
        // destroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
    }
}
