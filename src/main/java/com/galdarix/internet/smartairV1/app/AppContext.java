/*
 * Application subclass holding process-wide state shared by activities and services: the logged-in
 * user, the module list with each module's devices, the module MAC and device id now being
 * operated, and per-module sets of device ids in cloud or sleep mode. onCreate prepares the
 * preferences helper, points the city DAO at its database file, registers a local broadcast
 * receiver and installs a crash handler. Lookups such as getCurrentDev, getCurrentModule and
 * getCurrentGroup resolve curOpMdMac and curOpDevId against gloableModuleList. storeGloableInfo
 * and restoreGloableInfo persist and reload the user, login result and module list. A restored
 * list is rebound to this context before the remote and local socket services start, and a timer
 * can keep restarting the local search.
 */
package com.galdarix.internet.smartairV1.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Button;

import com.galdarix.internet.smartairV1.app.bean.City;
import com.galdarix.internet.smartairV1.app.bean.Dev4Bind;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Group;
import com.galdarix.internet.smartairV1.app.bean.LoginResult;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.bean.SleepLine;
import com.galdarix.internet.smartairV1.app.bean.Temperature;
import com.galdarix.internet.smartairV1.app.bean.User;
import com.galdarix.internet.smartairV1.app.bean.WeatherInfo;
import com.galdarix.internet.smartairV1.app.dao.HaierCityDao;
import com.galdarix.internet.smartairV1.app.receiver.DevInfoReceiver;
import com.galdarix.internet.smartairV1.app.service.LocalSearchSocketService;
import com.galdarix.internet.smartairV1.app.service.RemoteSocketService;
import com.galdarix.internet.smartairV1.app.utils.CrashHandler;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.itotem.loghandler.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 * 应用变量区域
 */
public class AppContext extends Application {
	private static final String TAG  = "AppContext";
	/**
	 * At most one timer is live: startLocalCheckTimer cancels the old one before replacing it, and
	 * cancelLocalCheckTimer stops it.
	 */
	private Timer mLocalCheckTimer;
	/**
	 * Activities kept here are all finished together by finishAllActivity.
	 */
	public List<Activity> mAllActivity;
	@Override
	public void onCreate() {
		super.onCreate();
		mAllActivity = new ArrayList<Activity>();
		// spUtil must exist before getPhoneMac or getOperatingSubIds run; store and restore
		// recreate it if it is null.
		spUtil = SharedPreferencesUtil.getInstance(this);
		// Hands the city DAO the absolute path of haiercity.db in the app's private files
		// directory.
		HaierCityDao.path = getFileStreamPath("haiercity.db").getPath();
		registerDevInfoReceiver();
		
		//异常处理
    	CrashHandler crashHandler = CrashHandler.getInstance();
    	//注册crashHandler
    	crashHandler.init(getApplicationContext());
	}

	public boolean isNetLogin = true;// 是否是在线登陆
	public boolean isVirtual;// 是否在虚拟模式中操作设备
	public LoginResult loginInfo = new LoginResult();
	public User user;
	public City city = new City();
	public WeatherInfo cloudInfoResult;
	public ArrayList<Module> gloableModuleList = new ArrayList<Module>();
	public String curOpMdMac;// 当前操作的设备的移动模块Mac标识
	public String curOpDevId;// 当前操作的设备的逻辑ID
	public HashMap<String, Boolean> allSleepLineMap = new HashMap<String, Boolean>();
	public ArrayList<SleepLine> executeSleepCurve;
	public HashMap<String, String> executeSleepCurveAndMac = new HashMap<String, String>();
	public Map<String, ArrayList<SleepLine>> allSleepLine;
	public ArrayList<SleepLine> mainSleepLine = new ArrayList<SleepLine>();
	public SleepLine sleepLine;
	public Dev4Bind dev4BindInfo = new Dev4Bind();	// 绑定设备来自服务器数据
	public String sys_ids,cus_ids;
	public List<Temperature> temperatures;// 温度模板数据集
	public Button start_Btn;				// 开始调试按钮
	/**
	 * Keyed by module MAC, each set holds device sub ids in sleep mode; addSleepSubId and
	 * addCloudSubId keep an id out of the other map's set for the same MAC.
	 */
	public HashMap<String, HashSet<String>> gSleepSubIds = new HashMap<String, HashSet<String>>();
	public HashMap<String, HashSet<String>> gCloudSubIds = new HashMap<String, HashSet<String>>();
	public String lastConfiguredWifiSsid="";
	// 该标志用来保存是否是第一次同步云端数据
	public boolean hasSynced;
	
