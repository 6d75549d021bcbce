package com.xiaomi.mirror.settings;

import android.content.Context;
import android.content.res.Resources;

import com.xiaomi.mirror.R;

import f2.DeviceSupport;
import f2.ScreenFoldHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingsPageSearchProvider extends SearchProvider {
    public static PageInfo getSettingsPageInfo() {
        return new PageInfo("com.xiaomi.mirror", "com.xiaomi.mirror.settings.SettingsPageActivity", null);
    }

    @Override
    public List getPages(Context context) {
        final List result = new ArrayList<>();
        // Without device support and fold support, the list stays empty, so no settings page is
        // offered to search.
        if (!DeviceSupport.isSupported(context) || !ScreenFoldHelper.isFoldSupported()) {
            return result;
        }

        Resources resources = context.getResources();
        result.add(new PageEntry(resources, R.array.settings_keywords, 2131230986, getSettingsPageInfo()));
        return result;
    }
}
