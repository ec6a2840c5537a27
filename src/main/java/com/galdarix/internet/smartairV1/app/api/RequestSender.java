/*
 * Builds XML request bodies for the appliance web service and posts them to endpoint paths under a
 * configurable base URL. Most public methods are asynchronous: they build the body with string
 * concatenation, join getURL and a path, and pass both to ReqDataTask or LoginReqDataTask, which
 * report back through the caller's callback interface. A second group (changeModuleName,
 * setSubdevClass, getDev, setSubdevName, longin) posts synchronously with DefaultHttpClient on the
 * calling thread, builds its body with serializerSimpleXml and parses the reply into a Result with
 * getResult. Many write operations first check the session string; when it is empty they send
 * nothing and show a toast, a dialog or an ERROR_OTHER Result instead.
 */
package com.galdarix.internet.smartairV1.app.api;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.api.LoginReqDataTask.LoginRequestInterface;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask.RequestInterface;
import com.galdarix.internet.smartairV1.app.bean.Dev4Bind;
import com.galdarix.internet.smartairV1.app.bean.Devinfo;
import com.galdarix.internet.smartairV1.app.bean.SleepLine;
import com.galdarix.internet.smartairV1.app.bean.TimingItem;
import com.galdarix.internet.smartairV1.app.bean.User;
import com.galdarix.internet.smartairV1.app.ui.BaseActivity;
import com.galdarix.internet.smartairV1.app.utils.ImageBase64;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.StringUtils;
import com.galdarix.internet.smartairV1.app.utils.TimeUtils;
import com.itotem.loghandler.Log;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds no instance state: every member is static, and the only mutable field is URL_SERVER, which
 * the static block overwrites.
 */
public class RequestSender{
	private static final String TAG = "RequestSender";
	/**
	 * Each element is followed by a newline, so request bodies are one element per line; some
	 * methods leave the newline off the closing root tag.
	 */
	private static final String NEXTLINE = "\n";
	/**
	 * Fallback base for sendTtyAsr when no server URL is stored in preferences; the other methods
	 * fall back to URL instead.
	 */
	public static final String URL_VOICE_SERVER = "http://voice.example:6082/";
	
	/**
	 * Input to the MD5 step of the digest computed in sendTtyAsr and used nowhere else.
	 */
	private static final String comm_passwd = "COMM_PASSWORD_PLACEHOLDER";
	/**
	 * Concatenated into the SHA-256 input in sendTtyAsr, between the MD5 hex string and the date
	 * string.
	 */
	private static final String app_developer_id = "APP_DEVELOPER_ID_PLACEHOLDER";
	
	/**
	 * Message shown to the user, and copied into error_info, when an operation needs a server
	 * session and the session string is empty.
	 */
	private static final String LOCAL_SUPPORT_THIS_FUNC = "本地登录不支持此操作，请检查网络重新登录";

	/**
	 * Static initializers run in textual order, so this value is replaced by the static block
	 * before URL is computed and never reaches URL.
	 */
	public static String URL_SERVER = "http://203.0.113.20";
	public static final String URL_SERVER_NAME = "/busuhome/webservice/";
	public static final int URL_PORT = 80;
	/**
	 * Blank final assigned once in the static block; getDev and longin use it directly, while the
	 * other requests go through getURL.
	 */
	public static final String URL;
	
	static
	{
		URL_SERVER = "http://iot.example";
        URL = URL_SERVER + ":" + URL_PORT + URL_SERVER_NAME;

	}

	/**
	 * Registers an account asynchronously: the password is Base64-encoded, user name, mobile and
	 * email are HTML-escaped, and the optional mobile and email elements are left out when null.
	 */
	public static void sendRegister(Context ctx,User user,RequestInterface reqInter){
		String ADD = "userauth/register";
		String URL_REGISTER = getURL(ctx) + ADD;
		String pass = user.getPass();
		// Base64 only, not a hash: "abc" becomes "YWJj". getBytes uses the platform default
		// charset, which is UTF-8 on Android.
		byte[] encodeBase64 = org.apache.commons.codec.binary.Base64.encodeBase64(pass.getBytes());
		String encodedPass = new String(encodeBase64);
		StringBuilder registerInfo = new StringBuilder();
		registerInfo.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
		registerInfo.append("<register>").append(NEXTLINE);
		registerInfo.append("<user>" + TextUtils.htmlEncode(user.getUserName()) + "</user>").append(NEXTLINE);
		registerInfo.append("<pass>" + encodedPass + "</pass>").append(NEXTLINE);
		if (user.getMobile() != null) {
			registerInfo.append("<mobile>" + TextUtils.htmlEncode(user.getMobile()) + "</mobile>").append(NEXTLINE);
		}
		if (user.getEmail() != null) {
			registerInfo.append("<email>" + TextUtils.htmlEncode(user.getEmail()) +"</email>").append(NEXTLINE);
		}
		registerInfo.append("<type>1</type>").append(NEXTLINE);
		// Only usertype "2" adds the usertype, masteruser and checkmessage elements; other values
		// send just the fixed type 1 and flag lines.
		if ( user.getUsertype().equals("2") ) {
				registerInfo.append("<usertype>" + user.getUsertype() + "</usertype>").append(NEXTLINE);
				registerInfo.append("<masteruser>" + user.getMasteruser() + "</masteruser>").append(NEXTLINE);
				// A null or empty check message still produces an empty checkmessage element, so
				// the element is present whenever usertype is "2".
				if ( user.getCheckmessage() != null && !user.getCheckmessage().equals("")) {
					registerInfo.append("<checkmessage>" + user.getCheckmessage() + "</checkmessage>").append(NEXTLINE);
				}else {
					registerInfo.append("<checkmessage></checkmessage>").append(NEXTLINE);
				}
			}
		registerInfo.append("<flag>UNCHECK</flag>").append(NEXTLINE);
		registerInfo.append("</register>").append(NEXTLINE);
		// execute returns at once, so the log line below runs while the request may still be in
		// flight.
		new ReqDataTask(ctx, reqInter, true).setProgressMsg(R.string.string_msg_registering).execute(
				URL_REGISTER,
				registerInfo.toString());
		// the password is masked in the log
		Log.i(TAG, "sendRegister xml:"+registerInfo.toString().replace("<pass>" + encodedPass + "</pass>", "<pass>***</pass>"));
	}
	
