/*
 * Keeps app settings and login state in one Android SharedPreferences file, reached through a
 * single static instance. getInstance stores the given Context. The first time it gets a non-null
 * Context, it opens the file and one shared Editor. Every getter reads through saveInfo, and every
 * setter writes through saveEditor and commits at once. Simple values go under fixed key constants
 * or under keys built from caller strings, while whole objects are Java-serialized, Base64-encoded
 * and stored as strings. Call getInstance with a non-null Context before any instance method,
 * since the static fields stay null until then.
 */
package com.galdarix.internet.smartairV1.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdarix.internet.smartairV1.app.bean.Dev4Bind;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

public class SharedPreferencesUtil {
	/**
	 * Built during class initialization, while mContext is still null, so its constructor opens
	 * nothing and getInstance does the opening.
	 */
	private static SharedPreferencesUtil spUtil = new SharedPreferencesUtil();
	private static SharedPreferences saveInfo;
	/**
	 * One Editor serves every setter; each setter commits right after its put, so no edit waits in
	 * it between calls.
	 */
	private static SharedPreferences.Editor saveEditor;

	private static final String DOWN_SLEEPCURVE = "down_sleepcurve";

	private static final String ENERGY_SELECTAIR = "energySelectAir";

	private static final String ENERGY_SELECTAIR_Virtual = "energySelectAir_Virtual";

	private static final String LOGIN_TRUE_USERNAME = "login_true_username";
	private static final String LOGIN_TRUE_PASSWORD = "login_true_password";

	private static final String AUTOLOGIN = "autoLogin";
	private static Context mContext;
	private static final String MESSAGETOGGLE_FLAG = "messageToggle_flag";

	/**
	 * Key names that callers can pass to isControlByGroup and setGroupStatus; nothing in this
	 * class reads them itself.
	 */
	public static String MASK_MODULE = "mask_module";
	public static String MASK_GROUP = "mask_group";
	public static String MASK_TIME = "mask_time";
	public static String MASK_DEV = "mask_dev";
	public static String MASK_SLEEP = "mask_sleep";
	public boolean isControlByGroup(String key) {
		// A key that was never set reads as false.
		return saveInfo.getBoolean(key, false);
	}
	public void setGroupStatus(String key, boolean flag) {
		saveEditor.putBoolean(key, flag);
		// commit writes synchronously on the calling thread, as in every setter below.
		saveEditor.commit();
	}

	/**
	 * Each call replaces mContext, but the file is opened only while saveInfo is null, so later
	 * contexts keep the existing SharedPreferences and Editor. A null context before the first
	 * successful call leaves saveInfo null.
	 */
	public static SharedPreferencesUtil getInstance(Context context) {
		mContext = context;
		if (saveInfo == null && mContext != null) {
			// Mode 0 is Context.MODE_PRIVATE.
			saveInfo = mContext.getSharedPreferences("haier_internet_air", 0);
			saveEditor = saveInfo.edit();
		}
		return spUtil;
	}

	private SharedPreferencesUtil() {
		if (mContext != null) {
			saveInfo = mContext.getSharedPreferences("haier_internet_air", 0);
			saveEditor = saveInfo.edit();
		}
	}

