/*
 * Holds a server reply about timed tasks: an error code, its message and the list of TimingItem
 * entries. One constructor fills all three, and toString prints them for logging.
 */
package com.galdarix.internet.smartairV1.app.bean;

import java.util.ArrayList;

public class Timing extends Entity{
	
	private static final long serialVersionUID = 7427833995708245609L;
	
	public String error;
	public String error_info;
	public ArrayList<TimingItem> timgingItems;
	
	
	public Timing(String error, String error_info,
			ArrayList<TimingItem> timgingItems) {
		super();
		this.error = error;
		this.error_info = error_info;
		this.timgingItems = timgingItems;
	}

	public Timing() {
		super();
	}

	@Override
	public String toString() {
		return "Timing [error=" + error + ", error_info=" + error_info
				+ ", timgingItems=" + timgingItems + "]";
	}
	
}