	/**
	 * Logs in through LoginReqDataTask, forwarding the caller's timeout; the body carries the
	 * Base64 password, the phone MAC, the app version and fixed language and type values.
	 */
	public static void sendLogin(Context ctx,User user,int TimeOut,LoginRequestInterface reqInter){
		String ADD = "userauth/login";
		String URL_LOGIN =  getURL(ctx) + ADD;
		// The application context must be an AppContext, otherwise this cast throws before any
		// request is built.
		String macAddress = ((AppContext)ctx.getApplicationContext()).getPhoneMac();

				String pass = user.getPass();
				byte[] encodeBase64 = org.apache.commons.codec.binary.Base64.encodeBase64(pass.getBytes());
				String encodedPass = new String(encodeBase64);
				String codeNumber= null;
				try {
					// If the package lookup fails, codeNumber stays null and string concatenation
					// sends "<version>null</version>".
					codeNumber = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
				} catch (NameNotFoundException e1) {
					e1.printStackTrace();
				}
				
				StringBuilder loginInfo = new StringBuilder();
				loginInfo.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
				loginInfo.append("<login>").append(NEXTLINE);
				// The user name goes through StringUtils.encodeString here, while sendRegister
				// uses TextUtils.htmlEncode for the same field.
				loginInfo.append("<user>" + StringUtils.encodeString(user.getUserName()) + "</user>").append(NEXTLINE);
				loginInfo.append("<pass>" + encodedPass + "</pass>").append(NEXTLINE);
				loginInfo.append("<language>zh_CN</language>").append(NEXTLINE);
				loginInfo.append("<type>2</type>").append(NEXTLINE);
				// Token and MAC are inserted as they are; a null value becomes the text "null" in
				// the body.
				loginInfo.append("<token>" + user.getToken() + "</token>").append(NEXTLINE);
				loginInfo.append("<mac>" + macAddress + "</mac>").append(NEXTLINE);
				loginInfo.append("<casa></casa>").append(NEXTLINE);
				loginInfo.append("<version>" + codeNumber + "</version>").append(NEXTLINE);
				loginInfo.append("</login>").append(NEXTLINE);

				new LoginReqDataTask(ctx, reqInter, false,TimeOut).execute(URL_LOGIN,loginInfo.toString());
				// the password is masked in the log
				Log.i(TAG, "loginInfo.toString():"+loginInfo.toString().replace("<pass>" + encodedPass + "</pass>", "<pass>***</pass>"));
	}
	

	//退出登录
	public static void sendLogout(Context ctx,String session,String token,RequestInterface reqInter){
		String ADD = "userauth/logout";
		String URL_LOGOUT =  getURL(ctx) + ADD;

		StringBuilder logoutInfo = new StringBuilder();
		logoutInfo.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
		logoutInfo.append("<logout_account>").append(NEXTLINE);
		logoutInfo.append("<session>" + session + "</session>").append(NEXTLINE);
		logoutInfo.append("<token>" + token + "</token>").append(NEXTLINE);
		logoutInfo.append("</logout_account>").append(NEXTLINE);
		new ReqDataTask(ctx, reqInter, true).setProgressMsg(R.string.string_msg_logouting).execute(URL_LOGOUT,logoutInfo.toString());
		Log.i(TAG, "logoutInfo.toString():"+logoutInfo.toString());
	}
	
	/**
	 * Shared by the session-guarded asynchronous methods. Toast.makeText needs a thread with a
	 * Looper, so those methods must be called from such a thread.
	 */
	private static void showUnsupportLoginMsg( Context ctx )
	{
		Toast.makeText(ctx, LOCAL_SUPPORT_THIS_FUNC, Toast.LENGTH_SHORT).show();
	}
	
	//获取设备列表
	public static void getDeviceList(Context ctx,String session,String type,RequestInterface reqInter){
		String ADD = "device/get_info";
		String URL_GETDEVICES = getURL(ctx) + ADD;
		StringBuilder getDevices = new StringBuilder();
		getDevices.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
		getDevices.append("<get_dev>").append(NEXTLINE);
		getDevices.append("<session>" + session + "</session>").append(NEXTLINE);
		getDevices.append("<type>" + type + "</type>").append(NEXTLINE);
		getDevices.append("</get_dev>").append(NEXTLINE);
		Log.i(TAG, getDevices.toString());
		new ReqDataTask(ctx, reqInter, false).execute(URL_GETDEVICES,getDevices.toString());

	}
	
	//获取离线消息
		public static void sendMessageInfo(Context ctx,String session, RequestInterface reqInter) {
			String path = "message_receive/message_not_receive";
			String url = getURL(ctx) + path;
			StringBuilder data = new StringBuilder();
			data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
			data.append("<message_not_receiven_info>").append(NEXTLINE);
			data.append("<session>" + session + "</session>").append(NEXTLINE);
			data.append("</message_not_receiven_info>").append(NEXTLINE);
			new ReqDataTask(ctx, reqInter, false).execute(url, data.toString());
			
		}
	//绑定设备
	public static void sendBoundDevice(Context ctx,String session,Dev4Bind dev4Bind,RequestInterface reqInter){
		
		if ( StringUtils.isEmpty(session))
		{
			showUnsupportLoginMsg(ctx);
		}
		else
		{
		    String path = "device/dev_bind";
		    String url = getURL(ctx) + path;
		    StringBuilder data = new StringBuilder();
			data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
			data.append("<dev_bind>").append(NEXTLINE);
			data.append("<session>" + session + "</session>").append(NEXTLINE);
			data.append("<dev>").append(NEXTLINE);
			// Dev4Bind fields are concatenated without escaping, so names containing markup
			// characters reach the server unchanged.
			data.append("<id>" + dev4Bind.mac + "</id>").append(NEXTLINE);
			data.append("<name>" + dev4Bind.name + "</name>").append(NEXTLINE);
			// The type and mname values are fixed literals and do not depend on dev4Bind; every
			// bind request from this method carries the same pair.
			data.append("<type>00000006</type>").append(NEXTLINE);
			data.append("<mname>01c12002400081034080000000100000</mname>").append(NEXTLINE);
			data.append("<province>" + dev4Bind.province +"</province>").append(NEXTLINE);
			data.append("<city>" + dev4Bind.city +"</city>").append(NEXTLINE);
			data.append("</dev>").append(NEXTLINE);
			data.append("</dev_bind>").append(NEXTLINE);
		Log.i(TAG, "sendBoundDevice-data:"+data.toString());
		new ReqDataTask(ctx, reqInter, false).execute(url, data.toString());
		}
	}
	
