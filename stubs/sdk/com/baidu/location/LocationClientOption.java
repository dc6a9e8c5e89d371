/*
 * Stand-in for the Baidu location SDK (com.baidu.location.LocationClientOption): how a LocationClient
 * locates. The stand-in device locates the same way whatever is set, so it only keeps the setting.
 */
package com.baidu.location;

public class LocationClientOption {

	private boolean openGps;
	private String coorType;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}
}
