/*
 * Lists the result codes for sending a block, where zero means sent and negatives are errors.
 * toResult wraps a constant's code and message in a CodedException so callers can report it as a
 * failure.
 */
package app.idm.code;

import app.idm.exception.CodedException;

public enum SendBlockCode {
    SEND_BLOCK_SUCCESS(0, "Block Sent"),
    SEND_BLOCK_ERR_GENERAL_ERROR(-1, "SendBlock General Error"),
    SEND_BLOCK_ERR_PARAM_ILLEGAL(-2, "Param error"),
    SEND_BLOCK_ERR_TIMEOUT(-3, "Timeout"),
    SEND_BLOCK_ERR_UNSUPPORTED(-4, "MiConnect not support"),
    SEND_BLOCK_ERR_MEM_EXCEED(-5, "Memory usage exceed"),
    SEND_BLOCK_ERR_UNREACHABLE(-14, "Unreachable"),
    SEND_BLOCK_ERR_NOT_CONNECTED(-15, "Not Connected"),
    SEND_BLOCK_ERR_REMOTE_UNSUPPORTED(-16, "Remote Not Support"),
    SEND_BLOCK_UNKNOWN(-9999, "Unknown sendBlock code");
    public final int code;
    public final String message;

    SendBlockCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Builds a fresh exception on each call; for example SEND_BLOCK_ERR_TIMEOUT gives code -3 with
     * message Timeout.
     */
    public CodedException toResult() {
        return new CodedException(this.code, this.message);
    }
}
