/*
 * Four access levels, declared from PUBLIC through PROTECTED and INTERNAL to PRIVATE.
 */
package descriptors;

public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;
}
