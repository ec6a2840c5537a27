package com.galdarix.internet.smartairV1.app.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi, through WifiManager. SSIDs may be given with or without the quotes that
 * WifiInfo.getSSID() and WifiConfiguration.SSID carry; they are compared without them.
 * Since API 29 the system ignores addNetwork, enableNetwork, disableNetwork, disconnect and
 * setWifiEnabled from ordinary apps.
 */
@SuppressWarnings("deprecation")
public class WifiAdmin {
	private WifiManager mWifiManager;
	/** the connection when this object was made */
	private WifiInfo mWifiInfo;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWifiInfo = mWifiManager.getConnectionInfo();
	}

	/**
	 * One of WifiManager.WIFI_STATE_*.
	 */
	public int checkState() {
		return mWifiManager.getWifiState();
	}

	public void openWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	/**
	 * The connection as it was when this WifiAdmin was made.
	 */
	public WifiInfo getWifiInfo() {
		return mWifiInfo;
	}

	/**
	 * The connection now.
	 */
	public WifiInfo getCurrentWifiInfo() {
		return mWifiManager.getConnectionInfo();
	}

	/**
	 * True if the last scan saw a network named ssid.
	 */
	public boolean hasSsid(String ssid) {
		List<ScanResult> results = mWifiManager.getScanResults();
		if (results != null) {
			for (ScanResult result : results) {
				if (sameSsid(result.SSID, ssid)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Saves the configuration and connects to it.
	 */
	public boolean addNetWork(WifiConfiguration wcg) {
		int netId = mWifiManager.addNetwork(wcg);
		return mWifiManager.enableNetwork(netId, true);
	}

	public void removeWifiConfig(int netId) {
		mWifiManager.removeNetwork(netId);
	}

	/**
	 * Connects to the saved network named ssid, if there is one.
	 */
	public void connetionConfiguration(String ssid) {
		WifiConfiguration wcg = getWifiConfiguration(ssid);
		if (!StringUtils.isEmpty(wcg.SSID)) {
			mWifiManager.enableNetwork(wcg.networkId, true);
		}
	}

	/**
	 * Leaves the current network. With disable set, the network is also disabled, so the phone
	 * does not join it again by itself.
	 */
	public void disconnect(boolean disable) {
		if (disable) {
			mWifiManager.disableNetwork(mWifiManager.getConnectionInfo().getNetworkId());
		}
		mWifiManager.disconnect();
	}

	/**
	 * The saved configuration named ssid, or a new empty one (SSID null) when none is saved.
	 */
	public WifiConfiguration getWifiConfiguration(String ssid) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (sameSsid(config.SSID, ssid)) {
					return config;
				}
			}
		}
		return new WifiConfiguration();
	}

	private static boolean sameSsid(String a, String b) {
		return a != null && b != null && a.replace("\"", "").equals(b.replace("\"", ""));
	}
}
