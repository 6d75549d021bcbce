/*
 * Wraps a content provider cursor so callers can use their own column names. columnMap maps each
 * caller-side name to the provider's real name. query rewrites projection, selection and sort
 * order into real names before querying. The wrapper then maps names back for the index and name
 * lookups, while the data itself passes through unchanged.
 */
package com.xiaomi.mirror.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.CancellationSignal;

import java.util.HashMap;
import java.util.Map;

public class CursorDelegate extends CursorWrapper {
    /**
     * Key is the caller-side column name, value is the provider's column name.
     */
    public final Map<String, String> mColumnMap;

    public final Map<String, String> mReverseColumnMap;
    public final String[] mColumnNames;

    public CursorDelegate(Cursor cursor, Map<String, String> columnMap) {
        super(cursor);
        mColumnMap = columnMap;
        // Reverse map from provider name to caller name. A repeated value would make the reverse
        // lookup ambiguous, so the constructor rejects it.
        mReverseColumnMap = new HashMap<>(mColumnMap.size());

        for (Map.Entry<String, String> entry : mColumnMap.entrySet()) {
            if (mReverseColumnMap.containsKey(entry.getValue())) {
                throw new IllegalArgumentException("value in columnMap should be unique");
            }
            mReverseColumnMap.put(entry.getValue(), entry.getKey());
        }

        // Cloned so that renaming does not write into the array the wrapped cursor returned.
        // Provider names found in the reverse map become caller names, and others are kept.
        mColumnNames = getWrappedCursor().getColumnNames().clone();
        for (int i = 0; i < mColumnNames.length; i++) {
            if (mReverseColumnMap.containsKey(mColumnNames[i])) {
                mColumnNames[i] = mReverseColumnMap.get(mColumnNames[i]);
            }
        }
    }

    public static Cursor query(
            ContentResolver resolver,
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder,
            CancellationSignal cancellationSignal,
            Map<String, String> columnMap) {

        if (projection != null) {
            // Rewrites the caller's projection array in place.
            for (int i = 0; i < projection.length; i++) {
                if (columnMap.containsKey(projection[i])) {
                    projection[i] = columnMap.get(projection[i]);
                }
            }
        }

        if (selection != null) {
            // Plain substring replacement in map iteration order, not token matching. With {"name"
            // -> "display_name"}, "name=?" becomes "display_name=?", and "name" inside a longer
            // word is replaced too.
            for (Map.Entry<String, String> entry : columnMap.entrySet()) {
                selection = selection.replace(entry.getKey(), entry.getValue());
            }
        }

        if (sortOrder != null) {
            for (Map.Entry<String, String> entry : columnMap.entrySet()) {
                sortOrder = sortOrder.replace(entry.getKey(), entry.getValue());
            }
        }
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
        if (cursor == null) {
            // A null cursor from the resolver is returned as null, not wrapped.
            return null;
        }
        return new CursorDelegate(cursor, columnMap);
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Unmapped names pass through unchanged, so real provider names still resolve.
        return getWrappedCursor().getColumnIndex(
                mColumnMap.containsKey(columnName) ? mColumnMap.get(columnName) : columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        return getWrappedCursor().getColumnIndexOrThrow(
                mColumnMap.containsKey(columnName) ? mColumnMap.get(columnName) : columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        // An index outside the wrapped cursor's columns throws ArrayIndexOutOfBoundsException.
        return mColumnNames[columnIndex];
    }

    @Override
    public String[] getColumnNames() {
        // Returns the internal array itself, so a caller that edits it changes this cursor's
        // names.
        return mColumnNames;
    }
}
