/*
 * Checked exception holding an error code, its detail text and, optionally, the Request.Result
 * that produced them.
 */
package account.error;

import network.Request;

public class ErrorResultException extends Exception {
    public final Request.Result result;
    public final String errorCode;
    public final String errorDetail;

    public ErrorResultException(String errorCode, String errorDetail) {
        // The two-argument form leaves result null, so readers of result must allow for null.
        this(errorCode, errorDetail, null);
    }

    public ErrorResultException(String errorCode, String errorDetail, Request.Result result) {
        // No message is given to Exception, so getMessage() is null and the text lives only in
        // errorDetail.
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
        this.result = result;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
