/*
 * Holds a copy of the Wi-Fi connection in five fields that only have setters, so this class gives
 * nothing back to read.
 */
package com.galdarix.internet.smartairV1.app.bean;

/**
 * The phone's current Wi-Fi connection, as copied by WiFiUtil.getWifiInfo.
 */
public class WiFiInfo extends Base {

	private static final long serialVersionUID = 1L;

	private String ip;
	private String mac;
	private int netWorkid;
	private String ssid;
	private int speed;

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setNetWorkid(int netWorkid) {
		this.netWorkid = netWorkid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}
}
