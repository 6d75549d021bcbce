/*
 * Value object for one pinned app, with equality and hashing over all four fields. It has a text
 * form joined by a separator, which parse splits back. For example, ("d1","com.a","App","u")
 * serializes to "d1_&mirror&_com.a_&mirror&_App_&mirror&_u", and parsing that string gives an
 * equal object.
 */
package pinapp;

import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;

import java.util.Objects;

public class PinAppInfo {
    public String deviceId;
    public String packageName;
    public String title;
    public String iconUri;

    public PinAppInfo(String deviceId, String packageName, String title, String iconUri) {
        this.deviceId = deviceId;
        this.packageName = packageName;
        this.title = title;
        this.iconUri = iconUri;
    }

    public String getTitle() {
        return title;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getIconUri() {
        return iconUri;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * A null field is written as the text "null" and parses back as that literal string. A field
     * that contains the separator shifts every later field.
     */
    public String serialize() {
        return deviceId + "_&mirror&_" + packageName + "_&mirror&_" + title + "_&mirror&_" + iconUri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PinAppInfo that = (PinAppInfo) o;
        return Objects.equals(deviceId, that.deviceId) && Objects.equals(packageName, that.packageName) && Objects.equals(title, that.title) && Objects.equals(iconUri, that.iconUri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceId, packageName, title, iconUri);
    }

    @Override
    public String toString() {
        return "PinAppInfo{" +
                "deviceId='" + deviceId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", title='" + title + '\'' +
                ", iconUri='" + iconUri + '\'' +
                '}';
    }

    /**
     * Returns null for empty input, for fewer than four pieces, or when any of the first four
     * pieces is empty. Pieces after the fourth are ignored. String.split drops trailing empty
     * strings, so an empty iconUri gives only three pieces and the result is null.
     */
    public static PinAppInfo parse(String value) {
        if (TextUtils.isEmpty(value)) {
            MirrorLogger.error3("PinAppInfo", "str is empty ");
            return null;
        }

        final String[] split = value.split("_&mirror&_");
        if (split.length < 4
                || TextUtils.isEmpty(split[0])
                || TextUtils.isEmpty(split[1])
                || TextUtils.isEmpty(split[2])
                || TextUtils.isEmpty(split[3])) {
            MirrorLogger.error3("PinAppInfo", "error : " + value);
            return null;
        }

        return new PinAppInfo(split[0], split[1], split[2], split[3]);
    }
}
