/*
 * Runs one HttpRequest2 and returns its HttpResponse2, or throws IOException.
 */
package net.jalvovia;

import java.io.IOException;

public interface HttpCall {

    HttpResponse2 execute(HttpRequest2 request) throws IOException;

}
