/*
 * Turns pushed device broadcasts into model updates and a local updateDevInfo broadcast that
 * refreshes the screens. onReceive checks the REFRESH action, then a warning string, then a status
 * string, then a business string, and handles only the first one present. Nothing runs while the
 * application is in virtual mode. Warnings set or clear a sub-device's warning flag, status
 * reports go through catchDevStatusCache, and online/offline messages change a module's online
 * state. Modules are looked up by mac through the application, and messages for unknown macs
 * change nothing.
 */
package com.galdarix.internet.smartairV1.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.dao.HaierProvider;
import com.galdarix.internet.smartairV1.jni.ComandInterfaceImpl;
import com.galdarix.internet.smartairV1.jni.CommandMapping;

/**
 * Monitor device action updates and refresh the interface
 * 
 */
public class DevInfoReceiver extends BroadcastReceiver {

	private static final String TAG = "DevInfoReceiver";
	/**
	 * Reassigned from the context on every broadcast before use; catchDevStatusCache depends on
	 * onReceive having set it.
	 */
	private AppContext app;

	@Override
	public void onReceive(Context context, Intent intent) {

		this.app = (AppContext) context.getApplicationContext();
		if (app.isVirtual) {
			return;
		}
		Intent refreshIntent = new Intent(
				"com.galdarix.internet.smartairV1.action.updateDevInfo");
		String statusMsg = intent.getStringExtra("com.galdarix.DEV_STATUS");
		String warnMsg = intent.getStringExtra("com.galdarix.DEV_WARN");
		String businessMessage = intent.getStringExtra("com.galdarix.BUSINESS_MESSAGE");
		String action = intent.getAction();
		if ("com.galdarix.internet.smartairV1.action.REFRESH".equals(action)) {
			Log.i(TAG, "BROADCAST_ACTION_REFRESH");
			LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);// 更新设备状态
		} else if (!TextUtils.isEmpty(warnMsg)) {
			// 故障报文按逗号分隔：keys[1]为mac，keys[3]为子设备id；字段数大于5表示有故障，否则表示故障消除
			Log.i(TAG, "warn ====>" + warnMsg);
			String[] keys = warnMsg.split(",");
			// A report with fewer than four fields has no subdevice id at keys[3], so it is
			// dropped; "a,b,c" is one example.
			if (keys.length < 4) {
				return;
			}
			String mac = keys[1];
			String subid = keys[3];
			Module module = app.getModuleByMac(mac);
			DevStInfo subDev = null;
			if (module != null) {
				subDev = module.findDevById(subid);
				if (subDev == null) {
					Log.i(TAG, "广播发送到设备没有找到");
				} else {
					// 有故障时，如果当前设备hasWarnInfo还不是故障状态，则更新hasWarnInfo
					if (keys.length > 5) {
						if (!subDev.hasWarnInfo) {
							subDev.setHasWarnInfo(true);
							LocalBroadcastManager.getInstance(context)
									.sendBroadcast(refreshIntent);
						}
					} else {// 故障消除
						// Stored messages for this mac and subdevice are deleted on every clearing
						// report, even when the flag is already false; the refresh is sent only
						// when the flag actually changes.
						context.getContentResolver().delete(
								HaierProvider.Message.CONTENT_URI, "MAC = ? and SUBDEVID = ?",
								new String[] { mac, subid });
						if (subDev.hasWarnInfo) {
							subDev.setHasWarnInfo(false);
							LocalBroadcastManager.getInstance(context)
									.sendBroadcast(refreshIntent);
						}
					}
				}
			}
		} else if (!TextUtils.isEmpty(statusMsg)) {
			catchDevStatusCache(statusMsg);
		}  else if (!TextUtils.isEmpty(businessMessage)) {
			Log.i("SERVER_PUSH", "businessMsg>" + businessMessage);
			if (businessMessage.startsWith("offline")){
				// substring(7) removes the seven-letter "offline" prefix, so "offlineAB12" yields
				// the mac "AB12".
				String mac = businessMessage.substring(7,businessMessage.length());
				Log.i(TAG,"offline mac is :" + mac);
				Module module = app.getModuleByMac(mac);
				if(module==null){
					return;
				}
				module.setOnline(false);
			}
			// This is not an else-if, but a message starting with "offline" cannot also start with
			// "online". A message with neither prefix still reaches the refresh broadcast, while
			// an unknown mac returns before it.
			if (businessMessage.startsWith("online")){
				String mac = businessMessage.substring(6,businessMessage.length());
				Log.i(TAG,"online mac is :" + mac);
				Module module = app.getModuleByMac(mac);
				if(module==null){
					return;
				}
				module.setOnline(true);
				// 重新保持设备上下线的socket
				app.startRemoteSocketService("AirControlActivity");
			}
			LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);// 更新设备状态
		}

	}

	/**
	 * @param msg
	 *            设备状态报文，按逗号分隔：keys[1]为mac，keys[2]为sn，keys[3]为子设备id，
	 *            其余字段逐个交给CommandMapping解析
	 */
	private void catchDevStatusCache(String msg) {
		Log.i(TAG, "status ====>" + msg);
		Intent refreshIntent = new Intent(
				"com.galdarix.internet.smartairV1.action.updateDevInfo");// 用于刷新主界面
		Intent pcIntent = new Intent(
				"com.galdarix.internet.smartairV1.action.PROTOCAL_CMD_EXE_RESULT");// 用于刷新控制界面
		String[] keys = msg.split(",");
		if (keys.length < 4) {
			return;
		}
		String mac = keys[1];
		int sn;
		// A non-numeric sn such as "x" ends the whole report before any device is touched.
		try {
			sn = Integer.parseInt(keys[2]);
		} catch (NumberFormatException e) {
			Log.i(TAG, "invalid sn: " + keys[2]);
			return;
		}
		String subid = keys[3];
		Module module = app.getModuleByMac(mac);
		DevStInfo subDev = null;
		if (module != null) {
			subDev = module.findDevById(subid);
			// A subdevice id not seen before is added to both devs and noGroupDevs of the module,
			// so later reports find it.
			if (subDev == null) {
				subDev = new DevStInfo();
				subDev.subId = subid;
				module.devs.add(subDev);
				module.noGroupDevs.add(subDev);
			}
			Log.i(TAG, "解析sn值为： " + sn);
			pcIntent.putExtra("pt_sn", sn);
			refreshIntent.putExtra("pt_sn", sn);// 通知sn的状态发生改变
			// The timestamp and the reported flag are set before parsing, so they change even when
			// no field maps to a command.
			subDev.lastUpdateTime = System.currentTimeMillis();
			subDev.setHasReportedStatus();// 标示该设备已经接收过服务器相应
			CommandMapping mapping = new CommandMapping(
					new ComandInterfaceImpl());
			// 收到包的状态，进行解析
			for (String temp : keys) {
				// Every field, including mac, sn and subid, is handed to parseCommand;
				// CommandMapping decides which fields it acts on.
				mapping.parseCommand(temp, subDev);
			}

			// Both broadcasts carry pt_sn, and neither is sent when the module is unknown.
			LocalBroadcastManager.getInstance(app).sendBroadcast(refreshIntent);// 更新设备状态
			LocalBroadcastManager.getInstance(app).sendBroadcast(pcIntent);// 正常执行发送广播到控制界面，更新控制界面
		}
	}
}
