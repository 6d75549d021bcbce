// Stand-in for the OS vendor UI library's auto-density opt-in (miuix.autodensity.IDensity).
package miuix.autodensity;

public interface IDensity {
    boolean shouldAdaptAutoDensity();
}
