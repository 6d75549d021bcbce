/*
 * Holder that crosses process boundaries as a Parcelable: setters fill its twelve fields,
 * writeToParcel writes them in declaration order, and the protected parcel constructor reads them
 * back in that order. Several getters are named differently from their fields: getRealIntent
 * returns intent, and getPeerDeviceType, getPeerDeviceId and getPeerDeviceModel return deviceType,
 * deviceId and deviceVersion. notificationType, summary and tag can be set and parceled but have
 * no getter.
 */
package com.xiaomi.mirror.notification;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a custom notification shows and what its action runs. type 0 starts the intent as an
 * activity, 1 sends it as a broadcast, 2 starts it as a service (CustomNotificationReceiver).
 * The peer device fields go into the click report.
 */
public class CustomNotificationData implements Parcelable {
    private int type;
    private int notificationType;
    private Intent intent;
    private String title;
    private String content;
    private String summary;
    private String buttonText;
    private String tag;
    private int iconRes;
    private String deviceType;
    private String deviceId;
    private String deviceVersion;

    public CustomNotificationData() {
    }

    /**
     * The read order must match writeToParcel field for field; one mismatch shifts every later
     * value, for example a string read where iconRes's int was written.
     */
    protected CustomNotificationData(Parcel in) {
        type = in.readInt();
        notificationType = in.readInt();
        // The class-typed overload accepts only an Intent at this position, and returns null when
        // a null intent was written.
        intent = in.readParcelable(Intent.class.getClassLoader(), Intent.class);
        title = in.readString();
        content = in.readString();
        summary = in.readString();
        buttonText = in.readString();
        tag = in.readString();
        // iconRes stays 0 unless set, and 0 is never a valid resource id.
        iconRes = in.readInt();
        deviceType = in.readString();
        deviceId = in.readString();
        deviceVersion = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(notificationType);
        // Passes the caller's flags on to the intent's own writing.
        dest.writeParcelable(intent, flags);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(summary);
        dest.writeString(buttonText);
        dest.writeString(tag);
        dest.writeInt(iconRes);
        dest.writeString(deviceType);
        dest.writeString(deviceId);
        dest.writeString(deviceVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CustomNotificationData> CREATOR = new Creator<CustomNotificationData>() {
        @Override
        public CustomNotificationData createFromParcel(Parcel in) {
            return new CustomNotificationData(in);
        }

        @Override
        public CustomNotificationData[] newArray(int size) {
            return new CustomNotificationData[size];
        }
    };

    /**
     * type selects how the intent is launched, per the codes above; no range is checked, so any
     * int is stored and returned.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public Intent getRealIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getPeerDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getPeerDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPeerDeviceModel() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }
}
