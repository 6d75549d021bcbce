/*
 * Keeps process-wide debug switches: one on/off flag per Type category in a static EnumMap, plus
 * one integer log level. get() reads a category and treats any category missing from the map as
 * enabled, so before reset() runs every category reports true. reset() writes a default for all
 * seventeen categories and sets the level to Log.DEBUG, and set() and setLogLevel() then change
 * single values.
 */
package com.xiaomi.mirror.settings;

import android.util.Log;
import java.util.EnumMap;

public final class DebugConfig {

    public enum Type {
        /**
         * 普通功能Log
         */
        NORMAL,
        /**
         * 流程Log
         */
        FLOW,
        /**
         * 收发消息Log
         */
        MESSAGE,
        /**
         * HTTP Log
         */
        HTTP,
        /**
         * 图传Log
         */
        TRAFFIC,
        /**
         * 资源管理Log
         */
        RESOURCE,
        /**
         * Provider Log
         */
        PROVIDER,
        /**
         * Drag相关Log
         */
        DRAG,
        /**
         * 远程控制(包括Keyboard/Mouse/MotionEvent)
         */
        CONTROL,
        /**
         * 剪切板同步相关Log
         */
        CLIPBOARD,
        /**
         * 编码器相关log
         */
        SCREEN_ENCODER,
        /**
         * 音频编解码LOG
         */
        AUDIO_ENCODER,
        /**
         * 远程播放URL Log
         */
        URL_MIXER,
        /**
         * Remote Resolver
         */
        RESOLVER,
        /**
         * Mi-Drop
         */
        RENSAFEN,
        /**
         * RPC
         */
        RPC,
        /**
         * Relay
         */
        RELAY
    }

    /**
     * Keys are Type constants only. EnumMap rejects a null key on put, so set(null, ...) throws
     * NullPointerException, while get(null) finds no entry and returns true.
     */
    public static final EnumMap<Type, Boolean> DEBUG_MAP = new EnumMap<>(Type.class);

    /**
     * Stays 0 until reset() or setLogLevel() runs. reset() sets it to Log.DEBUG.
     */
    public static int sLogLevel;

    public static boolean get(Type type) {
        Boolean result = DEBUG_MAP.get(type);
        if (result == null) {
            return true;
        }
        return result;
    }

    public static int getLogLevel() {
        return sLogLevel;
    }

    /**
     * 恢复所有配置项为默认
     */
    public static void reset() {
        // Four categories default to on (NORMAL, FLOW, CLIPBOARD, RELAY) and the other thirteen to
        // off. After this runs, get() no longer falls back to true for any Type.
        DEBUG_MAP.put(Type.NORMAL, true);
        DEBUG_MAP.put(Type.FLOW, true);
        DEBUG_MAP.put(Type.MESSAGE, false);
        DEBUG_MAP.put(Type.HTTP, false);
        DEBUG_MAP.put(Type.TRAFFIC, false);
        DEBUG_MAP.put(Type.RESOURCE, false);
        DEBUG_MAP.put(Type.PROVIDER, false);
        DEBUG_MAP.put(Type.DRAG, false);
        DEBUG_MAP.put(Type.CONTROL, false);
        DEBUG_MAP.put(Type.CLIPBOARD, true);
        DEBUG_MAP.put(Type.SCREEN_ENCODER, false);
        DEBUG_MAP.put(Type.AUDIO_ENCODER, false);
        DEBUG_MAP.put(Type.URL_MIXER, false);
        DEBUG_MAP.put(Type.RESOLVER, false);
        DEBUG_MAP.put(Type.RENSAFEN, false);
        DEBUG_MAP.put(Type.RPC, false);
        DEBUG_MAP.put(Type.RELAY, true);
        setLogLevel(Log.DEBUG);
    }

    public static void set(Type type, boolean enabled) {
        DEBUG_MAP.put(type, enabled);
    }

    public static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }
}
