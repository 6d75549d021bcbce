/*
 * Single-method callback that receives one untyped result object.
 */
package app.drariro.util;

public interface Callback {
    void accept(Object result);
}
