/*
 * Settings screen whose controls read their current values from GlobalConfig when created and
 * write each change straight back to it, with no separate save step. The chunk-size button opens a
 * picker dialog that converts between a byte count and eight power-of-two steps. Each toggle
 * stores its checked state as soon as it flips, and the route-cast toggle also triggers a route
 * manager update.
 */
package com.xiaomi.mirror.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import com.xiaomi.mirror.R;
import mirror.display.DisplayManagerImpl;
import com.xiaomi.mirror.settings.GlobalConfig;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.pickerwidget.widget.NumberPicker;

public class AdvancedSettingsActivity extends AppCompatActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_settings);

        final Button mHttpMaxChunkSizeButton = findViewById(R.id.http_max_chunk_size);
        mHttpMaxChunkSizeButton.setOnClickListener(v -> {
            // Index i of these labels stands for 8192 * 2^i bytes, so the top index 7 is the 1MB
            // entry.
            String[] displayValues = new String[] {
                    "8KB", "16KB", "32KB", "64KB", "128KB", "256KB", "512KB", "1MB"
            };
            NumberPicker picker = new NumberPicker(this);
            picker.setMaxValue(7);
            picker.setDisplayedValues(displayValues);
            int httpMaxChunkSize = GlobalConfig.getHttpMaxChunkSize();
            // Clamp to the labelled range so the computed index lands in 0..7; a stored 4096 shows
            // as 8KB and anything above 1MB shows as 1MB.
            if (httpMaxChunkSize < 8192) {
                httpMaxChunkSize = 8192;
            } else if (httpMaxChunkSize > 1024 * 1024) {
                httpMaxChunkSize = 1024 * 1024;
            }
            // Integer division and then log base 2 turn bytes into an index: 65536 / 8192 = 8 and
            // log2(8) = 3, the 64KB entry; an in-between 100000 gives 12, log2 about 3.58,
            // truncated to 3.
            int value = (int) (Math.log(httpMaxChunkSize / 8192) / Math.log(2));
            picker.setValue(value);
            // Only OK writes back, storing 8192 * 2^index, so a size saved here is one of the
            // eight listed powers of two; Cancel leaves the config as it was.
            new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Miui)
                    .setTitle("SET HTTP MAX CHUNK SIZE")
                    .setView(picker)
                    .setPositiveButton("OK", (dialog, which) -> GlobalConfig.setHttpMaxChunkSize((int) (8192 * Math.pow(2, picker.getValue()))))
                    .setNegativeButton("Cancel", null)
                    .show();
        });

        final ToggleButton mSSLEnabledButton = findViewById(R.id.ssl_enabled);
        mSSLEnabledButton.setChecked(GlobalConfig.isSSLEnabled());
        mSSLEnabledButton.setOnCheckedChangeListener((button, isChecked) -> GlobalConfig.setSSLEnabled(isChecked));

        final ToggleButton mRoutecastButton = findViewById(R.id.routecast_enabled);
        mRoutecastButton.setChecked(GlobalConfig.isRoutecastEnabled());
        mRoutecastButton.setOnCheckedChangeListener((button, isChecked) -> {
            GlobalConfig.setRoutecastEnabled(isChecked);
            // Called after the flag is stored, so the route manager's update runs with the new
            // value already in GlobalConfig.
            DisplayManagerImpl.getInstance().getRouteManager().updateRouteCast(null);
        });

        final ToggleButton mRemoteResolverButton = findViewById(R.id.remote_resolver_enabled);
        mRemoteResolverButton.setChecked(GlobalConfig.isRemoteResolverEnabled());
        mRemoteResolverButton.setOnCheckedChangeListener((button, isChecked) -> GlobalConfig.setRemoteResolverEnabled(isChecked));

        final ToggleButton mHevcButton = findViewById(R.id.hevc_enabled);
        mHevcButton.setChecked(GlobalConfig.isHevcEnabled());
        mHevcButton.setOnCheckedChangeListener((button, isChecked) -> GlobalConfig.setHevcEnabled(isChecked));
    }
}
