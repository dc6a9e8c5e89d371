// Stand-in for the Baidu location SDK's BDLocation (com.baidu.location): a device position, as the
// location client reports it. Only the members the app calls, plus the setters the stand-in client fills.
package com.baidu.location;

import java.io.Serializable;

public class BDLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkLocation = 161;

	private double latitude;
	private double longitude;
	private int locType;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}
}
