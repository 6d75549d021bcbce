package app.mirror.util;

import android.content.ClipData;
import android.text.TextUtils;

import java.util.Arrays;

import app.report.MiReportUtils;

public abstract class MediaTypeUtils {

    /**
     * 把文件名转化成MediaType
     *
     * @param filePath 就是文件名
     */
    public static int getFileTypeByName(String filePath) {
        String mimeType = getMimeType(filePath);
        return getFileType(filePath, mimeType);
    }

    public static String getMimeType(String fileName) {
        String mimeType = !TextUtils.isEmpty(fileName) ? MimeTypeUtil.getMimeTypeByExtension(fileName.toLowerCase()) : null;
        String result = "*/*";
        if (!TextUtils.isEmpty(mimeType)) {
            result = mimeType;
        }
        return result;
    }

    // 返回值：1 音频，2 视频，0 图片，3 安装包，-1 其他
    public static int getFileType(String fileName, String mimeType) {
        // Audio is checked before video, so it wins. A name also counts as audio when the whole
        // lowercased name is one of the entries of "flac/ogg", i.e. "ogg" or "flac"; "a.ogg" does
        // not match.
        if ((mimeType == null || !mimeType.startsWith("audio/")) && (TextUtils.isEmpty(fileName) || !Arrays.asList("flac/ogg".split("/")).contains(fileName.toLowerCase()))) {
            if (mimeType == null || !mimeType.startsWith("video/")) {
                if (mimeType != null && mimeType.startsWith("image/")) {
                    return 0;
                }else if ("application/vnd.android.package-archive".equals(mimeType)) {
                    // Only this exact APK MIME string gives 3.
                    return 3;
                }else {
                    return -1;
                }
            }
            return 2;
        }
        return 1;
    }

    public static void reportClipDataTypes(ClipData clipData, String dragResult) {
        if (clipData == null || clipData.getDescription() == null) {
            return;
        }
        // Each MIME type produces its own report, so a clip with two types reports twice; types
        // that are neither text nor image count as file.
        for (int i = 0; i < clipData.getDescription().getMimeTypeCount(); i++) {
            String mimeType = clipData.getDescription().getMimeType(i);
            if (MimeTypeUtil.isTextMimeType(mimeType)) {
                MiReportUtils.reportDragResult(dragResult, "文字", SystemUtils.getMirrorForegroundPackageName(0));
            } else if (MimeTypeUtil.isImageMimeType(mimeType)) {
                MiReportUtils.reportDragResult(dragResult, "图片", SystemUtils.getMirrorForegroundPackageName(0));
            } else {
                MiReportUtils.reportDragResult(dragResult, "文件", SystemUtils.getMirrorForegroundPackageName(0));
            }
        }
    }

    public static void resetTextCount(ClipData clipData) {
        if (clipData == null || clipData.getDescription() == null) {
            return;
        }
        for (int i = 0; i < clipData.getDescription().getMimeTypeCount(); i++) {
            // Only text types are reported here; image and file successes come through the
            // parameterless methods below.
            if (MimeTypeUtil.isTextMimeType(clipData.getDescription().getMimeType(i))) {
                MiReportUtils.reportTransmitSuccess("文字");
            }
        }
    }

    public static void resetImageCount() {
        MiReportUtils.reportTransmitSuccess("图片");
    }

    public static void resetFileCount() {
        MiReportUtils.reportTransmitSuccess("文件");
    }
}
