// Stand-in for the OS vendor's advertising id helper (IdentifierManager): there is no advertising id
// here, so the OAID is empty.
package com.xiaomi.teg.config.util;

import android.content.Context;

public class IdentifierManager {
    public static String getOAID(Context context) {
        return "";
    }
}
