/*
 * Holds a file share given either as a single path or as a list of content Uris, plus a tag and a
 * total size that are set separately. Each createFileMessage overload sets only its own field, so
 * calling one does not clear the other. The Uri list is kept by reference, not copied.
 * getClassType reports the FILE_TYPE constant.
 */
package com.xiaomi.mirror.message;

import android.net.Uri;

import java.util.List;

public class ShareFileMessage implements Message,Recyclable {
    private String mTag;
    private long mTotalSize;
    private String mFilePath;
    private List<Uri> mUriList;

    public void createFileMessage(String path) {
        mFilePath = path;
    }

    public void createFileMessage(List<Uri> fileList) {
        mUriList = fileList;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public List<Uri> getUriList() {
        return mUriList;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public void setTotalSize(long totalSize) {
        this.mTotalSize = totalSize;
    }

    @Override
    public int getClassType() {
        return FILE_TYPE;
    }

    @Override
    public void onRecycle() {
    }

    @Override
    public String toString() {
        return "ShareFileMessage {"
                +"path:"+mFilePath
                +"tag:" +mTag
                +"totalSize:" +mTotalSize
                +"}";
    }
}
