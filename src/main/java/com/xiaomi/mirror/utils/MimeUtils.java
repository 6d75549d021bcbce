package com.xiaomi.mirror.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

public final class MimeUtils {

    public static final String MIME_TYPE_IMAGE = "image/";
    public static final String MIME_TYPE_AUDIO = "audio/";
    public static final String MIME_TYPE_VIDEO = "video/";
    public static final String MIME_ALL = "*/*";

    public static final String MIME_APK = "application/vnd.android.package-archive";
    /**
     * A slash-separated list of extensions counted as audio, which guessFileTypeFromMimeType
     * splits on the slash.
     */
    public static final String EXTRA_AUDIO_EXTENSION = "flac/ogg";

    public static final int MEDIA_TYPE_IMAGE = 0;
    public static final int MEDIA_TYPE_AUDIO = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_APK = 3;
    public static final int MEDIA_TYPE_UNKNOWN = -1;


    public static int guessFileTypeFromExtension(@Nullable String extension) {
        String mimeType = guessMimeTypeFromExtension(extension);
        return guessFileTypeFromMimeType(extension, mimeType);
    }

    /**
     * Audio is tested first. The extension is matched against the whole entries of EXTRA_AUDIO_EXTENSION, so
     * "flac" and "ogg" count as audio whatever the MIME type.
     */
    public static int guessFileTypeFromMimeType(@Nullable String extension, @Nullable String mimeType) {
        if ((mimeType != null && mimeType.startsWith(MIME_TYPE_AUDIO)) || (!TextUtils.isEmpty(extension)
                && Arrays.asList(EXTRA_AUDIO_EXTENSION.split("/")).contains(extension.toLowerCase()))) {
            return MEDIA_TYPE_AUDIO;
        } else if (mimeType != null && mimeType.startsWith(MIME_TYPE_VIDEO)) {
            return MEDIA_TYPE_VIDEO;
        } else if (mimeType != null && mimeType.startsWith(MIME_TYPE_IMAGE)) {
            return MEDIA_TYPE_IMAGE;
        } else if(MIME_APK.equals(mimeType)){
            return MEDIA_TYPE_APK;
        }else{
            return MEDIA_TYPE_UNKNOWN;
        }
    }

    @NonNull
    public static String guessMimeTypeFromExtension(@Nullable String extension) {
        String mimeType = null;
        if(!TextUtils.isEmpty(extension)) {
            mimeType = MimeType.getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = MIME_ALL;
        }
        return mimeType;
    }
}
