/*
 * Groups one module's stored rules as raw content strings plus one object merging their keys.
 */
package com.xiaomi.teg.config.data;

import java.util.ArrayList;

import org.json.JSONObject;

public class ModuleData {
    public ArrayList<String> allRules;
    public JSONObject ruleMap;
}
