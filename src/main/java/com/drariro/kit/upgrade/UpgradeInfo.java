/*
 * Holds one app's upgrade status as an immutable snapshot: its identity, the new version details,
 * the local version details, a state value and an exit cause text. Values are gathered in the
 * public Builder, whose create copies them field by field, and equals, hashCode and toString each
 * cover the same twelve fields.
 */
package com.drariro.kit.upgrade;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

@Keep
public final class UpgradeInfo {
    /**
     * Marked non-null, as is displayName, but the builder checks neither; equals calls equals on
     * both directly, so they must be set on any instance that equals is called on.
     */
    @NonNull
    public final String appIdentify;
    @NonNull
    public final String displayName;

    /**
     * The newVersion fields are set independently; any of their strings may be null, and the
     * numbers are 0 when their setters are never called.
     */
    @Nullable
    public final String newVersionName;
    public final int newVersionCode;
    @Nullable
    public final String newVersionDescription;
    public final long newVersionReleaseTime;

    @Nullable
    public final String localVersionName;
    public final int localVersionCode;
    @Nullable
    public final String localVersionDescription;
    public final long localVersionReleaseTime;

    /**
     * No state constants are defined here; the value is copied through unchecked and defaults to
     * 0.
     */
    public final int state;
    /**
     * Not annotated, but equals compares it with Objects.equals, so null is handled like the other
     * optional strings.
     */
    public final String exceptionExitCause;

    /**
     * Copies each builder field once; strings are immutable and the numbers are primitives, so
     * later setter calls on the same builder never change an instance already created.
     */
    public UpgradeInfo(@NonNull Builder builder) {
        appIdentify = builder.appIdentify;
        displayName = builder.displayName;

        newVersionName = builder.newVersionName;
        newVersionCode = builder.newVersionCode;
        newVersionDescription = builder.newVersionDescription;
        newVersionReleaseTime = builder.newVersionReleaseTime;

        localVersionName = builder.localVersionName;
        localVersionCode = builder.localVersionCode;
        localVersionDescription = builder.localVersionDescription;
        localVersionReleaseTime = builder.localVersionReleaseTime;

        state = builder.state;
        exceptionExitCause = builder.exceptionExitCause;
    }

    /**
     * Mutable and reusable: the fields are public and every setter returns this for chaining, e.g.
     * new Builder().setAppIdentify(id).setDisplayName(name).setState(1).create().
     */
    @Keep
    public static class Builder {
        public String appIdentify;
        public String displayName;
        public String newVersionName;
        public int newVersionCode;
        public String newVersionDescription;
        public long newVersionReleaseTime;
        public String localVersionName;
        public int localVersionCode;
        public String localVersionDescription;
        public long localVersionReleaseTime;
        public int state;
        public String exceptionExitCause;

        @Keep
        public Builder() {
        }

        public Builder setAppIdentify(String appIdentify) {
            this.appIdentify = appIdentify;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setNewVersionName(String newVersionName) {
            this.newVersionName = newVersionName;
            return this;
        }

        public Builder setNewVersionCode(int newVersionCode) {
            this.newVersionCode = newVersionCode;
            return this;
        }

        public Builder setNewVersionDescription(String newVersionDescription) {
            this.newVersionDescription = newVersionDescription;
            return this;
        }

        public Builder setNewVersionReleaseTime(long newVersionReleaseTime) {
            this.newVersionReleaseTime = newVersionReleaseTime;
            return this;
        }

        public Builder setLocalVersionName(String localVersionName) {
            this.localVersionName = localVersionName;
            return this;
        }

        public Builder setLocalVersionCode(int localVersionCode) {
            this.localVersionCode = localVersionCode;
            return this;
        }

        public Builder setLocalVersionDescription(String localVersionDescription) {
            this.localVersionDescription = localVersionDescription;
            return this;
        }

        public Builder setLocalVersionReleaseTime(long localVersionReleaseTime) {
            this.localVersionReleaseTime = localVersionReleaseTime;
            return this;
        }

        public Builder setState(int state) {
            this.state = state;
            return this;
        }

        /**
         * The parameter name differs from the field, but the value is stored in
         * exceptionExitCause.
         */
        public Builder setExceptionExitCause(String errorMessage) {
            this.exceptionExitCause = errorMessage;
            return this;
        }

        /**
         * Each call builds a new UpgradeInfo from the builder's current values, so one builder can
         * yield several snapshots.
         */
        public UpgradeInfo create() {
            return new UpgradeInfo(this);
        }
    }

    @SuppressWarnings("all")
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || UpgradeInfo.class != o.getClass()) return false;
        UpgradeInfo that = (UpgradeInfo) o;
        // Compares the five primitive fields, then appIdentify and displayName directly, then the
        // five nullable strings with Objects.equals; the exact class check pairs with the final
        // class.
        return newVersionCode == that.newVersionCode &&
                newVersionReleaseTime == that.newVersionReleaseTime &&
                localVersionCode == that.localVersionCode &&
                localVersionReleaseTime == that.localVersionReleaseTime &&
                state == that.state &&
                appIdentify.equals(that.appIdentify) &&
                displayName.equals(that.displayName) &&
                Objects.equals(newVersionName, that.newVersionName) &&
                Objects.equals(newVersionDescription, that.newVersionDescription) &&
                Objects.equals(localVersionName, that.localVersionName) &&
                Objects.equals(localVersionDescription, that.localVersionDescription) &&
                Objects.equals(exceptionExitCause, that.exceptionExitCause);
    }

    @Override
    public int hashCode() {
        // The field order differs from equals but is fixed, and the set of fields is the same, so
        // equal instances always hash alike.
        return Objects.hash(
                appIdentify,
                displayName,
                newVersionCode,
                newVersionName,
                newVersionDescription,
                newVersionReleaseTime,
                localVersionCode,
                localVersionName,
                localVersionDescription,
                localVersionReleaseTime,
                state,
                exceptionExitCause);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public String toString() {
        // Null strings print as the word null inside quotes, e.g. newVersionName='null', so an
        // absent value reads like a literal string.
        return "UpgradeInfo{" +
                "appIdentify='" + appIdentify + '\'' +
                ", displayName='" + displayName + '\'' +
                ", newVersionCode=" + newVersionCode +
                ", newVersionName='" + newVersionName + '\'' +
                ", newVersionDescription='" + newVersionDescription + '\'' +
                ", newVersionReleaseTime=" + newVersionReleaseTime +
                ", localVersionCode=" + localVersionCode +
                ", localVersionName='" + localVersionName + '\'' +
                ", localVersionDescription='" + localVersionDescription + '\'' +
                ", localVersionReleaseTime=" + localVersionReleaseTime +
                ", state=" + state +
                ", exceptionExitCause='" + exceptionExitCause + '\'' +
                '}';
    }
}
