/*
 * Single-method callback, binderDied, taking no arguments and returning nothing.
 */
package connect.service;

public interface BinderDeathListener {
    void binderDied();
}
