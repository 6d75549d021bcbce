/*
 * Holds the current peer, its action message and an authorized flag, which callers read back
 * through the getters.
 */
package com.xiaomi.mirror.trust;

import com.xiaomi.mirror.message.TrustMessage;

public class AuthSession {

    public AuthPeer peer;

    public TrustMessage.AuthActionMessage actionMessage;

    public boolean authorized;

    public TrustMessage.AuthActionMessage getActionMessage() {
        return actionMessage;
    }

    public AuthPeer getPeer() {
        return peer;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void clear() {
        this.peer = null;
        this.actionMessage = null;
        this.authorized = false;
    }

    /**
     * Drops only the flag; the peer and message stay readable.
     */
    public void clearAuthorized() {
        this.authorized = false;
    }

    /**
     * Leaves authorized untouched, so an earlier true value carries over unless clear or
     * clearAuthorized ran first.
     */
    public void setSession(AuthPeer peer, TrustMessage.AuthActionMessage actionMessage) {
        this.peer = peer;
        this.actionMessage = actionMessage;
    }

    public void setAuthorizedSession(AuthPeer peer, TrustMessage.AuthActionMessage actionMessage) {
        this.peer = peer;
        this.actionMessage = actionMessage;
        this.authorized = true;
    }
}
