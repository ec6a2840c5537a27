/*
 * Holds a city's id and name together with its province id and name.
 */
package com.galdarix.internet.smartairV1.app.bean;

public class City extends Entity{

	public Integer cityId;
	public String cityName;
	public Integer provinceId;
	public String provinceName;
	
	public String getCityName(){
		return cityName;
	}
	/**
	 * This is a substring test against one joined string of four names, so "天津市" matches and so
	 * does a fragment such as "上海" or "". A null cityName throws from contains.
	 */
	public static boolean isZhixia(String cityName){
		if("北京市上海市天津市重庆市".contains(cityName)){
			return true;
		}else{
			return false;
		}
	}
	public String toString(){
		return "City: cityId: "+cityId+"provinceId"+provinceId;
	}
}
