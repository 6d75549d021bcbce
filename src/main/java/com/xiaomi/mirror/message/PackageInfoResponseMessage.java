/*
 * Answers a package lookup with a result code plus the package name, version code and version
 * name. newInstance derives the fields from an Android PackageInfo, parse reads them from the
 * wire, and fill writes them into the response part of the wrapper. Optional fields are omitted on
 * the wire when empty or not positive, and parse reads such omitted fields back as empty strings
 * and 0.
 */
package com.xiaomi.mirror.message;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.xiaomi.mirror.message.proto.RemotePackageManager;

public class PackageInfoResponseMessage extends PackageInfoMessage {
    private final RemotePackageManager.PackageInfoResponse.Result result;

    private final String packageName;
    private final long versionCode;
    private final String versionName;

    private PackageInfoResponseMessage(long sessionId, RemotePackageManager.PackageInfoResponse.Result result, String packageName, long versionCode, String versionName) {
        super(sessionId);

        this.result = result;

        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    /**
     * A null packageInfo gives null name and version name and versionCode 0, with the result
     * passed through, which suits a failed lookup. Given a PackageInfo, the version code comes
     * from getLongVersionCode.
     */
    public static PackageInfoResponseMessage newInstance(long sessionId, RemotePackageManager.PackageInfoResponse.Result result, PackageInfo packageInfo) {
        String packageName = null;
        long versionCode = 0;
        String versionName = null;
        if (packageInfo != null) {
            packageName = packageInfo.packageName;
            versionCode = packageInfo.getLongVersionCode();
            versionName = packageInfo.versionName;
        }

        return new PackageInfoResponseMessage(sessionId, result, packageName, versionCode, versionName);
    }

    public static PackageInfoResponseMessage parse(long sessionId, RemotePackageManager.PackageInfoResponse response) {
        // Absent string fields arrive as empty strings and an absent version code as 0.
        return new PackageInfoResponseMessage(sessionId, response.getResult(), response.getPackageName(), response.getVersionCode(), response.getVersionName());
    }

    @Override
    public void fill(RemotePackageManager.RemotePackageInfo.Builder builder) {
        RemotePackageManager.PackageInfoResponse.Builder responseBuilder = RemotePackageManager.PackageInfoResponse.newBuilder();

        // The result is written for every response, even when no package data is present.
        responseBuilder.setResult(this.getResult());

        // TextUtils.isEmpty treats null and "" alike, so neither is written; a name parsed as ""
        // therefore stays unset when sent again.
        if (!TextUtils.isEmpty(this.getPackageName())) {
            responseBuilder.setPackageName(this.getPackageName());
        }

        if (!TextUtils.isEmpty(this.getVersionName())) {
            responseBuilder.setVersionName(this.getVersionName());
        }

        // Only positive codes are sent. A versionCode of 0 or less is omitted, and the receiver's
        // parse reads it as 0, so -1 comes back as 0.
        if (this.getVersionCode() > 0) {
            responseBuilder.setVersionCode(this.getVersionCode());
        }

        builder.setResponse(responseBuilder.build());
    }

    public RemotePackageManager.PackageInfoResponse.Result getResult() {
        return result;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public String toString() {
        return "PackageInfoResponseMessage{" +
                "sessionId=" + sessionId +
                ", resultCode=" + result +
                ", packageName='" + packageName + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                '}';
    }
}
