/*
 * Groups bound-device records by user id. Callers fill the list that getData returns, then call
 * buildUserDevMap to file each record under its userId. getDevListByUid and getDevAmount read
 * those buckets. updateUserDevMap replaces one user's bucket completely.
 */
package com.galdarix.internet.smartairV1.app.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyMember extends Entity{

	private List<DevUserBoundInfo> devList = new ArrayList<DevUserBoundInfo>();
	private Map<String, ArrayList<DevUserBoundInfo>> userDevMap = new HashMap<String, ArrayList<DevUserBoundInfo>>();
	
	public Result result;
	
	/**
	 * Counts only records with a non-empty mac. A phoneNo that has no bucket gives null from the
	 * map, and the loop then throws.
	 */
	public int getDevAmount(String phoneNo){
		int amount = 0;
		ArrayList<DevUserBoundInfo> devArray = this.getDevListByUid(phoneNo);
		for (DevUserBoundInfo devUserBoundInfo : devArray) {
			if(!TextUtils.isEmpty(devUserBoundInfo.mac))
				amount++;
		}
		return amount;
	}
	
	public ArrayList<DevUserBoundInfo> getDevListByUid(String userId){
		return this.userDevMap.get(userId);
	}
	
	/**
	 * The map is not cleared first, so a second call adds every record to its bucket again.
	 */
	public void buildUserDevMap(){
		if(!this.devList.isEmpty()){
			for(DevUserBoundInfo dev : devList) {
				if(!this.userDevMap.containsKey(dev.userId)) {
					ArrayList<DevUserBoundInfo> devArray = new ArrayList<DevUserBoundInfo>();
					userDevMap.put(dev.userId, devArray);
				}
				this.userDevMap.get(dev.userId).add(dev);
			}
		}
	}
	
	/**
	 * 修改某一个用户对应的设备列表
	 * @param uid
	 * @param devList
	 */
	public void updateUserDevMap(String uid, ArrayList<DevUserBoundInfo> devList){
		// Stores the caller's list itself, replacing any earlier bucket for uid.
		this.userDevMap.put(uid, devList);
	}
	
	/**
	 * @return the userDevList
	 */
	public Map<String, ArrayList<DevUserBoundInfo>> getUserDevMap() {
		return userDevMap;
	}

	/**
	 * @return the devList
	 */
	public List<DevUserBoundInfo> getData() {
		return devList;
	}

	@Override
	public String toString() {
		return "FamilyMember [devList=" + devList + ", userDevMap="
				+ userDevMap + ", result=" + result + "]";
	}
}
