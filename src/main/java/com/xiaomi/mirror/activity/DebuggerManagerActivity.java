/*
 * Debug screen with one toggle per DebugConfig.Type and a footer button for the log level, both
 * reading and writing DebugConfig directly. The adapter builds plain ToggleButtons whose state
 * comes from DebugConfig.get. onResume refreshes them so that changes made elsewhere show when the
 * user returns.
 */
package com.xiaomi.mirror.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.settings.DebugConfig;

import miuix.appcompat.app.AlertDialog;

public class DebuggerManagerActivity extends AppCompatActivity {
    public ListView mListView;
    public BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return DebugConfig.Type.values().length;
        }

        @Override
        public Object getItem(int position) {
            return DebugConfig.Type.values()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are bare ToggleButtons, so a recycled view is cast and reused without a holder.
            ToggleButton button = (ToggleButton) convertView;
            DebugConfig.Type type = DebugConfig.Type.values()[position];
            if (button == null) {
                button = new ToggleButton(parent.getContext());
            }
            button.setTextOn(type.toString() + " ON");
            button.setTextOff(type.toString() + " OFF");
            // The old listener is removed before setChecked. Otherwise restoring the stored state
            // on a recycled button would fire the previous listener while the tag still names the
            // previous type, and that type would be written with the wrong value.
            button.setOnCheckedChangeListener(null);
            button.setChecked(DebugConfig.get(type));
            // The listener reads the type from the tag instead of capturing it, so it follows
            // whichever row the button is currently showing.
            button.setTag(type);
            button.setOnCheckedChangeListener((v, isChecked) -> DebugConfig.set((DebugConfig.Type) v.getTag(), isChecked));
            return button;
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debugger_manager);

        mListView = findViewById(R.id.list);
        mListView.setAdapter(mAdapter);

        final Button mLogLevelButton = new Button(this);
        mLogLevelButton.setText("SET LOG LEVEL");
        // The choice index is the level minus Log.VERBOSE: VERBOSE (2) is 0, WARN (5) is 3 and
        // ERROR (6) is 4; adding VERBOSE back turns the picked index into a level.
        mLogLevelButton.setOnClickListener(v -> new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Miui)
                .setTitle("SET LOG LEVEL")
                .setSingleChoiceItems(new String[] {"VERBOSE", "DEBUG", "INFO", "WARNING", "ERROR"}, DebugConfig.getLogLevel() - Log.VERBOSE, (dialog, which) -> {
                    DebugConfig.setLogLevel(which + Log.VERBOSE);
                    dialog.dismiss();
                })
                .show());
        mListView.addFooterView(mLogLevelButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdapter.notifyDataSetChanged();
    }
}
