/*
 * Wraps an integer result: zero or any negative code counts as success, and 2 counts as busy.
 */
package idm;

public class ResultCode
{
    private final int code;

    public ResultCode(int code)
    {
        this.code = code;
    }

    public boolean isSuccess()
    {
        return code <= 0;
    }

    public boolean isBusy()
    {
        return code == 2;
    }
}
