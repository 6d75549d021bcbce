/*
 * A FileProvider subclass whose onCreate only returns true.
 */
package com.xiaomi.mirror.sharepc;

import androidx.core.content.FileProvider;

public class CtaProvider extends FileProvider {
    @Override
    public boolean onCreate() {
        return true;
    }
}
