/*
 * Describes one party to authorization: its context, whether it is remote, its name and its
 * authentication state.
 */
package com.xiaomi.mirror.trust;

import android.content.Context;

public interface AuthPeer {

    Context getContext();

    boolean isRemote();

    String getAuthFromName();

    boolean isAuthenticated();
}
