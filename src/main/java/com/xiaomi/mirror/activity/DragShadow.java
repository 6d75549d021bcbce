/*
 * Shows the current drag shadow bitmap from the display manager's mirror delegate, and closes at
 * once when no delegate exists.
 */
package com.xiaomi.mirror.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.xiaomi.mirror.R;
import mirror.display.DisplayManagerImpl;

public class DragShadow extends AppCompatActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drag_shadow);

        // With no delegate there is nothing to show, so finish and return end onCreate before the
        // shadow is read.
        if (DisplayManagerImpl.getInstance().getMirrorDelegate() == null) {
            finish();
            return;
        }

        ImageView image = findViewById(R.id.image);

        Bitmap shadow = DisplayManagerImpl.getInstance().getMirrorDelegate().getShadow();
        if (shadow != null) {
            image.setImageDrawable(new BitmapDrawable(getResources(), shadow));
        } else {
            // A null shadow falls back to a stock help icon, so the image is not left empty.
            image.setImageResource(android.R.drawable.ic_menu_help);
        }
    }

}
