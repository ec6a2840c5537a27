/*
 * Pairs a device's ip and mac strings, printed together by toString.
 */
package com.galdarix.internet.smartairV1.app.bean;

public class DevFlag {
	public String ip;
	public String mac;
	
	public String toString(){
		return "ip: "+this.ip+"mac: "+this.mac; 
	}
}
