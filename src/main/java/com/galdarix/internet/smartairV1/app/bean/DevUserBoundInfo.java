/*
 * Records that a user is bound to a device by mac, with the device name and a string of its main
 * function ids.
 */
package com.galdarix.internet.smartairV1.app.bean;

public class DevUserBoundInfo extends Base {
	public String userId;
	
	public String mac;
	public String devName;
	public String mainFuncStr;
	
	public DevUserBoundInfo(){
		
	}
	
	public DevUserBoundInfo(String userId, String mac, String devName){
		this.userId = userId;
		this.mac = mac;
		this.devName = devName;
	}
	@Override
	public String toString() {
		return "DevUserBoundInfo [userId=" + userId + ", mac=" + mac
				+ ", devName=" + devName + "]";
	}
	/**
	 * A plain substring test on mainFuncStr. Neither constructor sets that field, so it throws
	 * until mainFuncStr is assigned.
	 */
	public boolean containsFun(String funId){
		return mainFuncStr.contains(funId);
	}
}
