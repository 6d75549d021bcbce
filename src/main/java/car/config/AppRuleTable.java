/*
 * Keeps a static table from package name to a rule of three integer modes, filled with fixed
 * entries by a static initializer, and serves one getter per mode that returns 0 when a package
 * has no rule.
 */
package car.config;

import java.util.HashMap;

public abstract class AppRuleTable {

    /**
     * putRule replaces any rule already stored for the same package, so the last call for a
     * package wins.
     */
    public static final HashMap<String, AppRule> appRules = new HashMap<>();

    static {
        // 腾讯会议
        putRule("com.tencent.wemeet.app", 0, 0, -1);

        // 优酷视频
        putRule("com.youku.phone", -1, 0, -1);
        //夸克
        putRule("com.quark.browser", 0, 0, -1);
        //微信
        putRule("com.tencent.mm", 0, 0, -1);
        //百度地图
        putRule("com.baidu.BaiduMap", 0, 1, 1);
    }

    public static void putRule(String packageName, int displayMode, int navigationMode, int subScreenMode) {
        appRules.put(packageName, new AppRule(displayMode, navigationMode, subScreenMode));
    }

    /**
     * Like the other two getters, a missing package yields 0, which cannot be told apart from a
     * stored mode of 0.
     */
    public static int getSubScreenMode(String packageName) {
        AppRule rule = appRules.get(packageName);
        if (rule == null) {
            return 0;
        }
        return rule.subScreenMode;
    }

    public static int getDisplayMode(String packageName) {
        AppRule rule = appRules.get(packageName);
        if (rule == null) {
            return 0;
        }
        return rule.displayMode;
    }

    public static int getNavigationMode(String packageName) {
        AppRule rule = appRules.get(packageName);
        if (rule == null) {
            return 0;
        }
        return rule.navigationMode;
    }

}
