/*
 * Holds the settings of one mirrored or virtual display: size, density, orientation, frame rate,
 * bitrate, audio, a set of mode flags, corner radii, and the container and real sizes. Instances
 * are made through Builder, which starts either from preset defaults or from an existing config
 * via toBuilder. Builder checks a few values and hands everything to the all-argument constructor
 * in build. The constructor routes width and height through setWidth and setHeight, so a config as
 * built has both rounded down to a non-negative multiple of 4. The fields stay public and mutable
 * afterwards, and layoutFlags and layoutMode bypass the constructor: build copies them in
 * separately.
 */
package mirror.display;

import java.util.Objects;

public class DisplayConfig {

    public int fps;
    public boolean hasAudio;

    public boolean fullScreen;

    public boolean secure;

    public boolean mirror;
    public boolean outScreen;

    public int height;
    public boolean hidden;

    public int density;
    public int orientation;

    public int width;

    public boolean updateAppIcon;

    public boolean backgroundMode;

    /**
     * Held by reference. The constructor, setRoundedCorners and Builder(DisplayConfig) all store
     * the caller's object, so a CornerRadii changed in place through set or direct field writes is
     * seen by every config and builder sharing it. Use clone for an independent copy.
     */
    public CornerRadii roundedCorners;

    /**
     * The no-arg Builder defaults this to -1, and buildCarMirrorConfig fills it with the display
     * id it was given.
     */
    public int from;
    /**
     * In the car path the container holds the resolved size around the subscreen. Real width and
     * height get the default display's metrics only when cast-mode params replace the mirror size,
     * and are 0 otherwise.
     */
    public int containerWidth;
    public int containerHeight;
    public int realWidth;
    public int realHeight;
    /**
     * The car and mirror presets pass -1 when no cast-mode params apply. The no-arg Builder starts
     * at 0, and neither setter checks the value.
     */
    public int bitrate;

    public boolean supportAdjustDisplay;

    /**
     * The constructor always overwrites this initializer, so a built config carries the builder's
     * value, which the no-arg Builder sets to 0.
     */
    public int displayId = -1;

    public int activityMode;

    public int theme;

    public boolean switchTaskToNewDisplay;

    /**
     * Four mutable radii, one per side as named. DisplayUtils.scaleRect shrinks them in place.
     */
    public static class CornerRadii {
        public int left;

        public int top;

        public int right;

