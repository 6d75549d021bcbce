/*
 * Rewrites input-method cursor coordinates for one mirrored display by registering a coordinate
 * mapper under that display's state value. The constructor fills a table of fixed positions for
 * specific third-party activities, derived from the display height minus the navigation bar.
 * interceptY installs a mapper that returns those table values for the top activity.
 * interceptBottom instead pulls coordinates at or past the display's right or bottom edge back
 * inside. release removes whichever mapper is registered under the same key.
 */
package app.share2;

import app.mirror.util.SystemUtils;
import android.content.ComponentName;
import android.util.Pair;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.InputStateManager;

import java.util.HashMap;
import java.util.Map;


import mirror.display.MirrorDisplay;
import mirror.display.DisplayManagerImpl;

public class ImeCursorPositionPatcher {

    public final String tag = "ImeCursorPositionPatcher";
    /**
     * define a specific activity's coordinates for ime cursor position.
     */
    public final Map<ComponentName, Pair<Integer, Integer>> positionMap = new HashMap<>();
    public final MirrorDisplay displayInfo;

    public ImeCursorPositionPatcher(MirrorDisplay displayInfo) {
        this.displayInfo = displayInfo;

        int remoteAppWidth = Mirror.getApp().getWindowManager().getDefaultDisplay().getWidth();
        int remoteAppHeight = Mirror.getApp().getWindowManager().getDefaultDisplay().getHeight();
        // For example, a config height of 2400 and a navigation bar of 130 give appy = 2270, which
        // several table entries use as their y.
        int appy = displayInfo.getConfig().getHeight();
        int navBarHeight = SystemUtils.getNavigationBarHeight(Mirror.getApp());
        appy -= navBarHeight;

        // This timeline entry is added only when the display's activity mode is non-zero; the
        // other entries are always present.
        boolean isIntercept = displayInfo.getConfig().getActivityMode() != 0;
        if (isIntercept) {
            // y is scaled by the default display's aspect ratio
            int ty = (int) ((appy / 3.0f * 2.0f + 90.0f) * 2.225 * remoteAppWidth / remoteAppHeight);
            positionMap.put(new ComponentName("com.tencent.mm",
                    "com.tencent.mm.plugin.sns.ui.improve.ImproveSnsTimelineUI"),
                    new Pair<>(0, ty));
        }

        positionMap.put(new ComponentName("com.tencent.mm",
                        "com.tencent.mm.ui.chatting.ChattingUI"),
                new Pair<>(0, appy));
        positionMap.put(new ComponentName("com.tencent.mm",
                        "com.tencent.mm.ui.LauncherUI"),
                new Pair<>(0, appy));

        positionMap.put(new ComponentName("com.tencent.mm",
                        "com.tencent.mm.plugin.fts.ui.FTSMainUI"),
                new Pair<>(0, 0));

        positionMap.put(new ComponentName("com.tencent.mobileqq",
                        "com.tencent.mobileqq.search.activity.UniteSearchActivity"),
                new Pair<>(0, 0));

        // This entry places y 35 pixels above appy.
        positionMap.put(new ComponentName("com.tencent.mobileqq",
                        "com.tencent.mobileqq.activity.SplashActivity"),
                new Pair<>(0, appy - 35));
    }

    /**
     * 输入法光标的Y轴坐标所在的位置
     */
    public void interceptY() {
        // Both axes use the same table. For a listed top activity with the pair (0, appy), x
        // becomes 0 and y becomes appy. For a top activity not in the table, the coordinates pass
        // through unchanged.
        InputStateManager.getInstance().setCoordinateMapper(displayInfo.getState(), new InputStateManager.CoordinateMapper() {
            @Override
            public int mapX(int displayId, int x) {
                final ComponentName activityName = SystemUtils.getTopActivity(displayId);
                Pair<Integer, Integer> pair = positionMap.get(activityName);
                MirrorLogger.info3(tag, "interceptX: " + activityName + " " + pair);
                if (pair != null) {
                    return pair.first;
                }
                return x;
            }

            @Override
            public int mapY(int displayId, final int y) {
                final ComponentName activityName = SystemUtils.getTopActivity(displayId);
                Pair<Integer, Integer> pair = positionMap.get(activityName);
                MirrorLogger.info3(tag, "interceptY: " + activityName + " " + pair);
                if (pair != null) {
                    return pair.second;
                }
                return y;
            }
        });
    }

    /**
     * Pulls coordinates that reach the display's right or bottom edge back inside it.
     */
    public void interceptBottom() {
        InputStateManager.getInstance().setCoordinateMapper(displayInfo.getState(), new InputStateManager.CoordinateMapper() {
            @Override
            public int mapX(int displayId, int x) {
                final MirrorDisplay info = DisplayManagerImpl.getInstance().findDisplayById(displayId);
                if (info != null) {
                    // For example, on a display 1080 wide, x = 1200 becomes 680, while x = 1079 is
                    // left alone.
                    int diff = 400;
                    int end = info.getConfig().getWidth();
                    if (x >= end) {
                        x = end - diff;
                    }
                }
                return x;
            }

            @Override
            public int mapY(int displayId, int y) {
                final MirrorDisplay info = DisplayManagerImpl.getInstance().findDisplayById(displayId);
                if (info != null) {
                    // For example, on a display 2400 high, y = 2400 becomes 2270. If the display
                    // id is not found, both axes pass through unchanged.
                    int diff = 130;
                    int end = info.getConfig().getHeight();
                    if (y >= end) {
                        y = end - diff;
                    }
                }
                return y;
            }
        });
    }

    public void release() {
        // The mapper is removed under the display's state value, the same key both intercept
        // methods register with.
        InputStateManager.getInstance().removeCoordinateMapper(displayInfo.getState());
    }
}
