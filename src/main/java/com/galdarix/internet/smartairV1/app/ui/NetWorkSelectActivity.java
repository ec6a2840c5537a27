/*
 * Runs the device-binding step that finds the air unit's access point and lists the WiFi networks
 * it can be set up on. Startup shows a progress dialog and asks the location client for a fix, and
 * the first fix (or its dismissal) calls searchAirNetwork. That joins the unit's SSID through
 * WifiAdmin and, once the phone is on it, reads device info and candidate networks from uwtSdk on
 * a worker thread into a list; tapping a row opens SetPass4AirActivity. A single Handler sequences
 * the retries and the 60 s timeout, and cancelConnectHaierUac clears them. The flags isSearching,
 * isHaierUacConnecting, isLocating and STATE tie the dialog, receivers and lifecycle together.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.Constants;
import com.galdarix.internet.smartairV1.app.adapter.BoundWiFiAdapter;
import com.galdarix.internet.smartairV1.app.bean.Dev4Bind;
import com.galdarix.internet.smartairV1.app.dao.HaierCityDao;
import com.galdarix.internet.smartairV1.app.utils.NetworkConnectChangedReceiver;
import com.galdarix.internet.smartairV1.app.utils.StringUtils;
import com.galdarix.internet.smartairV1.app.utils.WifiAdmin;
import com.galdarix.internet.smartairV1.app.widget.ProgressDialog;
import com.galdarix.internet.smartairV1.jni.uwtSdk;
import com.itotem.loghandler.Log;

import java.util.ArrayList;

public class NetWorkSelectActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView mBoundLv;

	private Button mBackButton;

	private Button mRightBtn;

	private BoundWiFiAdapter boundWiFiAdapter;

	private static final String TAG = "NetWorkSelectActivity";

	private static final int MSG_WHAT_NETWORK_OK = 1;

	private static final int MSG_WHAT_RESEARCH_HAIER_UAC = 2;

	private static final int MSG_WHAT_OPEN_WIFI = 3;

	private static final int MSG_WHAT_SEARCH_TIME_OUT = 4;

	private static final int MSG_WHAT_RE_GET_NETWORK_LIST_FROM_uAC = 5;

	private boolean isSearching = false;

	private ArrayList<String> wifisName;

	private ArrayList<String> wifisSignal;

	private ProgressDialog mProgressDialog;

	private BroadcastReceiver mWifiStatusReceiver;

	private WifiAdmin mWifiAdmin;

	private LocationClient mLocationClient = null;

	private MyLocationListenner myListener = new MyLocationListenner();

	private BroadcastReceiver mDefaultAirReceiver;

	private BroadcastReceiver mFinishReceiver;

	private boolean isHaierUacConnecting;

	private String STATE = "onCreate";

	private boolean isShowTimeoutDialog = false;

	/**
	 * Built with no Looper argument, so it runs on the thread creating the activity, the main
	 * thread. Worker threads post here so that all list and dialog work stays on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Sent by the getNetWorkListFromUac worker after it has built boundWiFiAdapter.
			// Dismissing the dialog also fires its dismiss listener, which clears every pending
			// retry message.
			case MSG_WHAT_NETWORK_OK:
				mBoundLv.setAdapter(boundWiFiAdapter);
				mProgressDialog.dismiss();
				isSearching = false;
				dissmissDialog();
			break;

			case MSG_WHAT_RESEARCH_HAIER_UAC:
				Log.i(TAG, "reConnect --------");
				connectHaier(Constants.AIR_DEFAULT_NAME);
			break;

			// Posted 15 s after openWifi. If WiFi is still not on by then, nothing further is
			// scheduled from here.
			case MSG_WHAT_OPEN_WIFI:
				int wifiState = mWifiAdmin.checkState();
				if (wifiState == WifiManager.WIFI_STATE_ENABLED
						|| wifiState == WifiManager.WIFI_STATE_ENABLING) {
					startConnectHaierUacTimeoutTrack();
					handler.sendEmptyMessageDelayed(
							MSG_WHAT_RESEARCH_HAIER_UAC, 15 * 1000);
					connectHaier(Constants.AIR_DEFAULT_NAME);
				}
			break;
			// Acts only while the dialog is up and a search is running. Dismissing the dialog
			// routes through the dismiss listener, which cancels the retry loops before the prompt
			// appears.
			case MSG_WHAT_SEARCH_TIME_OUT:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					if (isSearching) {
						try {
							mProgressDialog.dismiss();
							showTimeoutDialog();
						} catch (Exception e) {
						}
					}
				}
			break;
			case MSG_WHAT_RE_GET_NETWORK_LIST_FROM_uAC:
				getNetWorkListFromUac();
			break;
			default:
				Log.e(TAG, "message unhandled !");
			break;
			}
		}
	};

	private void showTimeoutDialog() {
		// While stopped, the prompt is deferred: onStart sees isShowTimeoutDialog and calls back
		// here. Confirming the prompt starts a new search.
		if (STATE != null && STATE.equals("onStop")) {
			isShowTimeoutDialog = true;
		} else {
			isShowTimeoutDialog = false;
			showMessage(null,
					R.string.prompt_msg_connect_haier_uac_time_out,
					R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							searchAirNetwork();
						}
					}, null, null);
		}
	}

	protected void processLogic() {

		// Order matters: the location client, mWifiAdmin and mProgressDialog must all exist before
		// enableMyLocation, which uses all three.
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(myListener);

		mWifiAdmin = new WifiAdmin(context);

		app.dev4BindInfo = new Dev4Bind();
		// Saves the phone's current SSID so quitBound can send the phone back to it after the
		// device access point was joined.
		app.lastConfiguredWifiSsid = mWifiAdmin.getWifiInfo().getSSID();

		mProgressDialog = new ProgressDialog(this, true, null);
		// A dismiss while a location fix is pending, for example by the user, stops locating and
		// goes straight to the search. Any other dismiss, including the ones from the success and
		// timeout paths, cancels the pending connect and list messages.
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (isLocating) {
					isLocating = false;
					mLocationClient.stop();
					searchAirNetwork();
				} else {
					cancelConnectHaierUac();
				}
			}
		});

		setAllOnClickListener();
		enableMyLocation();

		mFinishReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null
						&& Constants.BROADCAST_ACTION_ACTIVITY_FINISH
								.equals(intent.getAction())) {
					// Set before finishing so that an access-point-connected broadcast arriving
					// late would still be handled as a list fetch.
					isHaierUacConnecting = true;
					LocalBroadcastManager.getInstance(
							NetWorkSelectActivity.this).unregisterReceiver(
							mFinishReceiver);
					finish();
				}
			}
		};

		// LocalBroadcastManager.getInstance resolves to one instance per application, so the
		// unregister calls made with the activity context reach this registration.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(
						mFinishReceiver,
						new IntentFilter(
								Constants.BROADCAST_ACTION_ACTIVITY_FINISH));

	}

	/**
	 * Clears isSearching and removes the timeout, reconnect, WiFi-open and list-refetch messages.
	 * A MSG_WHAT_NETWORK_OK already queued is not removed, so a list fetched in flight still
	 * appears.
	 */
	private void cancelConnectHaierUac() {
		Log.i(TAG, "cancelConnectHaierUac method is called");
		isSearching = false;
		handler.removeMessages(MSG_WHAT_SEARCH_TIME_OUT);
		handler.removeMessages(MSG_WHAT_RESEARCH_HAIER_UAC);
		handler.removeMessages(MSG_WHAT_OPEN_WIFI);
		handler.removeMessages(MSG_WHAT_RE_GET_NETWORK_LIST_FROM_uAC);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Receivers registered here are unregistered in onStop, keeping each pair balanced across
		// repeated start/stop cycles.
		mWifiStatusReceiver = new NetworkConnectChangedReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		context.registerReceiver(mWifiStatusReceiver, filter);

		IntentFilter mDefaultAirFilter = new IntentFilter();
		mDefaultAirFilter
				.addAction(Constants.BROADCAST_ACTION_HAIER_UAC_CONNECTED);
		mDefaultAirReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null
						&& Constants.BROADCAST_ACTION_HAIER_UAC_CONNECTED
								.equals(intent.getAction())) {
					// Only a search started by searchAirNetwork sets this flag, so connecting to
					// the access point at other times does not trigger a fetch.
					if (isHaierUacConnecting) {
						getNetWorkListFromUac();
					}
				}

			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(
				mDefaultAirReceiver, mDefaultAirFilter);

		// showTimeoutDialog reads STATE to decide whether it may show now or must wait for the
		// next onStart.
		STATE = "onStart";
		if (isShowTimeoutDialog) {
			showTimeoutDialog();
		}
	}

	/**
	 * 从UAC获取设备信息及可配置的WiFi列表，该接口为同步接口，需要在子线程中执行
	 */
	private void getNetWorkListFromUac() {
		Log.i(TAG, "getNetWorkListFromUac method is called");
		// Removing the pending reconnect and refetch first keeps a single fetch chain running,
		// even when both the broadcast and connectHaier call in.
		handler.removeMessages(MSG_WHAT_RESEARCH_HAIER_UAC);
		handler.removeMessages(MSG_WHAT_RE_GET_NETWORK_LIST_FROM_uAC);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocking call, hence the worker thread. Fields in the comma-separated reply:
				// field 0 is the status, fields 1 to 3 go into dev4BindInfo, fields 4 and 5 are
				// skipped, and each field from 6 on is "ssid:signal". For example
				// "ERROR_OK,m,mac,n,x,y,A:80,B:60" yields rows A/80 and B/60.
				String get_devInfo = uwtSdk.getInstance().get_devInfo();
				Log.i(TAG, "get_devInfo: " + get_devInfo);

				String[] couldConfigurationWifis = get_devInfo.split(",");

				// Any status other than ERROR_OK retries every 3 s. The loop stops only when
				// cancelConnectHaierUac runs or a later fetch succeeds.
				if (couldConfigurationWifis[0].equals("ERROR_OK")) {
					handler.removeMessages(MSG_WHAT_SEARCH_TIME_OUT);

					app.getPhoneMac();
					// New lists are created rather than reused. onItemClick indexes the same
					// wifisName the adapter holds, so row positions match.
					wifisName = new ArrayList<String>();
					wifisSignal = new ArrayList<String>();
					Message msg = Message.obtain();
					msg.what = MSG_WHAT_NETWORK_OK;

					app.dev4BindInfo.mname = couldConfigurationWifis[1];
					app.dev4BindInfo.mac = couldConfigurationWifis[2];
					app.dev4BindInfo.name = couldConfigurationWifis[3];

					for (int i = 6; i < couldConfigurationWifis.length; i++) {
						String[] temp = couldConfigurationWifis[i].split(":");
						String ssid = temp[0];
						String signal = temp[1];

						wifisName.add(ssid);
						wifisSignal.add(signal);
					}

					boundWiFiAdapter = new BoundWiFiAdapter(
							NetWorkSelectActivity.this, wifisName, wifisSignal);
					handler.sendMessage(msg);

				} else {
					// The 60 s timeout is still pending on this path, so the overall search
					// remains bounded by it.
					handler.sendEmptyMessageDelayed(
							MSG_WHAT_RE_GET_NETWORK_LIST_FROM_uAC,
							3000);
				}
			}
		}).start();
	}

	/**
	 * 尝试重新连接小海尔
	 * 
	 * @param ssid
	 */
	public void connectHaier(final String ssid) {
		// Each call rescans. If the phone is already on the device SSID it fetches the list.
		// Otherwise it adds an open network configuration when the SSID is visible, then retries
		// in 2 s, and repeats until connected, cancelled or timed out.
		Log.i(TAG, "connectHaier method is called");
		mWifiAdmin.startScan();

		handler.removeMessages(MSG_WHAT_RESEARCH_HAIER_UAC);

		WifiInfo wifiInfo = mWifiAdmin.getCurrentWifiInfo();
		String currentWifiSSID = null;

		if (wifiInfo != null) {
			currentWifiSSID = wifiInfo.getSSID();
		}

		Log.i(TAG, "currentWifiSSID<" + currentWifiSSID + ">");
		Log.i(TAG, "app.getNetworkType()<" + app.getNetworkType() + ">");

		if (currentWifiSSID != null
				&& Constants.AIR_DEFAULT_NAME.equals(currentWifiSSID.replaceAll("\"", ""))) {
			getNetWorkListFromUac();
		} else {
			if (mWifiAdmin.hasSsid(ssid)) {
				Log.i(TAG, "has ssid <" + ssid + ">");
				WifiConfiguration wc = createHaierConfig(ssid);
				mWifiAdmin.addNetWork(wc);
				handler.sendEmptyMessageDelayed(MSG_WHAT_RESEARCH_HAIER_UAC,
						2000);
			} else {
				handler.sendEmptyMessageDelayed(MSG_WHAT_RESEARCH_HAIER_UAC,
						2000);
			}
		}
	}

	private WifiConfiguration createHaierConfig(String ssid) {
		WifiConfiguration wcg = getWifiConfiguration(ssid);
		// With no saved configuration (empty SSID), this builds an open network with the quoted
		// SSID. With one, it removes the saved network from the system and returns that same
		// object for addNetWork to add again.
		if (StringUtils.isEmpty(wcg.SSID)) {
			wcg.SSID = "\"" + ssid + "\"";
			wcg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			mWifiAdmin.removeWifiConfig(wcg.networkId);
		}
		return wcg;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		disableMyLocation();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registrations in onStart. mFinishReceiver stays registered until
		// onDestroy, so a finish broadcast also works while the activity is stopped.
		context.unregisterReceiver(mWifiStatusReceiver);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mDefaultAirReceiver);

		STATE = "onStop";
	}

	@Override
	protected void findViewById() {
		mBoundLv = (ListView) findViewById(R.id.bound_lv);
		mBackButton = (Button) findViewById(R.id.title_child_left);
		mRightBtn = (Button) findViewById(R.id.title_child_right);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_bound_selectnetwork);
	}

	private void setAllOnClickListener() {
		mBoundLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int pos, long id) {

				Intent i = new Intent(NetWorkSelectActivity.this,
						SetPass4AirActivity.class);
				String wifiName = wifisName.get(pos);

				i.putExtra("wifiName", wifiName);
				startActivity(i);

				cancelConnectHaierUac();
			}
		});

		mBackButton.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.title_child_left:
			quitBound();
		break;
		case R.id.title_child_right:
			// Ignored while a search is running, so the refresh button cannot start a second retry
			// chain.
			if (!isSearching) {
				searchAirNetwork();
			}
		break;

		default:
		break;
		}

	}

	private void searchAirNetwork() {
		Log.i(TAG, "searchAirNetwork method is called");

		// Disabled, disabling or unknown WiFi is opened on a worker thread, and MSG_WHAT_OPEN_WIFI
		// checks back 15 s later. Otherwise the 60 s timeout starts and connection begins at once.
		int wifiState = mWifiAdmin.checkState();

		isSearching = true;

		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		// Lets the access-point-connected broadcast start a list fetch for this search.
		isHaierUacConnecting = true;
		mProgressDialog
				.setMessage(R.string.prompt_string_connect_haier);
		if (wifiState == WifiManager.WIFI_STATE_DISABLED
				|| wifiState == WifiManager.WIFI_STATE_DISABLING
				|| wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					mWifiAdmin.openWifi();
					handler.sendEmptyMessageDelayed(MSG_WHAT_OPEN_WIFI, 15 * 1000);
				}
			}).start();
		} else {
			startConnectHaierUacTimeoutTrack();
			connectHaier(Constants.AIR_DEFAULT_NAME);
		}

	}

	private void startConnectHaierUacTimeoutTrack() {
		// One minute overall limit, handled by MSG_WHAT_SEARCH_TIME_OUT. Every successful list
		// fetch removes it.
		handler.sendEmptyMessageDelayed(MSG_WHAT_SEARCH_TIME_OUT,
				60 * 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int repeatCount = event.getRepeatCount();
		// Requiring repeatCount 0 keeps a held back key from stacking leave dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 0) {
			quitBound();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void quitBound() {
		showMessage(null, R.string.warn_leave_bound_process,
				R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Log.i(TAG,
								"mWifiAdmin.getCurrentWifiInfo().getSSID <"
										+ mWifiAdmin.getCurrentWifiInfo()
												.getSSID() + ">");

						// The previous network is restored only if the phone is still on the
						// device access point or has no connectivity. With no saved SSID, WiFi is
						// simply disconnected.
						if (Constants.AIR_DEFAULT_NAME.equals(mWifiAdmin.getCurrentWifiInfo()
								.getSSID().replaceAll("\"", ""))
								|| !app.isNetworkConnected()) {
							if (!StringUtils
									.isEmpty(app.lastConfiguredWifiSsid)) {
								mWifiAdmin.connetionConfiguration(app.lastConfiguredWifiSsid);
							} else {
								mWifiAdmin.disconnect(true);
							}
						}

						finish();
					}
				}, R.string.cancel, null);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "NetWorkSelectActivity - onDestroy");
		super.onDestroy();
		// Stops location and cancels every delayed message, so no retry reaches a destroyed
		// activity.
		mLocationClient.stop();
		mLocationClient.unRegisterLocationListener(myListener);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mFinishReceiver);
		cancelConnectHaierUac();
	}

	/**
	 * True from enableMyLocation until a fix arrives or the dialog is dismissed. cityNullFlag and
	 * searchFlag each let their branch start a search at most once.
	 */
	private boolean isLocating = false;
	private boolean cityNullFlag;
	private boolean searchFlag = false;

	/**
	 * 启用定位
	 */
	public void enableMyLocation() {
		// The client is started before the option is set and the request is made.
		mLocationClient.start();
		setLocationOption();
		mLocationClient.requestLocation();
		try {
			mProgressDialog.show();
			mProgressDialog.setMessage(R.string.prompt_string_connect_haier);
			isLocating = true;
		} catch (Exception e) {
		}

	}

	/**
	 * 停用定位
	 */
	public void disableMyLocation() {
		mLocationClient.unRegisterLocationListener(myListener);
		mLocationClient.stop();
	}

	/**
	 * 定位参数设置
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setAddrType("all");
		// Asks for a fix every 1000 ms, so callbacks repeat until disableMyLocation stops the
		// client.
		option.setScanSpan(1000);
		option.disableCache(true);
		mLocationClient.setLocOption(option);
	}

	/**
	 * 获取指定SSID的WiFi配置
	 */
	public WifiConfiguration getWifiConfiguration(String ssid) {
		return mWifiAdmin.getWifiConfiguration(ssid);
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location != null) {

				isLocating = false;

				// 判断是否获取到城市
				if (location.getCity() != null) {
					Log.i(TAG, "location.getCity().substring(0,location.getCity().length()-1) : " + location.getCity().substring(0,location.getCity().length()-1));
					app.city = HaierCityDao.selectCityByCityName(location.getCity().substring(0,location.getCity().length()-1));
					if (!searchFlag) {
						searchFlag = true;
						searchAirNetwork();
						// Location stops only on this branch. A null-city result starts the search
						// but leaves fixes coming.
						disableMyLocation();
					}
				} else {
					Log.i(TAG, "CITY is null");
					if (!cityNullFlag) {
						cityNullFlag = true;
						searchAirNetwork();
					}
				}

			}
		}

		/**
		 * Intentionally empty; POI results are not used.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

}
