// Stand-in for the OS vendor UI library's preference screen (miuix.preference.PreferenceFragment): the
// androidx PreferenceFragmentCompat, which inflates the XML given to setPreferencesFromResource.
package miuix.preference;

public abstract class PreferenceFragment extends androidx.preference.PreferenceFragmentCompat {
}
