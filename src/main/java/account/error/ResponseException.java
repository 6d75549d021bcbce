/*
 * Abstract exception for a failed response that keeps the numeric response code and an optional
 * extra error text added by toString.
 */
package account.error;

public abstract class ResponseException extends Exception {
    public final int responseCode;
    public boolean hasStsError = false;
    public String stsErrorMessage;

    public ResponseException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    /**
     * Also sets hasStsError, so toString includes the text from then on, even when it is null.
     */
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
