/*
 * Names a lockable resource by one immutable type string and parcels just that string, so a
 * rebuilt Resource carries the same type.
 */
package com.xiaomi.resource.lock.common;

import android.os.Parcel;
import android.os.Parcelable;

public class Resource implements Parcelable {
	/**
	 * the name of resource
	 */
	public final String type;

	/**
	 * constructor
	 * @param type the name of the resource
	 */
	public Resource(String type) {
		this.type = type;
	}
	
	public Resource(Parcel in){
		// Reads the one string that writeToParcel writes; a null type round-trips as null.
		type = in.readString();
    }
	
	public int describeContents() {
		return 0;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "Resource{type='" + type + "'}";
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
	}
	
	public static final Creator<Resource> CREATOR = new Creator<Resource>() {
        @Override
        public Resource createFromParcel(Parcel in) {
            return new Resource(in);
        }

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };
}
