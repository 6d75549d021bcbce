/*
 * Hex conversion, MD5 hashing, and packing of a package name with a process id into one "~"-joined
 * string. All MD5 hashing shares one MessageDigest held in a static field, and each use is
 * serialized on SYN_OBJ because a MessageDigest keeps state between calls.
 */
package com.xiaomi.mirror.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    public static final Object SYN_OBJ = new Object();
    public static final MessageDigest MESSAGE_DIGEST;
    static {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }
        MESSAGE_DIGEST = md5;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b: bytes) {
            sb.append(Integer.toHexString(0xFF & b));
        }
        return sb.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        int len = hex.length();
        // Odd lengths are rejected because every byte needs two characters.
        if ((len & 1) != 0) {
            throw new RuntimeException("bad hex string");
        }
        byte[] result = new byte[len >> 1];
        for (int i = 0; i < result.length; i++) {
            int index = i << 1;
            // Each byte comes from two hex characters: "0aff" gives 0x0a and (byte) 0xff, which is
            // -1; a non-hex pair throws NumberFormatException.
            result[i] = (byte) Integer.parseInt(hex.substring(index, index + 2), 16);
        }
        return result;
    }

    public static String md5(String s) {
        if (s == null) {
            return null;
        }
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] bytes) {
        synchronized (SYN_OBJ) {
            // digest() completes the hash and resets the shared instance, so the next caller
            // starts from a clean state.
            byte[] result = MESSAGE_DIGEST.digest(bytes);
            return bytesToHexString(result);
        }
    }



    public static final String PACKAGE_SEPARATOR = "~";

    public static String mergePkgAndPid(String pkg, int pid) {
        return pkg + PACKAGE_SEPARATOR + pid;
    }

    /**
     * For "com.app~123" this returns 123; null, a missing separator or a non-numeric tail all give
     * 0, and indexOf splits at the first "~".
     */
    public static int splitPid(String pkgAndPid) {
        if (pkgAndPid == null) {
            return 0;
        }
        int idx = pkgAndPid.indexOf(PACKAGE_SEPARATOR);
        if (idx == -1) {
            return 0;
        }
        int result = 0;
        try {
            result = Integer.parseInt(pkgAndPid.substring(idx + 1));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the text before the first "~", so "com.app~123" gives "com.app"; without a separator
     * the whole string comes back.
     */
    public static String splitPkg(String pkgAndPid) {
        if (pkgAndPid == null) {
            return null;
        }
        int idx = pkgAndPid.indexOf(PACKAGE_SEPARATOR);
        if (idx == -1) {
            return pkgAndPid;
        }
        return pkgAndPid.substring(0, idx);
    }

}
