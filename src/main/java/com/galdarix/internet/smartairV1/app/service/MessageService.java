/*
 * A background Android service keeps a TCP link to a remote push server and turns incoming packets
 * into stored messages, status-bar notifications and device commands. onStartCommand reads the
 * server address and credentials from the intent, restores the user's saved modules and logs in
 * over HTTP; the parsed session is posted through handler, which then calls connect to open the
 * socket on a worker thread. A listener thread reads 80-byte heads plus bodies: text packets
 * become message rows and common notifications, while alarm packets are decoded by the native SDK,
 * stored once per device, notified and answered with a reset command. A timer sends a keep-alive
 * every two minutes, read, write and connect failures go through reConnect, and onDestroy stops it
 * all.
 */
package com.galdarix.internet.smartairV1.app.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.LoginReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.LoginResult;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.bean.User;
import com.galdarix.internet.smartairV1.app.dao.HaierProvider;
import com.galdarix.internet.smartairV1.app.utils.ByteUtil;
import com.galdarix.internet.smartairV1.app.utils.Notifier;
import com.galdarix.internet.smartairV1.app.utils.ResourceUtil;
import com.galdarix.internet.smartairV1.app.utils.SNGenerator;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.galdarix.internet.smartairV1.jni.uwtSdk;
import com.itotem.loghandler.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 远程推送代码
 */
public class MessageService extends Service {

	private static final String TAG = "MessageService";

	/**
	 * Always set to 56805 in onStartCommand; no intent extra overrides it.
	 */
	private int port;
	private String ip = "";
	/**
	 * Set by onDestroy so that reConnect stops rebuilding the socket.
	 */
	private boolean isDestroy;

	/**
	 * Replaced on every connect and reconnect, and read from the listener, timer and handler
	 * threads.
	 */
	private Socket socket;

	private OutputStream out;
	private InputStream in;

	private uwtSdk sdk;

	private String userName;
	private String password;
	private String phoneMac;

	/**
	 * Comes from the login result and is sent in every keep-alive packet.
	 */
	private String session = "";

	private SimpleDateFormat timeFormat;

	private AppContext app;
	private Notifier notifier;
	private NotificationManager notificationManager;

	/**
	 * Maps each inserted alarm row id, as text, to its device mac; the row id is also the
	 * notification id, so removeAirWarn can cancel notifications by mac.
	 */
	private HashMap<String, String> warnMap = new HashMap<String, String>();

	private Handler handler = new Handler();

	/**
	 * Restored from SharedPreferences under the user name key; getModuleByMac searches it.
	 */
	private ArrayList<Module> modules = new ArrayList<Module>();

	/**
	 * Checked by the listener loop and by its IOException handler; release clears it and
	 * buildSocketAndStartListen sets it again.
	 */
	private boolean canListen = true;

	/**
	 * From the "msgPermission" extra, default false; it gates only text packets, not alarms.
	 */
	private boolean isMsgPermissioned;