        public int bottom;
        public CornerRadii(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Builds a fresh instance instead of calling super.clone, so the class needs no Cloneable
         * support.
         */
        @Override
        public CornerRadii clone() {
            return new CornerRadii(left, top, right, bottom);
        }

        public void set(int l , int t, int r, int b) {
            left = l;
            top = t;
            right = r;
            bottom = b;
        }

        @Override
        public String toString() {
            // Prints as Rect(left, top - right, bottom), for example Rect(40, 40 - 40, 40).
            return "Rect(" + left + ", " + top + " - " + right + ", " + bottom + ")";
        }

        /**
         * Value equality over the four radii, matched by hashCode. Because the fields are mutable,
         * the hash changes whenever they do, so an instance kept in a hash-based collection must
         * not be altered while it is there.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CornerRadii)) return false;
            CornerRadii that = (CornerRadii) o;
            return that.left == left && that.top == top && that.right == right && that.bottom == bottom;
        }

        @Override
        public int hashCode() {
            return Objects.hash(left, top, right, bottom);
        }
    }

    /**
     * Takes every field except layoutFlags and layoutMode, which Builder.build writes afterwards.
     * Width and height go through the masking setters, so 1083 becomes 1080 and 2402 becomes 2400.
     * Container and real sizes are stored unmasked. The last argument fills
     * switchTaskToNewDisplay.
     */
    public DisplayConfig(int fps, int width,
            int height, int density, int orientation, boolean hasAudio, boolean fullScreen, boolean secure, boolean mirror,
            boolean outScreen, boolean updateIcon, boolean hidden, boolean backgroundMode, CornerRadii roundedCorners, int from,
            int containerWidth,
            int containerHeight,
            int realWidth,
            int realHeight,
            int bitrate,
            boolean supportAdjustDisplay,
            int displayId,
            int activityMode, int theme, boolean isTaskShownToNewDisplay) {
        this.fps = fps;
        setWidth(width);
        setHeight(height);
        this.density = density;
        this.orientation = orientation;
        this.hasAudio = hasAudio;
        this.fullScreen = fullScreen;
        this.secure = secure;
        this.mirror = mirror;
        this.outScreen = outScreen;
        this.updateAppIcon = updateIcon;
        this.hidden = hidden;
        this.backgroundMode = backgroundMode;
        this.roundedCorners = roundedCorners;
        this.from = from;
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
        this.realWidth = realWidth;
        this.realHeight = realHeight;
        this.bitrate = bitrate;
        this.supportAdjustDisplay = supportAdjustDisplay;
        this.displayId = displayId;
        this.activityMode = activityMode;
        this.theme = theme;
        this.switchTaskToNewDisplay = isTaskShownToNewDisplay;
    }

    /**
     * Static readers used by Builder(DisplayConfig) when copying. Each returns the stored field
     * with no validation or defaulting.
     */
    public static int readFrom(DisplayConfig config) {
        return config.from;
    }

    public static boolean readSwitchTaskToNewDisplay(DisplayConfig config) {
        return config.switchTaskToNewDisplay;
    }

    public static int readContainerWidth(DisplayConfig config) {
        return config.containerWidth;
    }

    public static int readContainerHeight(DisplayConfig config) {
        return config.containerHeight;
    }

    public static int readRealWidth(DisplayConfig config) {
        return config.realWidth;
    }

    public static int readRealHeight(DisplayConfig config) {
        return config.realHeight;
    }

    public static int readBitrate(DisplayConfig config) {
        return config.bitrate;
    }

    public static boolean readSupportAdjustDisplay(DisplayConfig config) {
        return config.supportAdjustDisplay;
    }

    public static int readDisplayId(DisplayConfig config) {
        return config.displayId;
    }

    public static int readActivityMode(DisplayConfig config) {
        return config.activityMode;
    }

    public static int readTheme(DisplayConfig config) {
        return config.theme;
    }

    public int getFps() {
        return fps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDensity() {
        return density;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isMirror() {
        return mirror;
    }

    public boolean isOutScreen() {
        return outScreen;
    }

    public boolean isUpdateAppIcon() {
        return updateAppIcon;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isBackgroundMode() {
        return backgroundMode;
    }

    public int getFrom() {
        return from;
    }
    public int getRealWidth() {
        return realWidth;
    }

    public int getContainerHeight() {
        return containerHeight;
    }

    public int getRealHeight() {
        return realHeight;
    }
    public int getBitrate() {
        return bitrate;
    }

    public int getContainerWidth() {
        return containerWidth;
    }
    public int getTheme() {
        return theme;
    }

    /**
     * Among the setters, only setWidth and setHeight change their input. All the others store the
     * value exactly as given.
     */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    /**
     * The 0x7ffffffc mask clears the sign bit and the two low bits. The result is therefore never
     * negative and always a multiple of 4: 2401 gives 2400, and a non-negative multiple of 4
     * passes unchanged.
     */
    public void setHeight(int height) {
        this.height = height & 0x7ffffffc;
    }

    public void setRealHeight(int realHeight) {
        this.realHeight = realHeight;
    }

    public void setRealWidth(int realWidth) {
        this.realWidth = realWidth;
    }

    public void setRoundedCorners(CornerRadii roundedCorners) {
        this.roundedCorners = roundedCorners;
    }

    public CornerRadii getRoundedCorners() {
        return roundedCorners;
    }

    public void setWidth(int width) {
        // Uses the same mask as setHeight, so 1079 gives 1076.
        this.width = width & 0x7ffffffc;
    }

    public void setDisplayId(int displayId) {
        this.displayId = displayId;
    }

    public int getDisplayId() {
        return displayId;
    }

    public boolean isSupportAdjustDisplay() {
        return supportAdjustDisplay;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isSwitchTaskToNewDisplay() {
        return switchTaskToNewDisplay;
    }

    /**
     * Copies every field, including layoutFlags and layoutMode, into a new Builder. Width and
     * height are copied already masked, so building again keeps them. The rounded corners object
     * is shared, not cloned.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    public int getActivityMode() {
        return activityMode;
    }

    /** Window layout flags and mode of the peer's view of this display, sent with a size change. */
    public int layoutFlags;
    public int layoutMode;

    public int getLayoutFlags() {
        return layoutFlags;
    }

    public void setLayoutFlags(int layoutFlags) {
        this.layoutFlags = layoutFlags;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    /**
     * A chainable collector of DisplayConfig values; each setter returns this. Only fps, width,
     * height and density are checked for being non-negative, and orientation for being 0, 1 or 2.
     * Everything else is taken as given, and width and height are rounded only when build passes
     * them to the constructor.
     */
    public static class Builder {

        public int fps = 60;
        public int width;
        public int height;
        public int density;
        public int orientation;
        public boolean hasAudio;
        public boolean fullScreen;
        public boolean secure;
        public boolean mirror;
        public boolean outScreen;

        public boolean updateAppIcon;

        public boolean hidden;

        public boolean backgroundMode;

        public CornerRadii roundedCorners;

        public int from;

        public int containerWidth;
        public int containerHeight;
        public int realWidth;
        public int realHeight;
        public int bitrate;
        public boolean supportAdjustDisplay;
        public int displayId;

        public int activityMode;

        public int theme;

        public boolean switchTaskToNewDisplay;

        public int layoutFlags;
        public int layoutMode;

        /**
         * Defaults are 60 fps, undefined orientation, full screen on, from -1, and bitrate and
         * displayId 0. Width, height and density start at 0 and rounded corners at null, so a
         * build that never sets them yields a 0 by 0 config.
         */
        public Builder() {
            this.fps = 60;
            this.orientation = 0;
            this.hasAudio = false;
            this.fullScreen = true;
            this.secure = false;
            this.mirror = false;
            this.outScreen = false;
            this.updateAppIcon = false;
            this.backgroundMode = false;
            this.from = -1;
            this.bitrate = 0;
            this.displayId = 0;
            this.activityMode = 0;
            this.theme = 0;
        }

        /**
         * Reads through the source's getters and static readers. The rounded corners reference
         * ends up shared between the source config and this builder.
         */
        public Builder(DisplayConfig config) {
            this.fps = config.getFps();
            this.width = config.getWidth();
            this.height = config.getHeight();
            this.density = config.getDensity();
            this.orientation = config.getOrientation();
            this.hasAudio = config.hasAudio();
            this.fullScreen = config.isFullScreen();
            this.secure = config.isSecure();
            this.mirror = config.isMirror();
            this.outScreen = config.isOutScreen();
            this.updateAppIcon = config.isUpdateAppIcon();
            this.hidden = config.isHidden();
            this.backgroundMode = config.isBackgroundMode();
            this.roundedCorners = config.getRoundedCorners();
            this.from = DisplayConfig.readFrom(config);
            this.containerWidth = DisplayConfig.readContainerWidth(config);
            this.containerHeight = DisplayConfig.readContainerHeight(config);
            this.realWidth = DisplayConfig.readRealWidth(config);
            this.realHeight = DisplayConfig.readRealHeight(config);
            this.bitrate = DisplayConfig.readBitrate(config);
            this.supportAdjustDisplay = DisplayConfig.readSupportAdjustDisplay(config);
            this.displayId = DisplayConfig.readDisplayId(config);
            this.activityMode = DisplayConfig.readActivityMode(config);
            this.theme = DisplayConfig.readTheme(config);
            this.switchTaskToNewDisplay = DisplayConfig.readSwitchTaskToNewDisplay(config);
            this.layoutFlags = config.getLayoutFlags();
            this.layoutMode = config.getLayoutMode();
        }

        public Builder setFps(int fps) {
            // Rejects negative values with IllegalArgumentException but accepts 0. setWidth,
            // setHeight and setDensity apply the same check.
            if (fps < 0) {
                throw new IllegalArgumentException("fps must be non-negative");
            }
            this.fps = fps;
            return this;
        }

        public Builder setWidth(int width) {
            if (width < 0) {
                throw new IllegalArgumentException("width must be non-negative");
            }
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            if (height < 0) {
                throw new IllegalArgumentException("height must be non-negative");
            }
            this.height = height;
            return this;
        }

        public Builder setDisplayId(int displayId) {
            // No range check, so -1 or any other id passes through.
            this.displayId = displayId;
            return this;
        }

        public Builder setDensity(int density) {
            if (density < 0) {
                throw new IllegalArgumentException("density must be non-negative");
            }
            this.density = density;
            return this;
        }

        public Builder setOrientation(int orientation) {
            // 0 = undefined, 1 = portrait, 2 = landscape
            if (orientation != 0 && orientation != 1
                    && orientation != 2) {
                // Any other value, such as 3, throws. A caller passing a raw rotation must
                // therefore keep it within 0 to 2.
                throw new IllegalArgumentException("orientation must be one of "
                        + "ORIENTATION_UNDEFINED, ORIENTATION_PORTRAIT and"
                        + "ORIENTATION_LANDSCAPE ");
            }
            this.orientation = orientation;
            return this;
        }

        public Builder setHasAudio(boolean hasAudio) {
            this.hasAudio = hasAudio;
            return this;
        }

        public Builder setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        public Builder setSecure(boolean secure) {
            this.secure = secure;
            return this;
        }

        public Builder setMirror(boolean mirror) {
            this.mirror = mirror;
            return this;
        }

        public Builder setOutScreen(boolean outScreen) {
            this.outScreen = outScreen;
            return this;
        }

        public Builder setUpdateAppIcon(boolean updateIcon) {
            this.updateAppIcon = updateIcon;
            return this;
        }

        public Builder setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder setBackgroundMode(boolean backgroundMode){
            this.backgroundMode = backgroundMode;
            return this;
        }

        public Builder setRoundedCorners(CornerRadii roundedCorners){
            this.roundedCorners = roundedCorners;
            return this;
        }

        public Builder setFrom(int from){
            this.from = from;
            return this;
        }
        public Builder setContainerHeight(int containerHeight) {
            this.containerHeight = containerHeight;
            return this;
        }

        public Builder setRealHeight(int realHeight) {
            this.realHeight = realHeight;
            return this;
        }

        public Builder setRealWidth(int realWidth) {
            this.realWidth = realWidth;
            return this;
        }

        public Builder setBitrate(int bitrate) {
            // Unchecked, so the -1 used by the mirror presets is kept as is.
            this.bitrate = bitrate;
            return this;
        }

        public Builder setContainerWidth(int containerWidth) {
            this.containerWidth = containerWidth;
            return this;
        }

        public Builder setSupportAdjustDisplay(boolean supportAdjustDisplay) {
            this.supportAdjustDisplay = supportAdjustDisplay;
            return this;
        }

        public Builder setActivityMode(int activityMode) {
            this.activityMode = activityMode;
            return this;
        }

        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder setSwitchTaskToNewDisplay(boolean mirrorTask) {
            // Stored as switchTaskToNewDisplay. ScreenFactory.shouldSwitchTaskToNewDisplay reads
            // it for peers that support control.
            this.switchTaskToNewDisplay = mirrorTask;
            return this;
        }

        public DisplayConfig build() {
            // Creates a new config on each call, so one builder can produce several, all sharing
            // the same rounded corners object. layoutFlags and layoutMode are assigned after
            // construction because the constructor has no parameters for them.
            DisplayConfig config = new DisplayConfig(fps, width, height, density, orientation,
                    hasAudio, fullScreen, secure, mirror, outScreen,updateAppIcon, hidden, backgroundMode, roundedCorners, from,
                    containerWidth, containerHeight, realWidth, realHeight, bitrate, supportAdjustDisplay,
                    displayId, activityMode, theme, switchTaskToNewDisplay);
            config.layoutFlags = layoutFlags;
            config.layoutMode = layoutMode;
            return config;
        }

    }

    @Override
    public String toString() {
        // Lists most fields for logging. secure, hidden, displayId, layoutFlags and layoutMode are
        // not printed, and unset rounded corners print as null.
        StringBuilder builder = new StringBuilder("displayConfig{fps=" + fps
                + ", w=" + width
                + ", h=" + height
                + ", density=" + density
                + ", orien=");
        // Known orientations print as words, so 2 prints as land. Any other value prints as its
        // number.
        switch (orientation) {
            case 2:
                builder.append("land");
                break;
            case 1:
                builder.append("port");
                break;
            case 0:
                builder.append("undefined");
                break;
            default:
                builder.append(orientation);
                break;
        }
        builder.append(", hasAudio=").append(hasAudio);
        builder.append(", isOutScreen=").append(outScreen);
        builder.append(", isFullScreen=").append(fullScreen);
        builder.append(", isMirror=").append(mirror);
        builder.append(", isUpdateAppIcon=").append(updateAppIcon);
        builder.append(", backgroundMode=").append(backgroundMode);
        builder.append(", roundedCornersRadius=").append(roundedCorners);
        builder.append(", from=").append(from);
        builder.append(", containerWidth=").append(containerWidth);
        builder.append(", containerHeight=").append(containerHeight);
        builder.append(", realWidth=").append(realWidth);
        builder.append(", realHeight=").append(realHeight);
        builder.append(", bitrate=").append(bitrate);
        builder.append(", activityMode=").append(activityMode);
        builder.append(", supportAdjustDisplay=").append(supportAdjustDisplay);
        builder.append(", isSwitchTaskToNewDisplay=").append(switchTaskToNewDisplay);
        builder.append(", theme=").append(theme);
        builder.append('}');
        return builder.toString();
    }

}