	/***
	 * * 保存List
	 *
	 * @param key
	 * 参数标签（也是获取数据的标签）
	 ***/
	public void saveSerializable4DevBind(String key,
										  ArrayList<Dev4Bind> list) {
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try { // 序列化
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			// The list and each Dev4Bind in it go through Java serialization, so an element that
			// is not Serializable throws an IOException, which is printed below, and nothing is
			// stored.
			oos.writeObject(list);
			oos.flush();
			if (oos != null) {
				// Closing flushes the stream's buffered block data into baos, which must happen
				// before its bytes are read.
				oos.close();
			}
			// Base64 turns the binary stream into ASCII text that fits a string preference. The
			// key is lowercased and gets "_Dev" added, so "Home" and "home" share the slot
			// "home_Dev"; restoreSerializable4DevBind builds the key the same way.
			String strData = new String(Base64.encodeBase64(baos.toByteArray()));
			// 将序列化的数据编码保存在sharedpreference
			saveEditor.putString(key.toLowerCase() + "_Dev", strData);
			saveEditor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/****
	 * 获取List-P
	 *
	 * @param key
	 *            参数标签
	 * @return
	 ***/
	@SuppressWarnings("unchecked")
	public ArrayList<Dev4Bind> restoreSerializable4DevBind(String key) {
		// Stays null when the key is absent or when decoding or reading fails, so callers get null
		// in both cases.
		ArrayList<Dev4Bind> list = null;
		// Same lowercase-plus-"_Dev" key as saveSerializable4DevBind; an absent key skips decoding
		// entirely.
		String strData = saveInfo.getString(key.toLowerCase() +"_Dev", null);
		if (strData != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(
					Base64.decodeBase64(strData.getBytes()));
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(bais);
				// 反序列化数据
				list = (ArrayList<Dev4Bind>) ois.readObject();
				ois.close();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (bais != null) {
					try {
						bais.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return list;
	}


	/***
	 * * 保存 key 与Object
	 *
	 * @param key
	 * 参数标签（也是获取数据的标签）
	 ***/
	public void saveSerializable(String key, Object obj) {
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try { // 序列化
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			oos.flush();
			if (oos != null) {
				oos.close();
			}
			// Same encoding as saveSerializable4DevBind, but stored under the lowercased key alone
			// with no suffix; obj must be fully Serializable, or the IOException is printed and
			// nothing is saved.
			String strData = new String(Base64.encodeBase64(baos.toByteArray()));
			// 将序列化的数据编码保存在sharedpreference
			saveEditor.putString(key.toLowerCase(), strData);
			saveEditor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/****
	 * 获取List-P
	 *
	 * @param key
	 *            参数标签
	 * @return
	 ***/
	@SuppressWarnings("unchecked")
	public Object restoreSerializable(String key) {
		Object obj = null;
		// Lowercased to match saveSerializable; returns null for an absent key or for data that
		// fails to deserialize.
		key = key.toLowerCase();
		String strData = saveInfo.getString(key, null);
		if (strData != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(
					Base64.decodeBase64(strData.getBytes()));
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(bais);
				// 反序列化数据
				obj = ois.readObject();
				ois.close();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (bais != null) {
					try {
						bais.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return obj;
	}



	private static final String KEY_GRAMMAR_ID = "key_grammar_id";

	public String getIsrGrammar() {
		return saveInfo.getString(KEY_GRAMMAR_ID,"");
	}

	public void saveIsrGammar(String grammar) {
		saveEditor.putString(KEY_GRAMMAR_ID, grammar);
		saveEditor.commit();
	}

	private static final String KEY_LAST_AIR_GROUP_CHILD_INDEX = "key_last_air_group_child_index";
	public void saveLastAirGroupChildIndex(int index) {
		saveEditor.putInt(KEY_LAST_AIR_GROUP_CHILD_INDEX, index);
		saveEditor.commit();
	}

	private static final String KEY_LAST_USERNAME = "key_last_username";
	public void saveLastUserName(String name){
		saveEditor.putString(KEY_LAST_USERNAME,name);
		saveEditor.commit();
	}
	public String getLastUserName(){
		return saveInfo.getString(KEY_LAST_USERNAME, "");
	}

	private static final String KEY_LAST_PASSWORD = "key_last_password";
	public void saveLastPassWord(String passWord){
		// Stores the password as Base64 text of its bytes in the platform default charset;
		// getLastPassWord reverses this.
		saveEditor.putString(KEY_LAST_PASSWORD,new String(Base64.encodeBase64(passWord.getBytes())));
		saveEditor.commit();
	}

	public String getLastPassWord(){
		// When nothing is saved, the empty default decodes to an empty string.
		return new String(Base64.decodeBase64(saveInfo.getString(KEY_LAST_PASSWORD,"").getBytes()));
	}

	/**
	 * 消息推送设置
	 */
	public void saveMessageToggle(boolean toggleFlag) {
		saveEditor.putBoolean(MESSAGETOGGLE_FLAG, toggleFlag);
		saveEditor.commit();
	}

	public boolean getMessageToggle() {
		// Defaults to true, so the toggle reads as on until it is saved off.
		return saveInfo.getBoolean(MESSAGETOGGLE_FLAG, true);
	}

	public void saveEnergySelectAir(String loginusername,String devmacs) {
		// The key is the constant, "_" and the user name; user "amy" gives "energySelectAir_amy",
		// so each user keeps a separate string.
		saveEditor.putString(ENERGY_SELECTAIR+"_"+loginusername, devmacs);
		saveEditor.commit();
	}

	public String getEnergySelectAir(String loginusername) {

		return saveInfo.getString(ENERGY_SELECTAIR+"_"+loginusername, "");
	}

	/**
	 * 是否自动登录
	 */

	public void saveAutoLogin(boolean loginFlag) {
		saveEditor.putBoolean(AUTOLOGIN, loginFlag);
		saveEditor.commit();
	}

	public boolean getAutoLogin() {
		// Defaults to true until saveAutoLogin stores false.
		return saveInfo.getBoolean(AUTOLOGIN, true);
	}

	/**
	 * 当前真实登录用户名
	 */

	public void saveLoginTrueUserName(String loginusername) {
		saveEditor.putString(LOGIN_TRUE_USERNAME, loginusername);
		saveEditor.commit();
	}

	public String getLoginTrueUserName() {
		return saveInfo.getString(LOGIN_TRUE_USERNAME, "");
	}

	/**
	 * 在当前用户名下已经下载过的睡眠曲线ID
	 */

	public void saveDownSleepCurveIDS(String curveids) {
		saveEditor.putString(DOWN_SLEEPCURVE, curveids);
		saveEditor.commit();
	}

	public String getDownSleepCurveIDS() {
		return saveInfo.getString(DOWN_SLEEPCURVE, "");
	}


	/**
	 * 是否第一次点击
	 */
	private static final String KEY_VOICE_FIRST_CLICK = "key_voice_first_click";


	public boolean getIsFirstClick() {
		// True until saveIsFirstClick runs; no method here sets it back to true.
		return saveInfo.getBoolean(KEY_VOICE_FIRST_CLICK, true);
	}

	public void saveIsFirstClick() {
		saveEditor.putBoolean(KEY_VOICE_FIRST_CLICK,false);
		saveEditor.commit();
	}

	public String getVirtualEnergySelectAir(){
		return saveInfo.getString(ENERGY_SELECTAIR_Virtual, "");
	}

	private static final String KEY_IS_NET_LOGIN = "key_is_net_login";
	public void saveIsNetLogin (boolean b){
		saveEditor.putBoolean(KEY_IS_NET_LOGIN,b);
		saveEditor.commit();
	}
	public boolean getIsNetLogin(){
		// Defaults to true when never saved.
		return saveInfo.getBoolean(KEY_IS_NET_LOGIN,true);
	}

	private static final String KEY_IS_VIRTUAL = "key_is_virtual";
	public void saveIsVirtual (boolean b){
		saveEditor.putBoolean(KEY_IS_VIRTUAL, b);
		saveEditor.commit();
	}
	public boolean getIsVirtual(){
		return saveInfo.getBoolean(KEY_IS_VIRTUAL, false);
	}

	private static final String KEY_TAG_HOST_FLAG = "key_tag_host_flag";

	public void saveTabHostFlag(boolean b){
		saveEditor.putBoolean(KEY_TAG_HOST_FLAG, b);
		saveEditor.commit();
	}
	public boolean getTabHostFlag(){
		return saveInfo.getBoolean(KEY_TAG_HOST_FLAG, false);
	}

	private static final String KEY_PHONE_MAC = "key_phone_mac";


	public void savePhoneMac(String macAddress){
		saveEditor.putString(KEY_PHONE_MAC, macAddress);
		saveEditor.commit();
	}

	private static final String KEY_USER_UPDATELOG = "updatelog";
	public void saveUpdatelog(int updatelog){
		saveEditor.putInt(KEY_USER_UPDATELOG, updatelog);
		saveEditor.commit();
	}
	public int getUpdateLog(){
		// Returns 0 when never saved.
		return saveInfo.getInt(KEY_USER_UPDATELOG, 0);
	}

	public String getPhoneMac(){
		return saveInfo.getString(KEY_PHONE_MAC, "");
	}

	private static final String KEY_WEATHER_INFO_LOOKUP = "key_weather_info_lookup";
	public void saveWeatherLookupedInfo(boolean hasWeatherLookuped){
		saveEditor.putBoolean(KEY_WEATHER_INFO_LOOKUP,hasWeatherLookuped);
		saveEditor.commit();
	}
	public boolean getWeatherLookupedInfo(){
		return saveInfo.getBoolean(KEY_WEATHER_INFO_LOOKUP,false);
	}

	private static final String KEY_AIR_CONTROL_STYLE = "key_air_control_style";

    private static final String KEY_BUS_SERVER_URL = "key_bus_server_url";

    private String url;

    public String getUrl() {
        // Returns the value exactly as setUrl built it, already ending in the web service path.
        return saveInfo.getString(KEY_BUS_SERVER_URL,"");
    }

    public void setUrl(String url) {
        // Appends "/busuhome/webservice/" to the given base, so base "x" is stored as
        // "x/busuhome/webservice/".
        saveEditor.putString(KEY_BUS_SERVER_URL,url+"/busuhome/webservice/");
        saveEditor.commit();
    }

	public void putSNStateString(String devType,String deviceMac,String stateInfo){
		// The key is devType, "_" and deviceMac, so "A" and "00:11" give "A_00:11". The get and
		// remove methods build the same key, and it shares the file with the fixed keys above.
		saveEditor.putString(devType+"_"+deviceMac,stateInfo);
		saveEditor.commit();
	}


	public String getSNStateString(String devType,String deviceMac){
		return saveInfo.getString(devType+"_"+deviceMac,"");
	}

	public void removeSNStateString(String devType, String deviceMac) {
		// Removes only that one composite key, and commit applies it at once.
		saveEditor.remove(devType+"_"+deviceMac);
		saveEditor.commit();
	}

}
