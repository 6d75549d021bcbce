package app.blur;

/**
 * Whether the car session asks for blurred app content: on while a car is employed, off once it
 * is freed.
 */
public class BitmapBlurUtils {
    private static final BitmapBlurUtils INSTANCE = new BitmapBlurUtils();

    public volatile boolean blurring;

    public static BitmapBlurUtils getInstance() {
        return INSTANCE;
    }

    public void startBlur() {
        blurring = true;
    }

    public void stopBlur() {
        blurring = false;
    }
}
