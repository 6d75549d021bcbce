/*
 * Plain holder for three remote-trust options whose fields start false or null. @Keep protects it
 * from code shrinking, and toString prints every field.
 */
package com.xiaomi.mirror.trust;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
class RemoteTrustExtras {

    boolean externalCall;
    String remoteSideTitle;
    boolean cancelIsTimeout;

    public RemoteTrustExtras() {
    }

    @NonNull
    @Override
    public String toString() {
        return "RemoteTrustExtras{"
                + "externalCall=" + externalCall
                + ", remoteSideTitle='" + remoteSideTitle + '\''
                + ", cancelIsTimeout='" + cancelIsTimeout + '\''
                + '}';
    }
}
