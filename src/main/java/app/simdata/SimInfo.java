/*
 * Immutable holder of four SIM identifiers that can be turned into an Android Bundle keyed by the
 * field names.
 */
package app.simdata;

import android.os.Bundle;

public class SimInfo {
    public final String iccid;
    public final String imsi;
    public final String mccmnc;
    public final String line1Number;

    public SimInfo(String iccid, String imsi, String mccmnc, String line1Number) {
        this.iccid = iccid;
        this.imsi = imsi;
        this.mccmnc = mccmnc;
        this.line1Number = line1Number;
    }

    /**
     * A new Bundle is built on each call; a null field is stored as a null string under its key.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("iccid", this.iccid);
        bundle.putString("imsi", this.imsi);
        bundle.putString("mccmnc", this.mccmnc);
        bundle.putString("line1Number", this.line1Number);
        return bundle;
    }

    @Override
    public String toString() {
        // The text follows the Bundle's own formatting of these four keys.
        return toBundle().toString();
    }
}
