/*
 * Mutable boolean holder that DistDataManager hands to the helper's setSyncConfig.
 */
package app.distdata;

public class ServiceFlagHolder {
    public boolean flag;

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }


}
