/*
 * Turns a request, which carries a message and handles its response, into a Result.
 */
package app.lyra;

public interface RequestProcessor {
    Result process(Request request);

    interface Request {
        Object message();

        Result handle(Object response);
    }
}
