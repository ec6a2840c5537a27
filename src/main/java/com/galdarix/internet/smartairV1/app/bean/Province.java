/*
 * Province holds a province id and name.
 */
package com.galdarix.internet.smartairV1.app.bean;

/**
 * 省份
 */
public class Province extends Entity {

	public Integer provinceId;
	
	public String provinceName;
}
