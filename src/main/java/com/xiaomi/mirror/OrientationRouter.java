/*
 * Builds one landscape and one portrait ScreenLayout from the default display's real size, then
 * returns whichever fits the current orientation, adjusted for the given SinkConfig.
 */
package com.xiaomi.mirror;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import app.mirror.share.SinkConfig;

public class OrientationRouter {
    public final ScreenLayout landscapeLayout;
    public final int maxSide;
    public final int minSide;
    public final ScreenLayout portraitLayout;

    public OrientationRouter(Context context) {
        Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        // Taking min and max makes both layouts the same whichever way the device was held at
        // construction; for example, a 2400 by 1080 size gives minSide 1080 and maxSide 2400.
        this.minSide = Math.min(size.x, size.y);
        this.maxSide = Math.max(size.x, size.y);
        this.landscapeLayout = new ScreenLayout(context, this, this.maxSide, this.minSide, true, true, false, false, 2.1666667f, false);
        this.portraitLayout = new ScreenLayout(context, this, this.minSide, this.maxSide, false, true, false, false, 2.1666667f, false);
    }

    public ScreenLayout selectLayout(Context context, SinkConfig config) {
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE; every other value, undefined
        // included, picks the portrait layout.
        if (context.getResources().getConfiguration().orientation == 2) {
            return this.landscapeLayout.withConfig(context, config);
        }
        return this.portraitLayout.withConfig(context, config);
    }
}
