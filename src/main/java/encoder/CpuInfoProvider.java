/*
 * Maps the device's system-on-chip strings to one small number: the SoC maker and model on API 31
 * and up, else only the hardware name, both upper-cased and then matched for Qualcomm, MediaTek
 * and Franklin in that order. The three other getters return getCpuType's number.
 */
package encoder;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * The CPU-info helper the codec and sink settings read: the chip from Build as its series flag,
 * the numbers the codec settings switch on (1-5 Qualcomm series 8 to 4, 6-8 MTK H/M/L, 9 Franklin,
 * 0 unknown).
 */
public class CpuInfoProvider {

    public static int getCpuType(Context context) {
        String vendor = Build.VERSION.SDK_INT >= 31 ? Build.SOC_MANUFACTURER : "";
        String model = Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE;
        vendor = vendor == null ? "" : vendor.toUpperCase(Locale.ROOT);
        model = model == null ? "" : model.toUpperCase(Locale.ROOT);
        if (vendor.contains("QTI") || vendor.contains("QUALCOMM") || model.startsWith("SM") || model.startsWith("SDM")) {
            // The first digit of the model picks the series: "SM8450" gives digits 8450, series 8,
            // result 9 - 8 = 1; a series outside 4 to 8, or no digit at all, gives 0.
            String digits = model.replaceAll("[^0-9]", "");
            int series = digits.isEmpty() ? 0 : digits.charAt(0) - '0';
            return series >= 4 && series <= 8 ? 9 - series : 0;
        }
        if (vendor.contains("MEDIATEK") || vendor.contains("MTK") || model.startsWith("MT")) {
            String digits = model.replaceAll("[^0-9]", "");
            // "MT6983" starts with 69 and gives 6; any other digit string gives 8, and no digits
            // give 0.
            if (digits.startsWith("69")) return 6;
            if (digits.startsWith("68")) return 7;
            return digits.isEmpty() ? 0 : 8;
        }
        if (vendor.contains("FRANKLIN") || model.contains("FRANKLIN")) {
            return 9;
        }
        return 0;
    }

    public static int getCpuInfo(Context context) {
        return getCpuType(context);
    }

    public static int getChipVendor(Context context) {
        return getCpuType(context);
    }

    public static int getPlatformId(Context context) {
        return getCpuType(context);
    }
}
