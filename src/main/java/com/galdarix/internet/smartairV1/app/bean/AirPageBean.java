/*
 * Ties one page to one sub-device. The constructor takes the module at moduleIndex in the app's
 * global module list, finds the device by subDevId in it, and copies the module's mac onto both
 * this bean and that device. Later calls use the stored mac to find the module again and ask it
 * for a sub-ID string, either for the group or for the ungrouped devices.
 */
package com.galdarix.internet.smartairV1.app.bean;

import com.galdarix.internet.smartairV1.app.AppContext;

public class AirPageBean extends Base {

	private AppContext app;
	private DevStInfo targetDev;
	
	public String groupId;
	public String mac;
	public String subDevId;
	public int moduleIndex;
	
	public boolean isDevFromGroup  = false;
	public AirPageBean(AppContext app, int moduleIndex, String groupId, String subDevId, boolean isFromGroup) {
		this.app = app;
		this.moduleIndex = moduleIndex;
		this.isDevFromGroup = isFromGroup;
		this.groupId  = groupId;
		this.subDevId = subDevId;
		this.targetDev = this.app.gloableModuleList.get(moduleIndex).findDevById(subDevId);
		this.mac  = this.app.gloableModuleList.get(moduleIndex).mac;
		// If the lookup returned null, this dereference throws.
		this.targetDev.mac = this.mac;
	}
	
	public DevStInfo getPageBean(){
		return this.targetDev;
	}
	
	/**
	 * isDevFromGroup selects the source: the stored groupId's members, or the devices outside any
	 * group.
	 */
	public String getAllSubIdsFromGroup() {
		Module module = this.app.getModuleByMac(mac);
		if( this.isDevFromGroup ) {
			return module.getAllSubIdsFromGroup(this.groupId);
		} else {
		    return module.getAllSubIdsFromNoGroup();
		}
	}
	
	public String toString(){
		return "moduleIndex: "+this.moduleIndex+"groupId: "+this.groupId+"subDevId: "+this.subDevId; 
	}
}