	//解绑设备
	public static void sendUnBindDevice(Context ctx,String session,String mac,RequestInterface reqInter){
		if ( StringUtils.isEmpty(session))
		{
			showUnsupportLoginMsg(ctx);
		}
		else
		{
			String path = "device/dev_unbind";
			String url = getURL(ctx) + path;
			StringBuilder data = new StringBuilder();
			data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
			data.append("<dev_unbind>").append(NEXTLINE);
			data.append("<session>" + session + "</session>").append(NEXTLINE);
			data.append("<mac>" + mac + "</mac>").append(NEXTLINE);
			data.append("</dev_unbind>").append(NEXTLINE);
			// Logs through android.util.Log directly rather than the imported loghandler Log used
			// elsewhere in this class.
			android.util.Log.i(TAG, data.toString());
			new ReqDataTask(ctx, reqInter, true).execute(url, data.toString());
		}
	}
	
	//更改密码
	public static void sendChangePassword(Context ctx, String session,User user, String ori_pass, String new_pass, RequestInterface reqInter)
	{
		if ( StringUtils.isEmpty(session))
		{
			showUnsupportLoginMsg(ctx);
		}
		else
		{
			String path = "userauth/change_info";
			String url = getURL(ctx) + path;
			String pass_old = new String(org.apache.commons.codec.binary.Base64.encodeBase64(ori_pass.getBytes()));
			String pass_new = new String(org.apache.commons.codec.binary.Base64.encodeBase64(new_pass.getBytes()));
			
			StringBuilder data = new StringBuilder();
			data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
			data.append("<change_info>").append(NEXTLINE);
			data.append("<session>" + session +"</session>").append(NEXTLINE);
			data.append("<user>" + user.getUserName() +"</user>").append(NEXTLINE);
			data.append("<nickname>" + user.getNickname() +"</nickname>").append(NEXTLINE);
			data.append("<ori_pass>" + pass_old + "</ori_pass>").append(NEXTLINE);
			data.append("<new_pass>" + pass_new + "</new_pass>").append(NEXTLINE);
			data.append("</change_info>").append(NEXTLINE);
			new ReqDataTask(ctx, reqInter, true).execute(url,data.toString());
		}
	}
	
	//获取个人信息
	public static void sendGetUserInfo(Context ctx, String session,boolean isSilence, RequestInterface reqInter)
	{
			String path = "userauth/get_info";
			String url = getURL(ctx) + path;
	
			StringBuilder data = new StringBuilder();
			data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
			data.append("<get_info>").append(NEXTLINE);
			data.append("<session>" + session +"</session>").append(NEXTLINE);
			data.append("</get_info>").append(NEXTLINE);
			new ReqDataTask(ctx, reqInter, isSilence).execute(url, data.toString());
	
	}

	//获取睡眠曲线
	public static void sendGetSleepCurve(Context ctx, String session, RequestInterface reqInter)
	{
		String path = "sleepline/get_info";
		String url = getURL(ctx) + path;
			
		StringBuilder data = new StringBuilder();
		data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
		data.append("<get_uaircon_sleep_curve>").append(NEXTLINE);
		data.append("<session>" + session +"</session>").append(NEXTLINE);
		data.append("</get_uaircon_sleep_curve>").append(NEXTLINE);
		new ReqDataTask(ctx, reqInter, true).execute(url, data.toString());
		
	}
	
	//添加睡眠曲线
	public static void sendAddSleepLine(Context ctx, String session,SleepLine sleepLine, RequestInterface reqInter)
	{
		if ( StringUtils.isEmpty(session))
		{
			showUnsupportLoginMsg(ctx);
		}
		else
		{
			if( sleepLine != null )
			{
				// Only the name is validated; data and week are concatenated unchecked.
				if( StringUtils.isValidXmlContent(sleepLine.getName()))
				{
					String path = "sleepline/add_sleep";
					String url = getURL(ctx) + path;
				
					StringBuilder data = new StringBuilder();
					data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
					data.append("<add_uaircon_sleep_curve>").append(NEXTLINE);
					data.append("<session>" + session +"</session>").append(NEXTLINE);
					data.append("<curve>").append(NEXTLINE);
					data.append("<name>" + sleepLine.getName() +"</name>").append(NEXTLINE);
					data.append("<data>" + sleepLine.getData() +"</data>").append(NEXTLINE);
					data.append("<week>" + sleepLine.getWeek() +"</week>").append(NEXTLINE);
					data.append("</curve>").append(NEXTLINE);
					data.append("</add_uaircon_sleep_curve>");
					new ReqDataTask(ctx, reqInter, true).setProgressMsg(ctx.getString(R.string.loading_data)).execute(url, data.toString());
				}
				else
				{
					((BaseActivity)ctx).showMessage(
							ctx.getString(R.string.prompt),
								R.string.warn_sleep_name_contains_Illegal_character);
				}
			}
		}
	}
	
	//更新睡眠曲线
	public static void sendUpdateSleepLine(Context ctx, String session,SleepLine sleepLine, RequestInterface reqInter)
	{
		if ( StringUtils.isEmpty(session))
		{
			showUnsupportLoginMsg(ctx);
		}
		else
		{
			if( sleepLine != null )
			{
				if( StringUtils.isValidXmlContent(sleepLine.getName()))
				{
					String path = "sleepline/update_sleep";
					String url = getURL(ctx) + path;
				
					StringBuilder data = new StringBuilder();
					data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
					data.append("<update_uaircon_sleep_curve>").append(NEXTLINE);
					data.append("<session>" + session +"</session>").append(NEXTLINE);
					data.append("<curve>").append(NEXTLINE);
					data.append("<id>" + sleepLine.getId() +"</id>").append(NEXTLINE);
					data.append("<name>" + sleepLine.getName() +"</name>").append(NEXTLINE);
					data.append("<data>" + sleepLine.getData() +"</data>").append(NEXTLINE);
					data.append("<week>" + sleepLine.getWeek() +"</week>").append(NEXTLINE);
					data.append("</curve>").append(NEXTLINE);
					data.append("</update_uaircon_sleep_curve>");
					// The full body, including the curve data, is logged before sending.
					Log.i(TAG, data.toString());
					new ReqDataTask(ctx, reqInter, true).setProgressMsg(ctx.getString(R.string.data_is_submitting)).execute(url, data.toString());
				}
				else
				{
					((BaseActivity)ctx).showMessage(
							ctx.getString(R.string.prompt),
								R.string.warn_sleep_name_contains_Illegal_character);
				}
			}
		}
	}
	
