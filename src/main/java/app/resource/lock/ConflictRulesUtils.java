/*
 * Static helpers that fetch rule text from two sources: a bundled asset and the private
 * newest_rules preferences file.
 */
package app.resource.lock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class ConflictRulesUtils {

    /**
     * Lines are joined without their line breaks. Any failure, such as a missing asset, is logged
     * and returns an empty string.
     */
    public static String readAssetFile(Context context, String assetPath) {
        StringBuilder rule = new StringBuilder();
        try {
            AssetManager assetManager = context.getAssets();
            try (InputStream inputStream = assetManager.open(assetPath);
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    rule.append(line);
                }
            }
        } catch (Exception e) {
            ResourceLockLog.error("ConflictRulesUtils", "readConflictRules: " + e);
            return "";
        }
        return rule.toString();
    }

    /**
     * Returns the string stored under ruleType, or an empty string when none is stored. Calls are
     * serialized on the class lock.
     */
    public static synchronized String readSharedPreferenceRule(Context context, String ruleType) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("newest_rules", Context.MODE_PRIVATE);
        return sharedPreferences.getString(ruleType, "");
    }


}
