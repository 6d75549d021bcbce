/*
 * Computes the pixel size of a mirrored sub-screen and decides whether an app should be shown
 * landscape or portrait, using screen metrics held in mutable public fields that updateScreenInfo
 * overwrites. getSubscreenSize runs computeTargetSize and then normalizeSize; computeTargetSize
 * picks its base dimensions by isUltraWide and scales them with sizeForHeight or sizeForWidth so
 * one side becomes 1450. isLandscape and isPortrait check, in order, the caller's current-activity
 * flag, per-package rules from AppRuleTable, the task orientation and the ActivityInfo, and fall
 * back to false.
 */
package mirror.display;

import android.content.pm.ActivityInfo;
import android.util.Size;

import com.xiaomi.mirror.MirrorLogger;

import app.mirror.util.SystemUtils;
import car.config.AppRuleTable;

public class CarScreenInfo {

    /**
     * Defaults stay in effect until updateScreenInfo replaces them; screenWidth, screenHeight and
     * the two bar heights feed the size math, while localDensity is read back through
     * getLocalDensity.
     */
    public int screenWidth = 2880;
    public int screenHeight = 1800;
    public int density = 210;
    public int statusBarHeight = 105;
    public int navBarHeight = 184;
    public int localWidth = 1080;
    public int localHeight = 2400;
    public int localDensity = 420;

    public Size getSubscreenSize(int containerWidth, int containerHeight, boolean landscape,
                                 boolean isFullScreen, String pkgName, int mirrorMode) {
        // The logged size is the one before normalization, so it can differ from the return value
        // by odd pixels or doubling.
        Size size = computeTargetSize(containerWidth, containerHeight, landscape, isFullScreen,
                pkgName, mirrorMode);
        MirrorLogger.i("CarScreenInfo", "subscreenSize container " + containerWidth + "x" + containerHeight
                + ", landscape: " + landscape + ", fullscreen: " + isFullScreen
                + ", pkg: " + pkgName + ", from: " + mirrorMode
                + " -> " + size.getWidth() + "x" + size.getHeight());
        return normalizeSize(size.getWidth(), size.getHeight());
    }

    public Size computeTargetSize(int containerWidth, int containerHeight, boolean landscape, boolean fullScreen, String pkgName, int mirrorMode) {
        // Ultra-wide containers ignore the container dimensions and scale the stored screen size
        // instead. With the defaults, landscape and not fullscreen gives base 2880x1511, so the
        // width is 2880*1450/1511 = 2763 and the result is 2763x1450. Portrait gives
        // sizeForWidth(1800, 2880, 1450), so the height is 2880*1450/1800 = 2320 and the result is
        // 1450x2320.
        if (isUltraWide(containerWidth, containerHeight, mirrorMode)) {
            if (landscape) {
                Size full = getFullscreenSize(fullScreen);
                return sizeForHeight(full.getWidth(), full.getHeight(), 1450);
            }
            return sizeForWidth(this.screenHeight, this.screenWidth, 1450);
        }
        // After this, containerWidth is the shorter side
        if (containerWidth >= containerHeight) {
            int tmp = containerWidth;
            containerWidth = containerHeight;
            containerHeight = tmp;
        }
        if (landscape) {
            return sizeForHeight(containerHeight, containerWidth, 1450);
        }
        return sizeForWidth(containerWidth, containerHeight, 1450);
    }


    /**
     * Ultra-wide input is replaced by the stored full screen size; any other input is returned
     * unchanged.
     */
    public Size resolveSize(int widthDp, int heightDp, int mirrorMode) {
        if (isUltraWide(widthDp, heightDp, mirrorMode)) {
            return new Size(this.screenWidth, this.screenHeight);
        }
        return new Size(widthDp, heightDp);
    }

    /**
     * When not fullscreen, the status and navigation bar heights are removed from the height; with
     * the defaults that is 1800 - 289 = 1511. The width is never reduced.
     */
    public Size getFullscreenSize(boolean isFullScreen) {
        int h = screenHeight;
        if (!isFullScreen) {
            h -= statusBarHeight + navBarHeight;
        }
        return new Size(screenWidth, h);
    }

    public int getLocalDensity() {
        return localDensity;
    }

