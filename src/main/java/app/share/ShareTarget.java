/*
 * Plain holder for one file's name, URL, path, size and MIME type.
 */
package app.share;

public class ShareTarget {
    public String fileName;
    public String fileUrl;
    public String filePath;
    public int fileSize;
    public String mimeType;

    public ShareTarget() {
    }

}
