/*
 * Immutable geometry for status-bar icons and the floating sink window, derived from the screen
 * size, the orientation and the sink settings. The constructor first picks scale and padding
 * resources for either the default screen or a sink, then sizes the icon edge, and from that
 * derives header, footer, content and minimum sizes. toPixels and toDp convert by multiplying and
 * dividing by scale. withConfig rebuilds the layout for the same screen with a new SinkConfig.
 */
package com.xiaomi.mirror;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.mirror.share.SinkConfig;

public class ScreenLayout {
    /**
     * Source of minSide and maxSide for the exact-aspect test. spec, type and displayInfo share
     * this same object.
     */
    final public OrientationRouter screenMetrics;

    final public int width;
    final public int height;

    final public boolean flipped;
    final public boolean landscape;

    final public boolean isDefaultScreen;
    final public boolean isNarrowAspect;
    /**
     * Whether aspectRatio equals the side ratio of the screen metrics.
     */
    final public boolean exactAspect;

    final public boolean hasNavBar;

    /**
     * Factor between the two size units used by toPixels and toDp.
     */
    final public float scale;
    final public int paddingStartPx;

    final public int paddingEndPx;
    final public int sizePx;
    final public int innerSizePx;

    final public int sizeDp;
    final public int innerSizeDp;

    final public float aspectRatio;

    final public OrientationRouter spec;
    final public OrientationRouter type;
    final public OrientationRouter displayInfo;
    final public boolean keepRatio;
    final public int headerHeight;
    final public int footerHeight;
    final public int contentHeight;
    final public int contentWidth;
    final public int windowWidth;
    final public int minWidth;
    final public int minHeight;
    final public int systemTop;
    final public int systemBottom;

    public ScreenLayout(Context context, OrientationRouter metrics, int width, int height, boolean landscape, boolean isDefaultScreen, boolean isNarrowAspect, boolean hasNavBar, float aspectRatio, boolean flipped) {
        this.screenMetrics = metrics;
        this.landscape = landscape;

        this.width = width;
        this.height = height;
        this.isDefaultScreen = isDefaultScreen;
        this.isNarrowAspect = isNarrowAspect;
        this.hasNavBar = hasNavBar;
        this.aspectRatio = aspectRatio;
        this.flipped = flipped;

        // Resources are resolved for the layout's own orientation rather than the current one, so
        // the dimension lookups match portrait or landscape.
        final Context orientationContext = createOrientationContext(context, landscape
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
        final Resources res = orientationContext.getResources();

        if (isDefaultScreen) {
            scale = aspectRatio;
            exactAspect = false;
            paddingStartPx = res.getDimensionPixelSize(R.dimen.status_bar_system_icon_padding_start);
            paddingEndPx = res.getDimensionPixelSize(R.dimen.status_bar_system_icon_padding_end);
        } else {
            if (isNarrowAspect) {
                // Exact float comparison against the metrics ratio. Metrics of 1080 by 2400 give
                // 0.45f on the narrow path. When the test passes, the computed ratio equals
                // aspectRatio, so in every branch scale ends up equal to aspectRatio.
                exactAspect = aspectRatio == (float) metrics.minSide / metrics.maxSide;
            } else {
                exactAspect = aspectRatio == (float) metrics.maxSide / metrics.minSide;
            }
            if (exactAspect) {
                scale = isNarrowAspect ? (float) metrics.minSide / metrics.maxSide : (float) metrics.maxSide / metrics.minSide;
            } else {
                scale = aspectRatio;
            }
            paddingStartPx = res.getDimensionPixelSize(R.dimen.sink_system_icon_padding_start);
            paddingEndPx = res.getDimensionPixelSize(R.dimen.sink_system_icon_padding_end);
        }

        int edgeSize;

        // On the default screen, the edge is the height in landscape and the width in portrait,
        // halved by integer division when flipped. On the narrow path the edge counts as dp: a
        // width of 1080 minus a cutout of 80 gives 1000 dp, which is 450 px at scale 0.45. On the
        // wide path it counts as px: 1080 flipped gives 540 px, which is 270 dp at scale 2.
        if (isDefaultScreen) {
            if (isNarrowAspect) {
                edgeSize = landscape ? height : width;
                if (!landscape) {
                    edgeSize -= res.getDimensionPixelSize(R.dimen.display_cutout_corner_size);
                }
                if (flipped) {
                    edgeSize /= 2;
                }
                sizeDp = edgeSize;
                sizePx = (int) toPixels(sizeDp);
            } else {
                edgeSize = landscape ? height : width;
                if (flipped) {
                    edgeSize /= 2;
                }
                sizePx = edgeSize;
                sizeDp = (int) toDp(sizePx);
            }
        } else {
            if (isNarrowAspect) {
                // A narrow sink scales the resource icon size by scale, while a wide sink uses it
                // unchanged.
                sizePx = (int) (res.getDimensionPixelSize(R.dimen.sink_system_icon_size) * scale);
            } else {
                sizePx = res.getDimensionPixelSize(R.dimen.sink_system_icon_size);
            }
            sizeDp = (int) toDp(sizePx);
        }
        edgeSize = sizePx;
        // The inner icon is 80% of the edge, truncated. An edge of 450 px gives 360 px.
        innerSizePx = (int) (edgeSize * .8f);
        innerSizeDp = (int) toDp(innerSizePx);

        spec = metrics;
        type = metrics;
        displayInfo = metrics;
        keepRatio = !isDefaultScreen;
        headerHeight = sizePx;
        footerHeight = hasNavBar ? sizePx : 0;
        // With a height of 2400, a width of 1080 and aspectRatio 2.0, the content is 1200 by 600
        // and the minimum window is 270 wide and 540 high.
        contentHeight = height / 2;
        contentWidth = (int) (contentHeight / aspectRatio);
        windowWidth = contentWidth;
        minWidth = Math.min(width, height) / 4;
        minHeight = (int) (minWidth * aspectRatio);
        systemTop = sizeDp;
        systemBottom = hasNavBar ? sizeDp : 0;
    }

    /**
     * The floating sink window's geometry for this layout: the peer's screen (height / width =
     * aspectRatio) shown at half this screen's height, under a title bar of one icon size and above
     * a button bar of the same size when the peer shows its navigation bar. The window is at least
     * a quarter of this screen wide. The orientation router is handed back when the profile is
     * rebuilt (spec, type, displayInfo).
     */
    public float heightForWidth(float w) {
        // aspectRatio is height over width, so a width of 500 with ratio 2.0 gives 1000.
        return w * aspectRatio;
    }

    public float widthForHeight(float h) {
        return h / aspectRatio;
    }

    public float getWidthForHeight(int h) {
        // The int height is widened to float and goes through the same division.
        return widthForHeight(h);
    }

    public static Context createOrientationContext(Context context, int orientation) {
        // Works on a copy, so the caller's Configuration is left unchanged and only the new
        // context sees the orientation.
        final Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.orientation = orientation;
        return context.createConfigurationContext(configuration);
    }

    public float toPixels(float dp) {
        // With scale 2, 10 dp becomes 20 px. toDp reverses this.
        return dp * scale;
    }

    public float toDp(float px) {
        return px / scale;
    }

    public ScreenLayout withConfig(Context context, SinkConfig config) {
        // Keeps the screen metrics, size and orientation, and takes everything else from the
        // config. The narrow flag is the negation of isWideAspect.
        return new ScreenLayout(context, screenMetrics, width, height, landscape, config.isDefaultScreen(), !config.isWideAspect(), config.hasNavBar, config.aspectRatio, config.isFlipped);
    }
}
