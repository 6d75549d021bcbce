/*
 * Reads PEM blocks line by line from a buffered reader. readObject skips ahead to the next BEGIN
 * line and takes the type from it. readObjectOfType then gathers header lines and Base64 body
 * lines up to the matching END line and decodes the body.
 */
package app.pem;

import org.spongycastle.util.encoders.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public abstract class PemReader extends BufferedReader {
   public PemReader(Reader reader) {
      super(reader);
   }

   public final PemObject readObjectOfType(String type) throws IOException {
      String endMarker = "-----END " + type;
      StringBuffer content = new StringBuffer();
      List headers = new ArrayList();

      String line;
      while (true) {
         line = this.readLine();
         if (line == null) {
            break;
         }

         // Any line with a colon counts as a header, split at the first colon with only the value
         // trimmed; this test runs before the end-marker check.
         if (line.indexOf(":") >= 0) {
            int colon = line.indexOf(58);
            headers.add(
               new PemHeader(line.substring(0, colon), line.substring(colon + 1).trim())
            );
         } else {
            if (line.indexOf(endMarker) != -1) {
               break;
            }

            content.append(line.trim());
         }
      }

      // Reaching the end of input before the END line fails rather than returning a partial
      // object.
      if (line == null) {
         throw new IOException(endMarker + " not found");
      } else {
         return new PemObject(type, headers, Base64.decode(content.toString()));
      }
   }

   public PemObject readObject() throws IOException {
      String line;
      do {
         line = this.readLine();
         if (line == null) {
            return null;
         }
      } while(!line.startsWith("-----BEGIN "));

      // The type name after "-----BEGIN " must be non-empty.
      int dash = line.indexOf('-', 11);
      // For "-----BEGIN CERTIFICATE-----" the first dash after index 11 is at 22 and the line
      // length is 27, so the type is "CERTIFICATE"; a malformed BEGIN line returns null without
      // reading further.
      if (dash > 11 && line.endsWith("-----") && line.length() - dash == 5) {
         return this.readObjectOfType(line.substring(11, dash));
      } else {
         return null;
      }
   }
}
