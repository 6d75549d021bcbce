/*
 * Keeps the mirror cache on external storage and copies cached files into a share folder.
 * getCacheRoot picks one of three roots by cache type, and getCacheDir and getCacheFile build
 * per-URI folders and files beneath it, creating folders on demand. cleanCacheDir empties a root
 * through deleteRecursively. moveRecursively walks the cached folders and hands each file to copy,
 * which first calls renameTo to shift any same-named file in the share folder aside. The remaining
 * helpers work on path strings, build ClipData and resolve FileProvider URIs.
 */
package com.xiaomi.mirror.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.xiaomi.mirror.Logs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class FileUtils {
    public static final String TAG = "FileUtils";

    /**
     * MainCache and NfcCache both sit inside this folder, so the ALL cache type covers both of
     * them.
     */
    public static final File MIRROR_CACHE_ROOT_ALL = Paths.get(Environment.getExternalStorageDirectory().toString(), "MIUI", "Mirror").toFile();
    public static final File MIRROR_CACHE_ROOT_MAIN = new File(MIRROR_CACHE_ROOT_ALL, "MainCache");
    public static final File MIRROR_CACHE_ROOT_NFC = new File(MIRROR_CACHE_ROOT_ALL, "NfcCache");
    public static final File MIRROR_SHARE_ROOT = new File(Environment.getExternalStorageDirectory(), "MiShare");
    public static final int CACHE_TYPE_ALL = 0;
    public static final int CACHE_TYPE_MAIN = 1;
    public static final int CACHE_TYPE_NFC = 2;

    public static void cleanAllCacheDir() {
        cleanCacheDir(CACHE_TYPE_ALL);
    }

    /**
     * An existing root is emptied but kept because selfDelete is false, and a missing root is
     * created. Cleaning CACHE_TYPE_ALL also removes the MainCache and NfcCache folders themselves,
     * since they are children of that root.
     */
    public static void cleanCacheDir(int cacheType) {
        File cacheRoot = getCacheRoot(cacheType);
        if (cacheRoot.exists()) {
            if (!deleteRecursively(cacheRoot, false)) {
                Logs.w(TAG, "clean cache failed");
            }
        } else {
            cacheRoot.mkdirs();
        }
    }

    /**
     * A directory source is skipped and reported as true. Read or write errors surface as
     * IOException after the nested finally blocks close both streams.
     */
    public static boolean copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            return true;
        }
        FileInputStream fis = new FileInputStream(from);
        try {
            File toFile = new File(to, from.getName());
            // Move an existing file with the same name out of the way
            renameTo(from.getName(), toFile);
            FileOutputStream os = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            } finally {
                os.close();
            }
        } finally {
            fis.close();
        }
        return true;
    }

    public static File getCacheDir(Uri uri) {
        return getCacheDir(uri, CACHE_TYPE_MAIN);
    }

    /**
     * The folder is named by Utils.md5 of the URI's string form, giving one subfolder per URI
     * under the chosen root.
     */
    public static File getCacheDir(Uri uri, int cacheType) {
        File cacheDir = new File(getCacheRoot(cacheType), Utils.md5(uri.toString()));
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    public static File getCacheFile(Uri uri, String contentName) {
        return getCacheFile(uri,contentName, CACHE_TYPE_MAIN);
    }

    public static File getCacheFile(Uri uri, String contentName, int cacheType) {
        File cacheDir = getCacheDir(uri, cacheType);
        // With no content name, the file takes the folder's own name, so the path is root/H/H,
        // where H is the hash.
        if (contentName == null) {
            contentName = cacheDir.getName();
        }
        return new File(cacheDir, contentName);
    }

    public static File getCacheRoot() {
        return getCacheRoot(CACHE_TYPE_MAIN);
    }

    /**
     * Any unknown cache type falls back to the main root.
     */
    public static File getCacheRoot(int cacheType) {
        if (cacheType == CACHE_TYPE_MAIN) {
            return MIRROR_CACHE_ROOT_MAIN;
        } else if (cacheType == CACHE_TYPE_ALL){
            return  MIRROR_CACHE_ROOT_ALL;
        } else if (cacheType == CACHE_TYPE_NFC) {
            return MIRROR_CACHE_ROOT_NFC;
        } else {
            return  MIRROR_CACHE_ROOT_MAIN;
        }
    }

    /**
     * Everything up to the last slash is stripped first, so a dot in a folder name is never taken
     * as the extension. For example, "dir.v2/readme" gives "", "x/photo.tar.gz" gives "gz",
     * "file." gives "" and ".bashrc" gives "bashrc".
     */
    public static String getFileExt(String path) {
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex != -1) {
            path = path.substring(slashIndex + 1);
        }
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex >= 0) {
            return path.substring(dotIndex + 1);
        }
        return "";
    }

    /**
     * Returns null for a null or empty list, and later null entries are skipped.
     */
    public static ClipData getClipData(ArrayList<Uri> items) {
        if (items == null || items.size() <= 0) {
            return null;
        }
        Uri item = items.get(0);
        ClipData.Item it = new ClipData.Item(item);
        ClipData clipData = new ClipData(new ClipDescription("mirror data", new String[] {""}), it);
        int size = items.size();
        for (int i = 1; i < size; i++) {
            Uri uri = items.get(i);
            if (uri != null) {
                clipData.addItem(new ClipData.Item(uri));
            }
        }
        return clipData;
    }

    public static String getFileName(String input) {
        int slashIndex = input.lastIndexOf('/');
        if (slashIndex != -1) {
            input = input.substring(slashIndex + 1);
        }
        return input;
    }

    /**
     * Returns null when the file cannot be mapped. FileProvider throws IllegalArgumentException
     * for files outside the paths configured for the authority.
     */
    public static Uri getFileProviderUri(Context context, File file) {
        Uri uri = null;
        try {
            uri = FileProvider.getUriForFile(context, "com.xiaomi.mirror.fileprovider", file);
        } catch (IllegalArgumentException illegalArgumentException) {
            Logs.e(TAG, "file provider get uri from file:illegalArgumentException");
            illegalArgumentException.printStackTrace();
        } catch (Exception e) {
            Logs.e(TAG, "file provider get uri from file:error");
        }
        return uri;
    }

    public static File getMiShareDir() {
        return new File(Environment.getExternalStorageDirectory(), "MiShare");
    }

    public static boolean moveRecursively() throws IOException {
        return moveRecursively(CACHE_TYPE_MAIN);
    }

    /**
     * Returns false only when the root is absent, and files are copied, not removed. Only files
     * one level below the root's children are handled: root/a/b.jpg is copied, but root/b.jpg and
     * root/a/c/d.jpg are not.
     */
    public static boolean moveRecursively(int cacheType) throws IOException {
        File file = getCacheRoot(cacheType);
        if (!file.exists()) {
            return false;
        }
        File[] files = file.listFiles();
        if (files != null) {
            MIRROR_SHARE_ROOT.mkdirs();
            for (File value : files) {
                findRecursively(value);
            }
        }
        return true;
    }

    /**
     * A plain-file argument lists as null, and subfolders are skipped, so only regular files
     * directly inside are copied.
     */
    public static boolean findRecursively(@NonNull File file) throws IOException {
        File[] files = file.listFiles();
        if (files != null) {
            for (File value : files) {
                if (value.isFile()) {
                    FileUtils.copy(value, MIRROR_SHARE_ROOT);
                }
            }
        }
        return true;
    }

    /**
     * Children go before their folder, since only an empty directory can be deleted. Returns false
     * for a missing path or at the first failing child, leaving later children in place.
     */
    public static boolean deleteRecursively(@NonNull File file, boolean selfDelete) {
        if (!file.exists()) {
            return false;
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File value : files) {
                if (!deleteRecursively(value, true)) {
                    return false;
                }
            }
        }
        return !selfDelete || file.delete();
    }

    /**
     * Targets the first free name in output's folder, counting before the last dot. With a.txt and
     * a (1).txt present, this gives a (2).txt, and notes becomes notes (1). As copy calls it,
     * output already has suggestName, so a missing output keeps that target and the rename returns
     * false.
     */
    public static boolean renameTo(String suggestName, File output) {

        String outputName = suggestName;
        File newFile = new File(output.getParent(), outputName);
        int i = 0;
        int suffix = outputName.lastIndexOf(".");
        while (newFile.exists()) {
            if (suffix < 0) {
                newFile = new File(output.getParent(), outputName + " (" + (++i) + ")");
            } else {
                newFile = new File(output.getParent(), outputName.substring(0, suffix) + " (" +
                        (++i) + ")" + outputName.substring(suffix));
            }
        }
        return output.renameTo(newFile);
    }

    public static File getCacheFile(String fileName) {
        File dir = getCacheRoot();
        if(!dir.exists()){
            dir.mkdirs();
        }
        return new File(dir,fileName);
    }

    /**
     * Files.write does not create the missing cache root, so an IOException is thrown if it is
     * absent. Any existing file is replaced.
     */
    public static void writeToCacheFile(String fileName, byte[] config) throws IOException {
        Files.write(Paths.get(getCacheRoot().toString(),fileName),config);
    }
}
