/*
 * Base content provider that exposes settings search entries as a cursor. Subclasses supply a list
 * of SearchResult, and query turns each one into a row of a MatrixCursor whose columns
 * SearchContract fixes. The uri, projection, selection and sort arguments are ignored, so every
 * query returns every result. Each SearchResult pairs a MatchResultItem, read from a string array
 * of title, subtitle and keywords, with a ResultItemIntent that names a target package, class or
 * action plus extras. Insert, update, delete and getType do nothing and return 0 or null.
 */
package com.xiaomi.mirror.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

public abstract class SettingsSearchProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
            @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The subclass is asked for a new list on every query; nothing is cached between calls. A
        // null list would make the loop below throw NullPointerException.
        List<SearchResult> searchResults = createSettingsSearchResults(getContext());
        // The cursor carries all eleven columns. Any column a row does not set stays null.
        MatrixCursor cursor = new MatrixCursor(SearchContract.SEARCH_RESULT_COLUMNS);
        for (SearchResult item : searchResults) {
            item.addSearchResultRow(cursor);
        }
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
            @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * Builds the entries returned by every query, using the provider's context to read resources.
     */
    public abstract List<SearchResult> createSettingsSearchResults(Context context);

    /**
     * The order of SEARCH_RESULT_COLUMNS fixes the column indexes of the cursor. Rows are filled
     * by column name, so the order of the add calls does not have to match it.
     */
    public static class SearchContract {
        /**
         * Columns of the search result cursor.
         */
        public static final String[] SEARCH_RESULT_COLUMNS = new String[]{
                SearchResultColumn.COLUMN_TITLE,
                SearchResultColumn.COLUMN_SUMMARY_ON,
                SearchResultColumn.COLUMN_SUMMARY_OFF,
                SearchResultColumn.COLUMN_KEYWORDS,
                SearchResultColumn.COLUMN_ICON_RESID,
                SearchResultColumn.COLUMN_INTENT_ACTION,
                SearchResultColumn.COLUMN_INTENT_TARGET_PACKAGE,
                SearchResultColumn.COLUMN_INTENT_TARGET_CLASS,
                SearchResultColumn.COLUMN_URI_STRING,
                SearchResultColumn.COLUMN_EXTRAS,
                SearchResultColumn.COLUMN_OTHER
        };

        /**
         * Column names used both in SEARCH_RESULT_COLUMNS and when filling rows, so the two stay
         * in step.
         */
        public static final class SearchResultColumn {
            public static final String COLUMN_TITLE = "title";
            public static final String COLUMN_SUMMARY_ON = "summaryOn";
            public static final String COLUMN_SUMMARY_OFF = "summaryOff";
            public static final String COLUMN_KEYWORDS = "keywords";
            public static final String COLUMN_ICON_RESID = "iconResId";
            public static final String COLUMN_INTENT_ACTION = "intentAction";
            public static final String COLUMN_INTENT_TARGET_PACKAGE = "intentTargetPackage";
            public static final String COLUMN_INTENT_TARGET_CLASS = "intentTargetClass";
            public static final String COLUMN_EXTRAS = "extras";
            public static final String COLUMN_OTHER = "other";
            public static final String COLUMN_URI_STRING = "uriString";
        }
    }

    public static class SearchResult {
        public final MatchResultItem matchResultItem;
        public final ResultItemIntent resultItemIntent;

        /**
         * matchItemArrayRes must name a string array with at least three items: title, subtitle
         * and keywords. Otherwise MatchResultItem throws IllegalArgumentException.
         */
        public SearchResult(Resources resources, int matchItemArrayRes, int iconResId,
                ResultItemIntent resultItemIntent) {
            this.matchResultItem = new MatchResultItem(resources.getStringArray(matchItemArrayRes), iconResId);
            this.resultItemIntent = resultItemIntent;
        }

        /**
         * Sets eight of the eleven columns; summaryOff, uriString and other stay null. The icon is
         * written as the decimal string of its resource id. Extras are written as one string built
         * from the key/value pairs.
         */
        public void addSearchResultRow(MatrixCursor cursor) {
            cursor.newRow()
                    .add(SearchContract.SearchResultColumn.COLUMN_TITLE, matchResultItem.title)
                    .add(SearchContract.SearchResultColumn.COLUMN_SUMMARY_ON, matchResultItem.subtitle)
                    .add(SearchContract.SearchResultColumn.COLUMN_KEYWORDS, matchResultItem.keywords)
                    .add(SearchContract.SearchResultColumn.COLUMN_ICON_RESID, matchResultItem.icon)
                    .add(SearchContract.SearchResultColumn.COLUMN_INTENT_ACTION, resultItemIntent.action)
                    .add(SearchContract.SearchResultColumn.COLUMN_INTENT_TARGET_PACKAGE, resultItemIntent.packageName)
                    .add(SearchContract.SearchResultColumn.COLUMN_INTENT_TARGET_CLASS, resultItemIntent.className)
                    .add(SearchContract.SearchResultColumn.COLUMN_EXTRAS, resultItemIntent.buildExtrasString());
        }
    }

    public static class ResultItemIntent {
        public final String packageName;
        public final String className;
        public final String action;
        /**
         * Key-value pairs, used to build the extras string
         */
        public final String[] kvExtras;

        public ResultItemIntent(String packageName, String className, String action, String... kvExtras) {
            // Extras must come in key/value pairs. For example, ("from", "settings", "mode") has
            // three items and is rejected.
            if (kvExtras.length % 2 == 1) {
                throw new IllegalArgumentException("kvExtras must be pairs");
            }
            // Null names and actions become empty strings, so the cursor cells hold "" rather than
            // null.
            this.packageName = packageName == null ? "" : packageName;
            this.className = className == null ? "" : className;
            this.action = action == null ? "" : action;
            // Keeps a copy of the array, so later changes to the caller's varargs array do not
            // change the extras.
            this.kvExtras = Arrays.copyOf(kvExtras, kvExtras.length);
        }

        /**
         * Action-only target; package and class become "" and there are no extras.
         */
        public ResultItemIntent(String action) {
            this(null, null, action);
        }

        /**
         * Explicit component target; the action becomes "" and there are no extras.
         */
        public ResultItemIntent(String packageName, String className) {
            this(packageName, className, null);
        }

        /**
         * Joins each pair as key:value, with pairs separated by one space. For example,
         * {"from","settings","mode","1"} gives "from:settings mode:1", and no extras give "". Keys
         * and values are appended as they are.
         */
        public String buildExtrasString() {
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            // The counter i walks over pairs, so the key is at 2*i and the value at 2*i+1.
            for (int i = 0; i < kvExtras.length / 2; i++) {
                if (first) {
                    first = false;
                } else {
                    builder.append(' ');
                }
                builder.append(kvExtras[2 * i]).append(':').append(kvExtras[2 * i + 1]);
            }
            return builder.toString();
        }
    }

    public static class MatchResultItem {
        public final String title;
        public final String subtitle;
        public final String keywords;
        public final String icon;

        public MatchResultItem(String[] searchInfoArray, int iconRes) {
            // Needs at least three entries; any entries after the third are ignored.
            if (searchInfoArray == null || searchInfoArray.length < 3) {
                throw new IllegalArgumentException("illegal infoArray");
            }
            this.title = searchInfoArray[0];
            this.subtitle = searchInfoArray[1];
            // The icon is kept as text, so a resource id of 42 is stored as "42".
            this.icon = String.valueOf(iconRes);
            this.keywords = searchInfoArray[2];
        }
    }
}
