/*
 * Callback contract that hands a single int value to whoever implements it.
 */
package app.share;

public interface IntCallback {
    void accept(int value);
}
