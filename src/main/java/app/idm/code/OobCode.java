/*
 * Holds the result codes for creating OOB info. fromCode maps a raw int back to a constant, with
 * OOB_UNKNOWN for anything unlisted, and toResult wraps the constant's code and message in an
 * OobException.
 */
package app.idm.code;

import app.idm.exception.CodedException;
import app.idm.exception.OobException;

public enum OobCode {
    OOB_STAT_CREATE_OOB_SUCCESS(0, "Create Oob Success"),
    OOB_ERR_NOT_SUPPORT(-153, "Create Oob Info not support"),
    OOB_ERR_SDK_TIMEOUT(-9000, "Create Oob Info timeout"),
    OOB_UNKNOWN(-9999, "Unknown response code");

    public final int code;
    public final String message;

    OobCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static OobCode fromCode(int code) {
        for (OobCode it: values()) {
            if (it.code == code) {
                return it;
            }
        }
        return OOB_UNKNOWN;
    }

    /**
     * Builds a new exception on each call.
     */
    public CodedException toResult() {
        return new OobException(this.code, this.message);
    }

}
