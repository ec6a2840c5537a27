/*
 * Reads the current Wi-Fi connection from a WifiManager and copies its MAC, IPv4 address, SSID,
 * network id and link speed into a WiFiInfo bean. The IP comes as an int, which intToIp turns into
 * dotted text.
 */
package com.galdarix.internet.smartairV1.app.utils;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.galdarix.internet.smartairV1.app.bean.WiFiInfo;
import com.itotem.loghandler.Log;

public class WiFiUtil {

    private static String LOG = "WifiUtil";

    public static WiFiInfo getWifiInfo(WifiManager wifi) {
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        String ip = intToIp(info.getIpAddress());
        // Only logs; the info is read and returned whatever the Wi-Fi state is.
        if(wifi.getWifiState()==WifiManager.WIFI_STATE_ENABLED) {
            Log.e(LOG, "getWifiInfo() WIFI_STATE_ENABLED");
        }
        String ssid = info.getSSID();
        int netWorkid = info.getNetworkId();
        int speed = info.getLinkSpeed();
        WiFiInfo wifiInfo = new WiFiInfo();
        wifiInfo.setIp(ip);
        wifiInfo.setMac(mac);
        wifiInfo.setNetWorkid(netWorkid);
        wifiInfo.setSsid(ssid);
        wifiInfo.setSpeed(speed);

        return wifiInfo;
    }


    private static String intToIp(int i) {
        // Reads the lowest byte first: 0x0100A8C0 gives 192.168.0.1.
        return (i & 0xFF)+"."+((i >> 8) & 0xFF)+"."+((i >> 16) & 0xFF)+"."+(i >> 24 & 0xFF);
    }

}
