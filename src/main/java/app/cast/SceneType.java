/*
 * Scene kinds that TemperatureCategory uses to choose its temperature tables; getAll lists them in
 * declaration order.
 */
package app.cast;

public enum SceneType {
    VideoType,
    MirrorType,
    SubScreenType,
    OtherType;

    public static SceneType[] getAll() {
        return new SceneType[]{
                VideoType,
                MirrorType,
                SubScreenType,
                OtherType
        };
    }
}
