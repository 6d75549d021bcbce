/*
 * ServerException whose code is always 70008; only the description varies.
 */
package account.error;

public class ServerCodeException extends ServerException {

    public ServerCodeException(String serverDesc) {
        super(70008, serverDesc);
    }
}
