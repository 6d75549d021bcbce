/*
 * Diagnostic screen that lists the minimum app versions this feature expects and whether each
 * installed package meets them. onCreate picks the pad or phone table through
 * DeviceUtils.isPadDevice and hands it to AppAdapter, which queries PackageManager for each row as
 * it is drawn. Because that lookup happens inside getView, onResume only has to call
 * notifyDataSetChanged to check the versions again when the user returns. Forced entries that are
 * unmet or missing show fail in red, and optional ones show suggest in grey.
 */
package com.xiaomi.mirror.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckSupportAppActivity extends AppCompatActivity {
    public BaseAdapter mAdapter;

    /**
     * One table row: package name, the version name shown to the user, the minimum version code
     * that is actually compared, and whether falling short counts as a failure rather than a
     * suggestion.
     */
    public static class AppInfo {
        public String pkg;
        public String versionName;
        public long versionCode;
        public boolean isForce;

        public AppInfo(String pkg, String name, long code, boolean isForce) {
            this.pkg = pkg;
            versionName = name;
            versionCode = code;
            this.isForce = isForce;
        }
    }

    /**
     * 手机最小支持版本号
     */
    public static final ArrayList<AppInfo> SUPPORT_MIN_VERSIONS_PHONE = new ArrayList<AppInfo>() {
        {
            // Rows are shown in insertion order; the forced entries are added first, then the
            // optional ones flagged false.
            add(new AppInfo("com.xiaomi.mi_connect_service", "2.10.120", 42, true));
            add(new AppInfo("com.android.fileexplorer", "4.2.1.1", 4211, true));
            add(new AppInfo("com.miui.notes", "3.4.2", 342, true));
            add(new AppInfo("com.miui.home", "RELEASE-4.19.0.2214-08111829", 41902214, true));
            add(new AppInfo("com.miui.gallery", "2.2.17.19", 266803, true));
            add(new AppInfo("com.drariro.service", "12.4.7.0", 12040700, true));
            add(new AppInfo("com.miui.mishare.connectivity", "1.4.8", 49, true));
            add(new AppInfo("com.xiaomi.scanner", "12.11.23", 121123, true));
            add(new AppInfo("com.android.browser", "14.8.17", 140817000, true));

            add(new AppInfo("cn.wps.moffice_eng", "13.2.2", 1040, false));
            add(new AppInfo("com.android.email", "V12_20210826_b1_phone", 1004001, false));
            add(new AppInfo("com.tencent.qqlive", "8.4.15.26084", 26084, false));
            add(new AppInfo("com.qiyi.video", "12.7.5", 800120755, false));
            add(new AppInfo("com.youku.phone", "10.0.4", 434, false));
            add(new AppInfo("tv.danmaku.bili", "6.56.0", 6560300, false));
        }
    };

    /**
     * 平板最小支持版本号
     */
    public static final ArrayList<AppInfo> SUPPORT_MIN_VERSIONS_PAD = new ArrayList<AppInfo>() {
        {
            // The pad table differs from the phone one in several minimum codes and in its
            // packages: tv.danmaku.bilibilihd replaces tv.danmaku.bili, com.miui.screenshot is
            // added, and com.xiaomi.scanner is absent.
            add(new AppInfo("com.xiaomi.mi_connect_service", "2.10.120", 42, true));
            add(new AppInfo("com.android.fileexplorer", "4.3.0.9", 4309, true));
            add(new AppInfo("com.miui.notes", "3.8.3", 380, true));
            add(new AppInfo("com.miui.home", "RELEASE-4.22.0.3307-06281209", 422003307, true));
            add(new AppInfo("com.miui.gallery", "2.2.19.25", 266873, true));
            add(new AppInfo("com.drariro.service", "12.4.7.0", 12040700, true));
            add(new AppInfo("com.miui.mishare.connectivity", "1.4.8", 49, true));
            add(new AppInfo("com.android.browser", "14.6.18", 140618000, true));

            add(new AppInfo("cn.wps.moffice_eng", "13.2.2", 1040, false));

            add(new AppInfo("com.android.email", "V12_20210517_b2_pad", 1014001, false));
            add(new AppInfo("com.tencent.qqlive", "8.4.15.26084", 26084, false));
            add(new AppInfo("com.qiyi.video", "12.7.5", 800120755, false));
            add(new AppInfo("com.youku.phone", "10.0.4", 434, false));
            add(new AppInfo("tv.danmaku.bilibilihd", "1.8.0", 1080000, false));
            // Forced even though it comes after the optional entries, so a row's position says
            // nothing about its flag.
            add(new AppInfo("com.miui.screenshot", "RELEASE-1.3.5-12221622", 10300005, true));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_support_app_activity);

        // The adapter keeps a reference to the chosen static list rather than a copy, so rows are
        // read straight from that shared table.
        mAdapter = new AppAdapter(this, DeviceUtils.isPadDevice() ? SUPPORT_MIN_VERSIONS_PAD : SUPPORT_MIN_VERSIONS_PHONE);

        ListView listView = findViewById(R.id.list);
        listView.setDividerHeight(50);
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the list run getView again, which repeats every PackageManager lookup so the rows
        // reflect apps installed or updated while this screen was in the background.
        mAdapter.notifyDataSetChanged();
    }

    public static class AppAdapter extends BaseAdapter {

        public final LayoutInflater mLayoutInflater;
        public final PackageManager mPackageManager;
        public final List<AppInfo> mAppMinList;

        public static class ViewHolder {
            public TextView pkg;
            public TextView minVersion;
            public TextView nowVersion;
            public TextView result;
        }

        public AppAdapter(Context context, List<AppInfo> appMinList) {
            mAppMinList = appMinList;
            mLayoutInflater = LayoutInflater.from(context);
            mPackageManager = context.getPackageManager();
        }

        @Override
        public int getCount() {
            return mAppMinList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAppMinList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // Holder pattern: a new row is inflated and its four text views are cached in the tag,
            // while a recycled row reuses them. That is why every field below is set on both
            // branches, so no stale text from another package remains.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = mLayoutInflater.inflate(R.layout.list_app_item, null);
                viewHolder.pkg = view.findViewById(R.id.app_pkg);
                viewHolder.minVersion = view.findViewById(R.id.min_version);
                viewHolder.nowVersion = view.findViewById(R.id.now_version);
                viewHolder.result = view.findViewById(R.id.app_result);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            AppInfo appInfo = mAppMinList.get(position);
            PackageInfo packageInfo = null;
            // A missing package throws NameNotFoundException, which is only logged; packageInfo
            // stays null and the row takes the not-installed branch.
            try {
                packageInfo = mPackageManager.getPackageInfo(appInfo.pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            viewHolder.pkg.setText(appInfo.pkg);
            viewHolder.minVersion.setText("最小版本：" + appInfo.versionName);
            if (packageInfo != null && appInfo.pkg.equals(packageInfo.packageName)) {
                viewHolder.nowVersion.setText("当前版本：" + packageInfo.versionName);

                // Compares the long version code, not the version name: a file explorer at code
                // 4210 against the phone minimum of 4211 falls short, and since that entry is
                // forced the row reads fail in red.
                boolean result = packageInfo.getLongVersionCode() >= appInfo.versionCode;
                viewHolder.result.setText(result ? "success" : (appInfo.isForce ? "fail" : "suggest"));
                viewHolder.result.setTextColor(result ? Color.GREEN : (appInfo.isForce ? Color.RED : Color.GRAY));
            } else {
                viewHolder.nowVersion.setText("未安装");
                // Not installed is judged like too old: forced entries fail and optional ones only
                // suggest.
                viewHolder.result.setText(appInfo.isForce ? "fail" : "suggest");
                viewHolder.result.setTextColor(appInfo.isForce ? Color.RED : Color.GRAY);
            }

            return view;
        }
    }
}
