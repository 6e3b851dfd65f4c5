// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: only the members this app calls.
package com.baidu.location;

import android.location.Location;

/**
 * One fix, made by LocationClient from an Android Location. Address parts come from
 * LocationClient's static address fields (null unless a test sets them); floor is always null.
 */
public class BDLocation {
	/** A fix from the GPS provider. */
	public static final int TypeGpsLocation = 61;
	/** A fix from the network provider. */
	public static final int TypeNetWorkLocation = 161;
	/** An offline (cached) fix; the stand-in never gives one. */
	public static final int TypeOffLineLocation = 66;

	private final double latitude;
	private final double longitude;
	private final double altitude;
	private final float direction;
	private final float speed;
	private final float radius;
	private final int locType;
	String province;
	String city;
	String district;
	String street;
	String streetNumber;

	BDLocation(Location fix) {
		latitude = fix.getLatitude();
		longitude = fix.getLongitude();
		altitude = fix.getAltitude();
		direction = fix.getBearing();
		speed = fix.getSpeed() * 3.6f; // m/s to km/h
		radius = fix.getAccuracy();
		locType = "gps".equals(fix.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	/** Bearing in degrees. */
	public float getDirection() {
		return direction;
	}

	/** Speed in km/h. */
	public float getSpeed() {
		return speed;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return radius;
	}

	public int getLocType() {
		return locType;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public String getFloor() {
		return null;
	}
}
