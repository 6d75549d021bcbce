/*
 * Provides one null check that throws with a readable message and otherwise hands the argument
 * straight back.
 */
package app.threading;

abstract
public class NullChecks {

    public static Object requireNonNull(Object obj, String name) {
        if (obj == null) {
            // For name "listener" the message reads "listener cannot be null".
            throw new NullPointerException(name + " cannot be null");
        }
        // Returned as Object, so callers must cast it back to its real type.
        return obj;
    }
}
