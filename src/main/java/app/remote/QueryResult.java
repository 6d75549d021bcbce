/*
 * Plain holder for the metadata of one queried file: name, display name, byte size, MIME type and
 * relative path, each readable through a getter.
 */
package app.remote;

// 查询结果
public class QueryResult {
    public String name;
    public String displayName;
    public long size;
    public String mimeType;
    /** The MediaStore relative path of the file on its device, when the peer sent one. */
    public String relativePath;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getSize() {
        return size;
    }

    /**
     * relativePath has no setter, so it is filled only by writing the public field directly.
     * Otherwise it stays null.
     */
    public String getRelativePath() {
        return relativePath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