	public String wifiName;		// 所绑定的 wifi名字
	public String wifiPassword;	// wifi  密码
	public boolean boundSuccess;// 是否绑定成功
	

	private DevInfoReceiver devInfoReceiver;

	/** wifi */
	public static final int NETTYPE_WIFI = 0x01;
	/** 移动网络 */
	public static final int NETTYPE_CMWAP = 0x02;
	public static final int NETTYPE_CMNET = 0x03;
	// 当前选择的群组
	public Group currentGroup = new Group();

	/**
	 * 判断当前网络是否可用
	 * 
	 * @return
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as available.
		return ni != null && ni.isConnectedOrConnecting();
	}

	/**
	 * 获取当前网络类型
	 * 
	 * @return 0：没有网络 1：WIFI网络 2：WAP网络 3：NET网络
	 */
	public int getNetworkType() {
		// Stays 0 with no active network, for a mobile network whose extra info is empty, and for
		// any type other than mobile or Wi-Fi.
		int netType = 0;// 没有网络
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return netType;
		}
		int nType = networkInfo.getType();
		if (nType == ConnectivityManager.TYPE_MOBILE) {
			String extraInfo = networkInfo.getExtraInfo();
			if (!TextUtils.isEmpty(extraInfo)) {
				// Case-insensitive match: extra info "cmnet" or "CMNET" gives NETTYPE_CMNET, and
				// any other non-empty value gives NETTYPE_CMWAP.
				if (extraInfo.toLowerCase().equals("cmnet")) {
					netType = NETTYPE_CMNET;
				} else {
					netType = NETTYPE_CMWAP;
				}
			}
		} else if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = NETTYPE_WIFI;
		}
		return netType;
	}

	/**
	 * 获取手机唯一的标示
	 * 
	 * @return devID
	 */
	public String getDevUUID() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null result into the text "null", so the hashCode calls
		// below always have a string.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure.getString(
						getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

		// The high 64 bits come from the Android id hash; the low 64 bits OR the device id hash
		// shifted left by 32 with the SIM serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	private SharedPreferencesUtil spUtil;
	/**
	 * 获取手机Mac地址，首次获取后缓存
	 * 
	 * @return
	 */
	public String getPhoneMac() {
		// A cached non-empty value is returned directly; otherwise the Wi-Fi MAC is read, null
		// becomes "" and is saved, so an empty result is looked up again next call.
		String phoneMac = spUtil.getPhoneMac();
		if(TextUtils.isEmpty(phoneMac)){
			String macAddress = "";
			WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = (null == wifiMgr ? null : wifiMgr
					.getConnectionInfo());
			if (null != info) {
				macAddress = info.getMacAddress();
			}
			if (macAddress == null) {
				macAddress = "";
			}
			phoneMac = macAddress;
			spUtil.savePhoneMac(macAddress);
		}
		return phoneMac;
	}

	/**
	 * 遍历所有Activity并finish
	 */
	public void finishAllActivity() {
		if (mAllActivity.size() == 0)
			return;
		for (Activity activity : mAllActivity) {
			activity.finish();
		}
		// Clearing after finishing drops the references, so the list does not keep finished
		// activities.
		mAllActivity.clear();
	}


	public void registerDevInfoReceiver(){
		if(devInfoReceiver == null){
			devInfoReceiver = new DevInfoReceiver();
		}
		// Both the protocol message and refresh actions reach the receiver, and only through
		// LocalBroadcastManager, so only in-process broadcasts are heard.
		IntentFilter intentFilter = new IntentFilter(Constants.BROADCAST_ACTION_PROTOCAL_MESSAGE);
		intentFilter.addAction(Constants.BROADCAST_ACTION_REFRESH);
		LocalBroadcastManager.getInstance(this).registerReceiver(devInfoReceiver, intentFilter);
	}
	
	public void unRegisterDevInfoReceiver(){
		if(devInfoReceiver != null){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(devInfoReceiver);
		}
		// Nulling the field lets the next register call create a fresh receiver.
		devInfoReceiver = null;
	}

	/**
	 * 获取当前操作的设备
	 * 
	 * @return 当前操作的设备，找不到时返回null
	 */
	public DevStInfo getCurrentDev() {
		return getDevBySubId(curOpMdMac, curOpDevId);
	}

	/**
	 * 该方法用于判断当前操作的设备是否在线，虚拟模式下默认返回为true
	 * 
	 * @return 设备在线返回true，离线返回false
	 */
	public boolean isCurrentDevOnline() {
		// Virtual mode skips every lookup; otherwise curOpMdMac and curOpDevId must resolve to a
		// module and a device, and the module must allow operation while the device is not
		// offline.
		return isVirtual || (getCurrentModule().isCanOper() && !getCurrentDev().isOffline());
	}

	/**
	 * 获取当前操作的模块状态
	 * 
	 * @return 当前选择的模块的状态
	 */
	public Module getCurrentModule() {
		Module targetModule = null;
		int gloableModuleSize = gloableModuleList.size();
		for (int i = 0; i < gloableModuleSize; i++) {
			// The first module whose mac equals curOpMdMac wins; null is returned when none
			// matches.
			if (gloableModuleList.get(i).mac.equals(curOpMdMac)) {
				targetModule = gloableModuleList.get(i);
				break;
			}
		}
		return targetModule;
	}

	/**
	 * 根据当前选择的设备获取获取当前设备对应的群组信息
	 * 
	 * @return 当前设备绑定的群组信息
	 */
	public Group getCurrentGroup() {
		DevStInfo currentDev = getCurrentDev();
		if(currentDev != null){
			Module currentModule = getCurrentModule();
			if(currentModule != null){
				return currentModule.findGroupById(currentDev.groupId);
			}
		}
		// An empty Group instead of null when the device or module is not found, so callers can
		// call methods on the result.
		return new Group();
	}

	/**
	 * 获取当前设备所属群组下的所有设备的ID号
	 * 
	 * @return
	 */
	public String getAllSubIdsFromCurGroup() {
		Module module = getCurrentModule();
		DevStInfo dev = getCurrentDev();
		// Assumes both the current module and the current device resolve.
		return module.getAllSubIdsFromGroup(dev.groupId);
	}

	/**
	 * 当前操作的台式机标识
	 * 
	 * @param moduleMac
	 *            模块mac地址
	 * @param subId
	 *            台式机标识id(此包含组也包含台式机)
	 * @return 台式机{subId}及所属模块{mac}
	 */
	public DevStInfo getDevBySubId(String moduleMac, String subId) {
		// Searches every module whose mac matches and returns the first device with an equal
		// subId; null arguments or no match return null.
		ArrayList<Module> allDevs = gloableModuleList;
		int moduleSize = allDevs.size();
		if (moduleMac != null && subId != null) {
			for (int i = 0; i < moduleSize; i++) {
				Module module = allDevs.get(i);
				if (moduleMac.equals(module.mac)) {
					ArrayList<DevStInfo> devStInfos = module.devs;
					int devSize = devStInfos.size();
					for (int j = 0; j < devSize; j++) {
						if (devStInfos.get(j).subId.equals(subId)) {
							return devStInfos.get(j);
						}
					}
				}
			}
		}
		return null;
	}

	public void storeGloableInfo() {
		Log.i(TAG, "storeGloableInfo method is called ...");
		if(spUtil == null)
			spUtil= SharedPreferencesUtil.getInstance(this);
		
		// Nothing is saved without a user; the module list is stored under the user name, so each
		// user keeps a separate list.
		if(user != null ){
			Log.i(TAG, "user.getUserName():" + user.getUserName()); 
			spUtil.saveSerializable(user.getUserName(), gloableModuleList);
			spUtil.saveSerializable("key_loginInfo", loginInfo);
			spUtil.saveSerializable("key_user", user);
			spUtil.saveIsNetLogin(isNetLogin);
		}
	}

	public void restoreGloableInfo() {
		if(spUtil == null)
			spUtil= SharedPreferencesUtil.getInstance(this);
		
		user = (User) spUtil.restoreSerializable("key_user");
		loginInfo = (LoginResult) spUtil.restoreSerializable("key_loginInfo");
		Log.i(TAG, ">>>>loginInfo:" + loginInfo);
		Log.i(TAG, ">>>>user:" + user);
		// The module list is reloaded only when the in-memory one is null or empty; a populated
		// list is kept.
		if( null == gloableModuleList || gloableModuleList.isEmpty())
		{
			Log.i(TAG, ">>>>restoreGloableInfo ...");
			try {
				// Needs the user restored above; a null user throws inside the try, and the catch
				// leaves the list unchanged and skips starting services.
				gloableModuleList = (ArrayList<Module>) spUtil.restoreSerializable(user.getUserName());
				Log.i(TAG, ">>>>gloableModuleList:" + gloableModuleList);
				if( null != gloableModuleList)
				{
					// Modules get this context before the socket services start, so they can use
					// it as soon as the services run.
					setThisForAllDev();
					isNetLogin = spUtil.getIsNetLogin();
					startRemoteSocketService("restoreGloableInfo");
					startLocalSearchService();
				}
				else {
					gloableModuleList = new ArrayList<Module>();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取cpu名和核数
	 */
	public String[] getCpuInfo()
	{
		// The name is the first line's tokens from index 2 on, each followed by a space, and the
		// second field is the second line's token 2; for "Processor : ARMv7 rev 2" the name is
		// "ARMv7 rev 2 ". An IOException leaves the fields at "".
		String cpuInfoFile = "/proc/cpuinfo";  
		String line="";
		String[] cpuInfo={"",""};
		String[] tokens;
		try
		{
			FileReader fr = new FileReader(cpuInfoFile);
			BufferedReader reader = new BufferedReader(fr, 8192);
			line = reader.readLine();
			tokens = line.split("\\s+");
			for (int i = 2; i < tokens.length; i++) {
				cpuInfo[0] = cpuInfo[0] + tokens[i] + " ";
			}
			line = reader.readLine();
			tokens = line.split("\\s+");
			cpuInfo[1] += tokens[2]; 
			reader.close();
		} catch (IOException e){
			
		}
		return cpuInfo;
	}

	// 获取当前操作模式
	public String getOperatingSubIds() {
		// When the current group is set to group control, returns the comma-separated ids of the
		// group; otherwise returns only curOpDevId.
		if(spUtil.isControlByGroup(currentGroup.getId())){
			return getCurrentGroupSubIds();
		}else{
			return curOpDevId;
		}
	}

	// 获取当前组所有的 subIds 用，隔开
	public String getCurrentGroupSubIds() {
		Group currentGroup = getCurrentGroup();
		return currentGroup.getAllSubIds();
	}

	/**
	 * 判断当前subDev与operatingDev的关系
	 * <p>返回ture 与operating一致   返回 false 不一致
	 * @return boolean 
	 */
	public boolean isCurrentSubDev(String devMac,String subDevId){
		Log.i(TAG, "isCurrentSubDev > devMac: "+ devMac +"  subDevId: " + subDevId);
		// Both arguments must be non-null; true only when both the MAC and the sub id equal the
		// current ones.
		if(devMac.equals(curOpMdMac) && subDevId.equals(curOpDevId)){
			return true;
		}
		return false;
	}

	/**
	 * 资源释放(session,缓存)
	 */
	public void release() {
		// Only modules connected locally are released here, whereas resetAirStatus releases every
		// module.
		for (Module mod : gloableModuleList) {
			if (mod.clientConnectedStatus == Module.ClientConnectedStatus.LOCAL) {
				mod.release();
			}
		}
		city = null;
		if (temperatures != null) {
			temperatures.clear();
			temperatures = null;
		}

		if (allSleepLine != null) {
			allSleepLine.clear();
			allSleepLine = null;
		}
		if (executeSleepCurve != null) {
			executeSleepCurve.clear();
			executeSleepCurve = null;
		}

		if (allSleepLineMap != null) {
			allSleepLineMap.clear();
			allSleepLineMap = null;
		}
		if (executeSleepCurveAndMac != null) {
			executeSleepCurveAndMac.clear();
			executeSleepCurveAndMac = null;
		}
		if (mainSleepLine != null) {
			mainSleepLine.clear();
			mainSleepLine = null;
		}
		// Unlike the collections above, these two maps are cleared but kept non-null, because
		// isInCloud, isInSleep and the add methods read them without a null check.
		if(gCloudSubIds != null){
			gCloudSubIds.clear();
		}
		if(gSleepSubIds != null){
			gSleepSubIds.clear();
		}
		System.gc();
	}

	/**
	 * 设置全局变量给每个模块便于控制
	 */
	public void setThisForAllDev(){
		if(gloableModuleList != null){
			for (Module module : gloableModuleList) {
				module.context = this;
			}		
		}
	}

	/**
	 * 重置设备模式
	 * @param isResetMode
	 */
	public void resetAirStatus(boolean isResetMode) {
		if (gloableModuleList != null) {
			for (Module mod : gloableModuleList) {
				ArrayList<DevStInfo> devList = mod.devs;
				for (DevStInfo dev : devList) {
					// lastMode is set to -1 only when isResetMode is true, but release runs on
					// every module either way.
					if (isResetMode) {
						dev.lastMode = -1;
					}
				}
				mod.release();
			}
		}
	}

	/**
	 * 用于判断当前设备是否在云空调当中
	 * @param mac
	 * @param subDevId
	 * @return
	 */
	public boolean isInCloud(String mac, String subDevId){
		HashSet<String> subIds = gCloudSubIds.get(mac);
		if(subIds != null && subIds.contains(subDevId)){
			return true;
		}
		return false;
	}

	/**
	 * 用于判断当前设备是否在睡眠曲线当中
	 * @param mac
	 * @param subDevId
	 * @return
	 */
	public boolean isInSleep(String mac, String subDevId){
		HashSet<String> subIds = gSleepSubIds.get(mac);
		if(subIds != null && subIds.contains(subDevId)){
			return true;
		}
		return false;
	}

	/**
	 * 添加subId进入云空调
	 * @param mac
	 * @param subIds
	 */
	public void addCloudSubId(String mac, String subIds) {
		// The whole string is added as one id without splitting, while removeCloudSubId splits on
		// commas.
		if(!gCloudSubIds.containsKey(mac)){
			HashSet<String> hs = new HashSet<String>();
			hs.add(subIds);
			gCloudSubIds.put(mac,hs);
		}else{
			gCloudSubIds.get(mac).add(subIds);
		}
		// Moving an id into the cloud set drops it from the sleep set.
		if(gSleepSubIds.get(mac)!=null){	// 防止睡眠数据没装载
			gSleepSubIds.get(mac).remove(subIds);
		}
	}

	/**
	 * 从云空调移除一个subDev
	 * @param mac
	 * @param subIds
	 */
	public void removeCloudSubId(String mac, String subIds) {
		HashSet<String> subIdSet = gCloudSubIds.get(mac);
		if(subIdSet != null){
			// A comma list such as "3,5" removes both "3" and "5"; a MAC with no set is a no-op.
			String[] subIdArray = subIds.split(",");
			for (String string : subIdArray) {
				subIdSet.remove(string);
			}
		}
	}

	/**
	 * 添加一个subDev到睡眠模式
	 * @param mac
	 * @param subIds
	 */
	public void addSleepSubId(String mac, String subIds) {
		if(!gSleepSubIds.containsKey(mac)){
			HashSet<String> hs = new HashSet<String>();
			hs.add(subIds);
			gSleepSubIds.put(mac,hs);
		}else{
			gSleepSubIds.get(mac).add(subIds);
		}
		// Mirrors addCloudSubId: the id leaves the cloud set.
		if(gCloudSubIds.get(mac)!=null){	// 防止云空调数据没装载
			gCloudSubIds.get(mac).remove(subIds);
		}
	}

	/**
	 * 从睡眠模式移除一个subDev
	 * @param mac
	 * @param subIds
	 */
	public void removeSleepSubId(String mac, String subIds) {
		HashSet<String> subIdSet = gSleepSubIds.get(mac);
		if(subIdSet != null){
			// Splits on commas like removeCloudSubId; a MAC with no sleep set is a no-op.
			String[] subIdArray = subIds.split(",");
			for (String string : subIdArray) {
				subIdSet.remove(string);
			}
		}
	}

	/**
	 * 获取所有子设备的数量
	 *
	 * @return int 子设备总数
	 */
	public int getChildCount() {
		int countNum = 0;
		for (Module module : gloableModuleList) {
			// Total devices across all modules, for example modules holding 2 and 3 devices give
			// 5.
			countNum += module.devs.size();
		}
		return countNum;
	}

	/**
	 * 设置全局list
	 *
	 * @param gloableList
	 */
	public void setGloableList(ArrayList<Module> gloableList) {
		gloableModuleList = gloableList;
		// The new list's modules are bound to this context right away, as restoreGloableInfo also
		// does.
		setThisForAllDev();
	}

	/**
	 * 启动远程Socket服务
	 */
	public void startRemoteSocketService(String msg) {
		Log.i(TAG, "startRemoteSocketService method is called with msg：" + msg);
		Intent intent = new Intent(this, RemoteSocketService.class);
		// The remote service receives the server IP from the current login result.
		intent.putExtra(Constants.EXTRA_REMOTE_IP, loginInfo.getIp());
		
		startService(intent);
	}

	/**
	 * 判断是否含有相同的name
	 * @param tartgetSleepLineName 查询的目标名字
	 * @return  如果有返回true 没有返回 false
	 */
	public boolean containsSleepLineName(String tartgetSleepLineName){
		boolean result = false;
		// Requires allSleepLine loaded with both "system_list" and "custom_list"; every name in
		// both lists is checked, with no early exit on the first match.
		ArrayList<SleepLine> sysSleepLines = allSleepLine.get("system_list");
		ArrayList<SleepLine> customSleepLines = allSleepLine.get("custom_list");
		for(SleepLine sleepLine : sysSleepLines){
			if(sleepLine.getName().equals(tartgetSleepLineName)){
				result = true;	
			}
		}
		for(SleepLine sleepLine : customSleepLines){
			if(sleepLine.getName().equals(tartgetSleepLineName)){
				result = true;	
			}
		}
		return result;
	}

	/**
	 * 启动本地Socket服务
	 */
	public void startLocalSearchService(){
		Intent intent = new Intent(this, LocalSearchSocketService.class);
 		startService(intent);
	}

	/**
	 * 停止掉服务
	 */
	public void stoptLocalSearchService(){
		Intent intent= new Intent(this, LocalSearchSocketService.class);
		stopService(intent);
	}

	/**
	 * 根据mac地址获取模块
	 * @param mac 模块的mac地址
	 * @return  对应的模块，找不到时返回null
	 */
	public Module getModuleByMac(String mac) {
		Module module = null;
		int size = gloableModuleList.size();
		// A null mac never matches, so the method returns null.
		for (int i = 0; i < size; i++) {
			module = gloableModuleList.get(i);
			if (mac != null && mac.equals(module.mac)) {
				return module;
			}
		}
		return null;
	}

	/**
	 * 开始循环检查局域网内设备
	 */
	public void startLocalCheckTimer(){
		if(mLocalCheckTimer !=null){
			mLocalCheckTimer.cancel();
		}
		mLocalCheckTimer = new Timer();
		// The first run is after 10 ms, then one every 20000 ms at a fixed rate, each on the
		// timer's own thread.
		mLocalCheckTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				Log.i(TAG, "app-startLocalCheckTimer-check");
				startLocalSearchService();
			}
		}, 10, 20000);		// 目前设置为20秒
	}

	/**
	 * 停止循环检查局域网内设备
	 */
	public void cancelLocalCheckTimer(){
		if(mLocalCheckTimer !=null){
			// The service is stopped only when a timer exists; with no timer, nothing is stopped.
			stoptLocalSearchService();
			mLocalCheckTimer.cancel();
		}
	}
	
}
