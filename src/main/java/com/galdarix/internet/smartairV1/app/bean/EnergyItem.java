/*
 * One energy reading: a float value with its date and time strings.
 */
package com.galdarix.internet.smartairV1.app.bean;

public class EnergyItem extends Base {
	public String date;
	public float value;
	public String time;
	public EnergyItem(String date,float value,String time){
		this.date = date;
		this.value = value;
		this.time = time;
	}
	public EnergyItem(){
		
	}
	public String toString(){
		return "date: "+this.date+"value: "+this.value+"time:"+this.time;
	}
}
