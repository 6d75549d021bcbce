/*
 * Carries one rule between the server response, the database and the analytic report; content is
 * null for rules to delete.
 */
package com.xiaomi.teg.config.data;

public class RuleData {
    public long id;
    public long version;
    public int status;
    public String module;
    public String content;

    public RuleData(int status, long id, long version, String module, String content) {
        this.status = status;
        this.id = id;
        this.version = version;
        this.module = module;
        this.content = content;
    }
}
