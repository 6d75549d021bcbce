/*
 * Encoding presets, one per cast mode and screen type, each holding a target width, height, frame
 * rate and bitrate. A side given as -1 is marked auto for CastModeUtils.resolveParams to derive
 * from the display and write back, together with scale, into these mutable fields. Since enum
 * constants are single shared instances, those writes are seen by every holder of the constant;
 * only fps and bitrate are fixed.
 */
package app.cast;

public enum CastModeParams {
    PERFORMANCE(-1, 1800, 60, 12000000),
    BALANCE(-1, 1800, 30, 7500000),
    SAVING(-1, 1800, 15, 4000000),

    PERFORMANCE_FOLD_OUT(810, -1, 60, 12000000),
    BALANCE_FOLD_OUT(810, -1, 30, 7500000),
    SAVING_FOLD_OUT(810, -1, 15, 4000000),

    PERFORMANCE_FOLD_IN(-1, 1800, 60, 12000000),
    BALANCE_FOLD_IN(-1, 1800, 30, 7500000),
    SAVING_FOLD_IN(-1, 1800, 15, 4000000),

    PERFORMANCE_FLIP_OUT(-1, 862, 60, 12000000),
    BALANCE_FLIP_OUT(-1, 862, 30, 7500000),
    SAVING_FLIP_OUT(-1, 862, 15, 4000000),

    PERFORMANCE_FLIP_IN(-1, 1800, 60, 12000000),
    BALANCE_FLIP_IN(-1, 1800, 30, 7500000),
    SAVING_FLIP_IN(-1, 1800, 15, 4000000);

    public boolean autoWidth;
    public boolean autoHeight;
    public float scale;
    public int width;
    public int height;
    public final int fps;
    public final int bitrate;

    /**
     * autoWidth and autoHeight are set from the declared values here, so they stay true after
     * width or height is later overwritten.
     */
    CastModeParams(int width, int height, int fps, int bitrate) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
        this.autoWidth = (width == -1);
        this.autoHeight = (height == -1);
    }

    public static CastModeParams[] getAll() {
        return new CastModeParams[]{
                PERFORMANCE,
                BALANCE,
                SAVING,
                PERFORMANCE_FOLD_OUT,
                BALANCE_FOLD_OUT,
                SAVING_FOLD_OUT,
                PERFORMANCE_FOLD_IN,
                BALANCE_FOLD_IN,
                SAVING_FOLD_IN,
                PERFORMANCE_FLIP_OUT,
                BALANCE_FLIP_OUT,
                SAVING_FLIP_OUT,
                PERFORMANCE_FLIP_IN,
                BALANCE_FLIP_IN,
                SAVING_FLIP_IN
        };
    }

    @Override
    public String toString() {
        return name() + " {" +
                "width=" + width +
                ", height=" + height +
                ", corner=" + scale +
                ", fps=" + fps +
                ", bitrate=" + bitrate +
                '}';
    }
}
