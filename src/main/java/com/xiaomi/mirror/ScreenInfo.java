/*
 * Parcelable carrier for screen details held in a single Bundle under the pkg_name, screen_id and
 * is_foreground keys. Parceling writes and reads back the whole Bundle, so any extra keys a caller
 * adds travel with it. The getters return Bundle defaults (null, 0, false) for absent keys. @Keep
 * stops code shrinking from removing the class.
 */
package com.xiaomi.mirror;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class ScreenInfo implements Parcelable {

    static public String KEY_PKG_NAME = "pkg_name";
    static public String KEY_SCREEN_ID = "screen_id";
    static public String KEY_IS_FOREGROUND = "is_foreground";

    private Bundle bundle = new Bundle();

    public ScreenInfo() {
    }

    public ScreenInfo(Parcel in) {
        // ScreenInfo's class loader is used to unparcel the Bundle's values.
        bundle = in.readBundle(getClass().getClassLoader());

    }

    public static final Creator<ScreenInfo> CREATOR = new Creator<ScreenInfo>() {
        @Override
        public ScreenInfo createFromParcel(Parcel in) {
            return new ScreenInfo(in);
        }

        @Override
        public ScreenInfo[] newArray(int size) {
            return new ScreenInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }

    public String getPkgName() {
        return bundle.getString(KEY_PKG_NAME);
    }

    /**
     * Returns 0 when the key was never set.
     */
    public int getScreenId() {
        return bundle.getInt(KEY_SCREEN_ID);
    }

    public boolean isForeground() {
        return bundle.getBoolean(KEY_IS_FOREGROUND);
    }

    /**
     * Returns the live Bundle, so callers fill in the keys through it before parceling.
     */
    public Bundle getBundle() {
        return bundle;
    }

    @NonNull
    @Override
    public String toString() {
        return "ScreenInfo{" +
                "bundle=" + bundle +
                '}';
    }
}
