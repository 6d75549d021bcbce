/*
 * Mutable key of four strings, compared field by field with null-tolerant equality, for use in
 * hash-based collections.
 */
package app.drariro.util;

import java.util.Objects;

public final class QuadKey {

    public String first;
    public String second;
    public String third;
    public String fourth;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || QuadKey.class != o.getClass())
            return false;
        QuadKey quadKey = (QuadKey) o;
        return Objects.equals(first, quadKey.first) &&
                Objects.equals(second, quadKey.second) &&
                Objects.equals(third, quadKey.third) &&
                Objects.equals(fourth, quadKey.fourth);
    }

    @Override
    public int hashCode() {
        // Changing a field after the key is placed in a hash map changes this hash, and the entry
        // can then no longer be found.
        return Objects.hash(first, second, third, fourth);
    }
}
