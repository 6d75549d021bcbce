/*
 * Wraps the stream behind a content Uri and tracks how many bytes are left, starting from a size
 * read once at open time. The constructor picks one of two setups. For Uris that FileUriHelper
 * reports as file Uris, it queries the path column, opens that file directly and takes the size
 * from the file length. For other Uris, it queries OpenableColumns.SIZE and opens the stream
 * through the resolver. Each read and skip forwards to the base stream and lowers the remaining
 * count by what was consumed.
 */
package com.xiaomi.mirror.resource;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.remote.FileUriHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContentProviderInput extends InputStream {
    public InputStream mBase;
    public long mAvailable;
    public long mSize;

    public ContentProviderInput(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        if (FileUriHelper.isFileUri(uri)) {
            initOddUri(resolver, uri);
        } else {
            initOpenableUri(resolver, uri);
        }
    }

    private void initOddUri(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        String fileColumn = FileUriHelper.getPathColumn(uri);
        Cursor cursor = resolver.query(uri, new String[]{ fileColumn }, null, null, null);
        if (cursor == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // An empty cursor means no row describes the Uri, so the cursor is closed and the Uri is
        // reported as not found.
        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new FileNotFoundException(uri.toString());
        }
        String path = cursor.getString(cursor.getColumnIndex(fileColumn));
        cursor.close();
        File file = new File(path);
        mBase = new FileInputStream(file);
        if (mBase == null) {
            throw new FileNotFoundException(uri.toString());
        }
        mAvailable = mSize = file.length();
    }

    private void initOpenableUri(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
        if (cursor == null) {
            throw new FileNotFoundException(uri.toString());
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new FileNotFoundException(uri.toString());
        }
        // Column 0 is SIZE, the only column requested, and the remaining count starts equal to the
        // total.
        mAvailable = mSize = cursor.getLong(0);
        cursor.close();

        mBase = resolver.openInputStream(uri);
        if (mBase == null) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    public long size() {
        return mSize;
    }

    @Override
    public int available() {
        // Narrows the long count to int when it fits. For example, a count of 3 GB does not fit
        // and reports Integer.MAX_VALUE instead.
        if ((int) mAvailable == mAvailable) {
            return (int) mAvailable;
        }
        return Integer.MAX_VALUE;
    }

    @Override
    public void close() throws IOException {
        mBase.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        mBase.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return mBase.markSupported();
    }

    @Override
    public int read() throws IOException {
        int ret = mBase.read();
        // A result of -1 marks end of stream and consumes nothing, so the count is left unchanged.
        if (ret != -1) {
            mAvailable -= 1;
        }
        return ret;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int ret = mBase.read(b);
        if (ret != -1) {
            mAvailable -= ret;
        }
        return ret;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int ret = mBase.read(b, off, len);
        if (ret != -1) {
            mAvailable -= ret;
        }
        return ret;
    }

    @Override
    public synchronized void reset() throws IOException {
        mBase.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        // skip returns the bytes actually skipped, which may be fewer than n, so that value is
        // what gets subtracted.
        long ret = mBase.skip(n);
        mAvailable -= ret;
        return ret;
    }
}
