/*
 * Chain-of-responsibility base for audio focus events: each handler consumes a grant or loss by
 * returning true or hands it to next, and the end of the chain returns false.
 */
package app.audio.focus;

import android.media.AudioFocusInfo;

public abstract class AudioFocusHandler {
    public AudioFocusHandler next;

    /**
     * Recurses to the tail and appends there, then returns this, so a chain of setNext calls on
     * the head builds the list in call order.
     */
    public AudioFocusHandler setNext(AudioFocusHandler nextHandler) {
        if (next == null) {
            next = nextHandler;
        } else {
            next.setNext(nextHandler);
        }

        return this;
    }

    public boolean handleFocusGrant(AudioFocusProxy proxy, AudioFocusInfo afi, int requestResult) {
        if (next != null) {
            return next.handleFocusGrant(proxy, afi, requestResult);
        }

        return false;
    }

    public boolean handleFocusLoss(AudioFocusProxy proxy, AudioFocusInfo afi, boolean wasNotified) {
        if (next != null) {
            return next.handleFocusLoss(proxy, afi, wasNotified);
        }

        return false;
    }
}
