/*
 * Marks an Intent with a boolean extra that flags it as exempt from forced split.
 */
package app.settings;

import android.content.Intent;

public abstract class ForceSplitUtils {
    public static void markExemptFromSplit(Intent intent) {
        intent.putExtra("exempt_add_force_split_flag", true);
    }
}
