// Stand-in for the connection service SDK's request writer (ChannelBundleWriter): fills a request bundle.
package com.xiaomi.continuity.channel;

import android.os.Bundle;

public interface ChannelBundleWriter {
    void write(Bundle bundle, String method);
}
