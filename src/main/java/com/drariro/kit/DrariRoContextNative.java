/*
 * Bridges Java to the "drariro" native library, which the static initializer loads before any
 * native method here can run. Callers build a Config through ConfigBuilder and pass it with a
 * KitEnv to install, and later call uninstall. sendEvent forwards an event to the native onEvent
 * only while isInstalled reports true.
 */
package com.drariro.kit;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.drariro.base.itf.ILogger;

import internal.core.base.utils.FileUtils;
import internal.core.base.utils.NativeLoader;
import internal.core.base.utils.ProcessIdentity;

import java.io.File;
import java.util.Objects;

@Keep
public class DrariRoContextNative {

    public native String getVersionName();

    /**
     * Events sent before install are dropped silently. A null action throws NullPointerException,
     * and the payload is passed on as given.
     */
    public void sendEvent(String action, int arg, String payload) {
        if (!isInstalled()) {
            return;
        }

        //noinspection ConstantConditions
        onEvent(Objects.requireNonNull(action), arg, payload);
    }

    public native boolean isInstalled();

    @Keep
    public static class Config {

        public static class ConfigBuilder {
            public final String cacheDir;
            public final String processIdentify;
            public final String dataDir;
            public ILogger logger;

            /**
             * Directories and process identity are fixed here from the Context. The logger is the
             * only part left to set afterwards.
             */
            public ConfigBuilder(Context context) {
                // noinspection ConstantConditions
                Context non_null = Objects.requireNonNull(context);

                // Data and cache each get a "drariro_kit" subdirectory, so kit files stay apart
                // from the host app's own files.
                dataDir = FileUtils.getPath(new File(context.getFilesDir(), "drariro_kit"));
                cacheDir = FileUtils.getPath(new File(context.getCacheDir(), "drariro_kit"));
                processIdentify = ProcessIdentity.current(context).toString();
            }

            public ConfigBuilder setLogger(final ILogger logger) {
                this.logger = logger;
                return this;
            }

            /**
             * Throws NullPointerException unless setLogger was given a non-null logger, so a
             * Config built here always carries one.
             */
            public Config build() {
                Objects.requireNonNull(logger);

                return new Config(this);
            }
        }

        public final ILogger logger;
        public final String cacheDir;
        public final String processIdentify;
        public final String dataDir;

        /**
         * Copies the builder's values as they are, with no checks of its own.
         */
        public Config(ConfigBuilder configBuilder) {
            logger = configBuilder.logger;
            processIdentify = configBuilder.processIdentify;
            dataDir = configBuilder.dataDir;
            cacheDir = configBuilder.cacheDir;
        }
    }

    /**
     * Its int result is discarded by sendEvent.
     */
    private native int onEvent(String action, int arg1, String arg2);

    public native int install(@NonNull KitEnv env, @NonNull Config config);

    public native void uninstall();

    static {
        // Loads the "drariro" native library when the class is initialized, before any native
        // method here can run.
        NativeLoader.load("drariro");
    }
}
