/*
 * Presents a wrapped cursor under alias column names. columnMap maps each alias to a real column;
 * the constructor builds the reverse map and renames the exposed column names. The index lookups
 * translate aliases back before asking the wrapped cursor. The static query helper applies the
 * same map to projection, selection and sort order before querying, so callers can use aliases
 * throughout and read the result by alias.
 */
package app.subscreen;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.CancellationSignal;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a cursor and exposes its columns under the names given as keys of columnMap,
 * whose values are the real column names.
 */
public class ColumnMapCursor extends CursorWrapper {
    public final String[] columnNames;
    public final Map<String, String> columnMap;
    public final Map<String, String> reverseColumnMap;

    public ColumnMapCursor(final Cursor cursor, Map<String, String> map) {
        super(cursor);
        this.columnMap = map;
        // Reverse map from real column to alias; a real column named by two aliases is rejected,
        // since it could then be shown under only one of them.
        this.reverseColumnMap = new HashMap<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (this.reverseColumnMap.containsKey(entry.getValue())) {
                throw new IllegalArgumentException("value in columnMap should be unique");
            }
            this.reverseColumnMap.put(entry.getValue(), entry.getKey());
        }

        // Aliases replace real names in place, e.g. map {title=display_name} over columns [_id,
        // display_name] gives [_id, title]; columns with no alias keep their name.
        columnNames = getWrappedCursor().getColumnNames();
        for (int i = 0; i < columnNames.length; i++) {
            if (reverseColumnMap.containsKey(columnNames[i])) {
                columnNames[i] = reverseColumnMap.get(columnNames[i]);
            }
        }
    }

    public static Cursor query(
            final ContentResolver cr,
            final Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder,
            final CancellationSignal cancellationSignal,
            Map<String, String> columnMap) {
        // The caller's projection array is rewritten in place, entry by entry; entries with no
        // alias pass through unchanged.
        if (projection != null) {
            for (int i = 0; i < projection.length; i++) {
                if (columnMap.containsKey(projection[i])) {
                    projection[i] = columnMap.get(projection[i]);
                }
            }
        }

        if (selection != null) {
            // Selection and sort order are rewritten by plain text replacement of every alias,
            // e.g. "title = ?" becomes "display_name = ?".
            for (Map.Entry<String, String> entry : columnMap.entrySet()) {
                selection = selection.replace(entry.getKey(), entry.getValue());
            }
        }

        if (sortOrder != null) {
            for (Map.Entry<String, String> entry : columnMap.entrySet()) {
                sortOrder = sortOrder.replace(entry.getKey(), entry.getValue());
            }
        }

        Cursor followCursor = cr.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
        // A null result from the resolver is passed on rather than wrapped.
        if (followCursor == null) {
            return null;
        }
        return new ColumnMapCursor(followCursor, columnMap);
    }

    @Override
    public int getColumnIndex(String columnName) {
        return getWrappedCursor().getColumnIndex(
                columnMap.containsKey(columnName) ? columnMap.get(columnName) : columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        return getWrappedCursor().getColumnIndexOrThrow(
                columnMap.containsKey(columnName) ? columnMap.get(columnName) : columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }
}
