/*
 * Abstract base for server-reported errors: a numeric code, a description, an optional cause and
 * an optional extra error text shown by toString.
 */
package account.error;

public abstract class ServerException extends Exception {
    public final int serverCode;
    public final String serverDesc;
    public boolean hasStsError = false;
    public String stsErrorMessage;

    public ServerException(int code, String desc) {
        this(code, desc, null);
    }

    public ServerException(int code, String desc, Throwable cause) {
        // desc is stored only in the field, not passed to Exception; the message is therefore null
        // without a cause, or the cause's text with one.
        super(cause);
        serverCode = code;
        serverDesc = desc;
    }

    public void setStsErrorMessage(String stsError) {
        stsErrorMessage = stsError;
        hasStsError = true;
    }

    @Override
    public String toString() {
        // super.toString() adds the class name and any message after the code and description
        // lines.
        return "server code: " + this.serverCode + "; desc: " + this.serverDesc + "\n" +
                (hasStsError ? stsErrorMessage + " sts url request error \n" : "") +
                super.toString();
    }
}
