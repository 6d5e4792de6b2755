/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves:
 * the options of a LocationClient. Only the scan span has an effect (the interval of
 * Android's location updates); the mode, coordinate type and address flag are accepted
 * and ignored: locations come from Android's providers as they give them.
 */
package com.baidu.location;

public class LocationClientOption {
	int scanSpan;

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public enum LocationMode {
		Hight_Accuracy
	}
}
