/*
 * Checks with Robolectric that the debugger manager screen drives the shared DebugConfig state.
 * Its adapter must hold one row per DebugConfig.Type, and clicking the MESSAGE toggle must turn
 * that type on. Picking the first choice in the log-level dialog must set the level and close the
 * dialog. findList walks the dialog's view tree to reach that choice list.
 */
package com.xiaomi.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.xiaomi.mirror.settings.DebugConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Debug screens: the debugger manager lists one toggle per debug type, a toggle switches
 * its type, and "SET LOG LEVEL" sets the level picked in its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DebuggerManagerActivityTest {

    @Test
    public void togglesAndLogLevelChangeDebugConfig() {
        // DebugConfig is static state that can carry values over from earlier tests, so it is
        // reset before the activity reads it; otherwise the unchecked assertion below could fail.
        DebugConfig.reset();
        DebuggerManagerActivity activity = Robolectric.buildActivity(DebuggerManagerActivity.class).setup().get();
        ListView list = activity.mListView;
        assertEquals(DebugConfig.Type.values().length, activity.mAdapter.getCount());

        // Rows follow the enum order, so the MESSAGE row sits at MESSAGE.ordinal(); a null
        // convertView asks for a new row view rather than a recycled one.
        ToggleButton message = (ToggleButton) activity.mAdapter.getView(
                DebugConfig.Type.MESSAGE.ordinal(), null, list);
        assertEquals(false, message.isChecked());
        message.performClick();
        assertEquals(true, DebugConfig.get(DebugConfig.Type.MESSAGE));

        // The log-level button is taken from the last position of the ListView's own adapter, not
        // from mAdapter.
        Button logLevel = (Button) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        logLevel.performClick();
        // Runs what the click posted to the main looper, so the dialog is shown before
        // getLatestDialog fetches it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = findList(dialog.getWindow().getDecorView());
        choices.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, DebugConfig.getLogLevel());
        assertNotEquals(true, dialog.isShowing());
    }

    /**
     * Depth-first search in child order: it returns the view itself if it is a ListView, or else
     * the first ListView among its descendants, or null when there is none, in which case the
     * caller's performItemClick throws NullPointerException.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
