/*
 * Checks AuthPopView's hint inside a plain Robolectric activity: the view is built directly with
 * no attribute set, its tips text and action button are looked up by id, and two permission states
 * are applied in turn, so the second check also shows what the first state's hidden button turns
 * into.
 */
package com.xiaomi.mirror.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.mirror.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sink's screen-permission hint (SinkWindow.showPopMessage): "waiting for permission"
 * (1000) shows its text with no button; a refusal (1) offers the button that asks the peer again.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthPopViewTest {

    @Test
    public void waitingShowsTheHintAndARefusalOffersTheRetryButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuthPopView pop = new AuthPopView(activity, null);
        TextView tips = pop.findViewById(R.id.mirror_auth_tips);
        View retry = pop.findViewById(R.id.mirror_auth_action_button);

        pop.updatePermissionState(1000, "pad-1");
        // The expected text formats the resource with an empty argument, not with the device id
        // passed to updatePermissionState.
        assertEquals(activity.getString(2131821443, ""), tips.getText().toString());
        assertEquals(View.GONE, retry.getVisibility());

        pop.updatePermissionState(1, "pad-1");
        assertEquals(View.VISIBLE, retry.getVisibility());
        // After a refusal, the content description must match the shown text exactly.
        assertEquals(tips.getText(), tips.getContentDescription());
    }
}
