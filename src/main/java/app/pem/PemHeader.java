/*
 * Holds one name and value pair from a PEM block header, with equality and hashing that accept
 * null in either field.
 */
package app.pem;

public class PemHeader {
   public String name;
   public String value;

   public PemHeader(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public final int hashNullSafe(String text) {
      return text == null ? 1 : text.hashCode();
   }

   public String getName() {
      return this.name;
   }

   public String getValue() {
      return this.value;
   }

   /**
    * Two nulls count as equal; a null and a non-null never do.
    */
   public final boolean equalsNullSafe(String first, String second) {
      return first == second ? true : first != null && second != null && first.equals(second);
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof PemHeader)) {
         return false;
      } else {
         PemHeader header = (PemHeader)other;
         return header == this
            ? true
            : this.equalsNullSafe(this.name, header.name) && this.equalsNullSafe(this.value, header.value);
      }
   }

   @Override
   public int hashCode() {
      // A null field hashes as 1, so a header with both fields null hashes to 1 + 31 * 1 = 32, and
      // headers that are equal always hash alike.
      return this.hashNullSafe(this.name) + 31 * this.hashNullSafe(this.value);
   }
}
