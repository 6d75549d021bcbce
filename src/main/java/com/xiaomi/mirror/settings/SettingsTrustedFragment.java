/*
 * Lists the trusted devices held by TrustedTerminalManager as rows in the pref_key_trusted_device
 * category, each row with a delete action. updateTrustedView clears the category, adds one row per
 * valid terminal, and shows the "empty" preference only when no row was added. Delete opens a
 * confirmation dialog whose OK button removes that terminal and rebuilds the whole list.
 * updateTrustedView relies on onViewCreated having looked up both preferences first.
 */
package com.xiaomi.mirror.settings;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.TrustedTerminalManager;

import miuix.appcompat.app.AlertDialog;
import miuix.preference.PreferenceFragment;

public class SettingsTrustedFragment extends PreferenceFragment {
    public static final String TAG = "SettingsTrustedFragment";
    /**
     * Set in onViewCreated; updateTrustedView must not run before that.
     */
    public PreferenceCategory mPreferenceCategory;
    public Preference mEmptyPreference;
    /**
     * Dialog shown most recently; kept so that a tap while it is showing opens no second one.
     */
    public AlertDialog mDialog;

    /**
     * Create a new instance of the {@link SettingsTrustedFragment}
     * @return A new instance
     */
    public static SettingsTrustedFragment initialize() {
        return new SettingsTrustedFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_trusted, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPreferenceCategory = (PreferenceCategory)findPreference("pref_key_trusted_device");
        mEmptyPreference = findPreference("empty");
        // Hidden at first; updateTrustedView sets its final visibility.
        mEmptyPreference.setVisible(false);
        updateTrustedView();
    }

    public void updateTrustedView() {
        // Clears every row first, so repeated calls rebuild the list rather than appending to it.
        mPreferenceCategory.removeAll();
        for (TrustedTerminalManager.TrustedTerminal terminal :
                (java.util.List<TrustedTerminalManager.TrustedTerminal>) TrustedTerminalManager.getInstance().getTerminals()) {
            // Invalid terminals get no row and so do not count against the empty check.
            if (!terminal.isValid()) {
                continue;
            }
            SettingsHomeDevicePreference home =
                    new SettingsHomeDevicePreference(getActivity());
            home.setLayoutResource(R.layout.settings_trusted_device_layout);
            home.setBossName(terminal.getName());
            home.setAction(
                    getText(R.string.settings_trusted_delete),
                    v -> {
                        // Ignores further taps while a confirmation is already on screen.
                        if (mDialog != null && mDialog.isShowing()) {
                            return;
                        }
                        mDialog = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Miui)
                                .setTitle(R.string.settings_trusted_delete_dialog_title)
                                .setMessage(R.string.settings_trusted_delete_dialog_msg)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    // The terminal is captured per loop pass, so each row removes
                                    // its own id. The list is then rebuilt, so the row disappears
                                    // and the empty state updates.
                                    TrustedTerminalManager.getInstance().removeTerminal(terminal.getId());
                                    updateTrustedView();
                                })
                                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                                })
                                .create();
                        // The window type is set before show(), while the dialog's window has not
                        // yet been added.
                        mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        mDialog.show();
                    });
            mPreferenceCategory.addPreference(home);
        }
        // Shown when there are no terminals or when every terminal was invalid.
        mEmptyPreference.setVisible(mPreferenceCategory.getPreferenceCount() == 0);
    }
}
