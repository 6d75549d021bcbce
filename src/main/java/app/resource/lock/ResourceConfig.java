/*
 * Conflict rules parsed from JSON with a version and description; RulesManager compares versions
 * to pick the stored or bundled copy.
 */
package app.resource.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 解析资源冲突规则的文件
 */
public class ResourceConfig {
    private int version;
    private String desc;
    /**
     * Starts as an empty map, so a config made with new, as after a parse failure, returns an
     * empty map rather than null.
     */
    private Map conflictRulesMap = new ConcurrentHashMap<>();


    public Map getConflictRulesMap() {
        return conflictRulesMap;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "ResourceConfig{"
                + "version='" + version
                + '\''
                + ", desc='" + desc
                + '\''
                + ", conflictRulesMap=" + conflictRulesMap
                + '}';
    }
}
