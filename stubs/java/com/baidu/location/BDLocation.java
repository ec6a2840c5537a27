package com.baidu.location;

/**
 * Stand-in for the outside location SDK's com.baidu.location.BDLocation, which is not in this
 * tree. It carries only the city of a fix; null when the city is not known.
 */
public class BDLocation {

	private String city;

	public BDLocation(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}
}
