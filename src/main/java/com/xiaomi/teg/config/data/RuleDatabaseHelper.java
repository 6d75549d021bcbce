/*
 * Defines the SQLite database and its single rules table, created when the database is first
 * opened. Each row keeps the server rule id, version, module key and content text alongside an
 * autoincrement _id, and RuleManager does all reads and writes through this helper.
 */
package com.xiaomi.teg.config.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RuleDatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "teg_config.db";
    private static final int DB_VERSION = 1;

    /**
     * The column and table names used here are compile-time constants, so they are inlined even
     * though they are declared further down.
     */
    private static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + RuleDatabaseHelper.TABLE_NAME + " ("
                    + RuleDatabaseHelper.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + RuleDatabaseHelper.COLUMN_RULE_ID + " INTEGER,"
                    + RuleDatabaseHelper.COLUMN_RULE_VERSION + " INTEGER,"
                    + RuleDatabaseHelper.COLUMN_RULE_MODULE + " TEXT,"
                    + RuleDatabaseHelper.COLUMN_RULE_CONTENT + " TEXT"
                    + ")";

    public static final String COLUMN_ID = "_id";

    public static final String TABLE_NAME = "rules";
    /**
     * rule_id has no unique constraint; RuleManager.updateRules keeps one row per id by counting
     * before it inserts.
     */
    public static final String COLUMN_RULE_ID = "rule_id";
    public static final String COLUMN_RULE_VERSION = "rule_version";
    public static final String COLUMN_RULE_MODULE = "rule_module";
    public static final String COLUMN_RULE_CONTENT = "rule_content";

    public RuleDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // do nothing
    }
}
