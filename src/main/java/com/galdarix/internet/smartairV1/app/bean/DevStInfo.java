/*
 * Holds one air-conditioning sub-device's state: power, set temperature, mode, wind level, swing
 * and feature switches, and the latest readings, plus its location and group. The two command
 * builders turn that state into the same 13 function-code:value pairs, comma-separated and closed
 * by END. One builder replaces the value of a single function; the other replaces values from a
 * map. Private helpers encode booleans, wind levels and modes as value codes. getWindString and
 * getModeString give Chinese labels for the same 0 to 3 indices. Staleness is judged from
 * lastUpdateTime, which callers must keep current.
 */
package com.galdarix.internet.smartairV1.app.bean;

import java.util.Map;

public class DevStInfo extends Entity{
	private static final long serialVersionUID = 246111087250607326L;
	private static final String TAG = DevStInfo.class.getSimpleName();
	
	public String subId;
	public boolean isOn;
	/**
	 * Kept as a string and sent as-is as the 20e002 value, starting at "16".
	 */
	public String temperature = "16";
	/**
	 * Default 1 maps to 制冷模式 and the code 30e0M2. lastMode starts at -1, outside the 0 to 3 range
	 * that the helpers handle.
	 */
	public int mode = 1;
	public int lastMode = -1;
	/**
	 * Default 2 maps to 低风 and the code 30e0W4.
	 */
	public int wind = 2;
	public boolean swingWind;
	public boolean lRExhaust;
	public boolean tBExhaust;
	public boolean health;
	public boolean humidificationSwith; 
	public boolean oxygen;
	
	/**
	 * 自清洁
	 */
	public boolean selfClean;
	
	/**
	 * 辅助电加热
	 */
	public boolean elecHeating;
	
	/**
	 * 电控锁
	 */
	public boolean elecLock;
	
	/**
	 * 空气质量
	 */
	public int airQuality;
	
	/**
	* 甲醛(true:有，假：无)
	*/
	public boolean formaldehyde;
	/**
	 * 是否可以移动（True：有移动部件，False：无移动部件）
	 */
	public boolean moving;
	/**
	 * 当前环境温度
	 */
	public String envTemperature;
	/**
	 * 当前湿度
	 */
	public String humidification;
	
	/**
	 * Milliseconds on the same clock as System.currentTimeMillis, read by isOffline.
	 */
	public long lastUpdateTime;
	public String startUpTime;
	public String nickName;
	public String typeID;
	/**
	 * Device type ids that are compared with typeID.
	 */
	public static final String typeLi     = "0000000000000000C040000000041410";
	public static final String typeGua    = "00000000000000008080000000041410";
	
	public String mac;
	
	public String groupId;
	public String groupName;
	public String province;
	public String city;
	public String devType;
	
	/**
	 * One-way flag: setHasReportedStatus only ever sets it to true, and nothing here sets it back.
	 */
	private boolean reportedStatus = false;
	
	/**
	 * true:表示设备出现告警信息
	 */
	public boolean hasWarnInfo;
	
	/**
	 * While lastUpdateTime is still 0, the difference is the whole current epoch time, so a device
	 * that was never updated reads as offline.
	 */
	public boolean isOffline(){
		// 超过20分钟未更新视为离线
		return (System.currentTimeMillis()-this.lastUpdateTime) > 1200000L;
	}
	
	/**
	 * equalsIgnoreCase ignores letter case and returns false when typeID is null.
	 */
	public boolean isGuaType(){
		return typeGua.equalsIgnoreCase(typeID);
	}
	public String toString(){
		return "subId=" +subId; 
	}
	
	public boolean isHasWarnInfo() {
		return hasWarnInfo;
	}

	public void setHasWarnInfo(boolean hasWarnInfo) {
		this.hasWarnInfo = hasWarnInfo;
	}
	
	public boolean hasReportedStatus() {
		return reportedStatus;
	}

	public void setHasReportedStatus() {
		this.reportedStatus = true;
	}
	
	/**
	 * 根据当前状态生成控制指令
	 * @param fun
	 * @param value
	 */
	public String genCmdString(String fun,String value) {
		// Each pair takes the caller's value only where fun equals its code; every other pair uses
		// the current field. If fun matches no code, the output is pure current state. Example:
		// with fun "20e002", value "26" and isOn true, the output begins
		// "20e001:30e002,20e002:26,". A wind or mode outside 0 to 3 encodes to null, which
		// StringBuilder writes as "null". Here 20e006 comes before 20e007 and 20e005 after it.
		StringBuilder builder = new StringBuilder();
		builder.append("20e001:").append("20e001".equals(fun)?value:this.genStatusCmd(this.isOn)).append(",");//开关
		builder.append("20e002:").append("20e002".equals(fun)?value:this.temperature).append(",");//温度
		builder.append("20e004:").append("20e004".equals(fun)?value:this.genWindCmd(this.wind)).append(",");//风速
		builder.append("20e006:").append("20e006".equals(fun)?value:this.genStatusCmd(this.lRExhaust)).append(",");//左右扫风
		builder.append("20e007:").append("20e007".equals(fun)?value:this.genModeCmd(this.mode)).append(",");//模式
		builder.append("20e005:").append("20e005".equals(fun)?value:this.genStatusCmd(this.tBExhaust)).append(",");//上下扫风
		builder.append("20e00a:").append("20e00a".equals(fun)?value:this.genStatusCmd(this.selfClean)).append(",");//自清洁
		builder.append("20e00b:").append("20e00b".equals(fun)?value:this.genStatusCmd(this.elecHeating)).append(",");//电加热
		builder.append("20e00c:").append("20e00c".equals(fun)?value:this.genStatusCmd(this.health)).append(",");//健康
		builder.append("20e00d:").append("20e00d".equals(fun)?value:this.genStatusCmd(this.oxygen)).append(",");//增氧
		builder.append("20e00e:").append("20e00e".equals(fun)?value:this.genStatusCmd(this.humidificationSwith)).append(",");//加湿
		builder.append("20e00o:").append("20e00o".equals(fun)?value:this.genStatusCmd(this.elecLock)).append(",");//电控锁
		builder.append("20e00q:").append("20e00q".equals(fun)?value:this.genStatusCmd(this.moving)).append(",");//移动部件
		builder.append("END");
		return builder.toString();
	}
	
