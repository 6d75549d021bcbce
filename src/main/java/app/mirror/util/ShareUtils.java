package app.mirror.util;

import com.xiaomi.mirror.utils.FileUtils;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Names of shared files: a download id is sessionId + "_" + fileName. */
public final class ShareUtils {
    private ShareUtils() {
    }

    public static File getCacheFile(String fileName) {
        return FileUtils.getCacheFile(fileName);
    }

    /** A file of one share session, in its own folder of cache dir 3 (cleaned with the session). */
    public static File getSizedCacheFile(String fileName, long sessionId) {
        File dir = new File(CacheDirUtils.getCacheDir(3), String.valueOf(sessionId));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }

    public static String extractId(String downloadId) {
        if (downloadId == null) {
            return null;
        }
        int index = downloadId.indexOf('_');
        return index < 0 ? downloadId : downloadId.substring(0, index);
    }

    public static String urlEncodeWithId(long id, String fileName) {
        return URLEncoder.encode(id + "_" + fileName, StandardCharsets.UTF_8);
    }

    public static String urlDecode(String text) {
        return text == null ? null : URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
