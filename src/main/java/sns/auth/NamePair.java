/*
 * Immutable pair of two strings held in public final fields.
 */
package sns.auth;

public class NamePair {
    public final String first;
    public final String second;

    public NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