    /**
     * The first rule that matches decides the result. The rule table is consulted by ultra-wide
     * state: subscreen mode when ultra-wide, navigation mode otherwise. In either table, -1 forces
     * false, 1 forces true, and any other value falls through to the orientation checks.
     */
    public boolean isLandscape(int containerWidth, int containerHeight, int mirrorMode,
                               String pkg, boolean currentActivityLandscape,
                               ActivityInfo info, Integer taskOrientation) {
        MirrorLogger.debug("CarScreenInfo", "isLandscape container: " + containerWidth + "x" + containerHeight
                + ", from: " + mirrorMode + ", pkg: " + pkg
                + ", currentActivityLandscape: " + currentActivityLandscape
                + ", currentActivityInfo: (" + (info == null ? null : ("orientation:" + info.screenOrientation + ", config: " + String.format("0X%08X", info.configChanges) + ")"))
                + ", taskOrientation: " + taskOrientation);
        if (currentActivityLandscape) {
            return true;
        }
        if (isUltraWide(containerWidth, containerHeight, mirrorMode)) {
            int subScreenMode = AppRuleTable.getSubScreenMode(pkg);
            if (subScreenMode == -1) {
                return false;
            }
            if (subScreenMode == 1) {
                return true;
            }
        } else {
            int navigationMode = AppRuleTable.getNavigationMode(pkg);
            if (navigationMode == -1) {
                return false;
            }
            if (navigationMode == 1) {
                return true;
            }
        }
        if (taskOrientation != null) {
            if (SystemUtils.isPortraitOrientation(taskOrientation.intValue())) {
                return false;
            }
            if (SystemUtils.isLandscapeOrientation(taskOrientation.intValue())) {
                return true;
            }
            // A task orientation of USER or SENSOR counts as landscape here, and isPortrait counts
            // it as portrait too, so both methods can return true for the same task.
            if ((taskOrientation.intValue() == ActivityInfo.SCREEN_ORIENTATION_USER)
                    || (taskOrientation.intValue() == ActivityInfo.SCREEN_ORIENTATION_SENSOR)) {
                return true;
            }
        }
        if (info != null) {
            if (SystemUtils.isPortraitOrientation(info.screenOrientation)) {
                return false;
            }
            if (SystemUtils.isLandscapeOrientation(info.screenOrientation)) {
                return true;
            }
            if (SystemUtils.handlesOrientationChanges(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Modes 6, 7 and 8, or a zero side, count as ultra-wide regardless of shape. Otherwise the
     * width must exceed 1.45 times the height. For example, 3000x2000 is ultra-wide because 3000 >
     * 2900, while 2900x2000 is not.
     */
    public boolean isUltraWide(int containerWidth, int containerHeight, int mirrorMode) {
        if ((mirrorMode == 8)
                || (mirrorMode == 6)
                || (mirrorMode == 7)
                || (containerWidth == 0) || (containerHeight == 0)) {
            return true;
        }
        return containerWidth > (containerHeight * 1.45);
    }

    /**
     * Unlike isLandscape, the display-mode rule is read for every package whatever the container
     * shape; the container size and mirrorMode are only logged. -1 forces false and 1 forces true.
     */
    public boolean isPortrait(int containerWidth, int containerHeight, int mirrorMode, String pkg, boolean currentActivityPortrait, ActivityInfo info, Integer taskOrientation) {
        MirrorLogger.debug("CarScreenInfo", "isPortrait container: " + containerWidth + "x" + containerHeight
                + ", from: " + mirrorMode
                + ", pkg: " + pkg
                + ", currentActivityPortrait: " + currentActivityPortrait
                + ", currentActivityInfo: (" + (info == null ? null : ("orientation:" + info.screenOrientation + ", config: " + String.format("0X%08X", info.configChanges) + ")"))
                + ", taskOrientation: " + taskOrientation);
        if (currentActivityPortrait) {
            return true;
        }
        int displayMode = AppRuleTable.getDisplayMode(pkg);
        if (displayMode == -1) {
            return false;
        }
        if (displayMode == 1) {
            return true;
        }
        if (taskOrientation != null) {
            if (SystemUtils.isLandscapeOrientation(taskOrientation.intValue())) {
                return false;
            }
            if (SystemUtils.isPortraitOrientation(taskOrientation.intValue())) {
                return true;
            }
            if ((taskOrientation.intValue() == ActivityInfo.SCREEN_ORIENTATION_USER)
                    || (taskOrientation.intValue() == ActivityInfo.SCREEN_ORIENTATION_SENSOR)) {
                return true;
            }
        }
        if (info != null) {
            if (SystemUtils.isLandscapeOrientation(info.screenOrientation)) {
                return false;
            }
            if (SystemUtils.isPortraitOrientation(info.screenOrientation)) {
                return true;
            }
            if (SystemUtils.handlesOrientationChanges(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-positive sizes are replaced by 1080x2400. If either side is under its minimum (width
     * 640, height 480), both sides are doubled, so 600x400 becomes 1200x800.
     */
    public Size normalizeSize(int width,int height) {
        if ((width <= 0) || (height <= 0)) {
            MirrorLogger.warn("CarScreenInfo", "illegal size detected: " + width + "x" + height);
            return new Size(1080, 2400);
        }
        if ((width < 640) || (height < 480)) {
            width <<= 1;
            height <<= 1;
        }
        // Round down to even, non-negative dimensions
        width &= 0x7ffffffe;
        height &= 0x7ffffffe;
        return new Size(width, height);
    }






    /**
     * Integer division truncates the width, so the aspect ratio is only approximate; baseHeight
     * must be non-zero.
     */
    public Size sizeForHeight(int baseWidth, int baseHeight, int targetHeight) {
        int w = baseWidth * targetHeight / baseHeight;
        return new Size(w, targetHeight);
    }

    /**
     * Mirror of sizeForHeight: the height is scaled from baseHeight by targetWidth/baseWidth and
     * truncated, and baseWidth must be non-zero.
     */
    public Size sizeForWidth(int baseWidth, int baseHeight, int targetWidth) {
        int h = baseHeight * targetWidth / baseWidth;
        return new Size(targetWidth, h);
    }


    /**
     * Every field is overwritten with no checks, so zero or oversized bar heights pass straight
     * into getFullscreenSize and later divisions.
     */
    public void updateScreenInfo(int screenWidth, int screenHeight, int density, int statusBarHeight, int navigationBarHeight, int localWidth, int localHeight, int localDensity) {
        MirrorLogger.i("CarScreenInfo", "update " + screenWidth + "x" + screenHeight + ", density: " + density
                + ", statusBar: " + statusBarHeight + ", navBar: " + navigationBarHeight
                + ", local " + localWidth + "x" + localHeight + ", local density: " + localDensity);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.density = density;
        this.statusBarHeight = statusBarHeight;
        this.navBarHeight = navigationBarHeight;
        this.localWidth = localWidth;
        this.localHeight = localHeight;
        this.localDensity = localDensity;
    }



}
