/*
 * Builds random numbers and strings from one shared java.util.Random instance.
 */
package app.mirror.util;

import java.util.Arrays;
import java.util.Random;

public abstract class RandomUtils {
    public final static Random random = new Random();
    public final static char[] ALPHANUMERIC_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    public final static char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    static {
        Arrays.sort(ALPHANUMERIC_CHARS);
    }

    public static long nextRandomLong() {
        return random.nextLong();
    }

    public static String randomAlphanumeric(int length) {
        return randomString(ALPHANUMERIC_CHARS, length);
    }

    /**
     * Picks each character uniformly by index, so order does not affect the result; length 0 gives
     * an empty string, and an empty array makes nextInt throw.
     */
    public static String randomString(char[] sortedChars, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(sortedChars[random.nextInt(sortedChars.length)]);
        }
        return builder.toString();
    }
}
