/*
 * Wraps an energy query's error code and message together with its list of EnergyItem readings.
 */
package com.galdarix.internet.smartairV1.app.bean;

import java.util.ArrayList;

public class Energy extends Entity{
	public String error;
	public String error_info;
	public ArrayList<EnergyItem> energyItems;
	public Energy(String error,String error_info,ArrayList<EnergyItem> energyItems){
		this.error = error;
		this.error_info = error_info;
		this.energyItems = energyItems;
	}
	public Energy(){
		
	}
}
