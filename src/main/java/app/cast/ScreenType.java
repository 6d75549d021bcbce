/*
 * Form factors reported by CastModeUtils.getScreenType, each selecting its own CastModeParams
 * preset; getAll keeps declaration order.
 */
package app.cast;

public enum ScreenType {
    Normal,
    FoldIn,
    FoldOut,
    FilpIn,
    FilpOut;

    public static ScreenType[] getAll() {
        return new ScreenType[]{
                Normal,
                FoldIn,
                FoldOut,
                FilpIn,
                FilpOut
        };
    }
}
