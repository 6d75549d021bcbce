package control.input;

import android.content.ClipData;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import java.util.List;

/**
 * The delays of the peer's mouse swipes that InputController injects here, as the log options page
 * shows and copies them: the largest delay of each swipe, in ms.
 */
public final class MouseInjector {
    private static final String TAG = "MouseInjector";

    private MouseInjector() {
    }

    /** The recorded swipes' largest delays, oldest first, or that no swipe was recorded. */
    public static String buildDelayReport() {
        List<Long> delays = InputController.getInstance().getSwipeDelays();
        if (delays.isEmpty()) {
            return "no swipe recorded";
        }
        StringBuilder report = new StringBuilder();
        for (Long delay : delays) {
            report.append(report.length() == 0 ? "" : ", ").append(delay);
        }
        return report.toString();
    }

    /** Puts the report on the clipboard. */
    public static void copyDelayInfo() {
        String report = buildDelayReport();
        Mirror.getApp().getClipboardManager().setPrimaryClip(ClipData.newPlainText(TAG, report));
        MirrorLogger.info(TAG, "copied: " + report);
    }
}
