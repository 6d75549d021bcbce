/*
 * Random-value helpers that all draw from one shared java.util.Random: bytes, ints, longs, a
 * bounded range, and strings built from a character dictionary.
 */
package com.xiaomi.mirror.utils;

import java.util.Arrays;
import java.util.Random;

public class RandomUtils {
    public static final Random RANDOM = new Random();

    public static final char[] DEFAULT_DICT = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    public static final char[] HEX_DICT = "0123456789abcdef".toCharArray();

    static {
        Arrays.sort(DEFAULT_DICT);
    }

    /**
     * 产生随机字节数组
     */
    public static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }


    public static int randomInt() {
        return RANDOM.nextInt();
    }

    public static long randomLong() {
        return RANDOM.nextLong();
    }

    public static String randomString(int len) {
        return randomString(DEFAULT_DICT, len);
    }

    /**
     * min is inclusive and max is exclusive. For example, range(5, 8) yields 5, 6 or 7. max must
     * be greater than min, otherwise nextInt throws IllegalArgumentException.
     */
    public static int range(int min, int max) {
        return RANDOM.nextInt(max - min) + min;
    }

    public static int randomInt(int range) {
        return RANDOM.nextInt(range);
    }

    /**
     * Each character is picked uniformly and independently from dict. When len is positive, dict
     * must not be empty, because nextInt(0) throws.
     */
    public static String randomString(char[] dict, int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(dict[RANDOM.nextInt(dict.length)]);
        }
        return sb.toString();
    }
}
