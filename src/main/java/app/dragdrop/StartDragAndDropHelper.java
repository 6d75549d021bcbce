/*
 * Builds and starts a platform drag that carries an activity launch for a mirrored app, so that
 * dropping it opens that app in a new window. startDrag assembles the Intent: it resolves the
 * start activity through MirrorController, wraps it in a PendingIntent for the current user,
 * attaches the snapshot and app icon as binder objects, and adds rect, caller and corner-radius
 * extras whose keys are read from static fields of View or Intent. Hidden platform APIs are
 * reached through reflection, and the reflective helpers log and return null or false on the
 * failures they catch. The two binder holders are kept across drags and emptied by release.
 */
package app.dragdrop;

import app.subscreen.IconKeeper;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.UserHandle;
import android.text.TextUtils;
import android.view.IMiuiDragListener;
import android.view.SurfaceControl;
import android.view.View;

import com.xiaomi.mirror.IAppIcon;
import com.xiaomi.mirror.IRemoteAppSnapshot;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StartDragAndDropHelper {
    /**
     * Created lazily by startDrag and reused on later drags; the same instance is put into the
     * drag intent as a binder, so release empties it and drops this reference.
     */
    public AppIconHolder appIconHolder = null;
    public SnapshotBinder snapshotBinder = null;

    /**
     * Binder that serves the app icon to whoever receives the drag intent; getIcon returns the
     * bitmap set last, or null after clear.
     */
    public static class AppIconHolder extends IAppIcon.Stub {
        public Bitmap icon;

        public void setIcon(Bitmap icon) {
            this.icon = icon;
        }

        @Override
        public Bitmap getIcon() {
            return icon;
        }

        public void clear() {
            if (icon != null) {
                icon = null;
            }
        }
    }

    /**
     * Binder counterpart of AppIconHolder for the task snapshot, put into the intent under the
     * task-snapshot extra.
     */
    public static class SnapshotBinder extends IRemoteAppSnapshot.Stub {
        public Bitmap bitmap;

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public Bitmap getBitmap() {
            return bitmap;
        }

        public void clear() {
            if (bitmap != null) {
                bitmap = null;
            }
        }
    }

    /**
     * Clears each holder before dropping it, so a binder still held elsewhere stops returning the
     * bitmap; a second call does nothing because both fields are then null.
     */
    public void release() {
        if (appIconHolder != null) {
            appIconHolder.clear();
            appIconHolder = null;
        }
        if (snapshotBinder != null) {
            snapshotBinder.clear();
            snapshotBinder = null;
        }
    }

    public final Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as is, without drawing into a new one.
        if (drawable instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap;
        // Drawables with no positive intrinsic size are drawn into a 1x1 bitmap; for example a
        // 48x48 drawable yields a 48x48 ARGB_8888 bitmap.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap
                    .createBitmap(
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the whole canvas so the drawable fills the bitmap instead of drawing
        // at whatever bounds it had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // getActivityAsUser is a hidden API, so it is called through reflection
    public final PendingIntent createActivityPendingIntent(Context context, int requestCode,
            Intent intent, int flags, Bundle options, UserHandle user) {
        PendingIntent pendingIntent;
        // Argument order matches the parameter types looked up below; the int values are boxed
        // here and unboxed by invoke.
        Object[] params = new Object[]{context, requestCode, intent, flags, options, user};
        try {
            Method getActivityAsUser = Class.forName("android.app.PendingIntent")
                    .getMethod("getActivityAsUser",
                            new Class[] {Context.class, int.class, Intent.class, int.class,
                                    Bundle.class, UserHandle.class});
            // The method is static, so invoke takes a null receiver; on any caught failure the
            // caller gets null and startDrag stops.
            Object id = getActivityAsUser.invoke(null, params);
            pendingIntent = (PendingIntent) id;
            return pendingIntent;
        } catch (ClassNotFoundException | NoSuchMethodException
                | IllegalAccessException | InvocationTargetException e) {
            MirrorLogger.error3(
                    "StartDragAndDropHelper", "getActivityAsUser:" + e);
            return null;
        }
    }

    public final UserHandle getCurrentUserHandle() {
        try {
            // The value feeds both the PendingIntent's user and the EXTRA_USER extra in startDrag;
            // on failure both get null.
            Field id = Class.forName("android.os.UserHandle").getField("CURRENT");
            return (UserHandle) id.get(null);
        } catch (ClassNotFoundException | NoSuchFieldException
                | IllegalAccessException | NullPointerException | SecurityException e) {
            MirrorLogger.error3(
                    "StartDragAndDropHelper", "getCurrentUserHandle:" + e);
            return null;
        }
    }

    // Reads a static field declared on View, or on Intent if View has none
    public final Object getStaticFieldValue(String name) {
        Field field = null;
        try {
            // Trimmed so a name with stray spaces still matches a declared field.
            name = name.trim();
            field = View.class.getDeclaredField(name);
        } catch (NoSuchFieldException ignored) {
        }
        try {
            // View is tried first; Intent is consulted only when View declares no field of that
            // name.
            if (field == null) {
                field = Intent.class.getDeclaredField(name);
            }
            // Static field, so get takes a null receiver; setAccessible allows non-public fields
            // to be read.
            field.setAccessible(true);
            return field.get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            MirrorLogger.error3(
                    "StartDragAndDropHelper", "getMIUIExtraIconRect getFiled:" + name + ",e:" + e);
            return null;
        }
    }

    public final boolean invokeStartDragAndDrop(View view, ClipData data,
                                           View.DragShadowBuilder builder, Object myLocalState,
                                           int flags, IMiuiDragListener listener) {
        try {
            Class[] clsArr = new Class[] {ClipData.class, View.DragShadowBuilder.class,
                    Object.class, Integer.TYPE, IMiuiDragListener.class};
            // The overload with an extra listener argument is looked up with getDeclaredMethod and
            // made accessible, since it is not the public four-argument startDragAndDrop.
            Method startDragAndDrop = View.class.getDeclaredMethod("startDragAndDrop", clsArr);
            startDragAndDrop.setAccessible(true);
            Object result = startDragAndDrop.invoke(view,
                    new Object[] { data, builder, myLocalState, flags, listener });
            // Any non-Boolean result, including null, counts as a failed start.
            if (result instanceof Boolean) {
                return (Boolean) result;
            }
            return false;
        } catch (SecurityException | NoSuchMethodException
                | IllegalAccessException | InvocationTargetException
                | IllegalArgumentException | NullPointerException e) {
            MirrorLogger.error3("StartDragAndDropHelper", "invokeStartDragAndDrop:" + e.toString());
            return false;
        }
    }

    /**
     * Returns true only if every step succeeds and the platform accepts the drag; each failing
     * step logs and returns false before any drag starts. The handler calls it on the main thread
     * with the sink's remote surface view.
     */
    public boolean startDrag(String deviceId, String pkg, Context context, Bitmap snapshot, View view, SurfaceControl surface, IMiuiDragListener l) {
        int error;
        Class cls = MirrorController.getInstance().getStartActivityByPackageName(pkg);
        // Without a registered start activity for pkg there is nothing to launch.
        if (cls == null) {
            MirrorLogger.debug3(
                    "StartDragAndDropHelper", "invokeStartDragAndDrop startActivityByPackageName is null");
            return false;
        }
        PendingIntent pendingIntent;
        error = 0;
        Intent intent = new Intent(context, cls);
        // NEW_TASK together with MULTIPLE_TASK lets the launch open a separate task even if the
        // app already has one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("mirror:support_parallel_window", true);
        intent.putExtra("mirror:device_id", deviceId);
        intent.putExtra("mirror:target_pkg", pkg);
        intent.putExtra("mirror:start_reason", 10);
        // FLAG_MUTABLE lets the receiver fill in the PendingIntent; FLAG_UPDATE_CURRENT replaces
        // the extras of a matching existing PendingIntent with request code 0.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        pendingIntent = createActivityPendingIntent(
                context, 0, intent, flags, null, getCurrentUserHandle());
        if (pendingIntent == null) {
            MirrorLogger.error3(
                    "StartDragAndDropHelper", "invokeStartDragAndDrop pendingIntent is null");
            return false;
        }
        // The PendingIntent was created from the intent before this and all following extras were
        // attached.
        intent.putExtra("android.intent.extra.PENDING_INTENT", pendingIntent);
        intent.putExtra(Intent.EXTRA_USER, getCurrentUserHandle());
        intent.putExtra("miui.intent.extra.CONTROLLED_APP_SURFACE", surface);
        if (snapshotBinder == null) {
            snapshotBinder = new SnapshotBinder();
        }
        try {
            snapshotBinder.setBitmap(snapshot);
            // putExtra(String, IBinder) is a hidden overload, so it is called by reflection; any
            // exception here makes startDrag return false.
            Class.forName("android.content.Intent")
                    .getDeclaredMethod("putExtra", String.class, IBinder.class)
                    .invoke(intent, "miui.intent.extra.TASK_SNAPSHOT", snapshotBinder);
        } catch (Exception e) {
            error = 1;
            MirrorLogger.error3(
                    "StartDragAndDropHelper", "invokeStartDragAndDrop put snapShot  err:" + e);
        }
        if (error != 0) {
            MirrorLogger.error3(
                    "StartDragAndDropHelper", "invokeStartDragAndDrop errorHappened!!");
            return false;
        }
        // Only the icon-rect key is checked for presence; the lookups below read the other keys
        // the same way.
        String miui_extra_icon_rect = (String)getStaticFieldValue("MIUI_EXTRA_ICON_RECT");
        if (TextUtils.isEmpty(miui_extra_icon_rect)) {
            MirrorLogger.error3(
                    "StartDragAndDropHelper", "invokeStartDragAndDrop getMIUIExtraIconRect is null!!");
            return false;
        }

        // The single rect returned here is reused for the icon, bar-open and bar-close extras.
        Rect snapshotRect = SinkViewController.getInstance().applyWindowRect(new Rect());
        intent.putExtra((String)getStaticFieldValue("MIUI_EXTRA_ICON_RECT"), snapshotRect);
        intent.putExtra((String)getStaticFieldValue("MIUI_EXTRA_BAR_OPEN_RECT"), snapshotRect);
        // Both the key and the caller value come from static fields.
        intent.putExtra((String)getStaticFieldValue("MIUI_EXTRA_ICON_DRAG_CALLER"), (Integer)getStaticFieldValue("SNAP_SHOT_DRAG_FROM_MIRROR"));
        intent.putExtra((String)getStaticFieldValue("MIUI_EXTRA_BAR_CLOSE_RECT"), snapshotRect);
        // Corner radius is converted to whole pixels from a dimension resource.
        int roundCorner = Mirror.getApp().getResources().getDimensionPixelSize(R.dimen.subscreen_ui_subscreen_round_corner_radius);
        intent.putExtra((String)getStaticFieldValue("MIUI_EXTRA_SNAP_SHOT_ROUND_CORNER_RADIUS"), roundCorner);
        if (appIconHolder == null) {
            appIconHolder = new AppIconHolder();
        }
        Bitmap appIconBmp = null;
        // Any exception from the icon lookup is swallowed; the finally block substitutes the
        // default drawable whenever no bitmap was obtained.
        try {
            String iconId = IconKeeper.getInstance().getIdByPackage(pkg);
            appIconBmp = IconKeeper.getInstance().getBitmap(iconId);
        } catch (Exception e) {
        } finally {
            // Fall back to the default icon when the app icon is unavailable
            if (appIconBmp == null) {
                appIconBmp = drawableToBitmap(context.getDrawable(R.drawable.subscreen_ic_default));
            }
        }
        try {
            appIconHolder.setIcon(appIconBmp);
            Class.forName("android.content.Intent")
                    .getDeclaredMethod("putExtra", String.class, IBinder.class)
                    .invoke(intent, "miui.intent.extra.ICON_BITMAP", appIconHolder);
        } catch (Exception e) {
            error = 1;
            MirrorLogger.error3(
                    "StartDragAndDropHelper", "invokeStartDragAndDrop AppIcon err:" + e);
        }
        if (error != 0) {
            MirrorLogger.error3("StartDragAndDropHelper", "invokeStartDragAndDrop errorHappened!!");
            return false;
        }
        // The clip holds one item with the intent under a single activity MIME type; the shadow is
        // drawn from view itself, local state is null, and the flags constant is passed unchanged.
        return invokeStartDragAndDrop(
                view, new ClipData(new ClipDescription("clipDescription", new String[]{"application/vnd.android.activity"}),
                        new ClipData.Item(intent)), new View.DragShadowBuilder(view), null, 13056, l);
    }
}
