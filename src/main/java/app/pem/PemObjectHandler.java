/*
 * Callback that turns a parsed PemObject into a result of any type and may fail with an
 * IOException.
 */
package app.pem;

import java.io.IOException;

public interface PemObjectHandler {
   Object handle(PemObject pemObject) throws IOException;
}
