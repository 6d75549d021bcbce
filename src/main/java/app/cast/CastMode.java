/*
 * Lists the three cast modes that the mode decider can choose between.
 */
package app.cast;

public enum  CastMode {
    Performance,
    Balance,
    Saving
}