	//获取正在执行的曲线
	public static void sendGetExecuteSleepLine(Context ctx, String session, String device_id,RequestInterface reqInter)
	{
		String path = "sleepline/get_active";
		String url = getURL(ctx) + path;
			
		StringBuilder data = new StringBuilder();
		data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
		data.append("<get_uaircon_sleep_curve_active>").append(NEXTLINE);
		data.append("<session>" + session +"</session>").append(NEXTLINE);
		data.append("<device_id>" + device_id +"</device_id>").append(NEXTLINE);
		data.append("</get_uaircon_sleep_curve_active>");
		new ReqDataTask(ctx, reqInter, false).setProgressMsg("").execute(url, data.toString());
		
	}
	
	// 获取附加信息
	public static void sendGetExtra(Context ctx, String session, String maclist, String type,RequestInterface reqInter)
	{
		String path = "air/get_extra_sy";
		String url = getURL(ctx) + path;
		
		StringBuilder data = new StringBuilder();
		data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
		data.append("<get_extra_sy>").append(NEXTLINE);
		data.append("<session>" + session +"</session>").append(NEXTLINE);
		data.append("<mac>" + maclist +"</mac>").append(NEXTLINE);
		data.append("<type>" + type +"</type>").append(NEXTLINE);
		data.append("</get_extra_sy>");
		new ReqDataTask(ctx, reqInter, false).execute(url, data.toString());
		
	}
	
	// 设置自动联动接口
	public static void sendAutoSet(Context ctx, String session, String mac, String subIds, RequestInterface reqInter)
	{
		String path = "air/auto_set_sy";
		String url = getURL(ctx) + path;
		
		StringBuilder data = new StringBuilder();
		data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
		data.append("<air_auto_setting_sy>").append(NEXTLINE);
		data.append("<session>" + session +"</session>").append(NEXTLINE);
		data.append("<mac>" + mac +"</mac>").append(NEXTLINE);
		data.append("<subdevids>" + subIds +"</subdevids>").append(NEXTLINE);
		data.append("</air_auto_setting_sy>");
		new ReqDataTask(ctx, reqInter, true).setProgressMsg(R.string.air_control_loading).execute(url, data.toString());
		
	}
	
	//从MAC中获取正在执行的曲线列表
	public static void sendGetExecuteSleepLineFromMAC(Context ctx,boolean isSilence, String session, String mac,String subDevIds,RequestInterface reqInter)
	{
		String path = "sleepline/sleep_select_sy";
		String url = getURL(ctx) + path;
			
		StringBuilder data = new StringBuilder();
		data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
		data.append("<sleep_select_sy>").append(NEXTLINE);
		data.append("<session>" + session +"</session>").append(NEXTLINE);
		data.append("<mac>" + mac +"</mac>").append(NEXTLINE);
		data.append("<subdevids>" + subDevIds +"</subdevids>").append(NEXTLINE);
		data.append("</sleep_select_sy>");
		Log.i(TAG, "sendGetExecuteSleepLineFromMAC: " + data.toString());
		new ReqDataTask(ctx, reqInter, isSilence).setProgressMsg(ctx.getString(R.string.default_loading)).execute(url, data.toString());
		
	}
	
	//获取激活状态
	public static void sendGetActiveInfo(Context ctx, String session, String mac, String subDevIds, RequestInterface reqInter)
	{
		String path = "sleepline/get_active_info_sy";
		String url = getURL(ctx) + path;
			
		StringBuilder data = new StringBuilder();
		data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
		data.append("<get_active_info_sy>").append(NEXTLINE);
		data.append("<session>" + session +"</session>").append(NEXTLINE);
		data.append("<mac>" + mac +"</mac>").append(NEXTLINE);
		data.append("<subdevids>" + subDevIds +"</subdevids>").append(NEXTLINE);
		data.append("</get_active_info_sy>");
			
		new ReqDataTask(ctx, reqInter, true).setProgressMsg(ctx.getString(R.string.obtaining_curve_data)).execute(url, data.toString());
	}
		
	//根据MAC取消睡眠曲线
	public static void sendUnExecuteSleepLineByMac(Context ctx, String session,String mac,String subdevid,String curve_id,RequestInterface reqInter)
	{
		if ( StringUtils.isEmpty(session))
		{
			showUnsupportLoginMsg(ctx);
		}
		else
		{
			String path = "sleepline/sleep_unexec_by_mac_sy";
			String url = getURL(ctx) + path;
			
			StringBuilder data = new StringBuilder();
			data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
			data.append("<sleep_unexec_by_mac_sy>").append(NEXTLINE);
			data.append("<session>" + session +"</session>").append(NEXTLINE);
			data.append("<mac>" + mac +"</mac>").append(NEXTLINE);
			data.append("<subdevids>" + subdevid +"</subdevids>").append(NEXTLINE);
			data.append("<curve_id>" + curve_id +"</curve_id>").append(NEXTLINE);
			data.append("</sleep_unexec_by_mac_sy>");
			new ReqDataTask(ctx, reqInter, true).setProgressMsg(ctx.getString(R.string.canceling_curve_please_wait)).execute(url, data.toString());
		}
	}
	
	// 根据MAC应用曲线
	public static void sendExecuteSleepLineByMac(Context ctx, String session,String mac, String subdevids, String curve_id,RequestInterface reqInter)
	{
		String path = "sleepline/sleep_exec_by_mac_sy";
		String url = getURL(ctx) + path;
			
		StringBuilder data = new StringBuilder();
		data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
		data.append("<sleep_exec_by_mac_sy>").append(NEXTLINE);
		data.append("<session>" + session +"</session>").append(NEXTLINE);
		data.append("<mac>" + mac +"</mac>").append(NEXTLINE);
		data.append("<subdevids>" + subdevids +"</subdevids>").append(NEXTLINE);
		data.append("<curve_id>" + curve_id +"</curve_id>").append(NEXTLINE);
		data.append("</sleep_exec_by_mac_sy>");
		Log.i(TAG, data.toString());
		new ReqDataTask(ctx, reqInter, true).setProgressMsg(ctx.getString(R.string.running_curve_please_wait)).execute(url, data.toString());
	}
	
