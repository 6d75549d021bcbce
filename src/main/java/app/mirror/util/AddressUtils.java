package app.mirror.util;

import java.net.InetAddress;
import util.PrivacyMasker;

/**
 * Addresses as logs show them: an IPv4 address keeps its first and last part ("192.*.*.5"), other
 * text is masked in the middle.
 */
public final class AddressUtils {
    private AddressUtils() {
    }

    public static String maskAddress(Object address) {
        if (address == null) {
            return "null";
        }
        String text = address instanceof InetAddress ? ((InetAddress) address).getHostAddress() : String.valueOf(address);
        if (PrivacyMasker.allowPrivacyPrint) {
            return text;
        }
        String[] parts = text.split("\\.");
        if (parts.length == 4) {
            return parts[0] + ".*.*." + parts[3];
        }
        return PrivacyMasker.maskMiddle(text);
    }

    public static boolean isBrowserUrl(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }
}
