package util;

import android.os.Parcel;

public abstract class ParcelLengthPrefix {
    // Writes a placeholder length, lets the writer fill the payload, then patches in the payload size.
    public static void writeWithLength(Parcel parcel, int flags, ParcelWriter writer) {
        int lengthPrefixIndex = parcel.dataPosition();
        parcel.writeInt(0);
        int beginPosition = parcel.dataPosition();
        writer.write(parcel, flags);
        int endPosition = parcel.dataPosition();
        parcel.setDataPosition(lengthPrefixIndex);
        parcel.writeInt(endPosition - beginPosition);
        parcel.setDataPosition(endPosition);
    }
}
