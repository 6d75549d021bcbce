/*
 * Immutable pair of two strings, shaped exactly like NamePair.
 */
package sns.auth;

public class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
