/*
 * Masks identifiers such as addresses and names for log output. Each of the four masking methods
 * returns its input unchanged while allowPrivacyPrint is true, which initPrivacySwitch sets from a
 * build flag or a system setting.
 */
package util;

import android.content.Context;
import android.provider.Settings;

public abstract class PrivacyMasker {
    public static boolean allowPrivacyPrint = false;

    public static String toHex(String arg) {
        if (arg == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        // Each char becomes at least two hex digits, so "A" gives "41"; chars above 0xFF give
        // more.
        for (int i : arg.toCharArray()) {
            hex.append(String.format("%02x", Integer.valueOf(i)));
        }
        return hex.toString();
    }

    // Shifts every digit between the first and last separator ('.' or ':') by -13.
    public static String scrambleMiddleDigits(String ipv6Address) {
        if (!allowPrivacyPrint && ipv6Address != null && !ipv6Address.isEmpty()) {
            int separator;
            // 46 is '.' and 58 is ':'; a dot anywhere in the string makes '.' the separator.
            if (ipv6Address.contains(".")) {
                separator = 46;
            } else {
                separator = 58;
            }
            int firstColon = ipv6Address.indexOf(separator);
            int lastColon = ipv6Address.lastIndexOf(separator);
            if (firstColon != -1 && lastColon != -1 && firstColon != lastColon) {
                StringBuilder sb = new StringBuilder(ipv6Address);
                for (int index = firstColon + 1; index < lastColon; index++) {
                    char c = sb.charAt(index);
                    if (c >= '0' && c <= '9') {
                        sb.setCharAt(index, (char) (c - 13));
                    }
                }
                return sb.toString();
            }
            return ipv6Address;
        }
        return ipv6Address;
    }

    public static String maskMacAddress(String macAddress) {
        if (allowPrivacyPrint || macAddress == null || macAddress.isEmpty()) {
            return macAddress;
        }
        String[] parts = macAddress.split(":");
        // Only addresses with six colon-separated groups are masked, so "aa:bb:cc:dd:ee:ff"
        // becomes "aa:**:**:**:**:ff".
        if (parts.length != 6) {
            return macAddress;
        }
        StringBuilder maskedMacAddress = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i == 0) {
                maskedMacAddress.append(parts[i]);
            } else if (i == parts.length - 1) {
                maskedMacAddress.append(":").append(parts[i]);
            } else {
                maskedMacAddress.append(":**");
            }
        }
        return maskedMacAddress.toString();
    }

    public static String maskMiddle(String content) {
        if (allowPrivacyPrint || content == null || content.isEmpty()) {
            return content;
        }
        // "abcdef" becomes "a**ef"; strings of one to three chars keep only the first char, so
        // "abc" becomes "a*".
        if (content.length() >= 4) {
            return content.charAt(0) + "**" + content.substring(content.length() - 2);
        }
        return content.charAt(0) + "*";
    }

    public static String maskEnds(String content) {
        // Strings shorter than two chars pass through unchanged; otherwise the first and last
        // chars are hex-encoded, so "abc" becomes "61**63".
        if (!(allowPrivacyPrint || content == null || content.isEmpty() || content.length() < 2)) {
            String headHex = content.substring(0, 1);
            String tailHex = content.substring(content.length() - 1);
            return toHex(headHex) + "**" + toHex(tailHex);
        }
        return content;
    }

    public static void initPrivacySwitch(Context context, boolean buildFlag) {
        // A missing setting counts as 0, which leaves printing disabled unless buildFlag is true.
        boolean secretSwitch = Settings.System.getInt(context.getContentResolver(), "lyra.allow.privacy.data.print", 0) == 1;
        allowPrivacyPrint = buildFlag || secretSwitch;
    }
}
