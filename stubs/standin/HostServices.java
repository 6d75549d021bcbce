// Stand-in host glue: registers the stand-in OS services with the host so that the app's own
// bindService calls reach them, the way Android resolves a service intent. The host here is
// Robolectric (its ShadowApplication maps an intent to a component and binder); on a host without it
// nothing is registered and the app binds as usual.
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import aidl.RecentManagerServiceStandIn;
import app.connection.ipc.MiConnectServiceStandIn;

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
        ComponentName thermal = new ComponentName(ThermalServiceStandIn.PACKAGE, ThermalServiceStandIn.CLASS);
        bind(shadow, new Intent().setComponent(thermal), thermal, ThermalServiceStandIn.get().asBinder());
        ComponentName idm = new ComponentName(MiConnectServiceStandIn.PACKAGE, MiConnectServiceStandIn.CLASS);
        bind(shadow, new Intent(MiConnectServiceStandIn.CLASS).setComponent(idm), idm, MiConnectServiceStandIn.get().asBinder());
        bind(shadow, new Intent(RecentManagerServiceStandIn.ACTION).setPackage(RecentManagerServiceStandIn.PACKAGE),
                new ComponentName(RecentManagerServiceStandIn.PACKAGE, RecentManagerServiceStandIn.ACTION),
                RecentManagerServiceStandIn.get().asBinder());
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
