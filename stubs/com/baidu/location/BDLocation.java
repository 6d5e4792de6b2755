/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves:
 * one location, taken from an android.location.Location. No address is looked up, so
 * getCity and getAddrStr give null (as the SDK does when no address is asked for).
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private final Location mLocation;

	public BDLocation(Location location) {
		mLocation = location;
	}

	public double getLatitude() {
		return mLocation.getLatitude();
	}

	public double getLongitude() {
		return mLocation.getLongitude();
	}

	public String getCity() {
		return null;
	}

	public String getAddrStr() {
		return null;
	}
}
