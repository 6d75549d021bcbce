/*
 * Holds one decoded PEM block: its type, its headers and its raw content bytes.
 */
package app.pem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PemObject {
   public static final List EMPTY_HEADERS = Collections.unmodifiableList(new ArrayList());
   public String type;
   public List headers;
   public byte[] content;

   public PemObject(String type, List headers, byte[] content) {
      this.type = type;
      // The stored list is an unmodifiable view, so later changes made through the caller's list
      // still show; the content array is kept and returned as given.
      this.headers = Collections.unmodifiableList(headers);
      this.content = content;
   }

   public byte[] getContent() {
      return this.content;
   }

   public List getHeaders() {
      return this.headers;
   }

   public String getType() {
      return this.type;
   }
}
