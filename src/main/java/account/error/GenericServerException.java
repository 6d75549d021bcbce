/*
 * ServerException with no state of its own, built from a code and description.
 */
package account.error;

public class GenericServerException extends ServerException {

    public GenericServerException(int code, String desc) {
        super(code, desc);
    }

}
