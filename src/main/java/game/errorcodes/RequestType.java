/*
 * Request kinds mapped to the ints 0 to 2. Unlike the other enums, code is not final, so it can be
 * reassigned at run time. allTypes returns a fresh array on each call.
 */
package game.errorcodes;

public enum RequestType {
    REQUEST_UNKNOW(0),
    REQUEST_TRANSFER(1),
    REQUEST_WALK(2);

    public int code;
    RequestType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    public static  RequestType[] allTypes() {
        return new RequestType[]{
                RequestType.REQUEST_UNKNOW,
                RequestType.REQUEST_TRANSFER,
                RequestType.REQUEST_WALK
        };
    }
}
