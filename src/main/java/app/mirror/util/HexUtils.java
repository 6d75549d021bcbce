/*
 * Formats a byte array as two-digit lowercase hex values separated by ", ", for example {1, -1}
 * becomes "01, ff".
 */
package app.mirror.util;

public abstract class HexUtils {
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        int length = bytes.length - 1;
        if (length == -1) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (true) {
            // Masking with 255 turns the signed byte into 0..255, so -1 prints as "ff" and not
            // "ffffffff".
            String hexString = Integer.toHexString(bytes[i] & 255);
            if (hexString.length() == 1) {
                // Single digits are padded, so 10 gives "a" and then "0a".
                hexString = "0" + hexString;
            }
            sb.append(hexString);
            if (i == length) {
                return sb.toString();
            }
            sb.append(", ");
            i++;
        }
    }
}
