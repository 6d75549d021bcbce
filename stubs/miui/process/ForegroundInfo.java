// Stand-in for the OS vendor framework's foreground app record (miui.process.ForegroundInfo).
package miui.process;

import android.os.Parcel;
import android.os.Parcelable;

public class ForegroundInfo implements Parcelable {
    public String mForegroundPackageName;
    public int mForegroundUid = -1;
    public int mForegroundPid = -1;
    public int mForegroundDisplayId;
    public String mLastForegroundPackageName;

    public ForegroundInfo() {
    }

    protected ForegroundInfo(Parcel in) {
        mForegroundPackageName = in.readString();
        mForegroundUid = in.readInt();
        mForegroundPid = in.readInt();
        mForegroundDisplayId = in.readInt();
        mLastForegroundPackageName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mForegroundPackageName);
        dest.writeInt(mForegroundUid);
        dest.writeInt(mForegroundPid);
        dest.writeInt(mForegroundDisplayId);
        dest.writeString(mLastForegroundPackageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ForegroundInfo> CREATOR = new Creator<ForegroundInfo>() {
        @Override
        public ForegroundInfo createFromParcel(Parcel in) {
            return new ForegroundInfo(in);
        }

        @Override
        public ForegroundInfo[] newArray(int size) {
            return new ForegroundInfo[size];
        }
    };

    @Override
    public String toString() {
        return "ForegroundInfo{" + mForegroundPackageName + " uid=" + mForegroundUid + " display="
                + mForegroundDisplayId + " last=" + mLastForegroundPackageName + "}";
    }
}
