/*
 * Helpers for device network settings: intents for the wireless and location settings screens, and
 * a dialog that sends the user to wireless settings when no network is available. It also builds a
 * device identifier that prefers the telephony device id and falls back to the Wi-Fi MAC address.
 */
package com.galdarix.internet.smartairV1.app.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

public class SettingHandle {
	private static final String TAG = "SettingHandle";

	public static Intent openNetworkSettingActivity() {
		return new Intent(Settings.ACTION_WIRELESS_SETTINGS);
	}

	public Intent openPositionAndSecurity() {
		return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	}

	/**
	 * The dialog says no network is available and asks the user to turn on GPRS or Wi-Fi. Its
	 * confirm button starts wireless settings through the given context. Any exception while
	 * building or showing the dialog is ignored, so an unusable context simply shows nothing.
	 */
	public static void showNotConnectDialog(final Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("没有可用网络");
			builder.setMessage("没有可用网络，请开启GPRS或WIFI");

			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							context.startActivity(openNetworkSettingActivity());
						}
					});
			Dialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * 取得手机id
	 * 
	 * @param mContext
	 */
	public static String getPhoneId(Context mContext) {
		// Returns null only when TelephonyManager is unavailable. An empty device id falls back to
		// the MAC, and if that is also null the literal "unkonwn" is returned, so callers get a
		// non-null value in every other case.
		String phoneId = null;
		TelephonyManager phoneManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneManager == null) {
			Log.w(TAG, "No IMEI.");
			return phoneId;
		}
		phoneId = phoneManager.getDeviceId();
		if (TextUtils.isEmpty(phoneId)) {
			Log.w(TAG, "No IMEI.str = " + phoneId);
			phoneId = getMac(mContext);
			if (null == phoneId) {
				phoneId = "unkonwn";
				Log.w(TAG, "Failed to take mac as IMEI.");
			}
		}
		Log.e(TAG, "deviceId:" + phoneId);
		return phoneId;

	}

	/**
	 * Any exception, such as a missing ACCESS_WIFI_STATE permission or a null WifiManager, is
	 * logged and yields null.
	 */
	private static String getMac(Context context) {
		String macString = null;
		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macString = wifiInfo.getMacAddress();
			Log.v(TAG, "mac:" + macString);
		} catch (Exception e) {
			Log.i(TAG,
					"Could not read MAC, forget to include ACCESS_WIFI_STATE permission?",
					e);
		}
		return macString;
	}

}
