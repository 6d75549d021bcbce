/*
 * Abstract base for the group-info types, adding a settable integer code to MirrorCallbackExt.
 */
package idm;

import com.xiaomi.mirror.MirrorCallbackExt;

public abstract class IdmInfoBase implements MirrorCallbackExt {

    public int code;



    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

}
