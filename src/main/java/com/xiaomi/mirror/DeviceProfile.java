/*
 * Works out window sizes for showing a remote screen in a local window. The constructor stores the
 * local display and remote screen traits, loads dimensions for the requested orientation, and then
 * derives the window aspect ratio, header and footer heights, and the default and minimum sink
 * sizes. The aspect ratio is height over width, and computeWidth and computeHeight convert between
 * the two sides with it. getConfigurationDeviceProfile builds a fresh profile from a SinkConfig
 * and keeps the local size and orientation.
 */
package com.xiaomi.mirror;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.xiaomi.mirror.sink.SinkConfig;

public class DeviceProfile {

    public final InvariantDeviceProfile inv;
    public final boolean isLandscape;
    public final int widthPx;
    public final int heightPx;

    public final boolean isMainScreen;
    public final boolean isRemoteLandscape;
    public final boolean isRemoteHasNavBar;
    public final float remoteAspectRatio;

    /**
     * Height divided by width: below 1 for a landscape remote, above 1 for a portrait one.
     */
    public final float windowAspectRatio;
    public final boolean isSinkViewFullscreen;

    public final int windowHeaderHeight;
    public final int windowFooterHeight;

    public final int windowSinkDefaultHeight;
    public final int windowSinkDefaultWidth;
    public final int windowSinkMinHeight;
    public final int windowSinkMinWidth;

    public DeviceProfile(Context context, InvariantDeviceProfile inv,
                         int widthPx, int heightPx,
                         boolean isLandscape,
                         boolean isMainScreen, boolean isRemoteLandscape,
                         boolean isRemoteHasNavBar, float remoteAspectRatio) {
        this.inv = inv;

        this.isLandscape = isLandscape;
        this.widthPx = widthPx;
        this.heightPx = heightPx;

        this.isMainScreen = isMainScreen;

        this.isRemoteLandscape = isRemoteLandscape;
        this.isRemoteHasNavBar = isRemoteHasNavBar;
        this.remoteAspectRatio = remoteAspectRatio;

        // Resources come from a context forced to the given orientation, so orientation-qualified
        // dimensions match isLandscape rather than the current configuration.
        Context innerContext = getContext(context, isLandscape ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT);
        Resources res = innerContext.getResources();

        if (this.isMainScreen) {
            this.windowAspectRatio = remoteAspectRatio;

            this.isSinkViewFullscreen = false;

            this.windowHeaderHeight = res.getDimensionPixelSize(R.dimen.card_view_header_footer_height);
            // A remote with its own navigation bar gets no footer.
            this.windowFooterHeight = this.isRemoteHasNavBar ? 0 :
                    res.getDimensionPixelSize(R.dimen.card_view_footer_height);
        } else {
            float aspectRatioTmp;
            // For a landscape remote, a side of 1080 and a side of 2400 give 0.45; for a portrait
            // remote they give about 2.222.
            if (isRemoteLandscape) {
                aspectRatioTmp = this.inv.smallSide / (float) this.inv.largeSide;
            } else {
                aspectRatioTmp = this.inv.largeSide / (float) this.inv.smallSide;
            }

            // Exact float equality: the sink is fullscreen only when the remote ratio matches the
            // invariant side ratio bit for bit.
            if (remoteAspectRatio == aspectRatioTmp) {
                this.windowAspectRatio = aspectRatioTmp;
                this.isSinkViewFullscreen = true;
            } else {
                this.windowAspectRatio = remoteAspectRatio;
                this.isSinkViewFullscreen = false;
            }

            this.windowHeaderHeight = res.getDimensionPixelSize(R.dimen.sub_window_default_header_height);
            this.windowFooterHeight = res.getDimensionPixelSize(R.dimen.sub_window_default_footer_height);
        }

        // For a landscape remote, a default of 1000px times 0.45 gives a height of 450, and
        // computeWidth then returns 450 / 0.45 = 1000. So the default dimension ends up as the
        // width.
        if (isRemoteLandscape) {
            this.windowSinkDefaultHeight = (int) (res.getDimensionPixelSize(R.dimen.window_height_default)
                    * this.windowAspectRatio);
        } else {
            this.windowSinkDefaultHeight = res.getDimensionPixelSize(R.dimen.window_height_default);
        }
        this.windowSinkDefaultWidth = (int) computeWidth(this.windowSinkDefaultHeight);

        // The minimum is 80% of the default after truncation, for example 450 becomes 360, which
        // gives a width of 360 / 0.45 = 800.
        this.windowSinkMinHeight = (int) (this.windowSinkDefaultHeight * 0.8f);
        this.windowSinkMinWidth = (int) computeWidth(this.windowSinkMinHeight);
    }

    /**
     * Copies the current configuration, overrides only its orientation, and returns a new context;
     * the passed context's configuration is left as it was.
     */
    public static Context getContext(Context context, int orientation) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.orientation = orientation;
        return context.createConfigurationContext(configuration);
    }

    public float computeHeight(float width) {
        return width * windowAspectRatio;
    }

    public float computeWidth(float height) {
        return height / windowAspectRatio;
    }

    /**
     * The remote is treated as landscape whenever the config is not portrait.
     */
    public DeviceProfile getConfigurationDeviceProfile(Context context, SinkConfig config) {
        return new DeviceProfile(context, this.inv, this.widthPx, this.heightPx, this.isLandscape,
                config.isMainScreen(), !config.isPortrait(),
                config.hasNavBar, config.aspectRatio);
    }

}
