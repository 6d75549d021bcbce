/*
 * IOException wrapper that keeps the wrapped exception as its cause and carries the same optional
 * extra error text as ResponseException.
 */
package account.error;

import java.io.IOException;

public class ResponseIoException extends IOException {
    /**
     * Fixed at -1 because this wrapper has no real response code; toString always prints -1.
     */
    public final int responseCode = -1;
    public boolean hasStsError = false;
    public String stsErrorMessage;

    public ResponseIoException(IOException e) {
        super(e);
    }

    public void setStsErrorMessage(String stsError) {
        stsErrorMessage = stsError;
        hasStsError = true;
    }

    @Override
    public String toString() {
        return "response code: " + this.responseCode + "\n" +
                (hasStsError ? stsErrorMessage + " sts url request error \n" : "") +
                super.toString();
    }
}
