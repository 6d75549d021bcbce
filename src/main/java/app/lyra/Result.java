/*
 * Outcome of a processed request, reduced to one error code.
 */
package app.lyra;

public interface Result {
    int errorCode();
}
