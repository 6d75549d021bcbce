/*
 * Classifies a Uri by whether its string form begins with the file Uri prefix taken once from
 * RecentFilesListener.
 */
package app.remote;

import android.net.Uri;

import app.recent.RecentFilesListener;

/**
 * 文件uri 扩展处理
 */
public abstract class FileUriHelper {
    public static final String filePrefix = RecentFilesListener.fileUri.toString();

    /**
     * Example: a Uri starting with that prefix has its path read from FILE_ABSOLUTE_PATH, while
     * any other Uri uses _data.
     */
    public static String getPathColumn(Uri uri){
        return uri.toString().startsWith(filePrefix) ? "FILE_ABSOLUTE_PATH" : "_data";
    }

    public static boolean isFileUri(Uri uri){
        return uri.toString().startsWith(filePrefix);
    }
}
