/*
 * Base for a singly linked chain of request handlers, where each subclass answers requests through
 * handleRequest and may point to a next handler.
 */
package app.chain;

import java.io.IOException;

import org.json.JSONException;

import net.jalvovia.HttpResponse2;

public abstract class ChainHandler {
    public ChainHandler next;

    // Adds the handler at the end of the chain.
    public void append(ChainHandler handler) {
        ChainHandler nextHandler = this.next;
        if (nextHandler == null) {
            this.next = handler;
        } else {
            // Recurses down the links, so one call is made per existing handler.
            nextHandler.append(handler);
        }
    }

    public abstract HttpResponse2 handleRequest(int i, String str) throws IOException, JSONException;
}
