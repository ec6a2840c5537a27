/*
 * Keeps a long-lived TCP connection to a remote server whose IP arrives in the start intent, reads
 * framed packets from it and shares the same socket with the online modules. onStartCommand calls
 * doConnect, which schedules connection attempts with a growing delay. Each attempt runs release,
 * then buildSocketAndStartListen (which opens the socket, starts a reader thread and a keep-alive
 * timer), then setSocketForAllRmModules, which hands the streams to modules and broadcasts a
 * refresh. The reader thread turns 10008 packets into stored messages and notifications, and
 * passes 10005 packets through the native parser for status and alarm broadcasts. Connectivity
 * changes and a local reconnect broadcast lead to reConnect, which rebuilds the same shared
 * fields.
 */
package com.galdarix.internet.smartairV1.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.dao.HaierProvider;
import com.galdarix.internet.smartairV1.app.utils.ByteUtil;
import com.galdarix.internet.smartairV1.app.utils.Notifier;
import com.galdarix.internet.smartairV1.app.utils.ResourceUtil;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.jni.uwtSdk;
import com.itotem.loghandler.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteSocketService extends Service {

	// 远程socket、远程IP、端口，session
	private Socket socket;
	private OutputStream out;
	private InputStream in;
	// Timer for socket heart beat and reconnect
	Timer timer = new Timer();
	/**
	 * Schedules the attempts made by doConnect and is replaced on every call; while it is still
	 * null, doConnect treats the call as the first one and connects with no delay.
	 */
	private Timer connTimer;
	private String ip = "";
	/**
	 * Overwritten with a fixed value on every start command rather than read from the intent.
	 */
	private int port;
	private String session = "";
	private String phoneMac;
	// 远程socket服务是否重连标识
	private volatile boolean reconnectOnlyFlag = false;
	// 远程socket连接调用次数，用于计算重连延时
	private int timeCalledCount = 0;
	// 远程socket服务是否可以读取
	private boolean canListen = true;
	// 网络变化广播
	private NetChangeReceiver mNetReceiver;
	/**
	 * Written by NetChangeReceiver; reConnect and the delayed disconnect check read it.
	 */
	boolean isNetConnected;
	/**
	 * Previous connectivity and network type, compared in NetChangeReceiver so a reconnect happens
	 * only when one of them changes.
	 */
	private boolean isLastNetConnected;
	private int lastNetworkType;
	private AppContext app;
	private static final String TAG = "RemoteSocketService";
	private uwtSdk sdk;
	private BroadcastReceiver reconnectReceiver;
	/**
	 * Minute-precision timestamp format used for MESSAGETIME and the notification time.
	 */
	private static SimpleDateFormat timeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		app = (AppContext) getApplicationContext();
		// 首次服务初始化设置当前网络状态
		isNetConnected = app.isNetworkConnected();
		// Seeding the last state from the current one means a connectivity broadcast that reports
		// an unchanged state does not trigger a reconnect.
		isLastNetConnected = isNetConnected;
		lastNetworkType = app.getNetworkType();
		// 注册网络状态改变广播
		mNetReceiver = new NetChangeReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		registerReceiver(mNetReceiver, mFilter);
		reconnectReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, final Intent intent) {
				// The flag is set inside the worker before the check and cleared by reConnect
				// after its build attempt, so broadcasts arriving during that window start no
				// second reconnect.
				if (!reconnectOnlyFlag) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							reconnectOnlyFlag = true;
							// A socket whose output is still usable is left as it is.
							if (!isWriteable()) {
								reConnect("offline");
							}
						}
					}).start();
				}
			}
		};
		// 注册远程socket重连广播
		IntentFilter mFilter1 = new IntentFilter();
		mFilter1.addAction("com.galdarix.internet.smartairV1.action.REMOTE_SOCKET_RECONNECTED");
		LocalBroadcastManager.getInstance(app).registerReceiver(
				reconnectReceiver, mFilter1);

		sdk = uwtSdk.getInstance();
		phoneMac = app.getPhoneMac();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "service is start");
		// The session must be read before connecting because buildSocketAndStartListen sends it in
		// the keep-alive packet.
		if (app.loginInfo != null) {
			session = app.loginInfo.getSession();
		}
		// A null intent, as a sticky service gets when the system restarts it, starts no
		// connection.
		if (intent != null) {
			ip = intent.getStringExtra("com.galdarix.REMOTE_IP");
			port = 56805;
			doConnect();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void doConnect() {
		Log.i(TAG, "remote socket building begin...");
		// 重连延时按调用次数指数增长，首次立即连接
		long delayTime = (long) Math.pow(2, timeCalledCount);
		// Cancelling the previous timer drops its pending periodic runs before a new one is
		// scheduled.
		if(connTimer!=null){
			connTimer.cancel();
		}else{
			delayTime = 0;
		}
		connTimer = new Timer("conn-Timer");
		connTimer.schedule(new TimerTask(){
			// Counts the failed tries of this task only; a new task made by doConnect starts again
			// from zero.
			private int reconnTime = 0;
			@Override
			public void run() {
				// Up to five tries run back to back; on success the timer is cancelled so the
				// two-minute period never fires again.
				while (reconnTime < 5) {
					try {
						release();
						buildSocketAndStartListen();
						setSocketForAllRmModules(socket, in, out);
						connTimer.cancel();
					} catch (Exception e) {
						reconnTime++;
						continue;
					}
					break;
				}
				// After five failures, doConnect replaces this timer with a new task whose delay
				// has doubled.
				if (reconnTime == 5) {
					doConnect();
				}
			}
		}, delayTime * 1000, 2 * 60 * 1000);
		// The counter is raised after scheduling, so each later call waits twice as long as the
		// one before, and it is never reset.
		timeCalledCount++;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean isReadable() {
		return (in != null) && socket.isConnected()
				&& (socket != null && !socket.isInputShutdown());
	}

	/**
	 * The keep-alive task checks this before every write, and the reconnect broadcast uses it to
	 * decide whether the link is down.
	 */
	public boolean isWriteable() {
		return (out != null) && (socket != null && socket.isConnected())
				&& !socket.isOutputShutdown();
	}

	/**
	 * 将创建的远程SOCKET赋值给所有模块
	 * 
	 * @param socket
	 * @param in
	 * @param out
	 */
	public void setSocketForAllRmModules(Socket socket, InputStream in,
			OutputStream out) {
		Log.i(TAG, "setSocketForAllRmModules...["
				+ app.gloableModuleList + "]");
		for (Module module : app.gloableModuleList) {
			Log.i(TAG, "NetWorkType:" + app.getNetworkType());
			// Modules that are offline, or that are connected locally and can be operated, keep
			// their own channel; every other module gets the remote streams.
			if (module.isOnline() && !(module.clientConnectedStatus == Module.ClientConnectedStatus.LOCAL && module.isCanOper())) {
				Log.i(TAG, "module.isOnline():" + module.isOnline());
				module.initSocket(socket, in, out);
			}
		}
		// 远程通道建立完成后刷新页面
		Intent i = new Intent();
		// Tells listening screens that the remote channel is ready so they can refresh.
		i.setAction("com.galdarix.internet.smartairV1.action.REFRESH");
		LocalBroadcastManager.getInstance(RemoteSocketService.this)
				.sendBroadcast(i);
	}

	/**
	 * 创建远程socket并且开启读取模式
	 * 
	 * @throws Exception
	 */
	private void buildSocketAndStartListen() throws Exception {
		Log.i(TAG, "connect with remote server with param ip & port:"
				+ ip + " & " + port);
		// The constructor blocks until connected or throws; the exception goes to doConnect's
		// retry loop or to reConnect's catch.
		socket = new Socket(ip, port);

		in = socket.getInputStream();
		out = socket.getOutputStream();
		Log.i(TAG, "connect with remote server[SOCKET:"
				+ socket + "]");
		if (isReadable()) {
			// release has set canListen to false; without resetting it, the new reader thread
			// would stop before its first read.
			canListen = true;
			startListen();
		}
		if (isWriteable()) {
			Log.i(TAG, "before sendkeepalivePac with para phoneMac"
					+ phoneMac);
			// The keep-alive starts at once, so the server gets the session and phone MAC right
			// after the connection opens.
			sendKeepAlivePack(session, phoneMac);
		}
	}

	/**
	 * 远程SOCKET重连
	 * 
	 * @param type
	 */
	protected void reConnect(String type) {
		Log.i(TAG, "reConnect with remote socekt from "
				+ type + " method ");
		// Releasing first stops the old reader loop and the old keep-alive timer before the fields
		// point to a new socket.
		release();
		// While offline nothing is tried; NetChangeReceiver calls this again when the network
		// returns.
		if (isNetConnected) {
			try {
				buildSocketAndStartListen();
				// socket连接建立后将socket设置给所有远程模块
				reconnectOnlyFlag = false;
				setSocketForAllRmModules(socket, in, out);
			} catch (Exception e) {
				e.printStackTrace();
				reconnectOnlyFlag = false;
			}
		} else {
			Log.i(TAG, "network is not OK....");
		}
	}

	/**
	 * 开启远程SOCKET长连接读取数据
	 */
	private void startListen() {
		Log.i(TAG, "start listen from remote server");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (canListen) {
						// 标准包头
						final byte[] protocalHead = new byte[80];
						final byte[] protocalNameBs = new byte[4];

						// The header is filled with 0xFF first; readFully then overwrites all 80
						// bytes or throws EOFException, an IOException that ends the loop.
						initByteArray(protocalHead);
						new DataInputStream(in).readFully(protocalHead);

						// A header whose last byte is 0xFF is skipped, and no payload is read for
						// it.
						if (protocalHead[79] != (byte) 0XFF) {
							System.arraycopy(protocalHead, 0, protocalNameBs, 0, 4);
							int protocalName = ByteUtil
									.bytes2IntBE(protocalNameBs);
							Log.i(TAG, "Protocal-Name" + protocalName);

							byte[] dataLen = new byte[4];
							System.arraycopy(protocalHead, 76, dataLen, 0, 4);
							// For example, length bytes 00 00 00 20 give a 32-byte payload.
							int dataPckSize = ByteUtil.bytes2IntBE(dataLen);
							Log.i(TAG, "Protocal-Len" + dataPckSize);

							// 数据包长度大于0
							if (dataPckSize > 0) {
								byte[] dataBs = new byte[dataPckSize];
								new DataInputStream(in).readFully(dataBs);
								/**
								 * 10008 业务包，显示推送消息
								 */
								if (protocalName == 10008) {
									Log.i("smalant", "businessMsg>10008");
									// The payload has already been read, so skipping sizes outside
									// 8..1000 keeps the stream aligned on the next header.
									if (dataPckSize >= 8 && dataPckSize <= 1000) {
										if (!SharedPreferencesUtil
												.getInstance(app)
												.getMessageToggle()) {
											// When the message toggle is off, the payload is read
											// and discarded.
											continue;
										}
										// The first 8 payload bytes are skipped and the rest is
										// decoded as UTF-8; e.g. a 40-byte payload gives 32 bytes
										// of text.
										int msgDataLen = dataPckSize - 8;
										byte[] msgBs = new byte[msgDataLen];
										System.arraycopy(dataBs, 8, msgBs, 0,
												msgDataLen);
										String dataPackContent = new String(
												msgBs, "utf-8");
										Intent intent = new Intent(
												"com.galdarix.internet.smartairV1.action.PROTOCAL_MESSAGE");
										intent.putExtra("com.galdarix.BUSINESS_MESSAGE", dataPackContent);
										Log.i(TAG, "dataPackContent:"+ dataPackContent);
										LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
										// 文字消息存数据库并通知（同MessageService）
										if (dataPackContent.contains(",")) {
											ContentValues values = new ContentValues();
											values.put("MESSAGECONTENT", dataPackContent);
											values.put("MESSAGETYPE", 0);
											values.put("MESSAGEREAD", 0);
											values.put("MESSAGETIME", timeFormat.format(new Date()));
											new Notifier(app).notify(dataPackContent.split(",")[0],
													dataPackContent.substring(dataPackContent.indexOf(",") + 1),
													timeFormat.format(new Date()),
													"" + ContentUris.parseId(app.getContentResolver().insert(HaierProvider.Message.CONTENT_URI, values)),
													Notifier.NOTIFY_TYPE_COMMON);
										}
									} else {
										continue;
									}
								}

								/**
								 * 10005 功能包
								 */
								if (protocalName == 10005) {
									// Function packets with payloads outside 1..50 bytes are
									// dropped.
									if (dataPckSize > 50 || dataPckSize < 1) {
										continue;
									}
									// The native parser expects the header and payload joined back
									// into one buffer.
									byte[] allData = new byte[dataPckSize + 80];
									System.arraycopy(protocalHead, 0, allData,
											0, 80);
									System.arraycopy(dataBs, 0, allData, 80,
											dataPckSize);
									String result = sdk.parse_data(allData,
											allData.length);
									Log.i(TAG, "Protocal-data： " + result);
									Log.i(TAG, "Protocal-data-Ori： "
											+ uwtSdk.printHexString(allData));

									/**
									 * ----是否是查询设备状态包-----
									 */

									if (result.startsWith("STATUS")
											|| result.startsWith("INVALID")) {
										// STATUS and INVALID results are forwarded unchanged as
										// DEV_STATUS.
										Intent intent = new Intent(
												"com.galdarix.internet.smartairV1.action.PROTOCAL_MESSAGE");
										intent.putExtra(
												"com.galdarix.DEV_STATUS", result);
										LocalBroadcastManager.getInstance(app)
												.sendBroadcast(intent);
									}

									/**
									 * ----是否是报警信息包-----
									 * 格式：ALARM...,MAC,?,子机ID,?,报警码...
									 */
									if (result.startsWith("ALARM")) {
										// Field 1 is the device MAC, field 3 the sub-device id,
										// and fields from 5 onward are alarm codes.
										String[] alarmArray = result.split(",");
										int len = alarmArray.length;
										// Results with fewer than four fields are ignored.
										if (len < 4) {
											continue;
										}
										ContentResolver resolver = app
												.getContentResolver();
										boolean hasNewWarn = false;
										String dev_sn = alarmArray[3];
										Module module = app
												.getModuleByMac(alarmArray[1]);
										if (len > 5) {
											for (int i = 5; i < len; i++) {
												ContentValues values = new ContentValues();
												// Each code is looked up as the string resource "w_"
												// plus the code; a failed lookup gives empty text,
												// which is skipped below.
												String alarmContent = getResources()
														.getText(
																ResourceUtil
																		.getStringId(
																				app,
																				"w_"
																						+ alarmArray[i]), "").toString();
												// An alarm is stored and notified only if its text
												// is non-empty, no row with the same text, MAC and
												// sub-device exists, and the module is connected
												// remotely, so a repeated alarm is recorded once.
												if (!TextUtils
														.isEmpty(alarmContent)
														&& !hasAlarm(
																alarmContent,
																alarmArray[1],
																alarmArray[3])
														&& module != null
														&& module.clientConnectedStatus == Module.ClientConnectedStatus.REMOTE) {
													hasNewWarn = true;
													Log.i(TAG,
															"【远程】收到设备: "
																	+ alarmArray[1]
																	+ " 子机: "
																	+ alarmArray[3]
																	+ " 报警："
																	+ alarmContent);
													values.put(
															"MESSAGECONTENT",
															alarmContent);
													values.put(
															"MESSAGETYPE",
															1);
													values.put(
															"MESSAGEREAD",
															0);
													values.put("MAC",
															alarmArray[1]);
													values.put(
															"SUBDEVID",
															dev_sn);
													values.put(
															"MESSAGETIME",
															timeFormat.format(new Date()));
													new Notifier(app).notify(getString(R.string.string_air_warn), alarmContent,
															timeFormat.format(new Date()), "" + ContentUris
															.parseId(resolver
																	.insert(HaierProvider.Message.CONTENT_URI,
																			values)), Notifier.NOTIFY_TYPE_WARN);
												}
											}
										}

										// The broadcast and the stop command go out when a new
										// alarm was recorded, or when the result has exactly five
										// fields and so no codes.
										if (hasNewWarn || len == 5) {
											Intent intent = new Intent(
													"com.galdarix.internet.smartairV1.action.PROTOCAL_MESSAGE");
											intent.putExtra("com.galdarix.DEV_WARN", result);
											LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
											try {
												module.exeCommand("20e0ZX,END", 521, dev_sn);
												Log.w(TAG, "remote socket service warn stop");
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}
					}
				} catch (IOException e) {
					// release sets canListen to false before closing the socket, so the
					// IOException caused by a deliberate close does not start a reconnect.
					if (canListen) {
						reConnect(" startListen with " + e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * Returns true when at least one stored message matches the MAC, content and sub-device id.
	 */
	private boolean hasAlarm(String alarmContent, String mac, String subId) {
		ContentResolver resolver = getContentResolver();
		String[] projections = { "MESSAGECONTENT" };
		String selections = "MAC=? AND MESSAGECONTENT=? AND SUBDEVID=?";
		String[] selectionArgs = new String[] { mac, alarmContent, subId };

		Cursor cursor = resolver.query(HaierProvider.Message.CONTENT_URI, projections,
				selections, selectionArgs, null);
		int count = cursor.getCount();
		Log.i(TAG, "Alarm count" + count);
		cursor.close();
		if (count > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Fills the array with 0xFF so the header check can tell whether the last byte was
	 * overwritten.
	 */
	private void initByteArray(byte[] bytes) {
		if (bytes != null) {
			int len = bytes.length;
			for (int i = 0; i < len; i++) {
				bytes[i] = (byte) 0XFF;
			}
		}
	}

	/**
	 * 发送客户端存活包
	 * 
	 * @param session
	 * @param mac
	 */
	public void sendKeepAlivePack(final String session, final String mac) {
		Log.i(TAG, "sendKeepAlivePack...");
		// Cancelling the previous timer keeps a single keep-alive schedule; a cancelled Timer
		// cannot be reused, so a new one is made.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// Runs at once, then every 120 seconds, until release or the next call cancels the timer.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				String ks;
				try {
					if (isWriteable()) {
						uwtSdk sdk = uwtSdk.getInstance();
						// The native call fills sdk.sendBuf, which is the data written; the
						// returned string is only logged.
						ks = sdk.make_keep_alive_data(session, mac);
						Log.i(TAG, "Remote_socket_alive_pack:" + ks);
						out.write(sdk.sendBuf);
						out.flush();
					}
				} catch (Exception e) {
					Log.e(TAG, "sendKeepAlivePack socket ERROR");
					e.printStackTrace();
					// A write failure reconnects from the timer thread; reConnect's release
					// cancels this timer, which Timer allows from inside a running task.
					reConnect("sendKeepAlivePack with" + e.getMessage());
				}

			}
		}, 0, 120 * 1000);
	}

	/***
	 * 释放远程SOCKET资源
	 */
	public void release() {
		Log.i(TAG, "release method is called");
		// Set first so that the reader thread, woken by the close below, exits without
		// reconnecting.
		canListen = false;
		if (timer != null) {
			timer.cancel();
		}
		try {
			if (socket != null) {
				socket.close();
			}
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "RemoteSocketService onDestroy...");
		super.onDestroy();
		// Stops reading and keep-alive; connTimer is cancelled separately, since release does not
		// touch it.
		release();
		if (connTimer != null) {
			connTimer.cancel();
		}
		if (mNetReceiver != null) {
			unregisterReceiver(mNetReceiver);
		}
		if (reconnectReceiver != null) {
			LocalBroadcastManager.getInstance(app).unregisterReceiver(
					reconnectReceiver);
		}
	}

	/**
	 * 监听网络状态变化
	 * 
	 */
	class NetChangeReceiver extends BroadcastReceiver {

		/**
		 * Created while the receiver is built in onCreate, so the delayed check runs on the main
		 * thread.
		 */
		Handler mHandler = new Handler();

		@Override
		public void onReceive(Context context, Intent intent) {
			if (app.isNetworkConnected()) {
				Log.i(TAG, "NET OK");
				isNetConnected = true;
				// A reconnect runs only on the change from offline to online or when the network
				// type changes, e.g. Wi-Fi to mobile.
				if (!isLastNetConnected
						|| lastNetworkType != app.getNetworkType()) {
					new Thread() {
						public void run() {
							try {
								// 如果有过网络连接，则重连socket
								reConnect("NetChangeReceiver");
								// On Wi-Fi the local device search is also started.
								if (app.getNetworkType() == AppContext.NETTYPE_WIFI) {
									Log.i(TAG, "start local search...");
									app.startLocalCheckTimer();
								}
								Intent i = new Intent();
								i.putExtra("state", true);
								i.setAction("com.galdarix.internet.smartairV1.action.REFRESH");
								LocalBroadcastManager.getInstance(app)
										.sendBroadcast(i);
								// Updated inside the thread after the reconnect, whereas
								// isLastNetConnected below is set at once on the receiving thread.
								lastNetworkType = app.getNetworkType();
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();
					isLastNetConnected = true;
				}
			} else {
				Log.e(TAG, "NET disconnected");
				isNetConnected = false;
				isLastNetConnected = false;
				// After 7 seconds, if the network is still down, the module status is reset and
				// screens refresh; a drop shorter than that resets nothing.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!isNetConnected) {
							app.resetAirStatus(false);
							Intent i = new Intent();
							i.setAction("com.galdarix.internet.smartairV1.action.REFRESH");
							LocalBroadcastManager.getInstance(app)
									.sendBroadcast(i);
						}
					}
				}, 7000);
				// The socket is closed right away, while the status reset waits for the delayed
				// check.
				release();
			}
		}
	}
}
