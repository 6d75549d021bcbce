/*
 * Shared string names for the JSON messages exchanged over RPC: keys for request and reply fields,
 * values of the type field that select the operation, method names used with type io, and cursor
 * column types. Sender and receiver must use the same strings, so changing any of them changes the
 * wire format.
 */
package com.xiaomi.mirror.remoteresolver;

import android.database.Cursor;

public class Constants {
    public static final String KEY_TYPE = "type";
    public static final String KEY_ID = "id";
    public static final String KEY_QUERY_ID = "queryId";
    public static final String KEY_DESCRIPTOR = "descriptor";
    public static final String KEY_EXTRAS = "extras";
    public static final String KEY_MULTI_RANGE = "multiRange";
    public static final String KEY_RANGE = "range";
    public static final String KEY_METHOD = "method";
    public static final String KEY_ARG = "arg";

    public static final String KEY_RESULT = "result";
    public static final String KEY_PROJECTION = "projection";
    public static final String KEY_QUERY_ARGS = "queryArgs";
    public static final String KEY_POS = "pos";
    public static final String KEY_SIZE = "size";
    public static final String KEY_EXPECTED_SIZE = "expectedSize";
    public static final String KEY_WINDOW_SIZE = "windowSize";

    /**
     * Values for KEY_TYPE; FuseProxy sends TYPE_IO for every file operation.
     */
    public static final String TYPE_GET_TYPE = "getType";
    public static final String TYPE_QUERY = "query";
    public static final String TYPE_CALL = "call";
    public static final String TYPE_INSERT = "insert";
    public static final String TYPE_UPDATE = "update";
    public static final String TYPE_DELETE = "delete";
    public static final String TYPE_IO = "io";
    public static final String TYPE_QUERY_PULL = "query-pull";
    public static final String TYPE_QUERY_CLOSE = "query-close";

    public static final String KEY_ROWS = "rows";
    public static final String KEY_VALUES = "values";

    public static final String KEY_MODE = "mode";

    /**
     * Values for KEY_METHOD inside an io request. METHOD_SIZE has the same text as KEY_SIZE, but
     * one is a method value and the other a field name.
     */
    public static final String METHOD_CLOSE = "close";
    public static final String METHOD_OPEN = "open";
    public static final String METHOD_READ = "read";
    public static final String METHOD_WRITE = "write";
    public static final String METHOD_SIZE = "size";

    /**
     * Cursor column type codes as decimal strings; for example, Cursor.FIELD_TYPE_INTEGER becomes
     * "1".
     */
    public static final String CURSOR_NULL = Integer.toString(Cursor.FIELD_TYPE_NULL);
    public static final String CURSOR_INTEGER = Integer.toString(Cursor.FIELD_TYPE_INTEGER);
    public static final String CURSOR_FLOAT = Integer.toString(Cursor.FIELD_TYPE_FLOAT);
    public static final String CURSOR_STRING = Integer.toString(Cursor.FIELD_TYPE_STRING);
    public static final String CURSOR_BLOB = Integer.toString(Cursor.FIELD_TYPE_BLOB);
}
