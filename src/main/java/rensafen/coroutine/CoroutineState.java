/*
 * Enumerates three coroutine states; allStates returns them in declaration order.
 */
package rensafen.coroutine;

public enum CoroutineState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;

    public static CoroutineState[] allStates() {
        return values();
    }
}
