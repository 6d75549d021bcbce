/*
 * Sends content queries through a provider's "batchQuery" call in chunks of at most 100 uris and
 * joins the returned rows in request order. It also remembers the uids of two packages, learned
 * lazily from UidNameCache as isTargetUid is called.
 */
package app.remote;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import settings.LogTags;

import java.util.Arrays;
import java.util.stream.Stream;

public class MirrorBatchHelper {
    public int galleryUid;
    public int fileExplorerUid;
    //批量查询, 每批最多100个uri
    public String [][] batchQuery(Uri[] uris, String[] projection){
        MirrorLogger.debug5(LogTags.LogCategory.RESOURCE, "MirrorBatchHelper", "batch query size=" + uris.length);
        if(uris.length <= 100)
            return queryChunk(uris, projection);

        // For 250 uris the loop queries ranges 0–100, 100–200 and 200–250 and concatenates the
        // three row arrays; one failed chunk makes the whole call return null, dropping rows
        // already fetched.
        var r = Stream.empty();
        for(int start = 0; start < uris.length; ){
            int end = Math.min(start + 100, uris.length);
            var result = queryChunk(Arrays.copyOfRange(uris, start, end), projection);
            if(result == null)
                return null;
            r = Stream.concat(r, Arrays.stream(result));
            start = end;
        }

        return r.toArray(String[][]::new);
    }

    public String[][] queryChunk(Uri[] uris, String[] projection){
        Bundle params = new Bundle();
        params.putParcelableArray("uris", uris);
        params.putStringArray("projection", projection);

        // The call goes to the authority of the first uri, so the array must be non-empty and
        // every uri in the chunk is sent to that one authority; a null Bundle means no result.
        Bundle result = Mirror.getApp().getContentResolver().call(uris[0].getAuthority(), "batchQuery", null, params);
        if(result == null)
            return null;
        return (String [][])result.getSerializable("result");
    }

    //首次遇到时缓存图库和文件管理的uid
    public boolean isTargetUid(int uid){
        // A package lookup happens only while one of the two uids is still 0; each uid is stored
        // the first time a matching uid is seen and is not changed afterwards.
        if(galleryUid == 0 || fileExplorerUid == 0){
            String pkg = UidNameCache.getPackageNameForUid(uid);
            if(galleryUid == 0 && TextUtils.equals("com.miui.gallery", pkg))
                galleryUid = uid;
            else if(fileExplorerUid == 0 && TextUtils.equals("com.android.fileexplorer", pkg))
                fileExplorerUid = uid;
        }
        return uid == galleryUid || uid == fileExplorerUid;
    }
}
