/*
 * On any broadcast except the action "short", requests user info from the server. On success it
 * sends a local DATA_SYNC broadcast unless the application already reports hasSynced; failures are
 * only logged. The application reference is cached on the first receipt and read again later in
 * the success callback.
 */
package com.galdarix.internet.smartairV1.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.itotem.loghandler.Log;

import java.io.InputStream;

/**
 * 
 * 监听网络改变，进而进行数据同步
 * 
 */
public class LocalCheckInternetReceiver extends BroadcastReceiver {
	private AppContext app;
	private static final String TAG = "LocalCheckInternetReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (app == null) {
			app = (AppContext) context.getApplicationContext(); // app获取不到导致空指针异常
		}
		String action = intent.getAction();
		// For the action "short" no request is made at all.
		if ("short".equals(action)) {
			return;
		}
		RequestSender.sendGetUserInfo(context, "", false, new ReqDataTask.RequestInterface() {
			@Override
			public void onReqSuccess(InputStream responseBody) {
				Log.i(TAG, "Ready to Sycn");
				sendSyncBroadcast();
			}

			@Override
			public void onReqError(AppException exceptionObj) {
				Log.i(TAG, "Can not Sycn");
			}
		});
	}

	/**
	 * 发送同步广播
	 */
	public void sendSyncBroadcast() {
		// hasSynced is read when the response arrives, not when the broadcast was received, so a
		// sync finishing in between suppresses the broadcast.
		if (!app.hasSynced) {
			Intent broadcastIntent = new Intent("com.galdarix.internet.smartairV1.action.DATA_SYNC");
			LocalBroadcastManager.getInstance(app).sendBroadcast(broadcastIntent);
		}
	}
}
