/*
 * Manages a fixed tree of cache folders under the external storage root and moves files between
 * that tree, a share folder and content URIs. Callers choose a folder by an integer type through
 * getCacheDir. The per-item helpers hash a URI string or name to MD5 hex and use the result as a
 * subfolder they create on demand, so equal inputs map to the same folder. Clearing empties the
 * chosen folder, and sharing copies the regular files found one level inside the cache into
 * miShareDir. writeToMainCache writes bytes only to a path that resolves inside the main cache.
 */
package app.mirror.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.xiaomi.mirror.MirrorLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/** @noinspection ResultOfMethodCallIgnored*/
public abstract class CacheDirUtils {
    private static final String TAG = "FileUtils";
    /**
     * Declared before the child folders because static fields initialize in text order and the
     * children are built from this one; clearing type 0 empties all of them together.
     */
    public static final File mirrorDir = Paths.get(Environment.getExternalStorageDirectory().toString(),
            "MIUI", "Mirror").toFile();
    public static final File mainCacheDir = new File(mirrorDir,"MainCache");
    public static final File nfcCacheDir = new File(mirrorDir, "NfcCache");
    public static final File crossFileShareDir = new File(mirrorDir, "CrossFileShare");

    /**
     * Fixed once at class load, directly under the external storage root beside rather than inside
     * mirrorDir, so clearCache never reaches it.
     */
    public static final File miShareDir = createMiShareDir();

    public static void clearMirrorCache() {
        clearCache(0);
    }

    /**
     * Keeps the folder itself and deletes only its contents; a missing folder is created instead,
     * and a failed deletion is only logged.
     */
    public static void clearCache(int dirType) {
        File cacheDir = getCacheDir(dirType);
        if (cacheDir.exists()) {
            boolean isSuccess = deleteRecursive(cacheDir, false);
            if (!isSuccess) {
                MirrorLogger.warn3(TAG, "clean cache failed");
            }
        } else {
            cacheDir.mkdirs();
        }
    }

    /**
     * Deletes depth-first; for a regular file listFiles gives null, so it goes straight to delete.
     * Returns false for a path that does not exist, and stops at the first entry that cannot be
     * deleted, leaving the rest in place. With needDeleteThisDir false only the contents go, which
     * is how clearCache keeps the folder.
     */
    public static boolean deleteRecursive(File targetFile, boolean needDeleteThisDir) {
        if (!targetFile.exists()) {
            return false;
        }

        File[] files = targetFile.listFiles();

        if (files != null) {
            for (File file : files) {
                if (!deleteRecursive(file, true)) {
                    return false;
                }
            }
        }

        if (needDeleteThisDir) {
            return targetFile.delete();
        }

        return true;
    }

