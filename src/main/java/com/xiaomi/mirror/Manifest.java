/*
 * Groups custom permission names as string constants under Manifest.permission, so code can pass
 * them to the platform's permission and broadcast APIs instead of repeating the literal names.
 */
package com.xiaomi.mirror;

public final class Manifest {
    /**
     * Each constant holds the full permission name, which is its package-qualified form.
     */
    public static final class permission {
        /**
         * @defined com.xiaomi.mirror.permission.MIRROR_CUSTOM_STATE
         */
        public static final String MIRROR_CUSTOM_STATE = "com.xiaomi.mirror.permission.MIRROR_CUSTOM_STATE";

        /**
         * @defined com.xiaomi.mirror.permission.MIRROR_DEVICE_CHANGED
         */
        public static final String MIRROR_DEVICE_CHANGED = "com.xiaomi.mirror.permission.MIRROR_DEVICE_CHANGED";

        /**
         * @defined com.xiaomi.mirror.permission.REMOTE_RESOLVER
         */
        public static final String REMOTE_RESOLVER = "com.xiaomi.mirror.permission.REMOTE_RESOLVER";

        /**
         * @defined com.xiaomi.mirror.permission.RECEIVE_REMOTE_BROADCAST
         */
        public static final String RECEIVE_REMOTE_BROADCAST = "com.xiaomi.mirror.permission.RECEIVE_REMOTE_BROADCAST";

        /**
         * @defined com.xiaomi.mirror.permission.SEND_REMOTE_BROADCAST
         */
        public static final String SEND_REMOTE_BROADCAST = "com.xiaomi.mirror.permission.SEND_REMOTE_BROADCAST";

        /**
         * @defined com.xiaomi.mirror.permission.CONTROL_DOWNLOAD_DIALOG
         */
        public static final String CONTROL_DOWNLOAD_DIALOG = "com.xiaomi.mirror.permission.CONTROL_DOWNLOAD_DIALOG";
    }

}
