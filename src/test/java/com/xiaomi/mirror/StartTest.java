package com.xiaomi.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The start: Robolectric creates the Application that the manifest names and runs its onCreate, then
 * this starts the component asked for in the system property "start" and prints what came back.
 * <pre>
 *   activity [class] [key=value ...]   (default: the launcher activity)
 *   service class [action]
 *   broadcast class action [key=value ...]
 *   provider authority method [arg]
 * </pre>
 * Without the property it starts the launcher activity, and fails when the start breaks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String appClass = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).className;
        System.out.println("application: " + app.getClass().getName());
        if (appClass != null) {
            assertEquals(appClass, app.getClass().getName());
        }
        assertEquals("Mirror", app.getString(R.string.app_name));

        List<String> args = Arrays.asList(System.getProperty("start", "activity").trim().split("\\s+"));
        String kind = args.get(0);
        switch (kind) {
            case "activity": startActivity(app, args); break;
            case "service": startService(app, args); break;
            case "broadcast": sendBroadcast(app, args); break;
            case "provider": callProvider(app, args); break;
            default: throw new IllegalArgumentException("unknown kind: " + kind);
        }
    }

    private static Intent withExtras(Intent intent, List<String> args, int from) {
        for (String kv : args.subList(Math.min(from, args.size()), args.size())) {
            int eq = kv.indexOf('=');
            if (eq > 0) intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    private static void startActivity(Application app, List<String> args) throws Exception {
        String name = args.size() > 1 && !args.get(1).contains("=") ? args.get(1) : null;
        if (name == null) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) {
                System.out.println("no launcher activity in the manifest yet");
                return;
            }
            name = found.get(0).activityInfo.name;
        }
        Intent intent = withExtras(new Intent().setComponent(new ComponentName(app, name)), args, 1);
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("activity: " + name + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        printViews(root, "  ");
        try {
            File dir = new File("target/start");
            dir.mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, activity.getClass().getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window: " + png.getPath());
        } catch (Throwable t) {
            System.out.println("window: no picture (" + t + ")");
        }
    }

    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printViews(group.getChildAt(i), indent + "  ");
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Application app, List<String> args) throws Exception {
        Class<Service> cls = (Class<Service>) Class.forName(args.get(1));
        Intent intent = new Intent(app, cls);
        if (args.size() > 2) intent.setAction(args.get(2));
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        IBinder binder = service.onBind(intent);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("service: " + cls.getName() + " started; binder: " + binder);
    }

    private static void sendBroadcast(Application app, List<String> args) throws Exception {
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(args.get(1)).getDeclaredConstructor()
                .newInstance();
        Intent intent = withExtras(new Intent(args.get(2)).setComponent(new ComponentName(app, args.get(1))),
                args, 3);
        receiver.onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("broadcast: " + intent.getAction() + " delivered to " + args.get(1));
    }

    @SuppressWarnings("unchecked")
    private static void callProvider(Application app, List<String> args) throws Exception {
        String authority = args.get(1);
        ProviderInfo info = app.getPackageManager().resolveContentProvider(authority, 0);
        assertNotNull("no provider for " + authority, info);
        Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(info.name), authority);
        Bundle reply = app.getContentResolver().call(Uri.parse("content://" + authority), args.get(2),
                args.size() > 3 ? args.get(3) : null, null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("provider: " + authority + " " + args.get(2) + " -> " + reply);
    }

}
