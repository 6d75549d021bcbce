/*
 * Declares three lists of message type numbers that serve as caching rules, as their comments
 * describe; this class applies no logic to them. NEED_CACHE_LIST is created empty.
 */
package com.xiaomi.mirror.message;

import java.util.ArrayList;
import java.util.List;

public class CacheMsg {

    /**
     * 包含cacheMessageType的集合，表示这些消息，会在梳理过程中缓存
     */
    public static final List<Integer> NEED_CACHE_LIST = new ArrayList<Integer>() {

    };

    /**
     * 含有cacheTypeMessage的集合，表示在第一次梳理的过程中不进行消息的缓存
     */
    public static final List<Integer> CACHE_NONE_FIRST_LIST = new ArrayList<Integer>() {
        {
            add(32);

            add(47);
            add(3100);

            add(3107);
            add(3419);
        }
    };

    /**
     * 含有cacheTypeMessage的集合，表示在锁屏下不进行缓存，而是直接丢弃
     */
    public static final List<Integer> OPPOSITE_SCREEN_OFF_DENY_LIST = new ArrayList<Integer>() {
        {
            // 29 is the same number ClipboardMessage.getClassType returns.
            add(29); //剪切板消息
        }
    };
}
