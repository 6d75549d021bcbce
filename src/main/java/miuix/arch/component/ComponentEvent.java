/*
 * Declares an event contract whose one member returns a non-null event name.
 */
package miuix.arch.component;

import androidx.annotation.NonNull;

public interface ComponentEvent {

    @NonNull
    String getEventName();
}
