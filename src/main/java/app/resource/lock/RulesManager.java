/*
 * Loads two rule sets, business rules and resource conflict rules, each from a bundled asset and
 * from a copy stored in shared preferences. For each set it keeps the copy with the higher
 * version. init loads both; getResourceConflictRules loads the resource rules on first use if they
 * are not yet cached. Both public methods lock the instance, so loading and reading the cached
 * configs never overlap.
 */
package app.resource.lock;

import android.content.Context;

import app.json.GsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RulesManager {
    private static final String TAG = "RulesManager";
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile RulesManager instance;
    private BizConfig bizConfig;
    private ResourceConfig resourceConfig;

    /**
     * 获取单例实体
     *
     * @return RulesManager实体
     */
    public static RulesManager getInstance() {
        if (instance == null) {
            synchronized (RulesManager.class) {
                if (instance == null) {
                    instance = new RulesManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取当前的资源规则
     *
     * @param context 上下文
     * @return 资源规则配置Map
     */
    public synchronized Map getResourceConflictRules(Context context) {
        // Returns the cached map itself, so later callers share it until init replaces the config.
        if (resourceConfig != null) {
            return resourceConfig.getConflictRulesMap();
        }
        initResourceRules(context);
        // This fallback map is not cached, so the next call tries loading again.
        return resourceConfig != null ? resourceConfig.getConflictRulesMap()
                : new ConcurrentHashMap<>();
    }

    /**
     * Reads both sources, logs them, then picks one. bizConfig is replaced on every call, so
     * calling init again reloads the rules.
     */
    private void initBizRules(Context context) {
        GsonParser gsonParser = new GsonParser();
        String localRule = ConflictRulesUtils.readAssetFile(context, "resource_conflict_rules/biz_rules.json");
        String spRule = ConflictRulesUtils.readSharedPreferenceRule(context, "biz_rules");
        ResourceLockLog.debug(TAG, "initBizRules: local rule=" + localRule + ", sp rule= " + spRule);
        BizConfig bizConfigLocal;
        // A failed asset parse falls back to an empty config with version 0.
        try {
            bizConfigLocal = gsonParser.fromJson(localRule, BizConfig.class);
        } catch (Exception e) {
            ResourceLockLog.error(TAG, "initBizRules: error", e);
            bizConfigLocal = new BizConfig();
        }
        if (!spRule.isEmpty()) {
            // 当SharedPreferences里存储biz_rules，才和asset文件中对比版本号
            BizConfig bizConfigSp = gsonParser.fromJson(spRule, BizConfig.class);
            // Versions are compared strictly, so on a tie the bundled asset wins. For example,
            // asset 3 against stored 5 picks the stored rules, while 5 against 5 keeps the asset.
            int spVersion = bizConfigSp.getVersion();
            int localVersion = bizConfigLocal.getVersion();
            ResourceLockLog.info(TAG, "initBizRule: sp version="
                    + spVersion + ", local version=" + localVersion);
            // 取版本较高的规则文件
            bizConfig = localVersion < spVersion ? bizConfigSp : bizConfigLocal;
        } else {
            // With no stored copy, the asset's rules, or the empty fallback, are used as they are.
            bizConfig = bizConfigLocal;
        }
    }

    /**
     * Same flow as initBizRules for the resource_rules asset and key. It assigns only
     * resourceConfig, which getResourceConflictRules reads.
     */
    private void initResourceRules(Context context) {
        GsonParser gsonParser = new GsonParser();
        String localRule = ConflictRulesUtils.readAssetFile(context,
                "resource_conflict_rules/resource_rules.json");
        String spRule = ConflictRulesUtils.readSharedPreferenceRule(context, "resource_rules");
        ResourceLockLog.debug(TAG, "initResourceRules: local rule=" + localRule + ", sp rule= " + spRule);
        ResourceConfig conflictRulesLocal;
        try {
            conflictRulesLocal = gsonParser.fromJson(localRule, ResourceConfig.class);
        } catch (Exception e) {
            ResourceLockLog.error(TAG, "initResourceRules: error", e);
            conflictRulesLocal = new ResourceConfig();
        }
        if (!spRule.isEmpty()) {
            // 当SharedPreferences里存储resource_rules，才和asset文件中对比版本号
            ResourceConfig conflictRulesSp = gsonParser.fromJson(spRule, ResourceConfig.class);
            // The same strict comparison applies: the stored copy replaces the asset only with a
            // higher version.
            int spVersion = conflictRulesSp.getVersion();
            int localVersion = conflictRulesLocal.getVersion();
            ResourceLockLog.info(TAG, "initResourceRule: sp version=" + spVersion
                    + ", local version=" + localVersion);
            // 取版本较高的规则文件
            resourceConfig = localVersion < spVersion ? conflictRulesSp : conflictRulesLocal;
        } else {
            resourceConfig = conflictRulesLocal;
        }
    }

    /**
     * 初始化业务与资源规则配置
     *
     * @param context 上下文
     */
    public synchronized void init(Context context) {
        // 业务对配置文件
        initBizRules(context);
        // 资源相关规则配置文件
        initResourceRules(context);
    }
}
