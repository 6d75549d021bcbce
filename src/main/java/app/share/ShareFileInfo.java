/*
 * Holds the receive-side state of one share session: its id, the expected files with their
 * declared sizes and per-file outcomes, a folder flag, a manual-stop flag and a three-way
 * allFinish result. Each FileItem's downloadSuccess starts null, and refreshAllFinished combines
 * those values into allFinish.
 */
package app.share;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareFileInfo {
    public List<FileItem> files = new ArrayList();
    public Boolean hasFolder = false;
    public String sessionId;
    /**
     * Null while undecided, true after every item succeeded, false after any item failed.
     */
    public Boolean allFinish;
    public boolean manualStop = false;

    public static class FileItem {
        public String fileName;
        public boolean finished;
        /**
         * Null until this file's transfer ends, then true or false.
         */
        public Boolean downloadSuccess;
        public String path;
        public com.google.protobuf.ByteString protoInfo;
        public long size;
    }

    public Boolean getAllFinish() {
        return this.allFinish;
    }

    // True once every file has succeeded, false as soon as one file has failed; unchanged otherwise.
    public void refreshAllFinished() {
        boolean complete = true;
        boolean success = true;
        for (FileItem item : this.files) {
            if (item.downloadSuccess != null) {
                success = success && item.downloadSuccess.booleanValue();
            } else {
                complete = false;
            }
        }
        // Example: items [true, null] end the loop with complete=false and success=true, so
        // allFinish keeps its previous value.
        if (complete && success) {
            this.allFinish = true;
        } else if (!success) {
            this.allFinish = false;
        }
    }

    /**
     * Linear scan comparing names with TextUtils.equals, so a null name matches an item whose
     * fileName is null; with duplicate names the first match is returned, and null when none
     * matches.
     */
    public FileItem findFile(String fileName) {
        for (FileItem item : this.files) {
            if (TextUtils.equals(item.fileName, fileName)) {
                return item;
            }
        }
        return null;
    }

    public List<FileItem> getFiles() {
        return this.files;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public Boolean getHasFolder() {
        return this.hasFolder;
    }

    public void setHasFolder(boolean hasFolder) {
        this.hasFolder = Boolean.valueOf(hasFolder);
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isManualStop() {
        return this.manualStop;
    }

    public void setManualStop(boolean manualStop) {
        this.manualStop = manualStop;
    }
}
