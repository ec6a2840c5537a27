/*
 * Holds the app's shared constants: action strings for broadcasts and for starting the local
 * socket service, keys for extras carried in those broadcasts, six-character command codes, and a
 * few device and protocol values. Every String, int and boolean here is a static final
 * compile-time constant, so Java copies the value into each class that reads it; after changing
 * one, rebuild every class that uses it, not only this one.
 */
package com.galdarix.internet.smartairV1.app;

public class Constants {
	//广播转发action
	static public final String BROADCAST_ACTION_LOCAL_SOCKET_BUILD_SUCCESS = "com.galdarix.internet.smartairV1.action.LOCAL_SOCKET_BUILD_SUCCESS";
	static public final String BROADCAST_ACTION_REMOTE_SOCKET_RECONNECTED = "com.galdarix.internet.smartairV1.action.REMOTE_SOCKET_RECONNECTED";
	static public final String BROADCAST_ACTION_PROTOCAL_CMD_EXE_RESULT = "com.galdarix.internet.smartairV1.action.PROTOCAL_CMD_EXE_RESULT";
	static public final String BROADCAST_ACTION_PROTOCAL_MESSAGE = "com.galdarix.internet.smartairV1.action.PROTOCAL_MESSAGE";
	static public final String BROADCAST_ACTION_REFRESH = "com.galdarix.internet.smartairV1.action.REFRESH";
	/**
	 * The last segment of this action is camel case, while the others are upper case; action
	 * matching is an exact, case-sensitive string compare, so senders and receivers must both use
	 * this constant rather than retyping the text.
	 */
	static public final String BROADCAST_ACTION_UPDATE_DEV_INFO = "com.galdarix.internet.smartairV1.action.updateDevInfo";
	static public final String BROADCAST_ACTION_LAST_WIFI_CONNECTED = "com.galdarix.internet.smartairV1.action.LAST_WIFI_CONNECTED";
	static public final String BROADCAST_ACTION_HAIER_UAC_CONNECTED = "com.galdarix.internet.smartairV1.action.HAIER_UAC_CONNECTED";

	static public final String BROADCAST_ACTION_ADDITION_STATUS_CHANGED = "com.galdarix.internet.smartairV1.action.ADDITION_STATUS_CHANGED";
	/**
	 * Unlike the broadcast actions around it, this string has no ".action." segment and the
	 * constant has no BROADCAST_ prefix, so searching for either pattern will not find it.
	 */
	static public final String ACTION_FRESH_AIR = "com.galdarix.internet.smartairV1.ACTION_AFTER_BOUND_REFRESH_AIR";
	static public final String BROADCAST_ACTION_DATA_SYNC = "com.galdarix.internet.smartairV1.action.DATA_SYNC";
	static public final String BROADCAST_ACTION_ACTIVITY_FINISH = "com.galdarix.internet.smartairV1.action.ACTIVITY_FINISH"; //关闭所有activity,退出APK
	//用于启动LocalSocketService
	static public final String SERVICE_ACTION_LOCALSOCKETSERVICE = "com.galdarix.internet.smartairV1.action.LOCALSOCKETSERVICE";
	//广播携带数据标签
	static public final String EXTRA_REMOTE_IP = "com.galdarix.REMOTE_IP";
	/**
	 * Extra keys use a shorter "com.galdarix." namespace than the actions. A receiver must read an
	 * extra with the same constant the sender used.
	 */
	static public final String EXTRA_BUSINESS_MESSAGE = "com.galdarix.BUSINESS_MESSAGE";
	static public final String EXTRA_DEV_STATUS = "com.galdarix.DEV_STATUS";
	static public final String EXTRA_DEV_WARN = "com.galdarix.DEV_WARN";

	public static final int INVALID_SN = -1000;
	/**
	 * The codes share their middle characters and differ in the first two and last two, so only
	 * the whole string identifies a command: CMD_SWITCH and CMD_CLOSE both end in "01", and
	 * CMD_TEMP and CMD_OPEN both end in "02".
	 */
	public static final String CMD_CLIENT_KEEP_ALIVE_PACK = "20e0ZW";
	public static final String CMD_SEARCHALL = "60e0ZZ";
	public static final String CMD_SWITCH = "20e001";
	public static final String CMD_CLOSE = "30e001";
	public static final String CMD_OPEN = "30e002";
	public static final String CMD_TEMP = "20e002";
	public static final String CMD_FORMAL = "20e009";
	public static final String CMD_SELFCLEAN = "20e00a";
	public static final String CMD_HEATING = "20e00b";
	public static final String CMD_STOPWARN = "20e0ZX";
	
	public static final String CMD_HEALTH = "20e00c";
	public static final String CMD_HUMI = "20e00e";
	public static final String CMD_TBEXHAUST = "20e005";
	public static final String CMD_LREXHAUST = "20e006";
	public static final String CMD_MOVING = "20e00q";
	public static final String CMD_OXYGEN = "20e00d";
	public static final String CMD_WIND = "20e004";
	public static final String CMD_MODE="20e007";
	
	public static final String CMD_ELECLOCK="20e00o";
	public static final String WARN_MSG_PREFIX = "w_";//报警信息过滤
	
	public static final String CURRENT_APP_4_DEV_TYPE="00000006";
	public static final String AIR_DEFAULT_NAME = "Haier-uAC";
	/**
	 * Being a constant true, any branch on this flag is fixed when the reading class is compiled,
	 * so flipping it needs a full rebuild to take effect.
	 */
	public static final boolean APK_IS_OFFICIAL = true;
	public static final int SOCKET_PROTOCAL_ALARM_HEAD_SIZE = 5;
	
}
