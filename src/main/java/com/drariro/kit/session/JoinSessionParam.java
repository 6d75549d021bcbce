/*
 * Carries session join options as immutable values, taken once from a mutable Builder when the
 * constructor reads its fields.
 */
package com.drariro.kit.session;

import androidx.annotation.Keep;

@Keep
public class JoinSessionParam {

    public final static int FLAG_PERSISTENT_SESSION = 1;
    public final static int FLAG_SAME_ACCOUNT       = 2;
    public final int flag;
    public final int roleTypes;
    public final byte[] metadata;

    /**
     * Only roleTypes has a setter, so flag and metadata are set by assigning the public fields
     * directly; any field left alone stays 0 or null.
     */
    public static class Builder {
        public int flag;
        public int roleTypes;
        public byte[] metadata;

        public static int getFlag(Builder builder) {
            return builder.flag;
        }

        public static int getRoleTypes(Builder builder) {
            return builder.roleTypes;
        }

        public static byte[] getMetadata(Builder builder) {
            return builder.metadata;
        }

        public Builder setRoleTypes(int roleTypes) {
            this.roleTypes = roleTypes;
            return this;
        }
        public JoinSessionParam build() {
            return new JoinSessionParam(this);
        }
    }

    public JoinSessionParam(Builder builder) {
        this.flag = Builder.getFlag(builder);
        this.roleTypes = Builder.getRoleTypes(builder);
        // The array reference is shared, not copied, so later writes into the builder's metadata
        // array also show in the built param.
        this.metadata = Builder.getMetadata(builder);
    }
}