	//删除曲线
	public static void sendDeleteSleepLine(Context ctx, String session,String curve_id,RequestInterface reqInter)
	{
		if ( StringUtils.isEmpty(session))
		{
			showUnsupportLoginMsg(ctx);
		}
		else
		{
			String path = "sleepline/del_sleep";
			String url = getURL(ctx) + path;
			
			StringBuilder data = new StringBuilder();
			data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
			data.append("<delete_uaircon_sleep_curve>").append(NEXTLINE);
			data.append("<session>" + session +"</session>").append(NEXTLINE);
			data.append("<curve_id>" + curve_id +"</curve_id>").append(NEXTLINE);
			data.append("</delete_uaircon_sleep_curve>");
			new ReqDataTask(ctx, reqInter, true).setProgressMsg(ctx.getString(R.string.deleting_curve_please_wait)).execute(url, data.toString());
		}
	}
	
	//改变设备地址
	public static void sendChangeCity(Context ctx,String session,String mac,int provinceID,int cityID,RequestInterface reqInter){
		if ( StringUtils.isEmpty(session))
		{
			showUnsupportLoginMsg(ctx);
		}
		else
		{
			String path = "device/change_city";
			String url = getURL(ctx) + path;
			
			StringBuilder data = new StringBuilder();
			data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
			data.append("<change_city>").append(NEXTLINE);
			data.append("<session>" + session +"</session>").append(NEXTLINE);
			data.append("<mac>" + mac +"</mac>").append(NEXTLINE);
			data.append("<province>" + provinceID +"</province>").append(NEXTLINE);
			data.append("<city>" + cityID +"</city>").append(NEXTLINE);
			data.append("</change_city>");
			new ReqDataTask(ctx, reqInter, true).execute(url, data.toString());
		}
	}

	//检查app版本更新
	public static void sendUpdateApp(Context ctx,String session,RequestInterface reqInter){
		String path = "AppUpdateService/getApp";
		String url = getURL(ctx) + path;
		
		StringBuilder data = new StringBuilder();
		data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
		data.append("<get_app>").append(NEXTLINE);
		data.append("<appid>A2</appid>").append(NEXTLINE);
		data.append("<session>" + session +"</session>").append(NEXTLINE);
		data.append("</get_app>");
		new ReqDataTask(ctx, reqInter, false).execute(url, data.toString());
	}
	
