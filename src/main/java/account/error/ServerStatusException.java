/*
 * ServerException subtype with no state of its own, built from a code and description.
 */
package account.error;

public class ServerStatusException extends ServerException {

    public ServerStatusException(int code, String desc) {
        super(code, desc);
    }
}