	@Override
	public void onCreate() {
		super.onCreate();
		sdk = uwtSdk.getInstance();
		// Minute-precision timestamps written to MESSAGETIME and shown in notifications.
		timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		notifier = new Notifier(MessageService.this);
		isDestroy = false;
		app = (AppContext) getApplication();
		notificationManager = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With a null intent only a log is written, so no login or socket is started.
		if (intent != null) {
			// 获取ip，port, userName和password
			this.ip = intent.getStringExtra("com.galdarix.REMOTE_IP");

			this.port = 56805;
			phoneMac = intent.getStringExtra("phonemac");

			userName = intent.getStringExtra("username");
			password = intent.getStringExtra("password");

			// The cast object is whatever was saved under the user name key.
			modules = (ArrayList<Module>) SharedPreferencesUtil.getInstance(app).restoreSerializable(userName);

			User user = new User();
			user.setUser(userName);
			user.setPass(password);

			Log.i(TAG, "username: " + userName);
			Log.i(TAG, "phonemac: " + phoneMac);

			// 通过服务端的login接口获取session
			RequestSender.sendLogin(MessageService.this, user, 120 * 1000,
					new LoginReqDataTask.LoginRequestInterface() {

						@Override
						public void onReqSuccess(final InputStream in) {
							// The login stream is parsed on its own thread; the session is then
							// set and connect called through handler.
							new Thread(new Runnable() {
								LoginResult loginResult;

								@Override
								public void run() {
									try {
										loginResult = XMLParserUtil
												.getLoginResult(in);
									} catch (Exception e) {
										e.printStackTrace();
										// A parse failure returns here, so no connection is
										// attempted.
										return;
									}
									handler.post(new Runnable() {
										@Override
										public void run() {
											session = loginResult.getSession();
											Log.i(TAG, "session is:" + session);
											connect();
										}
									});
								}
							}).start();

						}

						// A login error is ignored: session stays empty and connect is never
						// called.
						@Override
						public void onReqError(AppException appError) {

						}
					});

			isMsgPermissioned = intent.getBooleanExtra(
					"msgPermission", false);
		} else {
			Log.i(TAG, "intent is null");
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 通过mac地址获取对应的空调设备
	 * 
	 * @param mac
	 * @return
	 */
	public Module getModuleByMac(String mac) {
		// Linear scan; the first module whose mac matches wins, and a null mac never matches.
		Module target = null;
		int size = modules.size();
		for (int i = 0; i < size; i++) {
			target = modules.get(i);
			if (mac != null && mac.equals(target.mac)) {
				return target;
			}
		}
		return null;
	}

	/**
	 * All three conditions must hold before startListen is called.
	 */
	public boolean isReadable() {
		if (in == null || !socket.isConnected() || socket == null
				|| socket.isInputShutdown()) {
			return false;
		}
		return true;
	}

	/**
	 * The keep-alive timer checks this before every write, so writes are skipped while
	 * disconnected.
	 */
	public boolean isWriteable() {
		if (out == null || socket == null || !socket.isConnected()
				|| socket.isOutputShutdown()) {
			return false;
		}
		return true;
	}

	/**
	 * 初始化socket连接
	 */
	private void connect() {
		// Socket creation blocks, so it runs off the calling thread; a failure leads to exactly
		// one reConnect attempt from this thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					buildSocketAndStartListen();
				} catch (Exception e) {
					reConnect("connect");
				}
			}
		}).start();
	}

	/**
	 * 初始化socket连接并启动监听
	 * 
	 * @throws Exception
	 */
	private void buildSocketAndStartListen() throws Exception {
		Log.i(TAG, "buildSocketAndStartListen...");

		// Blocks until connected and throws on failure, which the caller catches.
		socket = new Socket(ip, port);
		in = socket.getInputStream();
		out = socket.getOutputStream();

		Log.i(TAG, "connect with remote server" + "[SOCKET:" + socket + "]");
		if (isReadable()) {
			// release clears the flag, so it must be set again before the new listener starts.
			canListen = true;
			startListen();
			Log.i(TAG, "start listen OK");
		}

		if (isWriteable()) {
			// Restarts the keep-alive timer with the current session.
			sendKeepAlivePack(session, phoneMac);
			Log.i(TAG, "sendKeepAlivePack OK");
		}

	}

	/**
	 * 重新连接
	 * 
	 * @param string
	 */
	protected void reConnect(String string) {
		Log.i(TAG, "reConnect with " + string);
		// Does nothing after onDestroy. A failure here is only printed, so a failed reconnect does
		// not schedule another one.
		if (!isDestroy) {
			try {
				release();
				buildSocketAndStartListen();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startListen() {
		Log.i(TAG, "start listen from remote server");
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (canListen) {

						// A fresh head buffer per packet: bytes 0-3 hold the protocol id and bytes
						// 76-79 the body length, both big-endian.
						byte[] headBs = new byte[80];
						byte[] protocalNameBs = new byte[4];
						// readFully either fills all 80 bytes or throws EOFException, so byte 79
						// tested below is always a received byte.
						initByteArray(headBs);

						// 接收头包数据
						new DataInputStream(in).readFully(headBs);

						// 长度末字节为0xFF时跳过
						if (headBs[79] == (byte) 0xFF) {
							// The body is not read when the low length byte is 0xFF.
							continue;
						}

						// 获取协议名称
						System.arraycopy(headBs, 0, protocalNameBs, 0, 4);
						// For example, head bytes 00 00 27 18 give 10008, a text packet, and 00 00
						// 27 15 give 10005, an alarm.
						int protocalName = ByteUtil
								.bytes2IntBE(protocalNameBs);
						Log.i(TAG, "Protocal-Name" + protocalName);

						// 获取协议长度
						byte[] dataLen = new byte[4];
						System.arraycopy(headBs, 76, dataLen, 0, 4);
						int dataLenInt = ByteUtil.bytes2IntBE(dataLen);
						Log.i(TAG, "Protocal-Len" + dataLenInt);

						// The whole body is read before any filter, so a skipped packet still
						// leaves the stream aligned on the next head; a zero or negative length
						// reads no body.
						if (dataLenInt > 0) {
							byte[] dataBs = new byte[dataLenInt];
							new DataInputStream(in).readFully(dataBs);
							// 表示为文字消息
							if (protocalName == 10008) {
								// 文字消息包的长度不能超过1000
								if (dataLenInt > 1000) {
									continue;
								}

								if (!isMsgPermissioned) {
									continue;
								}

								// 消息包前8字节之后才是真实消息数据
								if (dataLenInt < 8) {
									continue;
								}

								// For example, a 20-byte body yields 12 message bytes copied from
								// offset 8.
								int len = dataLenInt - 8;
								byte[] messageBs = new byte[len];
								// 将真实消息数据拷贝到新数组
								System.arraycopy(dataBs, 8, messageBs, 0, len);

								// 转化为String类型
								String dataPackContent = new String(messageBs,
										"utf-8");
								// 排除温度提示消息
								if (dataPackContent != null
										&& dataPackContent.contains("温度太")) {
									// Messages containing this temperature phrase are dropped
									// without being stored.
									continue;
								}

								// 文字消息存数据库
								ContentResolver res = getContentResolver();
								ContentValues values = new ContentValues();
								// Only text with a comma is stored: the part before the first
								// comma becomes the notification title and the rest its body, so
								// "A,b,c" gives title "A" and body "b,c". The inserted row id
								// becomes the notification id.
								if (dataPackContent != null
										&& dataPackContent.contains(",")) {
									String[] msg = dataPackContent.split(",");
									String msgtime = timeFormat
											.format(new Date(System
													.currentTimeMillis()));
									values.put(
											"MESSAGECONTENT",
											dataPackContent);
									values.put(
											"MESSAGETYPE",
											0);
									values.put(
											"MESSAGEREAD",
											0);
									values.put(
											"MESSAGETIME",
											msgtime);

									// 状态栏通知
									notifier.notify(msg[0], dataPackContent
											.substring(dataPackContent
													.indexOf(",") + 1),
											msgtime,
											""
													+ ContentUris
															.parseId(res.insert(
																	HaierProvider.Message.CONTENT_URI,
																	values)),
											Notifier.NOTIFY_TYPE_COMMON);
								}

							}

							// 表示为告警消息
							if (protocalName == 10005) {
								// Only bodies of 1 to 50 bytes are decoded; head and body are
								// joined for the SDK, e.g. a 30-byte body gives a 110-byte buffer.
								if (dataLenInt <= 50 && dataLenInt >= 1) {
									// 解析data数据(bit：0-79是head，80-是data)
									byte[] contentBs = new byte[dataLenInt + 80];
									// 将head拷贝到新数组
									System.arraycopy(headBs, 0, contentBs, 0,
											80);
									// 将data拷贝到新数组
									System.arraycopy(dataBs, 0, contentBs, 80,
											dataLenInt);
									// 调用数据解析
									String content = sdk.parse_data(contentBs,
											contentBs.length);
									Log.i(TAG, "Protocal-data： " + content);

									if (content.startsWith("ALARM")) {
										String[] contentArray = content
												.split(",");
										// Field 1 is the mac, field 3 the sub-device id, and
										// fields from index 5 on are codes looked up as "w_"
										// string resources.
										int len = contentArray.length;

										// 告警数据至少包含mac和子机号字段
										if (len < 4) {
											continue;
										}

										ContentResolver res = getContentResolver();
										Module module = getModuleByMac(contentArray[1]);

										boolean exeCommand = false;

										if (len > 5) {
											// 存储新出现的告警信息
											for (int i = 5; i < len; i++) {
												ContentValues values = new ContentValues();
												String warnContent = app
														.getResources()
														.getText(
																ResourceUtil.getStringId(
																		app,
																		"w_"
																				+ contentArray[i]), "").toString();

												// A code is stored and notified only if it resolves
												// to non-empty text, the same mac, sub-device and
												// text is not already stored, and the mac belongs to
												// a known module.
												if (!TextUtils
														.isEmpty(warnContent)
														&& !hasAlarm(
																warnContent,
																contentArray[1],
																contentArray[3])
														&& module != null) {
													exeCommand = true;
													Log.i(TAG, "【远程2】收到设备: "
															+ contentArray[1]
															+ " 子机: "
															+ contentArray[3]
															+ " 报警："
															+ warnContent);

													values.put(
															"MESSAGECONTENT",
															warnContent);
													values.put(
															"MESSAGETYPE",
															1);
													values.put(
															"MESSAGEREAD",
															0);
													values.put(
															"MAC",
															contentArray[1]);
													values.put(
															"SUBDEVID",
															contentArray[3]);
													values.put(
															"MESSAGETIME",
															timeFormat.format(new Date(
																	System.currentTimeMillis())));
													String id = ContentUris
															.parseId(
																	res.insert(
																			HaierProvider.Message.CONTENT_URI,
																			values))
															+ "";
													// Remembered so removeAirWarn can later cancel this
													// notification.
													warnMap.put(id,
															contentArray[1]);
													notifier.notify(
															"空调报警信息",
															warnContent,
															timeFormat.format(new Date(
																	System.currentTimeMillis())),
															id,
															Notifier.NOTIFY_TYPE_WARN);
												}
											}
										}

										// 没有新告警且数据不是5段时不执行解除告警
										if (!exeCommand && len != 5) {
											continue;
										}

										// 告警解除时空调所有的告警信息全部删除
										if (len == 5) {
											removeAirWarn(contentArray[1],
													contentArray[3]);
										}
										// 恢复设备正常状态
										stopWarn(module, contentArray[3]);
									}
								}

							}
						}
					}

				} catch (IOException e) {
					// When release has cleared canListen, closing the socket ends this thread
					// without reconnecting.
					if (canListen) {
						reConnect("listen");
					}
				}
			}
		}).start();
	}

	private boolean hasAlarm(String warnContent, String mac, String subDevId) {
		boolean isHas = false;
		ContentResolver res = getContentResolver();
		String[] projection = { "MESSAGECONTENT" };
		// Argument order matches the placeholders: mac, text, sub-device.
		String[] selectionArgs = { mac, warnContent, subDevId };
		Cursor cursor = res.query(HaierProvider.Message.CONTENT_URI, projection,
				"MAC=? AND MESSAGECONTENT=? AND SUBDEVID=?", selectionArgs, null);
		int warnSameSize = cursor.getCount();
		Log.i(TAG, "Alarm count" + warnSameSize);
		cursor.close();
		// Any existing row counts as a duplicate; rows stay until removeAirWarn deletes them.
		if (warnSameSize > 0) {
			isHas = true;
		}
		return isHas;
	}

	/**
	 * 恢复设备
	 * 
	 * @param module
	 * @param subDevId
	 *            子机号
	 */
	private void stopWarn(Module module, String subDevId) {
		try {
			// A fixed command sent to the given sub-device with a new serial number from
			// SNGenerator.
			String cmd = "20e0ZX,END";
			module.exeCommand(cmd, SNGenerator.sn(), subDevId);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "解除报警命令执行失败");
		}
	}

	/**
	 * 删除空调报警信息(包括数据库中的报警消息和通知栏中推送消息)
	 */
	private void removeAirWarn(String mac, String subDevId) {
		if (TextUtils.isEmpty(mac)) {
			Log.e(TAG, "air-warn-alarm is empty");
			return;
		}

		ContentResolver res = getContentResolver();
		// Text rows store no MAC, so only alarm rows for this mac and sub-device are deleted.
		int warnRemovedSize = res.delete(HaierProvider.Message.CONTENT_URI,
				"MAC = ? and SUBDEVID = ?", new String[] { mac, subDevId });
		Log.i(TAG, "Warn size:" + warnRemovedSize);

		// 取消通知栏中该设备的报警通知
		for (Map.Entry<String, String> entry : warnMap.entrySet()) {
			if (mac.equals(entry.getValue())) {
				notificationManager.cancel(Integer.parseInt(entry.getKey()));
				Log.i(TAG, "Integer.parseInt(entry.getKey()):" + Integer.parseInt(entry.getKey()));
			}
		}
	}

	/**
	 * 将数组全部置为0xFF
	 */
	private void initByteArray(byte[] buffer) {
		if (buffer != null) {
			int len = buffer.length;
			for (int i = 0; i < len; i++) {
				buffer[i] = (byte) 0xFF;
			}
		}
	}

	/**
	 * 定时发送心跳包
	 */

	Timer timer = new Timer();

	/**
	 * A cancelled Timer cannot be rescheduled, so a new one replaces it; the first packet goes out
	 * at once, then every 120000 ms.
	 */
	public void sendKeepAlivePack(final String session, final String phoneMac) {
		Log.i(TAG, "sendKeepAlivePack...");
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					if (isWriteable()) {

						uwtSdk sdk = uwtSdk.getInstance();
						// The SDK builds the packet into its shared sendBuf, which is written
						// next.
						sdk.make_keep_alive_data(session, phoneMac);
						out.write(sdk.sendBuf);
						out.flush();
					}
				} catch (Exception e) {
					// Any failure rebuilds the connection on the timer thread.
					reConnect("keep-alive");
				}
			}
		}, 0, 120000L);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "MessageService onDestory");
		super.onDestroy();
		// Set before release so reConnect calls that are still pending do nothing.
		isDestroy = true;
		if (timer != null) {
			timer.cancel();
		}
		release();
	}

	public void release() {
		Log.i(TAG, "message service release");
		// Cleared before closing so the listener's read failure does not trigger a reconnect.
		canListen = false;
		try {
			if (socket != null) {
				// Closing a Socket also closes its streams, so the later close calls act on closed
				// streams.
				socket.close();
			}
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			Log.i(TAG, "MessageService release complete");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
