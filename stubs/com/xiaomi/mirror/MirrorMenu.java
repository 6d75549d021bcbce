// Stand-in for the OS framework's remote menu action record (com.xiaomi.mirror.MirrorMenu): type 1
// carries a pending intent, type 2 a uri.
package com.xiaomi.mirror;

import android.app.PendingIntent;
import android.net.Uri;

public class MirrorMenu {
    public static final int TYPE_INTENT = 1;
    public static final int TYPE_URI = 2;

    private final int type;
    private final PendingIntent pendingIntent;
    private final Uri uri;

    public MirrorMenu(PendingIntent pendingIntent) {
        this.type = TYPE_INTENT;
        this.pendingIntent = pendingIntent;
        this.uri = null;
    }

    public MirrorMenu(Uri uri) {
        this.type = TYPE_URI;
        this.pendingIntent = null;
        this.uri = uri;
    }

    public int getType() {
        return type;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public Uri getUri() {
        return uri;
    }
}
