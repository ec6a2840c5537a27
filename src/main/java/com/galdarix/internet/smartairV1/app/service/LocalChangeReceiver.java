/*
 * Remembers the last connectivity state inside this receiver instance and sends a local DATA_SYNC
 * broadcast only on a change from disconnected to connected. Repeated connected broadcasts send
 * nothing.
 */
package com.galdarix.internet.smartairV1.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galdarix.internet.smartairV1.app.AppContext;

/**
 * 本地网络改变：网络由断开恢复为连接时，发送数据同步广播
 * <p>
 * 
 */
public class LocalChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "LocalChangeReceiver";
	private AppContext app;
	/**
	 * 上一次网络连接状态： true 为有网络
	 */
	private boolean isLastNetConnected = true;

	public LocalChangeReceiver(AppContext app) {
		this.app = app;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(app.isNetworkConnected()){
			// 网络恢复时发送同步广播，以便对设备等信息重新进行预加载
			if(!isLastNetConnected){
				Intent broadcastIntent = new Intent("com.galdarix.internet.smartairV1.action.DATA_SYNC");
				LocalBroadcastManager.getInstance(app).sendBroadcast(broadcastIntent);
			}
			// The flag starts true, so the first connected broadcast after construction sends no
			// sync; only a connected broadcast that follows a disconnected one does.
			isLastNetConnected=true;
		}else{
			isLastNetConnected = false;
		}
		
	}

}
