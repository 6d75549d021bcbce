/*
 * Plain holder for car configuration: a version number; package lists for pin, full screen, sub
 * screen, relaunch exclusion and navigation channel; a map from extra sub screen apps to Long
 * values; and a white list flag. @Keep preserves the public field names.
 */
package com.xiaomi.mirror.car.micloud;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@Keep
public class CarInfo {
    public int version;

    public List<String> excludePinList;

    public List<String> excludeFullScreenList;

    public List<String> excludeSubScreenList;

    public List<String> excludeRelaunchList;

    public Map<String, Long> extraSubScreenAppList;

    public List<String> navigationChannelList;

    public boolean whiteListMode;

    @NonNull
    @Override
    public String toString() {
        // Lists only the declared field names, not their values, e.g.
        // "CarInfo{version,excludePinList,...}". The trailing comma is replaced by the closing
        // brace.
        StringBuilder builder = new StringBuilder();
        builder.append(CarInfo.class.getSimpleName()).append("{");
        Field[] fields = CarInfo.class.getDeclaredFields();
        for (Field field : fields) {
            builder.append(field.getName()).append(",");
        }
        builder.deleteCharAt(builder.length() - 1).append("}");
        return builder.toString();
    }
}
