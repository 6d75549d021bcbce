package com.xiaomi.trustservice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import authinput.AuthInputType;

/**
 * Job 6: the PIN entry that the sink shows when the remote trust service asks for the phone's
 * password (as ShowAuthInputRunnable shows it): digits fill the PIN, delete takes one back, a full
 * PIN locks the pad while the app's trust service checks it, and cancel closes the panel.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthInputViewTest {

    @Test
    public void pinEntryFillsDeletesLocksAndCancels() {
        ((Mirror) RuntimeEnvironment.getApplication()).init(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuthInputView input = new AuthInputView(activity, null);
        List<String> closed = new ArrayList<>();
        input.showInputView(AuthInputType.NUMERIC, 4, () -> closed.add("closed"));
        View pad = input.findViewById(R.id.numberInputView);
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertEquals(View.GONE, input.findViewById(R.id.gestureDrawingView).getVisibility());

        List<View> keys = new ArrayList<>();
        collect(pad, keys);
        keys.get(0).performClick();
        assertEquals(View.VISIBLE, pad.findViewById(R.id.deleteButton).getVisibility());
        pad.findViewById(R.id.deleteButton).performClick();
        assertEquals(View.VISIBLE, pad.findViewById(R.id.cancelButton).getVisibility());

        for (int i = 0; i < 4; i++) {
            keys.get(i).performClick();
        }
        assertFalse(pad.isEnabled());

        input.showInputView(AuthInputType.NUMERIC, 4, () -> closed.add("closed"));
        assertTrue(pad.isEnabled());
        pad.findViewById(R.id.cancelButton).performClick();
        assertEquals(List.of("closed"), closed);
    }

    private static void collect(View view, List<View> keys) {
        if (view.getId() == R.id.keyCircle) {
            keys.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), keys);
            }
        }
    }
}
