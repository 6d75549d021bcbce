/*
 * Runs as a Robolectric test but is driven by JVM system properties: "prop." keys become Android
 * system properties, the manifest's Application is created lazily afterwards, an optional
 * "account" adds an account and sends the login-changed broadcast, and each step of "start" goes
 * to the activity, service, broadcast, provider or query helper, which prints what it got. After
 * each phase runServices drains the starts Robolectric recorded and creates and starts this app's
 * services; the started, bindsSeen and providers fields keep that state across the steps of one
 * run.
 */
package com.xiaomi.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start: sets the system properties given as "prop.NAME", then Robolectric creates the Application
 * that the manifest names and runs its onCreate; with "account" the device signs in to that vendor
 * account; then this runs each step of the system property "start" (steps separated by " ; ") and prints
 * what came back. After the onCreate and after each step it does the host's part for the services that
 * the app started or bound (see runServices).
 * <pre>
 *   activity [class] [-d URI] [key[:type]=value ...]   (default: the launcher activity)
 *   service class [action]
 *   broadcast class action [key[:type]=value ...]
 *   provider authority method [arg] [key[:type]=value ...]
 *   query authority [path]
 * </pre>
 * A type is int, long or boolean (else the value is a string). Without any property it starts the
 * launcher activity, and fails when the start breaks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {
    /**
     * Services this harness created itself, by component, so a later start of the same component
     * reuses the instance instead of creating another.
     */
    private final Map<ComponentName, Service> started = new HashMap<>();
    /**
     * Connections already matched to a recorded entry; runServices uses them to tell a bind's
     * entry from a real start.
     */
    private final Set<ServiceConnection> bindsSeen = new HashSet<>();
    /**
     * Authorities whose provider has already been set up in this run.
     */
    private final Set<String> providers = new HashSet<>();

    @Test
    public void start() throws Exception {
        for (String key : System.getProperties().stringPropertyNames()) {
            // substring(5) drops "prop.", so -Dprop.ro.miui.build.region=cn sets
            // ro.miui.build.region to cn.
            if (key.startsWith("prop.")) SystemProperties.set(key.substring(5), System.getProperty(key));
        }
        // Android creates the app's own services that are bound; Robolectric does it with this flag
        System.setProperty("robolectric.bindRealServices", "true");
        // The flag is cleared in finally so it does not carry over to later tests in the same JVM,
        // even when a step throws.
        try {
            // With LazyApplication ON, the Application is created here, after the system
            // properties above, so its onCreate sees them.
            Application app = RuntimeEnvironment.getApplication();
            String appClass = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).className;
            System.out.println("application: " + app.getClass().getName());
            // className is null when the manifest names no Application class; the check is then
            // skipped.
            if (appClass != null) {
                assertEquals(appClass, app.getClass().getName());
            }
            assertEquals("Mirror", app.getString(R.string.app_name));
            // Runs the services that onCreate started or bound before any step.
            runServices(app);
            String name = System.getProperty("account");
            if (name != null) {
                // the system's broadcast when a vendor account was added to the device
                Account account = new Account(name, "com.xiaomi");
                // The account is in AccountManager before the broadcast announcing it is sent.
                AccountManager.get(app).addAccountExplicitly(account, null, null);
                app.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED")
                        .putExtra("extra_update_type", 2).putExtra("extra_account", account));
                runServices(app);
                // The suffix tells whether MainService exists once the broadcast and the services
                // it led to have run.
                System.out.println("account: " + name + (Mirror.getMainService() != null ? " (app initialized)" : ""));
            }
            // Steps split only on a semicolon with whitespace on both sides, so "a;b" stays one
            // step; "activity ; service x.S" gives two. Without "start" the one step is
            // "activity".
            for (String step : System.getProperty("start", "activity").trim().split("\\s+;\\s+")) {
                // Tokens split on whitespace, so no value can contain a space.
                List<String> args = Arrays.asList(step.split("\\s+"));
                switch (args.get(0)) {
                    case "activity": startActivity(app, args); break;
                    case "service": startService(app, args); break;
                    case "broadcast": sendBroadcast(app, args); break;
                    case "provider": callProvider(app, args); break;
                    case "query": queryProvider(app, args); break;
                    // An unknown kind throws, failing the test and skipping the remaining steps.
                    default: throw new IllegalArgumentException("unknown kind: " + args.get(0));
                }
                runServices(app);
            }
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host's part, which Robolectric only records: each service of the app that was started is
     * created (unless a bind created it) and gets its start. Robolectric records a bind among the
     * starts too, so an entry of a bound service counts as a start only once its binds are counted.
     */
    @SuppressWarnings("unchecked")
    private void runServices(Application app) throws Exception {
        // Idling first lets starts posted to the looper be recorded before draining.
        idle();
        // Reads Robolectric's private record of real bound services by reflection: component to a
        // record holding its connections and its service. The field names must match the
        // Robolectric internals in use.
        Map<ComponentName, Object> bound = ReflectionHelpers.getField(ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
        // Each recorded start is taken once and the looper idles after each, so starts that an
        // onStartCommand queues join this same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            ComponentName name = intent.getComponent();
            // Intents without a component or for another package are skipped.
            if (name == null || !name.getPackageName().equals(app.getPackageName())) continue;
            Object record = bound.get(name);
            if (record != null) {
                Set<ServiceConnection> connections = ReflectionHelpers.getField(record, "connections");
                // bindsSeen::add is true for a connection not yet seen, so that entry is taken as
                // the bind and skipped. Example: one component with connection C and two entries;
                // the first adds C and is skipped, the second finds C seen and gets
                // onStartCommand.
                if (connections.stream().anyMatch(bindsSeen::add)) continue;
            }
            // A bound service uses the instance its bind created; otherwise the one this harness
            // created earlier, if any.
            Service service = record != null ? ReflectionHelpers.getField(record, "service") : started.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<Service>) Class.forName(name.getClassName()), intent)
                        .create().get();
                started.put(name, service);
            }
            // Every start passes flags 0 and startId 1.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Parses key[:type]=value tokens from index from; tokens without '=' or starting with '=' are
     * skipped, and a from past the end gives an empty Bundle. Example: "count:int=3" puts int 3
     * under "count", "name=x" a string.
     */
    private static Bundle extras(List<String> args, int from) {
        Bundle extras = new Bundle();
        for (String kv : args.subList(Math.min(from, args.size()), args.size())) {
            int eq = kv.indexOf('=');
            if (eq <= 0) continue;
            // The limit 2 makes only the first colon split; "a:b:c=1" has type "b:c", which falls
            // to the string case under key "a".
            String[] key = kv.substring(0, eq).split(":", 2);
            String value = kv.substring(eq + 1);
            switch (key.length > 1 ? key[1] : "string") {
                // A value that does not parse throws NumberFormatException and ends the run.
                case "int": extras.putInt(key[0], Integer.parseInt(value)); break;
                case "long": extras.putLong(key[0], Long.parseLong(value)); break;
                case "boolean": extras.putBoolean(key[0], Boolean.parseBoolean(value)); break;
                default: extras.putString(key[0], value);
            }
        }
        return extras;
    }

    @SuppressWarnings("unchecked")
    private static void startActivity(Application app, List<String> args) throws Exception {
        // Copied because the subList of Arrays.asList cannot have elements removed.
        List<String> rest = new ArrayList<>(args.subList(1, args.size()));
        int d = rest.indexOf("-d");
        // remove(d + 1) comes before remove(d) so that d still points at "-d"; a "-d" with nothing
        // after it throws IndexOutOfBoundsException.
        Uri data = d >= 0 ? Uri.parse(rest.remove(d + 1)) : null;
        if (d >= 0) rest.remove(d);
        // The first remaining token is the class only when it has no '='; otherwise the launcher
        // activity is used.
        String name = !rest.isEmpty() && !rest.get(0).contains("=") ? rest.get(0) : null;
        if (name == null) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) {
                System.out.println("no launcher activity in the manifest yet");
                return;
            }
            // With several launcher matches, the first one is used.
            name = found.get(0).activityInfo.name;
        }
        Intent intent = new Intent().setComponent(new ComponentName(app, name)).setData(data)
                .putExtras(extras(rest, 0));
        // setup takes the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent)
                .setup().get();
        idle();
        System.out.println("activity: " + name + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        printViews(root, "  ");
        try {
            File dir = new File("target/start");
            dir.mkdirs();
            // Math.max(1, …) because createBitmap rejects a zero width or height, as a window that
            // was never laid out has.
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
        // Hidden or gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for an id with no resource entry; the numeric id is
                // printed then.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                line.append(" #").append(view.getId());
            }
        }
        // Only non-empty text is shown, in quotes after the class and id.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printViews(group.getChildAt(i), indent + "  ");
        }
    }

    /** Starts and binds the service as a client would; the host's part creates it and hands the binder. */
    private static void startService(Application app, List<String> args) {
        Intent intent = new Intent().setClassName(app, args.get(1));
        if (args.size() > 2) intent.setAction(args.get(2));
        // Both a start and a bind are made, and Robolectric records an entry for each; runServices
        // then creates the service once and runs onStartCommand.
        app.startService(intent);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                System.out.println("service: " + args.get(1) + " started; binder: " + binder);
            }

            @Override
            public void onNullBinding(ComponentName name) {
                // A null binding is printed as well, with binder null.
                onServiceConnected(name, null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private static void sendBroadcast(Application app, List<String> args) throws Exception {
        // The receiver is made with its no-arg constructor and called directly, so no intent
        // filter is consulted; the component set on the intent only names it.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(args.get(1)).getDeclaredConstructor()
                .newInstance();
        Intent intent = new Intent(args.get(2)).setComponent(new ComponentName(app, args.get(1)))
                .putExtras(extras(args, 3));
        // onReceive runs synchronously here; idle then runs what it posted.
        receiver.onReceive(app, intent);
        idle();
        System.out.println("broadcast: " + intent.getAction() + " delivered to " + args.get(1));
    }

    /** The provider of that authority, created once a run as Android creates it once a process. */
    @SuppressWarnings("unchecked")
    private Uri provider(Application app, String authority) throws Exception {
        // The authority must resolve to a manifest provider, else the step fails.
        ProviderInfo info = app.getPackageManager().resolveContentProvider(authority, 0);
        assertNotNull("no provider for " + authority, info);
        // add is true only the first time an authority is seen, so setupContentProvider runs once
        // per authority per run.
        if (providers.add(authority)) {
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(info.name), authority);
        }
        return Uri.parse("content://" + authority);
    }

    private void callProvider(Application app, List<String> args) throws Exception {
        // The fourth token is the call's arg unless it contains '='; extras(args, 3) skips such a
        // token anyway since it has no '='.
        String arg = args.size() > 3 && !args.get(3).contains("=") ? args.get(3) : null;
        Bundle reply = app.getContentResolver().call(provider(app, args.get(1)), args.get(2), arg,
                extras(args, 3));
        idle();
        System.out.println("provider: " + args.get(1) + " " + args.get(2) + " -> " + reply);
    }

    private void queryProvider(Application app, List<String> args) throws Exception {
        Uri uri = provider(app, args.get(1));
        if (args.size() > 2) uri = Uri.withAppendedPath(uri, args.get(2));
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            System.out.println("query: " + uri + " -> " + (cursor == null ? "null" : cursor.getCount() + " rows"));
            while (cursor != null && cursor.moveToNext()) {
                StringBuilder row = new StringBuilder(" ");
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Null columns are left out; each other value is printed through getString.
                    if (!cursor.isNull(i)) row.append(' ').append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
                }
                System.out.println(row);
            }
        }
        // Idles after the cursor is closed so work the query posted has run before the next step.
        idle();
    }
}