	/**
	 * Sends recognized voice text to the semantic service. The base URL is the stored server URL
	 * with its service segment stripped, or URL_VOICE_SERVER when none is stored.
	 */
	public static void sendTtyAsr(Context ctx, 
			String tty,
			String asr_text, 
			RequestInterface reqInter) {
		String path = "haierubic/semanticrecognization";
		String tempUrl = SharedPreferencesUtil.getInstance(ctx).getUrl();
		String url = (StringUtils.isEmpty(tempUrl) ? URL_VOICE_SERVER : tempUrl.replace(URL_SERVER_NAME, "/")) + path;
		byte[] sha256=null;
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			// The shared secret is MD5-hashed and hex-encoded first; that hex string is the second
			// part of the SHA-256 input.
			byte[] passwd_byte = digester.digest(comm_passwd.getBytes());
			String passwd_md5 = bytesToHexString(passwd_byte);
			StringBuilder sha_sb = new StringBuilder();
			// The SHA-256 input is the concatenation, in this order, of tty, the MD5 hex, the
			// developer id and the current date string from TimeUtils.
			sha_sb.append(tty).append(passwd_md5).append(app_developer_id).append(
					TimeUtils.getDateFormat());
			digester = MessageDigest.getInstance("SHA-256");
			sha256 = digester.digest(sha_sb.toString().getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		StringBuilder messageInfo = new StringBuilder();
		bytesToHexString(sha256);
		messageInfo.append("<?xml version='1.0' encoding='UTF-8'?>").append(
				NEXTLINE);
		messageInfo.append("<tty_asr>").append(NEXTLINE);
		
		// tty, tty_pass and tty_dt are written as fixed literals, and only asr_text comes from the
		// caller.
		messageInfo.append("<tty>F4B7E247C9E7</tty>").append(NEXTLINE);
		
		messageInfo.append("<tty_pass>TTY_PASS_PLACEHOLDER</tty_pass>").append(NEXTLINE);
		
		messageInfo.append("<tty_dt>2012-03-27 10:10:11</tty_dt>").append(
				NEXTLINE);
	
		messageInfo.append("<proto_ver>0.0.4</proto_ver>").append(NEXTLINE);
		// asr_text is inserted without escaping.
		messageInfo.append("<asr_text>" + asr_text + "</asr_text>").append(
				NEXTLINE);
		messageInfo.append("<bus_type>BUS_ZNYYKT</bus_type>").append(NEXTLINE);
		
		messageInfo.append("<dev_type>DEV_AC</dev_type>").append(NEXTLINE);
		
		
		messageInfo.append("</tty_asr>");
		new ReqDataTask(ctx, reqInter, true).execute(url, messageInfo.toString());
		Log.i("asrlog","data:"+messageInfo.toString());
	}
	
	//更新app后反馈升级日志
	public static void sendUpdatelog(Context ctx,String session,String appversion,RequestInterface reqInter){
		String path = "AppUpdateService/setupdatelog";
		String url = getURL(ctx) + path;
		
		StringBuilder data = new StringBuilder();
		data.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
		data.append("<get_app>").append(NEXTLINE);
		data.append("<session>" + session +"</session>").append(NEXTLINE);
		data.append("<appid>A1</appid>").append(NEXTLINE);
		data.append("<appversion>" + appversion +"</appversion>").append(NEXTLINE);
		data.append("</get_app>");
		new ReqDataTask(ctx, reqInter, false).execute(url, data.toString());
	}
		
	
			//意见反馈 图片文字
			public static void sndSuggestion(Context ctx, String session, String msgContent,ArrayList<String> pictureList, RequestInterface reqInter)
			{
				if ( StringUtils.isEmpty(session))
				{
					showUnsupportLoginMsg(ctx);
				}
				else
				{
					if( StringUtils.isValidXmlContent(msgContent))
					{
						String ADD = "suggestion/send_suggestion";
						String URL_SENDSUGGESTION = getURL(ctx) + ADD;
								
						StringBuilder body = new StringBuilder();
						body.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
						body.append("<send_suggestion>").append(NEXTLINE);
						body.append("<session>" + session + "</session>").append(NEXTLINE);
						body.append("<suggestion_content>" + msgContent + "</suggestion_content>").append(NEXTLINE);
						// A null or empty list adds no picture nodes; otherwise each path is read
						// and Base64-encoded by ImageBase64 in list order, one suggestion_pic_node
						// per picture.
						if (pictureList != null)
						{
							int s = pictureList.size();
							if( s > 0 )
							{
								for( int i = 0;i < s ; i++ )
								{
									String picBase64 = ImageBase64.GetImageBase64Str(pictureList.get(i));
									body.append("<suggestion_pic_node>").append(NEXTLINE);
									body.append("<pic_base64>").append(NEXTLINE);
									// The encoded image sits on its own line between the
									// pic_base64 tags, so the body grows with every picture
									// attached.
									body.append(picBase64).append(NEXTLINE);
									body.append("</pic_base64>").append(NEXTLINE);
									body.append("</suggestion_pic_node>").append(NEXTLINE);
								}
							}	
						}	
						body.append("</send_suggestion>").append(NEXTLINE);
									
						new ReqDataTask(ctx, reqInter, true).execute(URL_SENDSUGGESTION, body.toString());
					}
					else
					{
						((BaseActivity)ctx).showMessage(
								ctx.getString(R.string.prompt),
								R.string.warn_feedback_contains_Illegal_character);
					}
				}
			}
				
			//调取反馈信息接口
			public static void getFeedBackMsg(Context ctx, String session, RequestInterface reqInter)
			{
				if ( StringUtils.isEmpty(session))
				{
					showUnsupportLoginMsg(ctx);
				}
				else
				{
					String ADD = "suggestion/get_feedback";
					String URL_GETFEEDBACK = getURL(ctx) + ADD;
							
					StringBuilder body = new StringBuilder();
					body.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
					body.append("<get_feedback>").append(NEXTLINE);
					body.append("<session>" + session + "</session>").append(NEXTLINE);
					body.append("</get_feedback>").append(NEXTLINE);
													
					new ReqDataTask(ctx, reqInter, true).execute(URL_GETFEEDBACK, body.toString());
				}
			}
			
			//调取反馈图片接口
			public static void getFeedBackPicture(Context ctx, String session, String picUrl, RequestInterface reqInter)
			{
				if ( StringUtils.isEmpty(session))
				{
					showUnsupportLoginMsg(ctx);
				}
				else
				{
					String ADD = "suggestion/get_suggestion_pic";
					String URL_GETSUGGESTIONPIC = getURL(ctx) + ADD;
					
					StringBuilder body = new StringBuilder();
					body.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
					body.append("<get_suggestion_pic>").append(NEXTLINE);
					body.append("<session>" + session + "</session>").append(NEXTLINE);
					body.append("<pic_url>" + picUrl + "</pic_url>").append(NEXTLINE);
					body.append("</get_suggestion_pic>").append(NEXTLINE);
									
					new ReqDataTask(ctx, reqInter, false).execute(URL_GETSUGGESTIONPIC, body.toString());
				}
			}
			
			
			//获取定时列表接口
			public static void getWeekTimingInfo(Context ctx, String session, String taskid, RequestInterface reqInter)
			{
				if ( StringUtils.isEmpty(session))
				{
					showUnsupportLoginMsg(ctx);
				}
				else
				{
					String ADD = "weektiming/get_weektiming_sy";
					String URL_GETWEEKTIMING = getURL(ctx) + ADD;
					
					StringBuilder body = new StringBuilder();
					body.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
					body.append("<get_weektiming_sy>").append(NEXTLINE);
					body.append("<session>" + session + "</session>").append(NEXTLINE);
					if ( taskid != null )
					{
						body.append("<taskid>" + taskid + "</taskid>").append(NEXTLINE);
					}
					body.append("</get_weektiming_sy>").append(NEXTLINE);
									
					Log.i(TAG, body.toString());
					new ReqDataTask(ctx, reqInter, true).execute(URL_GETWEEKTIMING, body.toString());
				}
			}
			
			//定时任务设置接口 
			public static void setWeektimingTask(Context ctx, String session, TimingItem task, RequestInterface reqInter)
			{
				if ( StringUtils.isEmpty(session))
				{
					showUnsupportLoginMsg(ctx);
				}
				else
				{	
					String ADD = "/weektiming/set_weektiming_sy";
					String URL_SETWEEKTIMINGTASK = getURL(ctx) + ADD;
					StringBuilder body = new StringBuilder();
					body.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
					body.append("<set_weektiming_sy>").append(NEXTLINE);
					body.append("<session>" + session + "</session>").append(NEXTLINE);
					body.append("<task>").append(NEXTLINE);
					if ( task.taskid != null )
					{
						body.append("<taskid>" + task.taskid + "</taskid>").append(NEXTLINE);
					}
					List<Devinfo> devinfos = task.devinfos;
					// The devlist element is written only for a non-null, non-empty list, and null
					// entries inside it are skipped.
					if(devinfos != null && !devinfos.isEmpty())
					{
						body.append("<devlist>").append(NEXTLINE);
						for (Devinfo devinfo : devinfos) {
							if(devinfo != null)
							{
								body.append("<devinfo>").append(NEXTLINE);
								body.append("<mac>" + devinfo.mac + "</mac>").append(NEXTLINE);
								body.append("<subdevids>" + devinfo.subdevids + "</subdevids>").append(NEXTLINE);
								body.append("</devinfo>").append(NEXTLINE);
							}
						}
						body.append("</devlist>").append(NEXTLINE);
					}
					body.append("<time>" + task.time + "</time>").append(NEXTLINE);
					body.append("<command>" + task.command + "</command>").append(NEXTLINE);
					body.append("<repeat>" + task.repeat + "</repeat>").append(NEXTLINE);
					if ( task.period != null )
					{
						body.append("<period>" + task.period + "</period>").append(NEXTLINE);
					}
					
					body.append("<status>" + task.status + "</status>").append(NEXTLINE);
					body.append("</task>").append(NEXTLINE);
					body.append("</set_weektiming_sy>").append(NEXTLINE);
					
					Log.i(TAG, body.toString());
					new ReqDataTask(ctx, reqInter, true).execute(URL_SETWEEKTIMINGTASK, body.toString());
				}
			}
			
			//修改任务状态接口
			public static void changeWeekTiming(Context ctx, String session, String taskId, String taskStatus, RequestInterface reqInter)
			{
				if ( StringUtils.isEmpty(session))
				{
					showUnsupportLoginMsg(ctx);
				}
				else
				{
					String ADD = "weektiming/change_weektiming_status_sy";
					String URL_CHANGEWEEKTIMING = getURL(ctx) + ADD;
					
					StringBuilder body = new StringBuilder();
					body.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
					body.append("<change_weektiming_status_sy>").append(NEXTLINE);
					body.append("<session>" + session + "</session>").append(NEXTLINE);
					body.append("<task>").append(NEXTLINE);
					body.append("<id>" + taskId + "</id>").append(NEXTLINE);
					body.append("<status>" + taskStatus + "</status>").append(NEXTLINE);
					body.append("</task>").append(NEXTLINE);
					body.append("</change_weektiming_status_sy>").append(NEXTLINE);
									
					Log.e(TAG, body.toString());
									
					new ReqDataTask(ctx, reqInter, true).execute(URL_CHANGEWEEKTIMING, body.toString());
				}
			}
			
			//删除定时任务
			public static void delWeekTiming(Context ctx, String session, String taskId, RequestInterface reqInter)
			{
				if ( StringUtils.isEmpty(session))
				{
					showUnsupportLoginMsg(ctx);
				}
				else
				{
					String ADD = "weektiming/del_weektiming_sy";
					String URL_DELWEEKTIMING = getURL(ctx) + ADD;
					
					StringBuilder body = new StringBuilder();
					body.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
					body.append("<del_weektiming_sy>").append(NEXTLINE);
					body.append("<session>" + session + "</session>").append(NEXTLINE);
					body.append("<taskid>" + taskId + "</taskid>").append(NEXTLINE);
					body.append("</del_weektiming_sy>").append(NEXTLINE);
									
					new ReqDataTask(ctx, reqInter, true).execute(URL_DELWEEKTIMING, body.toString());
				}
			}
			
			//获取天气信息
			public static void getWeatherInfo(Context ctx, String session, String cityCode, RequestInterface reqInter)
			{
				String ADD = "weather/get_info";
				String URL_GETWEATHERINFO = getURL(ctx) + ADD;
				StringBuilder body = new StringBuilder();
				body.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
				body.append("<get_info>").append(NEXTLINE);
				body.append("<session>" + session + "</session>").append(NEXTLINE);
				body.append("<citycode>" + cityCode + "</citycode>").append(NEXTLINE);
				body.append("</get_info>").append(NEXTLINE);
								
				Log.i(TAG, body.toString());
				new ReqDataTask(ctx, reqInter, false).execute(URL_GETWEATHERINFO, body.toString());
			}
			
			//MD5 转hex
		private static String bytesToHexString(byte[] src) {
			StringBuffer stringBuffer = new StringBuffer();
			for (int i = 0; i < src.length; i++) {
				int v = src[i] & 0xFF;
				String hv = Integer.toHexString(v);
				if (hv.length() == 1) {
					stringBuffer.append('0');
				}
					stringBuffer.append(hv);	
			}
			return stringBuffer.toString();
		}

		/**
		 * A non-empty URL stored in preferences replaces the built-in URL as it is, so it must
		 * already end with the service path and a slash for the appended endpoint paths to form
		 * valid URLs.
		 */
		public static String getURL(Context ctx)
		{
			SharedPreferencesUtil spUtil = SharedPreferencesUtil.getInstance(ctx);
			String tempUrl = spUtil.getUrl();
			return StringUtils.isEmpty(tempUrl)?URL:tempUrl;
		}
		
		/**
		 * 修改模块名称
		 * @param mac 
		 * @param upname
		 * @return
		 */
		public static Result changeModuleName(String session,String mac,String upname){
			if ( StringUtils.isEmpty(session))
			{//本地登录错误
				return getSessionVoidResult();
			}else{
				Result result = null;
				
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					// Connect and read timeouts are both 5000 ms, so a silent server makes the
					// call fail after about five seconds and return null.
					client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
					client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		
					HttpPost post = new HttpPost(getURL(null)+"airconditioner/update_macname");
					
					HttpEntity entity = new StringEntity(getUpdateMacnameXml(session,mac,upname),HTTP.UTF_8);
					post.setEntity(entity);
					HttpResponse response = client.execute(post);
					
					String content = EntityUtils.toString(response.getEntity());
					Log.i(TAG, content);
					result = getResult(content);
				}catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
		}
		
		/**
		 * 设置子设备分组
		 * @param operate 操作类型
		 * @param classid 分组ID
		 * @param classname 分组名
		 * @param subdevid 子设备ID
		 * @return
		 */
		public static Result setSubdevClass(boolean isHandControl,String session,String mac,String operate,String classid,String classname ,String subdevid ){
			if ( StringUtils.isEmpty(session))
			{//本地登录错误
				return getSessionVoidResult();
			}else{
				Result result = null;
				try {
					if ( !isHandControl ) {
						DefaultHttpClient client = new DefaultHttpClient();
						client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);
						client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
						HttpPost post = new HttpPost(getURL(null)+"device/set_subdev_class");
						String xml = getSetSubdevClassXml(session,mac,operate,classid,classname,subdevid);
						Log.i("设置子机分组接口", xml);
						HttpEntity entity = new StringEntity(xml,HTTP.UTF_8);
						post.setEntity(entity);
						HttpResponse response = client.execute(post);
						String content = EntityUtils.toString(response.getEntity());
						Log.i("设置子机分组接口", content);
						result = getResult(content);
					} else {
						// An empty classid is replaced by "SC" plus the current time in
						// milliseconds, e.g. "SC1234567890123", so a locally created group still
						// gets an id.
						if( "".equals(classid)) {
							classid = "SC" + System.currentTimeMillis();
						}
						result = new Result();
						result.classid = classid;
						// The local branch reports ERROR_OK, so callers treat it as success while
						// error_info carries a fixed text.
						result.error = "ERROR_OK";
						result.error_info = "网络错误";
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
		}
		
		/**
		 * Fetches devices synchronously without a session check or timeouts, posting to the
		 * built-in URL constant, so a URL stored in preferences does not apply here. Returns null
		 * on any exception.
		 */
		public static Result getDev(String session,String type){
			Result result = null;
			try {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(URL+"device/get_info");
				String xml = getDevInfoXml(session,type);
				Log.i(TAG, xml);
				HttpEntity entity = new StringEntity(xml,HTTP.UTF_8);
				post.setEntity(entity);
				HttpResponse response = client.execute(post);
				String content = EntityUtils.toString(response.getEntity());
				Log.i(TAG, content);
				result = getResult(content);
			}catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Renames a sub-device synchronously after the empty-session guard; no timeouts are set,
		 * and any exception yields null.
		 */
		public static Result setSubdevName(String session,String mac,String subdevid,String subdevname){
			if ( StringUtils.isEmpty(session))
			{//本地登录错误
				return getSessionVoidResult();
			}else{
				Result result = null;
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(getURL(null)+"device/set_subdev_name");
					String xml = getSetSubdevNameXml(session,mac,subdevid,subdevname);
					Log.i(TAG, xml);
					HttpEntity entity = new StringEntity(xml,HTTP.UTF_8);
					post.setEntity(entity);
					HttpResponse response = client.execute(post);
					String content = EntityUtils.toString(response.getEntity());
					Log.i(TAG, content);
					result = getResult(content);
				}catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
		}
		
		/**
		 * LinkedHashMap keeps insertion order, and serializerSimpleXml writes entries in iteration
		 * order, so the child elements appear in the order of these put calls.
		 */
		private static String getSetSubdevNameXml(String session,String mac,String subdevid,String subdevname)throws Exception{
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			map.put("session", session);
			map.put("mac", mac);
			map.put("subdevid", subdevid);
			map.put("subdevname", subdevname);
			return serializerSimpleXml("set_subdev_name", map);
		}
		
		/**
		 * Logs in synchronously with the fixed credentials from getLoginXml against the built-in
		 * URL; returns null on any exception.
		 */
		public static Result longin(){
			Result result = null;

			try {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(URL+"userauth/login");
				HttpEntity entity = new StringEntity(getLoginXml(),HTTP.UTF_8);
				post.setEntity(entity);
				HttpResponse response = client.execute(post);
				String content = EntityUtils.toString(response.getEntity());
				Log.i(TAG, content);
				result = getResult(content);
			}catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Fixed user, pass and type "2" values; unlike sendLogin, the password is not
		 * Base64-encoded here.
		 */
		private static String getLoginXml()throws Exception {
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			map.put("user", "demo_user");
			map.put("pass", "PASSWORD_PLACEHOLDER");
			map.put("type", "2");
			return serializerSimpleXml("login", map);
		}
		
		/**
		 * Builds the same get_dev body as getDeviceList, but through the serializer, so session
		 * and type are escaped.
		 */
		private static String getDevInfoXml(String session,String type)throws Exception{
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			map.put("session", session);
			map.put("type", type);
			return serializerSimpleXml("get_dev", map);
		}
		
		/**
		 * Element order follows the put order: session, mac, operate, classid, classname,
		 * subdevid.
		 */
		private static String getSetSubdevClassXml(String session,String mac,String operate,String classid,String classname,String subdevid)throws Exception{
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			map.put("session", session);
			map.put("mac", mac);
			map.put("operate", operate);
			map.put("classid", classid);
			map.put("classname", classname);
			map.put("subdevid", subdevid);
			return serializerSimpleXml("set_subdev_class", map);
		}
		
		/**
		 * Root element is update_macname_info, with session, mac and upname children in that
		 * order.
		 */
		private static String getUpdateMacnameXml(String session,String mac,String upname)throws Exception{
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			map.put("session", session);
			map.put("mac", mac);
			map.put("upname", upname);
			return serializerSimpleXml("update_macname_info", map);
		}
		
		/**
		 * Writes a declaration with standalone set, one root element and one child per map entry,
		 * with no indentation. For root "get_dev" and {session:"s1", type:"0"} the body after the
		 * declaration is <get_dev><session>s1</session><type>0</type></get_dev>; text() escapes
		 * markup characters in values.
		 */
		private static String serializerSimpleXml(String rootElement,Map<String, String> map)throws Exception{
			StringWriter writer = new StringWriter();
			XmlSerializer xmlSerializer = XmlPullParserFactory.newInstance().newSerializer();
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag(null, rootElement);
			for (Map.Entry<String, String> member : map.entrySet()) {
			    xmlSerializer.startTag(null, member.getKey());
			    xmlSerializer.text(member.getValue());
			    xmlSerializer.endTag(null, member.getKey());
			}
			xmlSerializer.endTag(null, rootElement);
			xmlSerializer.endDocument();
			return writer.toString();
		}
		
		/**
		 * Never returns null. It walks every start tag at any depth and keeps the text of error,
		 * error_info and classid; a later tag with the same name overwrites an earlier one,
		 * missing tags leave the field null, and a parse error stops the walk and returns the
		 * fields read so far.
		 */
		private static Result getResult(String xml){
			Result result = new Result();
			XmlPullParser pullparser = Xml.newPullParser();
			try {
				pullparser.setInput(new StringReader(xml));
				int event = pullparser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// nextText reads the element's text and leaves the parser on its END_TAG,
						// so the next() call below moves past that element.
						if (pullparser.getName().equals("error")) {
							result.error = pullparser.nextText();
						} else if (pullparser.getName().equals("error_info")) {
							result.error_info = pullparser.nextText();
						} else if (pullparser.getName().equals("classid")) {
							result.classid = pullparser.nextText();
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					}
					event = pullparser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		/**
		 * Reply holder filled by getResult, getSessionVoidResult or the local branch of
		 * setSubdevClass; fields stay null unless set.
		 */
		public static  class Result{
			public String error;
			public String error_info;
			public String classid;
		}
		
		/**
		 * Result returned without any network call when a synchronous request has an empty
		 * session: error is "ERROR_OTHER" and error_info is the same text the toast shows.
		 */
		private static Result getSessionVoidResult(){
			Result result = new Result();
			result.error = "ERROR_OTHER";
			result.error_info = RequestSender.LOCAL_SUPPORT_THIS_FUNC;
			return result;
		}
}
