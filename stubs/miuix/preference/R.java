// Stand-in for the OS vendor UI library's preference resources (miuix.preference.R): its
// SeekBarPreference attributes are androidx preference's, in the same order.
package miuix.preference;

public final class R {
    public static final class styleable {
        public static final int[] SeekBarPreference = androidx.preference.R.styleable.SeekBarPreference;
    }
}
