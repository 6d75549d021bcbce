/*
 * Link span that keeps URLSpan's click handling but draws the link in the mirror button color
 * without an underline.
 */
package com.xiaomi.mirror.activity;

import android.text.TextPaint;
import android.text.style.URLSpan;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;

public class CTAUrlSpan extends URLSpan {
    public CTAUrlSpan(String link) {
        super(link);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(Mirror.getContext().getColor(R.color.mirror_button_color));
        ds.setUnderlineText(false);
    }
}
