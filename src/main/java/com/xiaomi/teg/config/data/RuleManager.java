/*
 * Lazily created singleton that owns the rules database and performs all reads and writes on it.
 * updateRules applies a server diff, deleting by rule id and then updating or inserting by rule
 * id, inside one transaction and reports whether it committed; ConfigDataUpdater checks that
 * boolean before advancing its saved version. getAllModuleData reads every row back grouped by
 * module in ascending version order and merges each rule's JSON content into one object per
 * module. The constructor takes its context from GlobalHolder, which init must have set.
 */
package com.xiaomi.teg.config.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.xiaomi.teg.config.GlobalHolder;
import com.xiaomi.teg.config.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleManager {

    private final RuleDatabaseHelper mRuleDatabaseHelper;

    /**
     * volatile lets the double-checked creation in getInstance hand other threads a fully built
     * instance.
     */
    private volatile static RuleManager sInstance;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static RuleManager getInstance() {
        if (sInstance == null) {
            synchronized (RuleManager.class) {
                if (sInstance == null) {
                    sInstance = new RuleManager();
                }
            }
        }
        return sInstance;
    }

    private RuleManager() {
        Context context = GlobalHolder.getContext();
        mRuleDatabaseHelper = new RuleDatabaseHelper(context);
    }

    /**
     * Returns the number of rows removed, or 0 if the delete threw; endTransaction runs in finally
     * either way and rolls back unless setTransactionSuccessful was reached.
     */
    public int deleteDataByModule(String module) {
        SQLiteDatabase db = mRuleDatabaseHelper.getWritableDatabase();
        int deletedRows = 0;
        db.beginTransaction();
        try {
            deletedRows = db.delete(RuleDatabaseHelper.TABLE_NAME, RuleDatabaseHelper.COLUMN_RULE_MODULE + "=?",
                    new String[]{module});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return 0;
        } finally {
            db.endTransaction();
        }

        return deletedRows;
    }

    /**
     * Returns true only after the transaction is marked successful; any exception rolls back every
     * delete and save and returns false. Deletes run before saves, so an id present in both lists
     * ends up saved.
     */
    public boolean updateRules(ArrayList<RuleData> rulesToDelete, ArrayList<RuleData> rulesToSave) {
        SQLiteDatabase db = mRuleDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (RuleData ruleDeleted : rulesToDelete) {
                // Deletion matches the server rule id in any module.
                db.delete(RuleDatabaseHelper.TABLE_NAME, RuleDatabaseHelper.COLUMN_RULE_ID + "=?",
                        new String[]{String.valueOf(ruleDeleted.id)});
            }

            for (RuleData ruleData : rulesToSave) {
                ContentValues values = new ContentValues();
                values.put(RuleDatabaseHelper.COLUMN_RULE_ID, ruleData.id);
                values.put(RuleDatabaseHelper.COLUMN_RULE_VERSION, ruleData.version);
                values.put(RuleDatabaseHelper.COLUMN_RULE_MODULE, ruleData.module);
                values.put(RuleDatabaseHelper.COLUMN_RULE_CONTENT, ruleData.content);
                // Update-or-insert keyed on rule_id: for id 42, rows already holding 42 get the
                // new version, module and content, otherwise one new row is added.
                long rowCount = DatabaseUtils.queryNumEntries(db, RuleDatabaseHelper.TABLE_NAME, RuleDatabaseHelper.COLUMN_RULE_ID + "=?",
                        new String[]{String.valueOf(ruleData.id)});
                if (rowCount > 0) {
                    db.update(RuleDatabaseHelper.TABLE_NAME, values, RuleDatabaseHelper.COLUMN_RULE_ID + "=?",
                            new String[]{String.valueOf(ruleData.id)});
                } else {
                    db.insert(RuleDatabaseHelper.TABLE_NAME, null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Returns an empty map if the query throws; a row whose content is not valid JSON still
     * appears in allRules but adds nothing to ruleMap.
     */
    public HashMap<String, ModuleData> getAllModuleData() {
        HashMap<String, ModuleData> data = new HashMap<String, ModuleData>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mRuleDatabaseHelper.getReadableDatabase();
            // Ascending version order means that when two rules of one module share a key, the
            // higher version is merged later and wins: v1 {"a":1} then v3 {"a":2} leave a as 2.
            cursor = db.query(RuleDatabaseHelper.TABLE_NAME,
                    new String[]{RuleDatabaseHelper.COLUMN_RULE_MODULE, RuleDatabaseHelper.COLUMN_RULE_CONTENT},
                    null,
                    null,
                    null,
                    null,
                    RuleDatabaseHelper.COLUMN_RULE_VERSION + " ASC");
            while (cursor.moveToNext()) {
                String module = cursor.getString(0);
                String content = cursor.getString(1);
                ModuleData moduleData = null;
                if (data.containsKey(module)) {
                    moduleData = data.get(module);
                } else {
                    moduleData = new ModuleData();
                    moduleData.allRules= new ArrayList<String>();
                    moduleData.ruleMap = new JSONObject();
                    data.put(module, moduleData);
                }
                moduleData.allRules.add(content);
                try {
                    JSONObject ruleMap = new JSONObject(content);
                    Iterator<String> ruleKeys = ruleMap.keys();
                    while (ruleKeys.hasNext()) {
                        String key = ruleKeys.next();
                        moduleData.ruleMap.put(key, ruleMap.get(key));
                    }
                } catch (JSONException e) {
                    Logger.e(e.getMessage());
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }
}
