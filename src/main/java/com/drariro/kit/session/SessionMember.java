/*
 * Describes one session member by ndid, process identifier, role value and optional metadata
 * bytes, with value-based equality and a lazily cached short label.
 */
package com.drariro.kit.session;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Objects;

@Keep
public class SessionMember {
    @NonNull
    public final String ndid;
    @NonNull
    public final String processIdentify;
    public final int roleTypes;
    @Nullable
    public final byte[] metadata;

    public SessionMember(@NonNull String ndid, @NonNull String pi, int roleTypes, @Nullable byte[] metadata) {
        // A null ndid or pi throws NullPointerException here; metadata is kept by reference and
        // may be null.
        this.ndid = Objects.requireNonNull(ndid);
        this.processIdentify = Objects.requireNonNull(pi);
        this.roleTypes = roleTypes;
        this.metadata = metadata;
    }

    @Override
    public int hashCode() {
        int hash = Objects.hash(ndid, processIdentify, roleTypes);
        // Arrays.hashCode hashes metadata by content and gives 0 for null, which matches
        // Arrays.equals in equals; the cached simpleName takes no part.
        return 31 * hash + Arrays.hashCode(metadata);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || SessionMember.class != o.getClass()) {
            return false;
        }
        SessionMember that = (SessionMember) o;
        return roleTypes == that.roleTypes &&
                ndid.equals(that.ndid) &&
                processIdentify.equals(that.processIdentify) &&
                Arrays.equals(metadata, that.metadata);
    }

    @Override
    public String toString() {
        return "SessionMember{" +
                "ndid='" + ndid + '\'' +
                ", pi='" + processIdentify + '\'' +
                ", role=" + roleTypes +
                ", metadata=" + Arrays.toString(metadata) +
                '}';
    }

    public transient String simpleName;
    public String getSampleName() {
        if (simpleName != null) return simpleName;
        int index = processIdentify.lastIndexOf(".");
        // Keeps the text from the last dot onward, dot included, or the whole string when there is
        // no dot: com.example.app gives .app.
        String appName = processIdentify.substring(Math.max(index, 0));
        // Adds role and the last five ndid characters, e.g. .app:2@abcde for ndid 9f3abcde; an
        // ndid under five characters throws StringIndexOutOfBoundsException.
        simpleName = appName + ":" + roleTypes + "@" + ndid.substring(ndid.length() - 5);
        return simpleName;
    }
}
