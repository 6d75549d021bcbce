/*
 * Holds the basic-confirm setting for an app and converts it to the protobuf AppParam message; the
 * setter returns this so calls can be chained before toAppParam.
 */
package app.idm.client;

import com.xiaomi.idm.api.proto.IDMServiceProto;

public class AppParam{
    public int basicConfirm = 0;

    public AppParam() {
    }

    public AppParam setBasicConfirm(int basicConfirm) {
        this.basicConfirm = basicConfirm;
        return this;
    }

    public IDMServiceProto.AppParam toAppParam() {
        return IDMServiceProto.AppParam.newBuilder()
                .setBasicConfirm(basicConfirm)
                .build();
    }

    @Override
    public String toString() {
        return "AppAParam:{" + "\n"
            + "basicConfirm[" + basicConfirm + "]}";
    }

}
