/*
 * Result codes, each carrying a fixed int from 1 to 5 that is read through code or getCode.
 * allCodes builds a new array in declaration order on every call, so a caller can change it
 * without affecting others.
 */
package game.errorcodes;

public enum ErrorCode {
    ERROR_CODE_SUCCESS(1),
    ERROR_CODE_UNSUPPORTED_SCENE(2),
    ERROR_CODE_ROUTE_ERROR(3),
    ERROR_CODE_DATA_UPLOAD(4),
    ERROR_CODE_OTHER(5);

    public final int code;
    ErrorCode(int codeValue) {
        this.code = codeValue;
    }

    public final int getCode() {
        return this.code;
    }

    public static ErrorCode[] allCodes() {
        return  new ErrorCode[]{
                ErrorCode.ERROR_CODE_SUCCESS,
                ErrorCode.ERROR_CODE_UNSUPPORTED_SCENE,
                ErrorCode.ERROR_CODE_ROUTE_ERROR,
                ErrorCode.ERROR_CODE_DATA_UPLOAD,
                ErrorCode.ERROR_CODE_OTHER
        };
    }
}
