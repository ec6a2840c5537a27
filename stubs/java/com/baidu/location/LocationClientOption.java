package com.baidu.location;

/**
 * Stand-in for the outside location SDK's com.baidu.location.LocationClientOption, which is not in
 * this tree. Of the options only the scan span is used (the stand-in LocationClient repeats a fix
 * every scanSpan ms when it is 1000 or more); the others are stored and ignored.
 */
public class LocationClientOption {

	private boolean openGps;
	private String coorType;
	private String serviceName;
	private String addrType;
	private int scanSpan;
	private boolean disableCache;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}

	int getScanSpan() {
		return scanSpan;
	}
}
