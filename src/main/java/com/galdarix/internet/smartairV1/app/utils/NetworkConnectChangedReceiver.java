/*
 * Listens for Wi-Fi state, Wi-Fi network state and connectivity broadcasts and logs each
 * transition. When Wi-Fi becomes enabled, or a Wi-Fi network reaches CONNECTED, a private helper
 * reads the current SSID. It sends local broadcasts when that SSID equals
 * Constants.AIR_DEFAULT_NAME or the SSID last stored on AppContext. The three action checks are
 * separate ifs, so every intent is tested against all of them.
 */
package com.galdarix.internet.smartairV1.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.Constants;
import com.itotem.loghandler.Log;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {
	private static final String TAG = NetworkConnectChangedReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// --get current Wifi state
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			// A missing extra defaults to 0, which equals WifiManager.WIFI_STATE_DISABLING, so it
			// is logged as disabling.
			int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			switch (wifistate) {
			case WifiManager.WIFI_STATE_DISABLING:
				Log.e(TAG, "WIFI_STATE_DISABLING");
				break;
			case WifiManager.WIFI_STATE_DISABLED:
				Log.e(TAG, "WIFI_STATE_DISABLED");
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				Log.e(TAG, "WIFI_STATE_ENABLING");
				break;
			// Only the ENABLED state goes on to the SSID check. The other three states are only
			// logged.
			case WifiManager.WIFI_STATE_ENABLED:
				Log.e(TAG, "WIFI_STATE_ENABLED");
				broadcastHaierUacConnected(context);
				break;
			default:
				break;

			}
		}

		// --get WIFI current connect state
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (null != parcelableExtra) {
				NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
				State state = networkInfo.getState();
				boolean isConnected = state == State.CONNECTED;
				if (isConnected) {
					Log.e(TAG, "CONNECTED");
					// The type name is lowercased before matching, so "WIFI" matches. Connected
					// non-Wi-Fi networks are logged but skip the SSID check.
					if (networkInfo.getTypeName().toLowerCase().contains("wifi")) {
						broadcastHaierUacConnected(context);
					}
				} else {
					// States other than CONNECTED are only logged and never trigger a broadcast.
					switch (state) {
					case DISCONNECTED:
						Log.e(TAG, "DISCONNECTED");
						break;
					case UNKNOWN:
						Log.e(TAG, "UNKNOWN");
						break;

					case CONNECTING:
						Log.e(TAG, "CONNECTING");
						break;

					case DISCONNECTING:
						Log.e(TAG, "DISCONNECTING");
						break;

					case SUSPENDED:
						Log.e(TAG, "SUSPENDED");
						break;

					}
				}
			}
		} 
		// --get current active connect state(3G or WIFI)
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

			NetworkInfo info = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (info != null) {
				// Builds a multi-line dump of the changed network for the log only. Nothing is
				// broadcast from this branch.
				StringBuilder builder = new StringBuilder();
				builder.append("info.getTypeName() : ")
						.append(info.getTypeName()).append("\n")
						.append("getSubtypeName() : ")
						.append(info.getSubtypeName()).append("\n").append("getState() : ")
						.append(info.getState()).append("\n")
						.append("getDetailedState() : ")
						.append(info.getDetailedState().name()).append("\n")
						.append("getDetailedState() : ")
						.append(info.getExtraInfo()).append("\n")
						.append("getType() : ").append(info.getType());

				Log.e(TAG, builder.toString());
			}
		}

	}
	
	/**
	 * Runs two independent checks against the WifiInfo from WifiAdmin, and both can fire in one
	 * call. The first strips every double quote before comparing with Constants.AIR_DEFAULT_NAME,
	 * so a quoted "X" matches X. The second compares the raw SSID with
	 * AppContext.lastConfiguredWifiSsid. The broadcasts go through LocalBroadcastManager, so only
	 * receivers registered with it in this process get them.
	 */
	private void broadcastHaierUacConnected(Context context) {
		WifiAdmin wifiAdmin = new WifiAdmin(context);
		WifiInfo wifiInfo = wifiAdmin.getWifiInfo();
		Log.i(TAG, "info.getSSID(): " + (null != wifiInfo ? wifiInfo.getSSID() : null));
		if(null != wifiInfo && null != wifiInfo.getSSID() && Constants.AIR_DEFAULT_NAME.equals(wifiInfo.getSSID().replaceAll("\"", ""))) {
			Intent i = new Intent(Constants.BROADCAST_ACTION_HAIER_UAC_CONNECTED);
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}
		
		// The application context is cast to AppContext; any other application class would throw
		// ClassCastException here.
		AppContext app = (AppContext) context.getApplicationContext();
		String lastSsid = app.lastConfiguredWifiSsid;
		// The SSID is compared here without stripping quotes, so lastSsid must be stored in the same
		// form getSSID() returns.
		if(null != wifiInfo && null != lastSsid && lastSsid.equals(wifiInfo.getSSID())) {
			Intent i = new Intent(Constants.BROADCAST_ACTION_LAST_WIFI_CONNECTED);
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}
	}
}
