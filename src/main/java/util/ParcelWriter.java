/*
 * Callback that writes one payload into a parcel, given the write flags.
 */
package util;

import android.os.Parcel;

public interface ParcelWriter {
    void write(Parcel parcel, int i);
}
