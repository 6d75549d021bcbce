package mirror.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.PeerFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Thermal and power-keeper state: the state manager, as the app creates it, registers for
 * the power keeper's casting broadcast; state 1 marks casting and tells its listeners, state 0
 * ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayThermalStateTest {

    @Test
    public void castingBroadcastSetsAndClearsCastingState() throws Exception {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        // Mirror.onCreate asked for MainService; it is created as the system would.
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        ThermalStateManager manager = new ThermalStateManager();
        List<Boolean> heard = new ArrayList<>();
        manager.addListener(new ThermalStateManager.ThermalListener() {
            @Override
            public void onTemperatureChanged(int temperature) {
            }

            @Override
            public void onThermalStateChanged(String state) {
            }

            @Override
            public void onCastingChanged(boolean inCasting) {
                heard.add(inCasting);
            }
        });

        // Its binding to the thermal service asks the service's casting state on a pooled task: that
        // answer comes before the broadcasts, as on a device.
        shadowOf(Looper.getMainLooper()).idle();
        PeerFixture.settle();

        Intent casting = new Intent("com.miui.powerKeeper.THERMAL_CASTING_STATE_CHANGED").putExtra("state", 1);
        app.sendBroadcast(casting);
        app.sendBroadcast(casting);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isInCasting());

        app.sendBroadcast(new Intent("com.miui.powerKeeper.THERMAL_CASTING_STATE_CHANGED").putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isInCasting());
        assertEquals(Boolean.TRUE, heard.get(0));
        assertEquals(Boolean.FALSE, heard.get(heard.size() - 1));
    }
}
