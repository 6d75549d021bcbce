/*
 * Supplies settings-search entries for the mirror settings page. On a supported model that is also
 * a fold device, it returns one result built from a keyword array and an icon, pointing at the
 * settings page activity; otherwise it returns an empty list.
 */
package com.xiaomi.mirror.settings;

import android.content.Context;
import android.content.res.Resources;

import com.xiaomi.mirror.R;

import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsPageSearchProvider extends SettingsSearchProvider {
    public static ResultItemIntent getSettingsPageInfo() {
        return new ResultItemIntent("com.xiaomi.mirror", "com.xiaomi.mirror.settings.SettingsPageActivity", null);
    }

    @Override
    public List<SearchResult> createSettingsSearchResults(Context context) {
        final List<SearchResult> result = new ArrayList<>();
        // Both checks must pass. Failing either one returns the empty list rather than null.
        if (!SystemUtils.isModelSupport(context) || !DeviceUtils.isFoldDevice()) {
            return result;
        }

        Resources resources = context.getResources();
        result.add(new SearchResult(resources, R.array.settings_keywords, R.drawable.settings_page_search_provider_icon, getSettingsPageInfo()));
        return result;
    }
}
