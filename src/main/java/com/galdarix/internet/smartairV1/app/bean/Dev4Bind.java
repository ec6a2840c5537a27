/*
 * Holds the name, type, location, group and mac of a device to bind. toString prints every field
 * except mac.
 */
package com.galdarix.internet.smartairV1.app.bean;

public class Dev4Bind extends Entity{
	public String name;
	public String mname;
	public String type;
	public String province;
	public String city;
	public String groupName;
	public String mac;
	public String groupId;
	public String toString(){
		return "name: "+this.name+"type:"+this.type+"mname:"+this.mname+"province:"+this.province+"city:"+this.city+"groupName:"+this.groupName
				+"groupId: "+this.groupId;
	}
}
