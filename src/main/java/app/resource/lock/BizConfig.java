/*
 * Business rules parsed from JSON: a version that decides between the stored and bundled copies, a
 * description, and raw phone and car rule maps.
 */
package app.resource.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BizConfig {
    /**
     * Stays 0 for an object built with new, as after a failed parse.
     */
    private int version;
    private String desc;
    private Map phoneRulesMap = new ConcurrentHashMap<>();
    private Map carRulesMap = new ConcurrentHashMap<>();

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "BizConfig{"
                + "version='" + version
                + '\''
                + ", desc='" + desc
                + '\''
                + ", phoneRulesMap=" + phoneRulesMap
                + ", carRulesMap=" + carRulesMap
                + '}';
    }
}
