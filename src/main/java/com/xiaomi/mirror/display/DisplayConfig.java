/*
 * Holds the settings for one projected display: frame rate, pixel size, density, orientation and a
 * set of on/off flags. A config can only be created through the nested Builder, whose setters
 * check values and return the builder for chaining. toBuilder copies an existing config back into
 * a Builder, so a caller can change a few values and build a new config while the source keeps its
 * own values. toString gives a compact form for logs, with orientation written as a word.
 */
package com.xiaomi.mirror.display;

public class DisplayConfig {
    /**
     * These three values are the only ones Builder.setOrientation accepts, and toString prints
     * each of them as a short word.
     */
    public static final int ORIENTATION_UNDEFINED = 0;
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;

    /**
     * The fields are public and writable, so a built config can still be changed directly; the
     * getters below only read them.
     */
    public int fps;
    public int width;
    public int height;
    public int density;
    public int orientation;
    public boolean hasAudio;
    public boolean isFullScreen;
    public boolean isPrivate;
    public boolean isMirror;
    public boolean isOutScreen;
    public boolean isUpdateAppIcon;
    public boolean isPad;

    public int getDensity() {
        return density;
    }

    public int getFps() {
        return fps;
    }

    public int getHeight() {
        return height;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getWidth() {
        return width;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    public boolean isMirror() {
        return isMirror;
    }

    public boolean isOutScreen() {
        return isOutScreen;
    }

    public boolean isPad() {
        return isPad;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public boolean isUpdateAppIcon() {
        return isUpdateAppIcon;
    }

    /**
     * This is the only setter on the built object. It changes fps in place and stores any int,
     * with none of the non-negative check that Builder.setFps does.
     */
    public void setFps(int fps) {
        this.fps = fps;
    }

    /**
     * The new Builder gets copies of the primitive fields, so changing it and calling build leaves
     * this config untouched.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("displayConfig{");
        builder.append("fps=").append(fps)
                .append(", w=").append(width)
                .append(", h=").append(height)
                .append(", orien=");
        // Values that are not one of the constants print as a number, so an orientation of 5 gives
        // "orien=5". Such a value can only come from the public fields, which skip
        // setOrientation's check.
        switch (orientation) {
            case ORIENTATION_UNDEFINED:
                builder.append("undefined");
                break;
            case ORIENTATION_PORTRAIT:
                builder.append("port");
                break;
            case ORIENTATION_LANDSCAPE:
                builder.append("land");
                break;
            default:
                builder.append(orientation);
                break;
        }
        // The output has no density, isPrivate or isPad, so two configs that differ only in those
        // fields log the same text.
        builder.append(", hasAudio=").append(hasAudio)
                .append(", isOutScreen=").append(isOutScreen)
                .append(", isFullScreen=").append(isFullScreen)
                .append(", isMirror=").append(isMirror)
                .append(", isUpdateAppIcon=").append(isUpdateAppIcon)
                .append('}');
        return builder.toString();
    }

    /**
     * Because this constructor is private, Builder.build is the only way to get an instance. It
     * takes all twelve fields in declaration order.
     */
    private DisplayConfig(int fps, int width, int height, int density, int orientation,
                          boolean hasAudio, boolean isFullScreen, boolean isPrivate, boolean isMirror,
                          boolean isOutScreen, boolean isUpdateAppIcon, boolean isPad) {
        this.fps = fps;
        this.width = width;
        this.height = height;
        this.density = density;
        this.orientation = orientation;
        this.hasAudio = hasAudio;
        this.isFullScreen = isFullScreen;
        this.isPrivate = isPrivate;
        this.isMirror = isMirror;
        this.isOutScreen = isOutScreen;
        this.isUpdateAppIcon = isUpdateAppIcon;
        this.isPad = isPad;
    }

    /**
     * The defaults are fps 60, orientation undefined, full screen on and every other flag off.
     * Width, height and density are 0 until they are set, and isPad is false by Java's default.
     */
    public static class Builder {
        public int fps = 60;
        public int width;
        public int height;
        public int density;
        public int orientation = ORIENTATION_UNDEFINED;
        public boolean hasAudio = false;
        public boolean isFullScreen = true;
        public boolean isPrivate = false;
        public boolean isMirror = false;
        public boolean isOutScreen = false;
        public boolean isUpdateAppIcon = false;
        public boolean isPad;

        public Builder() {
        }

        /**
         * No check runs here. Values written straight to the public fields, or a width and height
         * of 0 from an unset builder, pass through unchanged.
         */
        public DisplayConfig build() {
            return new DisplayConfig(fps, width, height, density, orientation, hasAudio,
                    isFullScreen, isPrivate, isMirror, isOutScreen, isUpdateAppIcon, isPad);
        }

        /**
         * The density, fps, height and width setters throw IllegalArgumentException on a negative
         * value and leave the field as it was. Zero is accepted.
         */
        public Builder setDensity(int density) {
            if (density < 0) {
                throw new IllegalArgumentException("density must be non-negative");
            }
            this.density = density;
            return this;
        }

        public Builder setFps(int fps) {
            if (fps < 0) {
                throw new IllegalArgumentException("fps must be non-negative");
            }
            this.fps = fps;
            return this;
        }

        public Builder setFullScreen(boolean fullScreen) {
            isFullScreen = fullScreen;
            return this;
        }

        public Builder setHasAudio(boolean hasAudio) {
            this.hasAudio = hasAudio;
            return this;
        }

        public Builder setHeight(int height) {
            if (height < 0) {
                throw new IllegalArgumentException("height must be non-negative");
            }
            this.height = height;
            return this;
        }

        public Builder setIsPad(boolean isPad) {
            this.isPad = isPad;
            return this;
        }

        public Builder setMirror(boolean mirror) {
            isMirror = mirror;
            return this;
        }

        /**
         * Only the three ORIENTATION constants pass. For example, 3 throws and the earlier value
         * stays.
         */
        public Builder setOrientation(int orientation) {
            if (orientation != ORIENTATION_UNDEFINED &&
                    orientation != ORIENTATION_PORTRAIT && orientation != ORIENTATION_LANDSCAPE) {
                throw new IllegalArgumentException("orientation must be one of ORIENTATION_UNDEFINED, "
                        + "ORIENTATION_PORTRAIT and" + "ORIENTATION_LANDSCAPE ");
            }

            this.orientation = orientation;
            return this;
        }

        public Builder setOutScreen(boolean outScreen) {
            isOutScreen = outScreen;
            return this;
        }

        public Builder setPrivate(boolean aPrivate) {
            isPrivate = aPrivate;
            return this;
        }

        public Builder setUpdateAppIcon(boolean updateAppIcon) {
            isUpdateAppIcon = updateAppIcon;
            return this;
        }

        public Builder setWidth(int width) {
            if (width < 0) {
                throw new IllegalArgumentException("width must be non-negative");
            }
            this.width = width;
            return this;
        }

        /**
         * All twelve fields are copied through the getters, so calling build on an untouched copy
         * gives a config equal to the source field by field. Unlike the setters, this copy runs no
         * range checks.
         */
        public Builder(DisplayConfig displayConfig) {
            fps = displayConfig.getFps();
            width = displayConfig.getWidth();
            height = displayConfig.getHeight();
            density = displayConfig.getDensity();
            orientation = displayConfig.getOrientation();
            hasAudio = displayConfig.hasAudio();
            isFullScreen = displayConfig.isFullScreen();
            isPrivate = displayConfig.isPrivate();
            isMirror = displayConfig.isMirror();
            isOutScreen = displayConfig.isOutScreen();
            isUpdateAppIcon = displayConfig.isUpdateAppIcon();
            isPad = displayConfig.isPad();
        }
    }
}
