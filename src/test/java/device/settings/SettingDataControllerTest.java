/*
 * Checks that SettingHelper and SettingDataController share one device store through the settings
 * provider. In the first test a query on the UNLOCK feature stores an unknown device under
 * "share_unlock" and returns DEFAULT. A switch update then reaches a registered listener and a
 * later query. Listener calls and storage finish later, so each check polls through waitFor, which
 * drains the main looper. The second test shows that an installed service package without
 * meta-data makes isSupported false.
 */
package device.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import drariro.setting.SettingDeviceInfo;
import drariro.setting.SettingFeature.FeatureType;
import drariro.setting.SettingFeature.SwitchState;
import drariro.setting.SettingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;


/**
 * The device settings provider client. SettingHelper adds a device under a feature, reads its
 * switch back, and a switch change written through the provider comes back to its listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingDataControllerTest {

    @Test
    public void addsReadsAndSwitchesDeviceThroughProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingHelper helper = new SettingHelper();
        assertTrue(helper.isSupported());
        List<String> switched = new CopyOnWriteArrayList<>();
        // Records each callback as "deviceId=status". The copy-on-write list lets waitFor read it
        // while a callback adds to it.
        helper.registerSwitchListener(FeatureType.UNLOCK, (feature, deviceId, status) -> switched.add(deviceId + "=" + status));

        SettingDeviceInfo phone = new SettingDeviceInfo("phone-1", 1, "Phone");
        // The device is not stored yet, so the answer is DEFAULT. The query itself leads to the
        // store that the next line waits for.
        assertEquals(SwitchState.DEFAULT, helper.queryDeviceSwitch(FeatureType.UNLOCK, phone).getSwitchState());
        waitFor(() -> SettingDataController.getInstance().getDeviceByFeature("share_unlock", "phone-1") != null);
        DeviceInfo2 stored = SettingDataController.getInstance().getDeviceByFeature("share_unlock", "phone-1");
        assertEquals("Phone", stored.getDeviceName());
        assertEquals(1, stored.getDeviceType());

        // The switch goes in as its integer code. ON's code is 1, which is why the listener is
        // expected to hear "phone-1=1".
        helper.updateSwitch(FeatureType.UNLOCK, "phone-1", SwitchState.ON.getCode());
        waitFor(() -> switched.contains("phone-1=1"));
        assertEquals(SwitchState.ON, helper.queryDeviceSwitch(FeatureType.UNLOCK, phone).getSwitchState());
    }

    @Test
    public void servicePackageWithoutMetaDataIsNotSupported() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo service = new PackageInfo();
        service.packageName = "com.drariro.service";
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        // Without this install, isSupported was true in the other test. A service package whose
        // ApplicationInfo has no meta-data turns support off.
        shadowOf(app.getPackageManager()).installPackage(service);
        assertFalse(new SettingHelper().isSupported());
    }

    /**
     * Polls up to 200 times, sleeping 10 ms and idling the main looper each round, so posted work
     * can run. That is about 2 s plus idle time. The final assert fails the test if the condition
     * never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
