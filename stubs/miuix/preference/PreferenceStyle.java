// Stand-in for the OS vendor UI library's preference styling hooks (miuix.preference.PreferenceStyle).
package miuix.preference;

public interface PreferenceStyle {
    boolean enabledCardStyle();

    boolean isTouchAnimationEnable();
}
