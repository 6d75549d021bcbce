// Stand-in host glue: registers the stand-in OS services with the host so that the app's own
// bindService calls reach them, the way Android resolves a service intent, and publishes the stand-in
// system services that the app looks up by name. The host here is Robolectric (its ShadowApplication
// maps an intent to a component and binder, its ShadowServiceManager a name to a binder); on a host
// without it nothing is registered and the app binds as usual.
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import aidl.RecentManagerServiceStandIn;
import app.connection.ipc.MiConnectServiceStandIn;

import com.android.wm.shell.ShellMirrorDelegateStandIn;
import com.drariro.service.SettingsProviderStandIn;
import com.xiaomi.continuity.netbus.DeviceServiceStandIn;
import com.xiaomi.mirror.IShellMirrorDelegate;
import com.xiaomi.trustservice.IMiDeviceStatusService;
import com.xiaomi.trustservice.IMiRemoteAuth;
import com.xiaomi.trustservice.TrustServiceStandIn;

import thermal.ThermalServiceStandIn;

public final class HostServices {
    private static final String TAG = "HostServices";
    private static final String TRUST_PACKAGE = "com.xiaomi.trustservice";

    private HostServices() {
    }

    public static void register(Application app) {
        Object shadow;
        try {
            shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, app);
        } catch (ReflectiveOperationException | LinkageError e) {
            return;
        }
        ComponentName trust = new ComponentName(TRUST_PACKAGE, TrustServiceStandIn.class.getName());
        bind(shadow, new Intent(IMiRemoteAuth.DESCRIPTOR).setPackage(TRUST_PACKAGE), trust,
                TrustServiceStandIn.remoteAuth().asBinder());
        bind(shadow, new Intent(IMiDeviceStatusService.DESCRIPTOR).setPackage(TRUST_PACKAGE), trust,
                TrustServiceStandIn.deviceStatus(app).asBinder());
        bind(shadow, new Intent(TrustServiceStandIn.RemoteAuthJson.DESCRIPTOR).setPackage(TRUST_PACKAGE), trust,
                TrustServiceStandIn.remoteAuthJson());
        ComponentName thermal = new ComponentName(ThermalServiceStandIn.PACKAGE, ThermalServiceStandIn.CLASS);
        bind(shadow, new Intent().setComponent(thermal), thermal, ThermalServiceStandIn.get().asBinder());
        ComponentName idm = new ComponentName(MiConnectServiceStandIn.PACKAGE, MiConnectServiceStandIn.CLASS);
        bind(shadow, new Intent(MiConnectServiceStandIn.CLASS).setComponent(idm), idm, MiConnectServiceStandIn.restart().asBinder());
        bind(shadow, new Intent(RecentManagerServiceStandIn.ACTION).setPackage(RecentManagerServiceStandIn.PACKAGE),
                new ComponentName(RecentManagerServiceStandIn.PACKAGE, RecentManagerServiceStandIn.ACTION),
                RecentManagerServiceStandIn.get().asBinder());
        ComponentName devices = new ComponentName(DeviceServiceStandIn.PACKAGE, DeviceServiceStandIn.CLASS);
        bind(shadow, new Intent().setComponent(devices), devices, new DeviceServiceStandIn(app));
        installSettingsProvider(app);
        addSystemService(ShellMirrorDelegateStandIn.SERVICE, IShellMirrorDelegate.class, new ShellMirrorDelegateStandIn());
    }

    /** Publishes a stand-in system service under its name, where ServiceManager.checkService finds it. */
    private static void addSystemService(String name, Class<? extends IInterface> type, IInterface service) {
        try {
            Class.forName("org.robolectric.shadows.ShadowServiceManager")
                    .getMethod("addBinderService", String.class, Class.class, IInterface.class)
                    .invoke(null, name, type, service);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "cannot publish " + name, e);
        }
    }

    /** The vendor service package, flagged as holding the device settings provider, and the provider. */
    private static void installSettingsProvider(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = SettingsProviderStandIn.PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SettingsProviderStandIn.PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putBoolean("is_support_settingsProvider", true);
        try {
            Object packages = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, app.getPackageManager());
            packages.getClass().getMethod("installPackage", PackageInfo.class).invoke(packages, info);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "cannot install the settings package", e);
        }
        installProvider(app, SettingsProviderStandIn.AUTHORITY, SettingsProviderStandIn.PACKAGE, new SettingsProviderStandIn());
    }

    /** Registers a stand-in content provider of that package with the host under its authority. */
    public static void installProvider(Application app, String authority, String packageName, ContentProvider provider) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = packageName;
        info.exported = true;
        provider.attachInfo(app, info);
        try {
            Class.forName("org.robolectric.shadows.ShadowContentResolver")
                    .getMethod("registerProviderInternal", String.class, ContentProvider.class)
                    .invoke(null, authority, provider);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "cannot install the provider " + authority, e);
        }
    }

    private static void bind(Object shadow, Intent intent, ComponentName component, IBinder binder) {
        try {
            shadow.getClass().getMethod("setComponentNameAndServiceForBindServiceForIntent",
                    Intent.class, ComponentName.class, IBinder.class).invoke(shadow, intent, component, binder);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "cannot register " + intent, e);
        }
    }
}