	/**
	 * Same pairs as genCmdString, but any number of functions can be overridden at once. Because
	 * containsKey is checked, a key mapped to null still wins and is written as "null". In this
	 * order 20e005 comes before 20e007 and 20e006 after it.
	 */
	public String getGroupCmdString(Map<String,String> funMap){
		StringBuilder builder = new StringBuilder();
		builder.append("20e001:").append(funMap.containsKey("20e001")?funMap.get("20e001"):this.genStatusCmd(this.isOn)).append(",");//开关
		builder.append("20e002:").append(funMap.containsKey("20e002")?funMap.get("20e002"):this.temperature).append(",");//温度
		builder.append("20e004:").append(funMap.containsKey("20e004")?funMap.get("20e004"):this.genWindCmd(this.wind)).append(",");//风速
		builder.append("20e005:").append(funMap.containsKey("20e005")?funMap.get("20e005"):this.genStatusCmd(this.tBExhaust)).append(",");//上下扫风
		builder.append("20e007:").append(funMap.containsKey("20e007")?funMap.get("20e007"):this.genModeCmd(this.mode)).append(",");//模式
		builder.append("20e006:").append(funMap.containsKey("20e006")?funMap.get("20e006"):this.genStatusCmd(this.lRExhaust)).append(",");//左右扫风
		builder.append("20e00a:").append(funMap.containsKey("20e00a")?funMap.get("20e00a"):this.genStatusCmd(this.selfClean)).append(",");//自清洁
		builder.append("20e00b:").append(funMap.containsKey("20e00b")?funMap.get("20e00b"):this.genStatusCmd(this.elecHeating)).append(",");//电加热
		builder.append("20e00c:").append(funMap.containsKey("20e00c")?funMap.get("20e00c"):this.genStatusCmd(this.health)).append(",");//健康
		builder.append("20e00d:").append(funMap.containsKey("20e00d")?funMap.get("20e00d"):this.genStatusCmd(this.oxygen)).append(",");//增氧
		builder.append("20e00e:").append(funMap.containsKey("20e00e")?funMap.get("20e00e"):this.genStatusCmd(this.humidificationSwith)).append(",");//加湿
		builder.append("20e00o:").append(funMap.containsKey("20e00o")?funMap.get("20e00o"):this.genStatusCmd(this.elecLock)).append(",");//电控锁
		builder.append("20e00q:").append(funMap.containsKey("20e00q")?funMap.get("20e00q"):this.genStatusCmd(this.moving)).append(",");//移动
		builder.append("END");
		return builder.toString();
	}
	
	/**
	 * Shared on/off encoding for the power state and every switch field.
	 */
	private String genStatusCmd(boolean isOn){
		String result = "";
		if(isOn){
			result = "30e002";
		}else{
			result = "30e001";
		}
		return result;
	}
	/**
	 * Indices 0 to 3 give codes in the same order that getWindString labels 高风, 中风, 低风 and 自动风.
	 * Any other value returns null.
	 */
	private String genWindCmd(int wind) {
		String result = null;
		switch (wind) {
		case 0:
		    result = "30e0W2";
		    break;
		case 1:
			result = "30e0W3";
			break;
		case 2:
			result = "30e0W4";
			break;
		case 3:
			result = "30e0W6";
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Returns null for a wind value outside 0 to 3.
	 */
	public String getWindString(){
		String result = null;
		switch (this.wind) {
		case 0:
		    result = "高风";
		    break;
		case 1:
			result = "中风";
			break;
		case 2:
			result = "低风";
			break;
		case 3:
			result = "自动风";
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Modes 0 to 3 give codes in the same order that getModeString labels 自动, 制冷, 制热 and 除湿. Any
	 * other value returns null.
	 */
	private String genModeCmd(int mode) {
		String result = null;
		switch (mode) {
		case 0:
		    result = "30e0M1";
		    break;
		case 1:
			result = "30e0M2";
			break;
		case 2:
			result = "30e0M3";
			break;
		case 3:
			result = "30e0M5";
			break;
		default:
			break;
		}
		return result;
	}
	/**
	 * Returns null for a mode outside 0 to 3.
	 */
	public String getModeString(){
		String result = null;
		switch (this.mode) {
		case 0:
		    result = "自动模式";
		    break;
		case 1:
			result = "制冷模式";
			break;
		case 2:
			result = "制热模式";
			break;
		case 3:
			result = "除湿模式";
			break;
		default:
			break;
		}
		return result;
	}
}
