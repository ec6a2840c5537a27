/*
 * Pairs a host mac with a string of its sub-device ids. The no-arg constructor leaves both null
 * for later filling.
 */
package com.galdarix.internet.smartairV1.app.bean;

public class Devinfo extends Base {
	private static final long serialVersionUID = -388574705428073416L;
	public String mac;
	public String subdevids;
	
	public Devinfo(){
		
	}
	
	public Devinfo(String mac, String subdevids){
		this.mac = mac;
		this.subdevids = subdevids;
	}
	@Override
	public String toString() {
		return "Devinfo [mac=" + mac + ", subdevids=" + subdevids + "]";
	}
	
}
