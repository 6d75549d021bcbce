/*
 * Parcelable holder for a desktop's width, height, orientation, seat and shown flag, all kept in
 * one Bundle under the KEY_ constants. Only the Bundle crosses the parcel: writeToParcel writes it
 * and the Parcel constructor reads it back, so the getters see the same values on both sides.
 */
package com.xiaomi.mirror;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class MirrorDesktopInfo implements Parcelable {
    public Bundle extras;
    public static final Parcelable.Creator<MirrorDesktopInfo> CREATOR = new Parcelable.Creator<MirrorDesktopInfo>() {
        @Override
        // android.os.Parcelable.Creator
        public MirrorDesktopInfo createFromParcel(Parcel in) {
            return new MirrorDesktopInfo(in);
        }

        @Override // android.os.Parcelable.Creator
        public MirrorDesktopInfo[] newArray(int size) {
            return new MirrorDesktopInfo[size];
        }
    };
    public static final String KEY_HEIGHT = "desktop_height";
    public static final String KEY_ORIENTATION = "desktop_orientation";
    public static final String KEY_SEAT = "desktop_seat";
    public static final String KEY_SHOW = "desktop_is_show";
    public static final String KEY_WIDTH = "desktop_width";

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public MirrorDesktopInfo(Parcel in) {
        this.extras = new Bundle();
        // Reads the bundle with this class's loader, which is used for its contents.
        this.extras = in.readBundle(getClass().getClassLoader());
    }

    public MirrorDesktopInfo() {
        this.extras = new Bundle();
    }

    public Bundle getExtras() {
        return this.extras;
    }

    /**
     * A missing key reads as 0 here and in the other int getters, and as false in isDesktopShown,
     * since those are Bundle's defaults.
     */
    public int getDesktopHeight() {
        return this.extras.getInt(KEY_HEIGHT);
    }

    public int getDesktopOrientation() {
        return this.extras.getInt(KEY_ORIENTATION);
    }

    public int getDesktopSeat() {
        return this.extras.getInt(KEY_SEAT);
    }

    public int getDesktopWidth() {
        return this.extras.getInt(KEY_WIDTH);
    }

    public boolean isDesktopShown() {
        return this.extras.getBoolean(KEY_SHOW);
    }

    @Override
    public String toString() {
        return "MirrorDesktopInfo{Orientation =" + getDesktopOrientation() + "width =" + getDesktopWidth() + "height =" + getDesktopHeight() + "seat =" + getDesktopSeat() + "isShow =" + isDesktopShown() + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(this.extras);
    }
}
