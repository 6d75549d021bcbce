/*
 * Tracks one incoming file share so that files already received can be kept if the share fails.
 * The enabled flag is switched by onChannelCreated and onChannelReleased, and addFinishedFile,
 * onShareStart and onShareFinished do nothing while it is off. onShareStart clears the state and
 * remembers the first file's URL, and addFinishedFile collects completed files. downloadFile opens
 * that URL through ResourceManagerImpl. On failure, onShareFinished moves the collected files and
 * shows a finished notice before clearing everything.
 */
package app.share;

import app.mirror.util.SystemUtils;
import app.remote.ResourceManagerImpl;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.ClipDataMessage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.mirror.util.CacheDirUtils;
import app.mirror.util.FusionUtils;

public class NettyDownloadHelper {
    private static final NettyDownloadHelper INSTANCE = new NettyDownloadHelper();
    private String fileUrl;

    public static NettyDownloadHelper getInstance() {
        return INSTANCE;
    }

    /**
     * received msg to move tmp file to a same dir
     */

    private final List<File> finishedFiles = Collections.synchronizedList(new ArrayList<File>());

    public void addFinishedFile(File file){
        if (file == null) {
            return;
        }
        if (!isEnabled()) {
            return;
        }
        Log.i("NettyDownloadHelper", "Download Completed, addToNettyFinishedFileList, fileName=" + file.getName());
        finishedFiles.add(file);
    }

    /**
     * Blocks the calling thread until the resource future completes, then closes the descriptor at
     * once, since only the opening matters here. Returns false with no URL or when the future
     * fails, and true otherwise, even for a null descriptor.
     */
    public boolean downloadFile(boolean  reload ,Runnable onProgress) {
        Log.i("NettyDownloadHelper", "downloadFile");
        if (fileUrl == null) {
            MirrorLogger.info3("NettyDownloadHelper", "empty url, exit download");
            return false;
        }
        Future<FileDescriptor> fileFuture = ResourceManagerImpl.getInstance().openResourceWithCallback(fileUrl, ParcelFileDescriptor.MODE_READ_ONLY,reload,onProgress);
        FileDescriptor fd;
        try {
            fd = fileFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            MirrorLogger.warn2("NettyDownloadHelper", "query, openResource error", e);
            return false;
        }
        if (fd != null) {
            try {
                SystemUtils.closeFd(fd);
            } catch (IOException e) {
                // a failure while closing is ignored
            }
        }
        return true;
    }


    private boolean enabled=false;
    public boolean isEnabled() {
        return enabled;
    }
    /**
     * Creates the share directory if needed and renames the file into it under the same name. A
     * false result from renameTo, for example across file systems, is only logged and the file
     * stays where it was.
     */
    private void moveToDownloadDir(File oldFile, String fileName) {
        if(!CacheDirUtils.createMiShareDir().exists()) {
            CacheDirUtils.createMiShareDir().mkdirs();
        }
        File dstFile = new File(CacheDirUtils.createMiShareDir().getAbsoluteFile(), fileName);
        boolean result = oldFile.renameTo(dstFile);
        MirrorLogger.debug3("NettyDownloadHelper", "rename file:" + oldFile.getAbsoluteFile() + " to destfile:" + dstFile.getAbsoluteFile() + ", result:" + result);
    }
    /**
     * Only channels for which FusionUtils.isSupportHeartbeat is true toggle the flag; since it is
     * a single boolean, releasing any such channel turns it off even if another one is still open.
     */
    public void onChannelCreated(String name) {
        if (FusionUtils.isSupportHeartbeat(name)) {
            MirrorLogger.info3("NettyDownloadHelper", "onCommmonPC Channel created");
            enabled = true;
        }
    }
    public void onChannelReleased(String name) {
        if (FusionUtils.isSupportHeartbeat(name)) {
            MirrorLogger.info3("NettyDownloadHelper", "onCommmonPC Channel released");
            enabled = false;
        }
    }
    /**
     * start share file
     * @param msg:uris about the share file
     * */
    public void onShareStart(ClipDataMessage msg) {
        if (!isEnabled()) {
            return;
        }
        // Clearing before extracting means a message with no files leaves fileUrl null, so a later
        // downloadFile returns false.
        fileUrl = null;
        finishedFiles.clear();
        extractFileUrl(msg);
    }

    public void onShareFinished(boolean  result) {
        if (!isEnabled()) {
            return;
        }
        MirrorLogger.debug3("NettyDownloadHelper",
                "onShareFinished, result:" + result + ", finishedFileList:" + finishedFiles);
        boolean enabled = NettyDownloadHelper.getInstance().isEnabled();

        // Only a failed share keeps files: each one gathered by addFinishedFile is moved into the
        // share directory and the notice is shown. forEach on the synchronized list holds its lock
        // during the moves.
        if (!result && enabled) {
            //传输失败则将finishedFiles中的文件移动到微享文件夹，并发送通知，支持 N 个文件下载失败
            finishedFiles.forEach(file -> {
                moveToDownloadDir(file, file.getName());
            });
            // Send notify when netty download finished
            Mirror.getApp().getDownloadingUiHelper().finishDialog(
                    -1,
                    Mirror.getApp().getString(R.string.miuix_download_notify_title),
                    Mirror.getApp().getString(R.string.miuix_download_notify_content_finished),
                    Mirror.getApp().getString(R.string.miuix_download_notify_content_finished_tap_to_share),
                    Mirror.getApp().getString(R.string.miuix_download_notify_bigcontent_finished),
                    true, false);
        }
        fileUrl = null;
        finishedFiles.clear();
    }
    /**
     * extracts the first file url to assist file download
     * @param msg:uris about the share file
     * */
    public void extractFileUrl(ClipDataMessage msg) {
            // Only the first entry is used; a null message, a null or empty list, or a null first
            // entry leaves fileUrl unchanged.
            if (msg==null|| msg.fileList==null || msg.fileList.isEmpty()) {
                return;
            }
            ClipDataMessage.FileInfo firstFile = msg.fileList.get(0);
            if (firstFile != null) {
                fileUrl = firstFile.url;
            }

    }


}
