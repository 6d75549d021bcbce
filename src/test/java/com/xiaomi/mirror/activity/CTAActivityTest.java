/*
 * Starts the consent page with a reason of -1 and checks three things in order: its agreement text
 * carries two link spans, a back key press is consumed without closing the page, and clicking
 * agree finishes it with RESULT_FIRST_USER as the result code.
 */
package com.xiaomi.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.view.KeyEvent;
import android.widget.TextView;

import com.xiaomi.mirror.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Consent: the consent page shows its agreement links, swallows back, and "agree" from a
 * scan start (reason -1) only answers RESULT_FIRST_USER to its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class CTAActivityTest {

    @Test
    public void backIsSwallowedAndAgreeAnswersTheScan() {
        // The class comment calls -1 a scan start, and the result code asserted at the end is the
        // one it ties to that reason.
        Intent intent = new Intent().putExtra("startMirrorReason", -1);
        CTAActivity activity = Robolectric.buildActivity(CTAActivity.class, intent).setup().get();
        CharSequence cta = ((TextView) activity.findViewById(R.id.cta)).getText();
        // The text must be a Spanned for the cast to hold, and exactly two CTAUrlSpan spans must
        // cover its full length.
        assertEquals(2, ((Spanned) cta).getSpans(0, cta.length(), CTAUrlSpan.class).length);

        // A true return means the activity handled the key, and the isFinishing check then shows
        // it did not close.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.agree).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
    }
}
