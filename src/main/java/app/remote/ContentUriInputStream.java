/*
 * Opens a content Uri as an InputStream and tracks how many bytes are left to read, so available()
 * can report a size. The constructor picks one of two opening paths. Both set totalLength and
 * remaining before any read. After that, each read or skip lowers remaining by the count the
 * wrapped stream reports.
 */
package app.remote;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// 读取 content Uri 的输入流，并记录剩余字节数
public class ContentUriInputStream extends InputStream {
    public InputStream stream;
    public long totalLength;
    /**
     * Starts equal to totalLength. Each read and skip subtracts the bytes it consumed.
     */
    public long remaining;

    public ContentUriInputStream(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        // File-backed Uris are opened from their file path, so the length comes from the file
        // itself. Other Uris go through the resolver, and their length comes from the _size
        // column.
        if (FileUriHelper.isFileUri(uri)) {
            openFromFile(resolver, uri);
        } else {
            openFromStream(resolver, uri);
        }
    }

    public final void openFromFile(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        String column = FileUriHelper.getPathColumn(uri);
        // Only the path column is queried. A null cursor means the provider gave no answer, and it
        // is reported as FileNotFoundException.
        Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null);
        if (cursor == null) {
            throw new FileNotFoundException(uri.toString());
        }
        String path;
        try {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(column);
            path = cursor.getString(index);
        } finally {
            // The cursor is closed even if reading the column throws.
            cursor.close();
        }
        File file = new File(path);
        this.stream = new FileInputStream(file);
        this.totalLength = file.length();
        this.remaining = this.totalLength;
    }

    public final void openFromStream(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        Cursor cursor = resolver.query(uri, new String[]{"_size"}, null, null, null);
        if (cursor == null) {
            throw new FileNotFoundException(uri.toString());
        }

        try {
            cursor.moveToFirst();
            // Column 0 is _size, the only column projected. The length is read before the stream
            // is opened.
            this.totalLength = cursor.getLong(0);
            this.remaining = this.totalLength;
        } finally {
            cursor.close();
        }
        this.stream = resolver.openInputStream(uri);
        // openInputStream can return null. That case gets the same FileNotFoundException as a
        // missing cursor.
        if (this.stream == null) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    public long getLength() {
        return totalLength;
    }

    @Override
    public int available() {
        // The cast keeps its value only when remaining fits in an int. For example, 3,000,000,000
        // turns into a different int, so Integer.MAX_VALUE is returned instead.
        if ((int)remaining == remaining) {
            return (int) remaining;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public int read() throws IOException {
        int b = stream.read();
        // A result of -1 marks the end of the stream and consumes nothing, so remaining is left
        // unchanged.
        if (b != -1) {
            --remaining;
        }
        return b;
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        int count = stream.read(bytes);
        if (count != -1) {
            remaining -= count;
        }
        return count;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        int count = stream.read(bytes, offset, length);
        if (count != -1) {
            remaining -= count;
        }
        return count;
    }

    @Override
    public synchronized void mark(int readLimit) {
        stream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public synchronized void reset() throws IOException {
        stream.reset();
    }

    @Override
    public long skip(long count) throws IOException {
        // Unlike read, skip has no end-of-stream marker, so whatever count comes back is
        // subtracted directly.
        long skipped = stream.skip(count);
        remaining -= skipped;
        return skipped;
    }
}
