/*
 * Holds one content Uri, parsed once when the interface initializes.
 */
package app.resource.lock;

import android.net.Uri;

public interface ResourceLockUris {
    public static final Uri contentUri = Uri.parse("content://com.xiaomi.resource.lock");
}
