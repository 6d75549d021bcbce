/*
 * Wraps an int status from setting calls: SUCCESS is 0, NOT_SUPPORTED is 100 and INVALID_PARAM is
 * 101.
 */
package drariro.setting;

public class SettingCallResult {
    public static int SUCCESS = 0;

    //设备不支持setting
    public static int NOT_SUPPORTED = 100;

    // 无效参数
    public static int INVALID_PARAM = 101;

    public int status;

    public SettingCallResult(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
