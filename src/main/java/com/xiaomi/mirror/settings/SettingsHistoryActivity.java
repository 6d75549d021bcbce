/*
 * Hosts the connection-history list and a clear-history menu item. onCreate reuses the fragment
 * found by its tag, so the activity does not add a second copy when it is recreated. The fragment
 * drives the menu item's visibility through hideMenu and showMenu. The clear action confirms in a
 * dialog, empties the stored history and has the fragment rebuild its rows.
 */
package com.xiaomi.mirror.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.HistoryTerminalManager;
import com.xiaomi.mirror.utils.DeviceUtils;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;

public class SettingsHistoryActivity extends AppCompatActivity {

    public SettingsHistoryFragment mSettingsHistoryFragment;
    public MenuItem mMenuItem;

    /**
     * The null check is needed because the fragment's updateHistoryView can run before
     * onCreateOptionsMenu has created the item.
     */
    public void hideMenu() {
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
    }

    public void showMenu() {
        if (mMenuItem != null) {
            mMenuItem.setVisible(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_history);
        ActionBar actionBar = getAppCompatActionBar();
        // Only when launched from split settings is the action bar collapsed and made
        // non-resizable.
        if (actionBar != null && DeviceUtils.isStartFromSplitSettings(this, getIntent())) {
            actionBar.setExpandState(0);
            actionBar.setResizable(false);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        mSettingsHistoryFragment =
                (SettingsHistoryFragment) fragmentManager.findFragmentByTag(SettingsHistoryFragment.TAG);
        if (mSettingsHistoryFragment == null) {
            mSettingsHistoryFragment = SettingsHistoryFragment.initialize();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(android.R.id.content, mSettingsHistoryFragment,
                    SettingsHistoryFragment.TAG);
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenuItem = menu.add(Menu.NONE, R.id.settings_history_clear, Menu.NONE, R.string.settings_history_clear);
        mMenuItem.setIcon(R.drawable.ic_settings_history_clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Initial visibility comes from the fragment's last rebuild; later rebuilds switch it
        // through hideMenu and showMenu.
        if (mSettingsHistoryFragment.isEmpty()) {
            mMenuItem.setVisible(false);
        } else {
            mMenuItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings_history_clear) {
            Dialog dialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Miui)
                    .setTitle(R.string.settings_history_clear_dialog_title)
                    .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                        // Clears first, then rebuilds; the rebuild finds no entries, so it adds
                        // the empty placeholder and hides this menu item.
                        HistoryTerminalManager.get().clearConnectHistory();
                        mSettingsHistoryFragment.updateHistoryView();
                    }).setNegativeButton(android.R.string.cancel, (dialog1, which) -> {
                    }).create();
            // Uses the overlay window type, as the handoff dialog does.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
