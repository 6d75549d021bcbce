/*
 * Asks the other side for package information about one package name. Instances come either from
 * newInstance for a local request or from parse when a wrapper holding a request arrives. fill
 * puts the name into a PackageInfoRequest and sets it as the wrapper's request.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.RemotePackageManager;

public class PackageInfoRequestMessage extends PackageInfoMessage {
    private final String packageName;

    /**
     * Private so that newInstance and parse are the only ways to create one.
     */
    private PackageInfoRequestMessage(long sessionId, String packageName) {
        super(sessionId);

        this.packageName = packageName;
    }

    public static PackageInfoRequestMessage newInstance(long sessionId, String packageName) {
        return new PackageInfoRequestMessage(sessionId, packageName);
    }

    public static PackageInfoRequestMessage parse(long sessionId, RemotePackageManager.PackageInfoRequest request) {
        // The protobuf getter returns an empty string when the wire carries no name.
        return new PackageInfoRequestMessage(sessionId, request.getPackageName());
    }

    @Override
    public void fill(RemotePackageManager.RemotePackageInfo.Builder builder) {
        // A fresh request builder is built and attached whole, replacing any request already on
        // the wrapper.
        RemotePackageManager.PackageInfoRequest.Builder requestBuilder = RemotePackageManager.PackageInfoRequest.newBuilder();

        requestBuilder.setPackageName(this.getPackageName());

        builder.setRequest(requestBuilder.build());
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return "PackageInfoRequestMessage{" +
                "packageName='" + packageName + '\'' +
                ", sessionId=" + sessionId +
                '}';
    }
}
