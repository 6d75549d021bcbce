/*
 * Represents clipboard contents as a list of files and a list of data items. Conversion to and
 * from the Clipdata protobuf goes through the nested FileInfo and Data parse and fill methods.
 * parse stamps clock with the local uptime at decode time. fill reuses one builder per kind,
 * clearing it between entries. The two transfer methods build a SharePc.ClipData from the files
 * alone, one hashing each url and the other keeping it.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.message.proto.Clipdata;
import com.xiaomi.mirror.message.proto.SharePc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.mirror.util.MiscUtils;

public class ClipDataMessage implements Message {

    public List<FileInfo> fileList = new ArrayList<>();
    public List<Data> dataList = new ArrayList<>();

    /**
     * Milliseconds of SystemClock uptime at parse, excluding deep sleep; a locally built message
     * keeps 0 unless it is set.
     */
    public long clock;

    public static ClipDataMessage parse(ByteBuffer buf) throws InvalidProtocolBufferException {
        return parse(Clipdata.ProtoClipData.parseFrom(buf));
    }

    public static ClipDataMessage parse(Clipdata.ProtoClipData protoClipData) {
        ClipDataMessage clip = new ClipDataMessage();
        // Sized to the repeated field count so the list does not regrow while it is filled.
        clip.fileList = new ArrayList<>(protoClipData.getFCount());
        for (int i = 0; i < protoClipData.getFCount(); i++) {
            clip.fileList.add(FileInfo.parse(protoClipData.getF(i)));
        }
        clip.dataList = new ArrayList<>(protoClipData.getDCount());
        for (int i = 0; i < protoClipData.getDCount(); i++) {
            clip.dataList.add(Data.parse(protoClipData.getD(i)));
        }
        // Time of local decoding, not a value carried in the protobuf.
        clip.clock = SystemClock.uptimeMillis();
        return clip;
    }

    public void fill(Clipdata.ProtoClipData.Builder builder) {
        // One builder is reused: build() snapshots it and clear() resets it. The clear matters
        // because FileInfo.fill skips null fields, so without it a file with a null url would
        // inherit the previous file's url.
        Clipdata.ProtoClipData.File.Builder fileBuilder = Clipdata.ProtoClipData.File.newBuilder();
        for (FileInfo f : fileList) {
            f.fill(fileBuilder);
            builder.addF(fileBuilder.build());
            fileBuilder.clear();
        }
        // Same reuse pattern, needed because Data.fill skips null textType and content.
        Clipdata.ProtoClipData.Data.Builder dataBuilder = Clipdata.ProtoClipData.Data.newBuilder();
        for (Data d :dataList) {
            d.fill(dataBuilder);
            builder.addD(dataBuilder.build());
            dataBuilder.clear();
        }
    }

    /**
     * A null or empty list gives false; otherwise true if any entry's type equals RTF (2). hasText
     * works the same way for TEXT (0).
     */
    public boolean hasRichText() {
        if (dataList != null && !dataList.isEmpty()) {
            for (Data data : dataList) {
                if (data.type == Data.RTF) {
                    return true;
                }
            }
        }
        return false;
    }
    public boolean hasText() {
        if (dataList != null && !dataList.isEmpty()) {
            for (Data data : dataList) {
                if (data.type == Data.TEXT) {
                    return true;
                }
            }
        }
        return false;
    }
    @NonNull
    @Override
    public String toString() {
        // Omits the file and data parts when they are empty, so a parsed empty clip prints as
        // "clipData{clock=N}".
        StringBuilder sb = new StringBuilder();
        sb.append("clipData{");
        if (!fileList.isEmpty()) {
            sb.append("file=");
            sb.append(fileList);
            sb.append(", ");
        }
        if (!dataList.isEmpty()) {
            sb.append("data=");
            sb.append(dataList);
            sb.append(", ");
        }
        sb.append("clock=");
        sb.append(clock);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Only files are included, with the url replaced by its MD5 hex from MiscUtils. A null url or
     * name becomes "", because protobuf setters reject null.
     */
    public SharePc.ClipData transferToShareMessage() {
        SharePc.ClipData.Builder clipBuilder = SharePc.ClipData.newBuilder();
        for (ClipDataMessage.FileInfo file : fileList) {
            SharePc.ClipData.File.Builder fileBuilder = SharePc.ClipData.File.newBuilder();
            String url = file.url == null ? "" : MiscUtils.md5Hex(file.url);
            fileBuilder.setUrl(url);
            fileBuilder.setName(file.name == null ? "" : file.name);
            fileBuilder.setSize(file.size);
            clipBuilder.addF(fileBuilder.build());
        }
        return clipBuilder.build();
    }

    /**
     * Same as the method above, but the url is passed through unhashed.
     */
    public SharePc.ClipData transferToIDMShareMessage() {
        SharePc.ClipData.Builder clipBuilder = SharePc.ClipData.newBuilder();
        for (ClipDataMessage.FileInfo file : fileList) {
            SharePc.ClipData.File.Builder fileBuilder = SharePc.ClipData.File.newBuilder();
            String url = file.url == null ? "" : file.url;
            fileBuilder.setUrl(url);
            fileBuilder.setName(file.name == null ? "" : file.name);
            fileBuilder.setSize(file.size);
            clipBuilder.addF(fileBuilder.build());
        }
        return clipBuilder.build();
    }

    public static class FileInfo {
        public String url;
        public String name;
        public long size;
        public ByteString icon;

        public static FileInfo parse(Clipdata.ProtoClipData.File protoFileInfo) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.url = protoFileInfo.getUrl();
            // Backslashes become forward slashes, so "dir\a.txt" is stored as "dir/a.txt".
            fileInfo.name = protoFileInfo.getName().replace('\\', '/'); // normalize the name
            fileInfo.size = protoFileInfo.getSize();
            fileInfo.icon = protoFileInfo.getIcon();
            return fileInfo;
        }

        /**
         * Only non-null fields and a positive size are written; a size of 0 or less is left out
         * and reads back as 0.
         */
        public void fill(Clipdata.ProtoClipData.File.Builder fileBuilder) {
            if (url != null)
                fileBuilder.setUrl(url);
            if (name != null)
                fileBuilder.setName(name);
            if (size > 0)
                fileBuilder.setSize(size);
            if (icon != null)
                fileBuilder.setIcon(icon);
        }

        @NonNull
        @Override
        public String toString() {
            return "fileInfo{" +
                    "url=" + url +
                    ", name=" + name +
                    ", size=" + size +
                    ", icon=" + icon +
                    '}';
        }
    }

    public static class Data {
        public static final int TEXT = 0;
        public static final int BITMAP  = 1;
        public static final int RTF  = 2;

        public int type;

        public int size;
        public String textType;
        public ByteString content;
        public String url;

        /**
         * Returns the Format enum name, or the plain decimal number when forNumber finds no
         * constant, so an undefined 9 prints as "9".
         */
        public static String getTypeString(int type) {
            Clipdata.ProtoClipData.Data.Format typeEnum =  Clipdata.ProtoClipData.Data.Format.forNumber(type);
            // UNRECOGNIZED
            return typeEnum == null ? String.valueOf(type) : typeEnum.toString();
        }

        public static Data parse(Clipdata.ProtoClipData.Data protoData) {
            Data data = new Data();
            data.type = protoData.getFormatValue();
            data.content = protoData.getContent();
            data.url = protoData.getUrl();
            data.textType = protoData.getTextType();
            // With no url, size is the content's byte count (5 bytes of content gives 5); with a
            // url, it is taken from the protobuf size field.
            data.size = TextUtils.isEmpty(data.url) ? data.content.size() : protoData.getSize();
            return data;
        }

        public void fill(Clipdata.ProtoClipData.Data.Builder dataBuilder) {
            dataBuilder.setFormatValue(type);
            if (textType != null)
                dataBuilder.setTextType(textType);
            if (content != null)
                dataBuilder.setContent(content);
            // Size is written only together with a url, mirroring parse, which reads size only
            // when a url is present.
            if (!TextUtils.isEmpty(url)) {
                dataBuilder.setUrl(url);
                dataBuilder.setSize(size);
            }
        }

        @NonNull
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("data{");
            sb.append("type=");
            sb.append(getTypeString(type));
            // Bitmap content prints only its length, and text or RTF prints decoded UTF-8; other
            // types print no content.
            if (content != null && content.size() > 0) {
                switch (type) {
                    case BITMAP -> {
                        sb.append(", content length=");
                        sb.append(content.size());
                    }
                    case RTF, TEXT -> {
                        sb.append(", textType=");
                        sb.append(textType);
                        sb.append(", content=");
                        sb.append(content.toStringUtf8());
                    }
                }
            }

            if (!TextUtils.isEmpty(url)) {
                sb.append(", url=");
                sb.append(url);
                sb.append(", size=");
                sb.append(size);
            }
            sb.append("}");
            return sb.toString();
        }
    }
}
