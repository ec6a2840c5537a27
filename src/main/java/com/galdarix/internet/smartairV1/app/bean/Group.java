/*
 * A named, ordered list of DevStInfo members. devList is created with the object and is only
 * mutated, never reassigned, inside this class. getDevList hands out the live list, so changes a
 * caller makes to it show up here. getAllSubIds joins the members' subIds with commas.
 */
package com.galdarix.internet.smartairV1.app.bean;

import java.util.ArrayList;
import java.util.List;

public class Group extends Entity{
	private String groupName;
	private ArrayList<DevStInfo> devList = new ArrayList<DevStInfo>();

    private static final long serialVersionUID = 1L;

    public Group(){
		
	}
	public Group(String groupName) {
		super();
		this.groupName = groupName;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public void addDev(DevStInfo dev){
		this.devList.add(dev);
	}
	/**
	 * @param devList the devList to add
	 */
	public void addDevList(List<DevStInfo> devList) {
		this.devList.addAll(devList);
	}
	/**
	 * @return the devList
	 */
	public ArrayList<DevStInfo> getDevList() {
		return devList;
	}
	
	@Override
	public String toString() {
		return "Group [groupName=" + groupName + ", devList=" + devList
				+ ", getId()=" + getId() + "]";
	}
	
	public int size(){
		int size = 0;
		ArrayList<DevStInfo> devList = this.getDevList();
		if(devList != null)
			size = devList.size();
		return size;
	}
	
	/**
	 * Returns null when devindex is at or past the end. A negative index still reaches get and
	 * throws.
	 */
	public DevStInfo getDev(int devindex){
		DevStInfo dev = null;
		if(this.devList != null && devindex < this.size())
			dev = this.devList.get(devindex);
		return dev;
	}
	
	/**
	 * remove(Object) matches by equals and drops only the first match.
	 */
	public void removeDev(DevStInfo dev){
		if(this.devList != null){
			if(this.devList.contains(dev)){
				this.devList.remove(dev);
			}
		}
	}
	
	/**
	 * Returns -1 when dev is not in the list.
	 */
	public int indexOf(DevStInfo dev){
		return this.devList.indexOf(dev);
	}
	
	public void add(DevStInfo dev){
		this.devList.add(dev);
	}
	
	/**
	 * Each subId is added with a leading comma, and substring(1) drops the first one. Example:
	 * subIds "3" and "7" give "3,7". An empty group returns "", and a null subId is written as
	 * "null".
	 */
	public String getAllSubIds(){
		StringBuilder stringBuilder = new StringBuilder();
		int size = this.size();
		for(int i = 0; i < size; i++) {
			stringBuilder.append(",").append(this.devList.get(i).subId);
		}
		if(stringBuilder.length() == 0)
			return "";
		return stringBuilder.substring(1);
	}
}
