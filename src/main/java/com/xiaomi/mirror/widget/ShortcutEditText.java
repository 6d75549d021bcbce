/*
 * EditText that declines the Ctrl+V key shortcut and leaves every other shortcut to the default
 * EditText handling.
 */
package com.xiaomi.mirror.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class ShortcutEditText extends EditText {

    public ShortcutEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Ctrl+V is not handled as a shortcut here.
    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        // hasModifiers matches only when Ctrl is the sole modifier held, so Ctrl+Shift+V falls
        // through to super.
        if (event.hasModifiers(KeyEvent.META_CTRL_ON) && keyCode == KeyEvent.KEYCODE_V) {
            return false;
        }
        return super.onKeyShortcut(keyCode, event);
    }

}
