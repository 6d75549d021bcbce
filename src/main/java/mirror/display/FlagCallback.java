/*
 * Single-method callback told with a boolean whenever casting starts or stops.
 */
package mirror.display;

@FunctionalInterface
public interface FlagCallback {
    void onCastingChanged(boolean isCasting);
}
