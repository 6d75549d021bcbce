/*
 * Queries many content Uris through a single provider call named batchQuery, sending the Uris and
 * projection in a Bundle and reading a String[][] back from the result key. batchQuery splits
 * large inputs into chunks of ONCE Uris and concatenates the rows of each chunk in order,
 * returning null if any chunk fails. supportBatchInterface decides from a caller's uid whether its
 * package is one of the two named here.
 */
package com.xiaomi.mirror.resource;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.settings.DebugConfig;

import java.util.Arrays;
import java.util.stream.Stream;

public class MirrorBatchHelper {
    public static final String TAG = "MirrorBatchHelper";
    public static final String ARGS_URIS = "uris";
    public static final String ARGS_PROJECTION = "projection";
    public static final String RESULT = "result";
    public static final String METHOD_BATCH_QUERY = "batchQuery";
    public static final int ONCE = 100;

    public static final String GALLERY_PACKAGE_NAME = "com.miui.gallery";
    public static final String FILE_EXPLORER_PACKAGE_NAME = "com.android.fileexplorer";

    public int mGalleryUid;
    public int mFileExplorerUid;

    public String[][] batchQuery(Uri[] uris, String[] projection) {
        Logs.d(DebugConfig.Type.RESOURCE, TAG, "batch query size=" + uris.length);
        if (uris.length <= ONCE) {
            return batchQueryOnce(uris, projection);
        }
        Stream<String[]> stream = Stream.empty();
        // With 250 Uris, the chunks are 0–99, 100–199 and 200–249, making three provider calls.
        for (int i = 0; i < uris.length; i += ONCE) {
            Uri[] childUris = Arrays.copyOfRange(uris, i, Math.min(i + ONCE, uris.length));
            String[][] array = batchQueryOnce(childUris, projection);
            if (array == null) {
                return null;
            }
            stream = Stream.concat(stream, Arrays.stream(array));
        }
        return stream.toArray(String[][]::new);
    }

    public String[][] batchQueryOnce(Uri[] uris, String[] projection) {
        Bundle arg = new Bundle();
        arg.putParcelableArray(ARGS_URIS, uris);
        arg.putStringArray(ARGS_PROJECTION, projection);

        ContentResolver resolver = Mirror.getInstance().getContentResolver();
        // The authority is taken from the first Uri only, so every Uri in a chunk must share it
        // and the array must not be empty.
        Bundle res = resolver.call(uris[0].getAuthority(), METHOD_BATCH_QUERY, null, arg);
        if (res == null) {
            return null;
        }

        return (String[][]) res.getSerializable(RESULT);
    }

    public boolean supportBatchInterface(int uid) {
        // Zero means a uid is not known yet. The first uid whose package name matches is
        // remembered, and once both uids are known, no more name lookups happen.
        if (mGalleryUid == 0 || mFileExplorerUid == 0) {
            String packageName = UidCache.getUidName(uid);
            if (mGalleryUid == 0 && TextUtils.equals(GALLERY_PACKAGE_NAME, packageName)) {
                mGalleryUid = uid;
            } else if (mFileExplorerUid == 0 && TextUtils.equals(FILE_EXPLORER_PACKAGE_NAME, packageName)) {
                mFileExplorerUid = uid;
            }
        }

        return uid == mGalleryUid || uid == mFileExplorerUid;
    }
}
