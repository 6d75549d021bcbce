package mirror.display;

import android.util.Size;

/**
 * A display that adjusts a requested size itself; DisplayManagerImpl.resizeDisplayWithOptions uses
 * it in place of rounding to 16.
 */
public interface ScaledMirrorDisplay {
    Size adjustSize(int width, int height, int density);
}
