/*
 * Builds error codes by moving a small code 1000 further from zero, in the direction of its own
 * sign.
 */
package app.drariro.util;

/**
 * 错误码混入 1000 的偏移，所以下面的数字不能超过 1000。
 */
public abstract class ErrorCodes {
    public static final int CODE_INTERNAL_ERROR;
    public static final int CODE_URI_NOT_FOUND_POLICY;

    static {
        // 其余错误码只校验范围
        offsetCode(1);
        CODE_INTERNAL_ERROR = offsetCode(2);
        offsetCode(-1);
        CODE_URI_NOT_FOUND_POLICY = offsetCode(-2);
        offsetCode(-3);
        offsetCode(-4);
        offsetCode(-5);
        offsetCode(-6);
        offsetCode(-7);
        offsetCode(-8);
        offsetCode(-9);
        offsetCode(-10);
    }

    public static int offsetCode(int code) {
        if (Math.abs(code) >= 1000) {
            throw new IllegalStateException();
        }
        // Examples: 2 gives 1002, -2 gives -1002 and 0 gives 1000. 999 and -999 are the largest
        // values accepted, and a failed check inside the static block makes the class fail to
        // initialize.
        if (code < 0) {
            return (code - 1000);
        } else {
            return code + 1000;
        }
    }
}
