/*
 * Temperature pairs a time string with the temperature set for it.
 */
package com.galdarix.internet.smartairV1.app.bean;

/**
 * 温度设置实体
 */
public class Temperature {
	
	public String time;
	public Integer temperature;
	
	public Temperature(String time, Integer temperature) {
		this.time = time;
		this.temperature = temperature;
	}

	@Override
	public String toString() {
		return "Temperature [time=" + time + ", temperature=" + temperature
				+ "]";
	}
	
}
