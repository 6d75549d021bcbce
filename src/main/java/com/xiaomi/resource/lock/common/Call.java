/*
 * Carries one resource-lock request (who asks, for which resource, under which grab and yield rule
 * lists, with what timeout, on which device, plus an extra bundle) and moves it between processes
 * as a Parcelable. The public constructor stamps the creation time, and the Parcel constructor
 * must read fields in writeToParcel's order. requireTimestamp, listener, hasResolvedConflict and
 * noDecision never enter the parcel, so a copy rebuilt from a Parcel has a zero timestamp, a null
 * listener and both flags false.
 */
package com.xiaomi.resource.lock.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.resource.lock.ResourceLockCallback;

import java.util.List;

/**
 * the call context of resource lock
 */
public class Call implements Parcelable {
	/**
	 * the business identifier for this call
	 */
	public String bizId;
	
	public String packageName;
	/**
	 * to whom this call targeted
	 */
    public String serviceName;
    /**
     * the source of this call
     */
    public int source;
    /**
     * requested resource. 
     */
    public Resource requiredResource;
    
    /**
     * our rules for grabbing conflict
     */
    public List grabConflictPolicyRules;
    /**
     * our rules for yeilding conflict
     */
    public List yieldConflictPolicyRules;
    
    /**
     * Like the other five rule lists, this is written with writeStringList and read back as an
     * ArrayList of String, so its elements must be Strings and a null list comes back null.
     */
    public List grabAllConflictPolicyRules;
    
    public List grabNoneConflictPolicyRules;
    
    public List yieldAllConflictPolicyRules;
    
    public List yieldNoneConflictPolicyRules;
    /**
     * how long will this call live
     */
    public long requestTimeout;
    
    /**
     * when this call was required, in timestamp. usually System.currentTimeMillis()
     */
    public long requireTimestamp;
    
    /**
     * the target device which will handle this service call
     */
    public String remoteDeviceId;
    
    /**
     * Read back with this class's class loader so that parcelables stored inside it can be
     * resolved.
     */
    public Bundle profileBundle;
    
    public ResourceLockCallback listener;
    
    /**
     * No constructor sets this; it stays false until assigned directly.
     */
    public boolean hasResolvedConflict;
    
    public boolean noDecision;
    
    /**
     * Keeps the given lists and bundle by reference, so later changes the caller makes to them
     * show through this call.
     */
    public Call(String bizId, String packageName, String serviceName, int source, Resource requiredResource, 
    		List grabConflictPolicyRules, List yieldConflictPolicyRules, 
    		List grabAllConflictPolicyRules, List grabNoneConflictPolicyRules,
    		List yieldAllConflictPolicyRules, List yieldNoneConflictPolicyRules,
    		long requestTimeout, String remoteDeviceId, Bundle profileBundle) {
    	this.bizId = bizId;
    	this.packageName = packageName;
        this.serviceName = serviceName;
        this.source = source;
        this.requiredResource = requiredResource;
        this.grabConflictPolicyRules = grabConflictPolicyRules;
        this.yieldConflictPolicyRules = yieldConflictPolicyRules;
        this.grabAllConflictPolicyRules = grabAllConflictPolicyRules;
        this.grabNoneConflictPolicyRules = grabNoneConflictPolicyRules;
        this.yieldAllConflictPolicyRules = yieldAllConflictPolicyRules;
        this.yieldNoneConflictPolicyRules = yieldNoneConflictPolicyRules;
        this.requestTimeout = requestTimeout;
        this.remoteDeviceId = remoteDeviceId;
        this.profileBundle = profileBundle;
        // Wall-clock time, so it moves if the system clock is changed.
        this.requireTimestamp = System.currentTimeMillis();
    }
    
    /**
     * Reads in exactly writeToParcel's order: three strings, an int, the Resource, six string
     * lists, a long, a string and a bundle; any mismatch shifts every later read.
     */
    public Call(Parcel in) {
		bizId = in.readString();
		packageName = in.readString();
    	serviceName = in.readString();
    	source = in.readInt();
    	// Resource's class loader lets readParcelable find Resource.CREATOR.
    	requiredResource = in.readParcelable(Resource.class.getClassLoader());
    	grabConflictPolicyRules = in.createStringArrayList();
    	yieldConflictPolicyRules = in.createStringArrayList();
    	grabAllConflictPolicyRules = in.createStringArrayList();
    	grabNoneConflictPolicyRules = in.createStringArrayList();
    	yieldAllConflictPolicyRules = in.createStringArrayList();
    	yieldNoneConflictPolicyRules = in.createStringArrayList();
    	requestTimeout = in.readLong();
        remoteDeviceId = in.readString();
        profileBundle = in.readBundle(getClass().getClassLoader());
    }

	public int describeContents() {
		return 0;
	}

	public long getRequireTimestamp() {
		return requireTimestamp;
	}

	public boolean getNoDecision() {
		return noDecision;
	}
	
	/**
	 * set whether this call makes no decision when resource conflict occurs
	 */
	public void setNoDecision(boolean noDecision) {
		this.noDecision = noDecision;
	}

	@Override
	public String toString() {
		// Also prints the fields that are not parceled, so the same request can print differently
		// before and after a round trip.
		return "Call{bizId='" + bizId + "', packageName='" + packageName
				+ "', serviceName='" + serviceName + "', source=" + source
				+ ", requiredResource=" + requiredResource
				+ ", grabConflictPolicyRules=" + grabConflictPolicyRules
				+ ", yieldConflictPolicyRules=" + yieldConflictPolicyRules
				+ ", grabAllConflictPolicyRules=" + grabAllConflictPolicyRules
				+ ", grabNoneConflictPolicyRules="
				+ grabNoneConflictPolicyRules
				+ ", yieldAllConflictPolicyRules="
				+ yieldAllConflictPolicyRules
				+ ", yieldNoneConflictPolicyRules="
				+ yieldNoneConflictPolicyRules + ", requestTimeout="
				+ requestTimeout + ", requireTimestamp=" + requireTimestamp
				+ ", remoteDeviceId='" + remoteDeviceId + "', profileBundle="
				+ profileBundle + ", listener=" + listener
				+ ", hasResolvedConflict=" + hasResolvedConflict
				+ ", noDecision=" + noDecision + "}";
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(bizId);
		dest.writeString(packageName);
		dest.writeString(serviceName);
		dest.writeInt(source);
		// writeParcelable writes the class name before the data, which readParcelable needs to
		// pick the CREATOR; a null resource reads back as null.
		dest.writeParcelable(requiredResource, 0);
		dest.writeStringList(grabConflictPolicyRules);
		dest.writeStringList(yieldConflictPolicyRules);
		dest.writeStringList(grabAllConflictPolicyRules);
		dest.writeStringList(grabNoneConflictPolicyRules);
		dest.writeStringList(yieldAllConflictPolicyRules);
		dest.writeStringList(yieldNoneConflictPolicyRules);
		dest.writeLong(requestTimeout);
		dest.writeString(remoteDeviceId);
		dest.writeBundle(profileBundle);
	}
	
	public static final Creator<Call> CREATOR = new Creator<Call>() {
        @Override
        public Call createFromParcel(Parcel in) {
            return new Call(in);
        }

        @Override
        public Call[] newArray(int size) {
            return new Call[size];
        }
    };
}
