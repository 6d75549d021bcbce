/*
 * Click handler for the action button on the auth input view; a click shows the default auth tips
 * on the window's authView.
 */
package com.xiaomi.mirror.sink;

import android.view.View;

public class ShowAuthClickListener implements View.OnClickListener {
    public final ShowAuthInputRunnable showAuthInputRunnable;

    public ShowAuthClickListener(ShowAuthInputRunnable showAuthInputRunnable) {
        this.showAuthInputRunnable = showAuthInputRunnable;
    }

    @Override
    public void onClick(View view) {
        this.showAuthInputRunnable.authCallback.sinkWindow.authView.showDefaultAuthTips();
    }
}
