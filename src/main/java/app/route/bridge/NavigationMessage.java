/*
 * Decodes a navigation reply carried in a Bundle into typed fields. fromBundle reads fixed keys
 * and passes them to the constructor. The constructor maps the raw transfer-type and error-code
 * ints onto SearchAction and ErrorCode values through the two lookup methods.
 */
package app.route.bridge;

import android.os.Bundle;

import game.errorcodes.ErrorCode;
import game.errorcodes.SearchAction;

public class NavigationMessage {
    public SearchAction transferType;
    public String messageJson;
    public ErrorCode errorCode;
    public int requestId;
    public String dataUKey;

    /**
     * Compares against each known constant's code in turn. A value that matches none of the four
     * falls back to ERROR_CODE_OTHER rather than failing.
     */
    public static ErrorCode toErrorCode(int code) {
        if (code == ErrorCode.ERROR_CODE_SUCCESS.getCode()) {
            return ErrorCode.ERROR_CODE_SUCCESS;
        }
        if (code == ErrorCode.ERROR_CODE_UNSUPPORTED_SCENE.getCode()) {
            return ErrorCode.ERROR_CODE_UNSUPPORTED_SCENE;
        }
        if (code == ErrorCode.ERROR_CODE_ROUTE_ERROR.getCode()) {
            return ErrorCode.ERROR_CODE_ROUTE_ERROR;
        }
        if (code == ErrorCode.ERROR_CODE_DATA_UPLOAD.getCode()) {
            return ErrorCode.ERROR_CODE_DATA_UPLOAD;
        }
        return ErrorCode.ERROR_CODE_OTHER;
    }

    /**
     * Same pattern: a code that matches none of the three actions becomes UNNKOW.
     */
    public static SearchAction toTransferType(int code) {
        if (code == SearchAction.SEARCH_ROUTE.getCode()) {
            return SearchAction.SEARCH_ROUTE;
        }
        if (code == SearchAction.SEARCH_POI.getCode()) {
            return SearchAction.SEARCH_POI;
        }
        if (code == SearchAction.START_NAVI.getCode()) {
            return SearchAction.START_NAVI;
        }
        return SearchAction.UNNKOW;
    }

    /**
     * The argument order (requestId, transferType, dataUKey, messageJson, errorCode) differs from
     * the field order; fromBundle passes them in this order.
     */
    public NavigationMessage(int requestId,int transferType, String dataUKey,String messageJson, int errorCode) {
        this.transferType = toTransferType(transferType);
        this.requestId = requestId;
        this.messageJson = messageJson;
        this.dataUKey = dataUKey;
        this.errorCode = toErrorCode(errorCode);
    }

    public static NavigationMessage fromBundle(Bundle bundle) {
        // A missing int key reads as 0 and a missing string as null, so an absent "mErrorCode" is
        // mapped just like code 0.
        int type = bundle.getInt("mTransferType");
        String msg = bundle.getString("mMessageJSonStr");
        int reqId = bundle.getInt("mRequestId");
        String key = bundle.getString("mDataUKey");
        int ec = bundle.getInt("mErrorCode");
        return new NavigationMessage(reqId, type, key, msg,ec);
    }

    public String getDataUKey() {
        return dataUKey;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessageJson() {
        return messageJson;
    }

    public SearchAction getTransferType() {
        return transferType;
    }
}