    /**
     * Copies one regular file into dir under its own name in 1 KB chunks; a directory is skipped
     * but still reported as true, and IO failures surface as exceptions rather than false.
     */
    public static boolean copyFile(File file, File dir) throws IOException {
        if (file.isDirectory()) {
            return true;
        }
        InputStream in = new FileInputStream(file);
        try {
            File target = new File(dir, file.getName());
            // If a file of this name already exists in dir, it is moved aside to a numbered name
            // and the new copy takes the plain name; otherwise the rename has nothing to move.
            renameToUnique(file.getName(), target);
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    int bytesRead;
                    if ((bytesRead = in.read(buffer)) <= 0) break;
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return true;
    }

    /**
     * Case-sensitive suffix test with no dot required, so "photo.PNG" is not matched while any
     * path ending in the letters png is.
     */
    public static boolean isImageFile(final String filePath) {
        return filePath.endsWith("jpg") ||
                filePath.endsWith("jpeg") ||
                filePath.endsWith("png") ||
                filePath.endsWith("gif") ||
                filePath.endsWith("bmp");
    }

    public static File getMainCacheDir() {
        return getCacheDir(1);
    }

    // 0: mirror root, 1: main cache, 2: NFC cache, 3: cross file share; anything else falls back to main cache
    public static File getCacheDir(int dirType) {
        if (dirType == 1) {
            return mainCacheDir;
        } if (dirType == 0) {
            return mirrorDir;
        } else if (dirType == 2) {
            return nfcCacheDir;
        } else if (dirType == 3) {
            return crossFileShareDir;
        } else {
            return mainCacheDir;
        }
    }

    public static File getCacheFileForUri(Uri uri) {
        return getCacheFileForUriInDir(uri, 1);
    }

    /**
     * Returns a folder, not a file: <cache dir>/<MD5 hex of uri.toString()>, created if missing.
     * Equal URI strings share one folder.
     */
    public static File getCacheFileForUriInDir(Uri uri, int dirType) {
        File dir = new File(getCacheDir(dirType), MiscUtils.md5Hex(uri.toString()));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getCacheFileForName(String name, int dirType) {
        File dir = new File(getCacheDir(dirType), MiscUtils.md5Hex(name));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Builds <cache dir>/<timestamp>/<MD5 hex of name> and creates both levels, so timestamp 42
     * with name "a" gives .../42/<hash of "a">, kept apart from the same name under any other
     * timestamp.
     */
    public static File getTimedCacheFile(String name, int dirType, long timestamp) {
        File parentCacheDir = getCacheDir(dirType);
        File cacheDir = new File(parentCacheDir, String.valueOf(timestamp));
        File dir = new File(cacheDir, MiscUtils.md5Hex(name));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getFileForUriWithName(Uri uri, String name) {
        return getFileForUriWithNameInDir(uri, name, 1);
    }

    /**
     * A null name falls back to the hash folder's own name, giving <cache>/<hash>/<hash>; the
     * returned file itself is not created.
     */
    public static File getFileForUriWithNameInDir(Uri uri, String name, int dirType) {
        File dir = getCacheFileForUriInDir(uri, dirType);
        if (name == null) {
            name = dir.getName();
        }
        return new File(dir, name);
    }

    /**
     * Copies only the regular files directly inside targetFile without descending into subfolders;
     * a targetFile that is itself a file lists as null and copies nothing.
     */
    public static boolean copyFilesToShare(File targetFile) throws IOException {
        File[] files = targetFile.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    copyFile(file, miShareDir);
                }
            }
        }
        return true;
    }

    public static boolean copyMainCacheToShare() throws IOException {
        return copyCacheToShare(1);
    }

    /**
     * Walks the top-level entries of the cache folder, normally the per-item hash folders, and
     * flattens their files into miShareDir. Returns false only when the cache folder is missing.
     */
    public static boolean copyCacheToShare(int dirType) throws IOException {
        File cacheDir = getCacheDir(dirType);
        if (!cacheDir.exists()) {
            return false;
        }

        File[] files = cacheDir.listFiles();
        if (files != null) {
            // Created first because copyFile opens its output stream inside this folder.
            miShareDir.mkdirs();
            for (File file : files) {
                copyFilesToShare(file);
            }
        }
        return true;
    }

    public static File createMiShareDir() {
        return new File(Environment.getExternalStorageDirectory(),"MiShare");
    }

    /**
     * targetDir is the file being renamed: a free name is searched in its parent starting from
     * originName, then targetDir is renamed to it. Without a dot the counter goes last, so "notes"
     * becomes "notes (1)"; only the last dot counts, so "a.tar.gz" becomes "a.tar (1).gz". Returns
     * false when targetDir does not exist.
     */
    public static boolean renameToUnique(String originName, File targetDir) {
        File targetFile = new File(targetDir.getParent(), originName);

        int index = originName.lastIndexOf("."); // 先获取文件扩展名前的"."位置
        int saveIndex = 0;
        while(targetFile.exists()) { // 比如 a.txt文件必须重命名为a (1).txt, a (2).txt ... a (x).txt 这样x结尾的格式
            if (index < 0) {
                targetFile = new File(targetDir.getParent(), originName + " (" + (++saveIndex) + ")");
            } else {
                targetFile = new File(targetDir.getParent(), originName.substring(0, index) + " ("+ (++saveIndex) +")" + originName.substring(index));
            }
        }
        return targetDir.renameTo(targetFile);
    }

    // 写文件到主路径
    public static void writeToMainCache(String fileUri, byte[] content) throws IOException {
        // Both paths are normalized before the check, so "sub/../x" is accepted as <base>/x.
        // "../x" resolves outside base and is rejected, as are "" and ".", which resolve to base
        // itself.
        Path baseDir = getMainCacheDir().toPath().toAbsolutePath().normalize();
        Path targetPath = Paths.get(baseDir.toString(), fileUri).normalize();
        if (!targetPath.startsWith(baseDir) || targetPath.equals(baseDir)) {
            throw new IOException("Invalid file path: " + fileUri);
        }
        // Files.write creates or truncates the target but not its parent folders, so any
        // subfolders in fileUri must already exist.
        Files.write(targetPath, content);
    }

    /**
     * Returns null for a null or empty list. The first URI always becomes the initial item, and
     * later null entries are skipped. The description has the label "mirror data" and one empty
     * MIME type.
     */
    public static ClipData buildClipData(ArrayList<Uri> uris) {
        if (uris != null && uris.size() > 0) {
            ClipData.Item item = new ClipData.Item(uris.get(0));
            ClipDescription description = new ClipDescription(
                    "mirror data", new String[]{""});
            ClipData clipData = new ClipData(description, item);
            int count = uris.size();
            for (int i = 1; i < count; i++) {
                Uri uri = uris.get(i);
                if (uri != null) {
                    clipData.addItem(new ClipData.Item(uri));
                }
            }
            return clipData;
        }
        return null;
    }

    /**
     * Takes the text after the last '/' and then after its last '.', so "a.b/c" gives "" and
     * "x/y.tar.gz" gives "gz".
     */
    public static String getFileExtension(String filePath) {
        int ext = filePath.lastIndexOf('/');
        if  (ext != -1) {
            filePath = filePath.substring(ext+1);
        }
        ext = filePath.lastIndexOf('.');
        return (ext >= 0) ? filePath.substring(ext+1) : "";
    }

    /**
     * Returns the text after the last '/', the whole string when there is none, and "" for a path
     * ending in '/'.
     */
    public static String getFileName(String filePath) {
        int ext = filePath.lastIndexOf('/');
        if  (ext != -1) {
            filePath = filePath.substring(ext+1);
        }
        return filePath;
    }

    /**
     * The authority must match a FileProvider declared by the app, and the file must lie under one
     * of its configured roots, or FileProvider throws IllegalArgumentException. Any failure is
     * logged and turned into null, which callers must check.
     */
    public static Uri getShareUri(Context context, File file) {
        try{
            Uri uri = FileProvider.getUriForFile(
                    context, "com.xiaomi.mirror.fileprovider", file);
            return uri;

        }catch(IllegalArgumentException iae){
            MirrorLogger.error3(TAG, "file provider get uri from file:illegalArgumentException");
            iae.printStackTrace();

        }catch(Exception e){
            MirrorLogger.error3(TAG, "file provider get uri from file:error");

        }
        return null;
    }
}
