/*
 * Stores pinned apps in a SQLite table keyed by device id and package name, together with pinyin
 * forms of the title and a JSON copy of each row. getInstance supplies one process-wide helper.
 * Its SQLiteDatabase handle is shared through a reference count: each operation acquires the
 * handle, does its work and then calls release, and the database closes when the count returns to
 * zero. addPinApp upserts one row, removePinApp deletes one, syncPinApps replaces the whole table
 * in one transaction, and getPinnedApps reads every row back as PinAppInfo.
 */
package pinapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.xiaomi.mirror.MirrorLogger;

import app.mirror.util.SearchUtils;
import com.xiaomi.mirror.utils.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PinAppDbHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "PinApp.db";
    /**
     * Handle opened by the acquire that raises refCount from 0 to 1 and closed by the release that
     * brings it back to 0. It is only valid while the count is above zero.
     */
    public SQLiteDatabase database;
    public static volatile PinAppDbHelper instance;
    /**
     * Number of acquires not yet matched by a release.
     */
    public final AtomicInteger refCount = new AtomicInteger();

    public PinAppDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Double-checked locking: the volatile instance is checked once without the lock and once
     * inside it, so only one helper is built. The context is used only on the first call, and
     * later contexts are ignored.
     */
    public static PinAppDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (PinAppDbHelper.class) {
                if (instance == null) {
                    instance = new PinAppDbHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Writes one row. Because the primary key is (deviceId, packageName), adding the same pair
     * again replaces the earlier row, including its create_time.
     */
    public void addPinApp(PinAppInfo pinAppInfo) {
        SQLiteDatabase db = acquireWritable();
        if (null == db) {
            MirrorLogger.warn3("PinAppDBHelper", "addPinApp null == db");
            return;
        }

        String id = pinAppInfo.getDeviceId();
        String pkgName = pinAppInfo.getPackageName();
        String appName = pinAppInfo.getTitle();
        String iconUri = pinAppInfo.getIconUri();
        // If the pinyin helper returns null, both pinyin columns get "Unknown". Otherwise element
        // 0 goes to pinyin and element 1 to short_pinyin.
        String[] pinyinAndShortPinyin = SearchUtils.getPinyinAndShortPinyin(appName);
        String date = TimeUtils.getCurrentTime();
        MirrorLogger.debug3("PinAppDBHelper", "addPinApp -> "
                + "id " + id + " pkgName " + pkgName + " appName " + appName + " iconUri " + iconUri + " time " + date);

        ContentValues values = new ContentValues();
        values.put("deviceId", id);
        values.put("packageName", pkgName);
        values.put("suggest_text_1", appName);
        if (null != pinyinAndShortPinyin) {
            values.put("pinyin", pinyinAndShortPinyin[0]);
            values.put("short_pinyin", pinyinAndShortPinyin[1]);
        } else {
            values.put("pinyin", "Unknown");
            values.put("short_pinyin", "Unknown");
        }
        values.put("suggest_icon_1", iconUri);
        // The JSON holds the same fields as the row except create_time.
        values.put("suggest_intent_data_id", buildSuggestJson(id, pkgName, appName, pinyinAndShortPinyin, iconUri).toString());
        values.put("create_time", date);

        db.insertWithOnConflict("PinApp", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        release();
    }

    /**
     * Call once for each acquire. For example, two acquires followed by two releases move the
     * count 2→1→0, and only the second release closes the database.
     */
    public final synchronized void release() {
        if (refCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    /**
     * Only the call that moves the count from 0 to 1 opens the database. Later callers get the
     * handle that is already open, whether it was opened readable or writable.
     */
    public final synchronized SQLiteDatabase acquireReadable() {
        if (refCount.incrementAndGet() == 1) {
            try {
                database = instance.getReadableDatabase();
            } catch (RuntimeException e) {
                // The increment is undone before rethrowing, so the count stays at zero and the
                // next acquire tries to open the database again.
                refCount.decrementAndGet();
                throw e;
            }
        }

        return database;
    }

    /**
     * Works the same way as acquireReadable, but opens the database with getWritableDatabase.
     */
    public final synchronized SQLiteDatabase acquireWritable() {
        if (refCount.incrementAndGet() == 1) {
            try {
                database = instance.getWritableDatabase();
            } catch (RuntimeException e) {
                refCount.decrementAndGet();
                throw e;
            }
        }

        return database;
    }

    /**
     * Returns every row with no ORDER BY, so row order is whatever SQLite yields. An empty table
     * gives an empty list.
     */
    public List<PinAppInfo> getPinnedApps() {
        List<PinAppInfo> pinnedApps = new ArrayList<>();
        SQLiteDatabase db = acquireReadable();
        if (null == db) {
            MirrorLogger.warn3("PinAppDBHelper", "getPinnedApps null == db");
            return pinnedApps;
        }

        Cursor cursor = db.query("PinApp", null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int idIndex = cursor.getColumnIndex("deviceId");
                int pkgNameIndex = cursor.getColumnIndex("packageName");
                int appNameIndex = cursor.getColumnIndex("suggest_text_1");
                int iconUriIndex = cursor.getColumnIndex("suggest_icon_1");
                int createTimeIndex = cursor.getColumnIndex("create_time");
                // A column that is missing has index -1, and that row is skipped.
                if (idIndex == -1 || pkgNameIndex == -1 || appNameIndex == -1 || iconUriIndex == -1 || createTimeIndex == -1) {
                    MirrorLogger.warn3("PinAppDBHelper", "One or more columns not found -> " +
                            "idIndex " + idIndex + " pkgNameIndex " + pkgNameIndex + " appNameIndex " + appNameIndex
                            + " iconUriIndex " + iconUriIndex + " createTimeIndex " + createTimeIndex);
                    // In a do-while, continue jumps to the loop condition, so moveToNext still
                    // advances past the skipped row.
                    continue;
                }

                String id = cursor.getString(idIndex);
                String pkgName = cursor.getString(pkgNameIndex);
                String appName = cursor.getString(appNameIndex);
                String iconUri = cursor.getString(iconUriIndex);
                String time = cursor.getString(createTimeIndex);
                MirrorLogger.debug3("PinAppDBHelper", "getPinnedApps -> id " + id + " pkgName " + pkgName
                        + " appName " + appName + " iconUri " + iconUri + " createTime " + time);
                // Only the four identity fields go into PinAppInfo. The pinyin, the JSON and
                // create_time are read back for logging only, or not at all.
                PinAppInfo pinAppInfo = new PinAppInfo(id, pkgName, appName, iconUri);
                pinnedApps.add(pinAppInfo);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before release, so it is done before the database may close.
        if (cursor != null) {
            cursor.close();
        }

        release();
        return pinnedApps;
    }

    /**
     * A JSONException is logged and the partly filled object is still returned. With org.json,
     * putting a null value removes the key, so a null title or iconUri is left out of the JSON.
     */
    public final JSONObject buildSuggestJson(String id, String pkgName, String title, String[] pinyinAndShortPinyin, String iconUri) {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", id);
            json.put("packageName", pkgName);
            json.put("suggest_text_1", title);
            if (null != pinyinAndShortPinyin) {
                json.put("pinyin", pinyinAndShortPinyin[0]);
                json.put("short_pinyin", pinyinAndShortPinyin[1]);
            } else {
                json.put("pinyin", "Unknown");
                json.put("short_pinyin", "Unknown");
            }
            json.put("suggest_icon_1", iconUri);
        } catch (JSONException e) {
           MirrorLogger.error3("PinAppDBHelper", "JSONException " + e);
        }
        return json;
    }

    public void removePinApp(PinAppInfo pinAppInfo) {
        SQLiteDatabase db = acquireWritable();
        if (null == db) {
            MirrorLogger.warn3("PinAppDBHelper", "removePinApp null == db");
            return;
        }

        String id = pinAppInfo.getDeviceId();
        String pkgName = pinAppInfo.getPackageName();

        // Deletes by the full composite key. When nothing matches, the count is 0; this is only
        // logged and the method returns normally.
        int count = db.delete("PinApp", "deviceId = ? AND packageName = ?", new String[]{id, pkgName});
        MirrorLogger.debug3("PinAppDBHelper", "removePinApp -> result: "+ (count > 0 ? "Successful" : "No rows deleted"));
        release();
    }

    /**
     * Deletes all rows and inserts the given list in one transaction. If anything throws before
     * setTransactionSuccessful, endTransaction rolls back and the old rows stay. An empty list
     * empties the table. Plain insert returns -1 on a duplicate key, so when the list has a
     * repeated (deviceId, packageName), the first entry is kept and later ones are dropped.
     */
    public void syncPinApps(List<PinAppInfo> pinAppInfos) {
        SQLiteDatabase db = acquireWritable();
        if (null == db) {
            MirrorLogger.warn3("PinAppDBHelper", "syncPinApps null == db");
            return;
        }

        db.beginTransaction();
        try {
            db.delete("PinApp", null, null);
            for (PinAppInfo pinAppInfo : pinAppInfos) {
                String id = pinAppInfo.getDeviceId();
                String pkgName = pinAppInfo.getPackageName();
                String appName = pinAppInfo.getTitle();
                String iconUri = pinAppInfo.getIconUri();
                String[] pinyinAndShortPinyin = SearchUtils.getPinyinAndShortPinyin(appName);
                String date = TimeUtils.getCurrentTime();
                MirrorLogger.debug3("PinAppDBHelper", "syncPinApps -> "
                        + "id " + id + " pkgName " + pkgName + " appName " + appName + " iconUri " + iconUri + " time " + date);

                ContentValues values = new ContentValues();
                values.put("deviceId", id);
                values.put("packageName", pkgName);
                values.put("suggest_text_1", appName);
                if (null != pinyinAndShortPinyin) {
                    values.put("pinyin", pinyinAndShortPinyin[0]);
                    values.put("short_pinyin", pinyinAndShortPinyin[1]);
                } else {
                    values.put("pinyin", "Unknown");
                    values.put("short_pinyin", "Unknown");
                }
                values.put("suggest_icon_1", iconUri);
                values.put("suggest_intent_data_id", buildSuggestJson(id, pkgName, appName, pinyinAndShortPinyin, iconUri).toString());
                values.put("create_time", date);

                db.insert("PinApp", null, values);
                values.clear();
            }
            db.setTransactionSuccessful();
        } finally {
            // The finally block ends the transaction and releases the handle even when an insert
            // or the delete throws.
            db.endTransaction();
            release();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key lets addPinApp's CONFLICT_REPLACE and removePinApp's WHERE
        // clause target exactly one row.
        String sql = "CREATE TABLE IF NOT EXISTS PinApp(deviceId TEXT,packageName TEXT,suggest_text_1 TEXT,"
                + "pinyin TEXT,short_pinyin TEXT,suggest_icon_1 TEXT,suggest_intent_data_id TEXT,create_time TEXT,"
                + "PRIMARY KEY (deviceId, packageName))";
        db.execSQL(sql);
    }

    /**
     * Empty body: upgrading from version 1 to version 2 leaves the existing table and its rows as
     * they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * A downgrade drops the table and recreates it empty, so every pinned app is lost.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS PinApp");
            onCreate(db);
        }
    }
}
