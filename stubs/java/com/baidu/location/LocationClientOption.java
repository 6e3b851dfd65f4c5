// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: only the members this app calls.
package com.baidu.location;

/**
 * Settings of a LocationClient. The stand-in acts on openGps and scanSpan only; coordinates are
 * Android's own (WGS84) whatever the coordinate type, and no address lookup is made.
 */
public class LocationClientOption {
	boolean openGps;
	int scanSpan;

	public enum LocationMode {
		Battery_Saving
	}

	/**
	 * Ignored: Baidu's Battery_Saving uses network only; here only openGps decides on GPS.
	 */
	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	/** true adds Android's GPS provider to the network provider. */
	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** Milliseconds between fixes (the minimum time given to LocationManager). */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}
}
