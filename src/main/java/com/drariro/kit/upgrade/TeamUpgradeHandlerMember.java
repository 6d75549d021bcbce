/*
 * Identifies an upgrade handler member by network device id and process identifier, as an
 * immutable value whose equals and hashCode both use exactly those two strings, so it works as a
 * HashMap key or HashSet element.
 */
package com.drariro.kit.upgrade;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

@Keep
public final class TeamUpgradeHandlerMember {
    @NonNull
    public final String networkDeviceId;
    @NonNull
    public final String processIdentify;

    public TeamUpgradeHandlerMember(@NonNull String networkDeviceId,
                                    @NonNull String processIdentify) {
        // Both ids are required here, which lets equals call equals on them with no null checks.
        this.networkDeviceId = Objects.requireNonNull(networkDeviceId);
        this.processIdentify = Objects.requireNonNull(processIdentify);
    }

    @SuppressWarnings("all")
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        // An instanceof check is enough because the class is final, so no subclass can make
        // equality one-sided; it also returns false for null.
        if (!(obj instanceof TeamUpgradeHandlerMember)) return false;
        TeamUpgradeHandlerMember o = (TeamUpgradeHandlerMember) obj;
        return networkDeviceId.equals(o.networkDeviceId) &&
                processIdentify.equals(o.processIdentify);
    }

    @Override
    public int hashCode() {
        return Objects.hash(networkDeviceId, processIdentify);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public String toString() {
        return "TeamUpgradeHandlerMember{" +
                "networkDeviceId='" + networkDeviceId + '\'' +
                ", processIdentify='" + processIdentify + '\'' +
                '}';
    }
}
