/*
 * Supplier interface that returns one untyped value on each call.
 */
package app.drariro.util;

public interface ValueProvider {
    Object get();
}
