// Stand-in for the file manager's recent-files service (com.android.fileexplorer.RecentManagerService):
// refresh tells the registered callbacks the recent list is complete; thumbnails are the image files
// themselves, scaled to fit the asked size (null for what is no image).
package aidl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecentManagerServiceStandIn extends IRecentManagerService.Stub {
    public static final String PACKAGE = "com.android.fileexplorer";
    public static final String ACTION = "com.android.fileexplorer.RecentManagerService";
    private static RecentManagerServiceStandIn instance;
    private final List<IRecentCallback> callbacks = new CopyOnWriteArrayList<>();

    public static synchronized RecentManagerServiceStandIn get() {
        if (instance == null) {
            instance = new RecentManagerServiceStandIn();
        }
        return instance;
    }

    @Override
    public void registerCallback(IRecentCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public Bitmap getThumbnail(String path, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        Bitmap full = BitmapFactory.decodeFile(path);
        if (full == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) width / full.getWidth(), (float) height / full.getHeight()));
        return Bitmap.createScaledBitmap(full, Math.max(1, (int) (full.getWidth() * scale)),
                Math.max(1, (int) (full.getHeight() * scale)), true);
    }

    @Override
    public void refresh() throws RemoteException {
        for (IRecentCallback callback : callbacks) {
            callback.onComplete();
        }
    }
}
