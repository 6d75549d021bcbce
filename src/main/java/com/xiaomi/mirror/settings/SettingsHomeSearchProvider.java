/*
 * Supplies the settings search with one result that opens the mirror settings home activity, but
 * only on device models SystemUtils reports as supported.
 */
package com.xiaomi.mirror.settings;

import android.content.Context;
import android.content.res.Resources;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsHomeSearchProvider extends SettingsSearchProvider {

    public static SettingsSearchProvider.ResultItemIntent buildMirrorIntent() {

        // Targets the settings home activity by package and class name, with null as the third
        // argument.
        SettingsSearchProvider.ResultItemIntent mirrorIntent = new SettingsSearchProvider.ResultItemIntent(
                "com.xiaomi.mirror",
                "com.xiaomi.mirror.settings.SettingsHomeActivity",
                null);

        return mirrorIntent;
    }

    @Override
    public List<SearchResult> createSettingsSearchResults(Context context) {
        List<SearchResult> results = new ArrayList<>();

        // Unsupported models get an empty list, so no search entry appears.
        if (!SystemUtils.isModelSupport(context)) {
            return results;
        }

        Resources resources = context.getResources();
        results.add(new SearchResult(resources, R.array.settings_search_mirror, R.drawable.ic_icon_setting_searching, buildMirrorIntent()));
        return results;
    }
}
