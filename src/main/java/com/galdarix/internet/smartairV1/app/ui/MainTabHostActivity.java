/*
 * Hosts the app's main five-tab screen, with each tab running its own activity, and runs the
 * background network work around it. That work covers fetching server messages into the local
 * message store with notifications, re-login and data sync, reporting an installed update, and
 * offering a newer version for download and signature-checked install. A local broadcast triggers
 * the sync chain synchronousData, doLogin, sendBoundDevice (repeated once per pending binding),
 * getDeviceList and showSynchronousCompleteDialog. Each network reply is parsed on a new worker
 * thread and its result is posted back through the shared handler, which also receives download
 * progress. A repeating alarm polls the network while the app is not logged in over the network;
 * onResume starts it and onPause cancels it.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.LoginReqDataTask;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.Dev4Bind;
import com.galdarix.internet.smartairV1.app.bean.LoginResult;
import com.galdarix.internet.smartairV1.app.bean.MessageInfo;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.bean.Update;
import com.galdarix.internet.smartairV1.app.bean.User;
import com.galdarix.internet.smartairV1.app.dao.HaierProvider;
import com.galdarix.internet.smartairV1.app.listener.OnTabActivityResultListener;
import com.galdarix.internet.smartairV1.app.receiver.LocalCheckInternetReceiver;
import com.galdarix.internet.smartairV1.app.service.MessageService;
import com.galdarix.internet.smartairV1.app.service.RemoteSocketService;
import com.galdarix.internet.smartairV1.app.utils.Downloader;
import com.galdarix.internet.smartairV1.app.utils.Notifier;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.galdarix.internet.smartairV1.app.widget.CustomTabView;
import com.galdarix.internet.smartairV1.app.widget.ProgressDialog;
import com.itotem.loghandler.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Description: 主界面
 */
public class MainTabHostActivity extends TabActivity {
	/**
	 * Created anew by each showDownloding call; the optional-update cancel view pauses it.
	 */
	private Downloader downloader;
	/**
	 * Kept so showSysDialog can see whether its last dialog is still showing and avoid opening a
	 * second one.
	 */
	AlertDialog alertDialog;
	private static final String TAG = "MainTabHostActivity";
	private AlertDialog.Builder alert;
	/**
	 * Written on a worker thread in synchronousData and read on the main thread in doLogin, which
	 * the handler runs only after parsing ends.
	 */
	private LoginResult loginResult;
	/**
	 * Pending device bindings restored from local storage; sendBoundDevice removes each entry once
	 * the server confirms it.
	 */
	private ArrayList<Dev4Bind> devbinds;
	/**
	 * resolver and messageUri are assigned only in getServiceMSG, and only when login info exists.
	 */
	private ContentResolver resolver;
	private Uri messageUri;
	private ProgressDialog mDialog;
	/**
	 * Stays at its previous value, null at first, when getServiceMSG finds no login info; the
	 * request is still sent with it.
	 */
	private String session;
	private BroadcastReceiver mSyncReceiver;

	private TabHost mTabHost;

	/**
	 * Tab tags are "0" to "4" in the order the tabs are added, and the tab-change listener parses
	 * each tag as a child index.
	 */
	private TabHost.TabSpec mControlSpec;
	private TabHost.TabSpec mTimeSpec;
	private TabHost.TabSpec mInfoSpec;
	private TabHost.TabSpec mFeedBackSpec;
	private TabHost.TabSpec mSettingSpec;
	private AppContext app;
	private SharedPreferencesUtil spUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_tabhost);
		app = (AppContext) getApplication();
		// Global state must be restored before the service start and before processLogic, which
		// reads app.loginInfo.
		app.restoreGloableInfo();
		app.startLocalSearchService();
		// 初始化本地存储工具类对象
		spUtil = SharedPreferencesUtil.getInstance(app);
		// 注册数据同步广播接收器
		mSyncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 收到同步广播时重新登录并同步数据
				if(intent != null) {
					synchronousData();	
				}
			}
		};
		  // Paired with the unregister in onDestroy; the action string must match the one the sync
		  // sender broadcasts locally.
		  LocalBroadcastManager.getInstance (app).registerReceiver(mSyncReceiver, new IntentFilter("com.galdarix.internet.smartairV1.action.DATA_SYNC"));
		// 此处不可以取消
		mDialog = new ProgressDialog(this , false , null);
		mDialog.setCancelable(false);
		findViewById();
		processLogic();
		
		// 查询并显示系统最新消息
		if (spUtil.getMessageToggle()) {
			getServiceMSG();
		}
	}

	/**
	 * Description: 显示系统对话框
	 *
	 * @param resId
	 */
	private void showSysDialog(int resId) {
		// A new dialog is built only if none is showing, so repeated taps on a forbidden tab open
		// a single dialog.
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(resId);
			builder.setNegativeButton(R.string.confirm, null);
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * 查询和处理系统最新服务信息
	 */
	private void getServiceMSG() {
		// Without login info the resolver and URI stay unset, and the insert below then throws
		// into the catch block.
		if (app != null && app.loginInfo != null) {
			session = app.loginInfo.getSession();
			resolver = getContentResolver();
			messageUri = HaierProvider.Message.CONTENT_URI;
		}
		RequestSender.sendMessageInfo(getApplicationContext(), session, new ReqDataTask.RequestInterface() {

			@Override
			public void onReqSuccess(InputStream in) {
				try {
					ArrayList<MessageInfo> parseMessage = XMLParserUtil.parseMessage(in);
					// An empty or null list ends processing with nothing stored or notified.
					if (null != parseMessage && parseMessage.size() != 0) {
						Log.e(TAG, parseMessage.size() + "");
					} else {
						Log.e(TAG, "getServiceMSG>" + parseMessage.size());
						return;
					}

					Notifier notifier = new Notifier(getApplicationContext());
					for (MessageInfo message : parseMessage) {
						// 保存到数据库
						ContentValues values = new ContentValues();
						String content = message.getMessagContent();
						values.put("MESSAGECONTENT", content);
						values.put("MESSAGETIME", message.getMessagTime());
						values.put("MESSAGETYPE", 0);
						values.put("MESSAGEREAD", 0);
						values.put("MAC", "");
						// The first two comma-separated fields of the content go to the notifier.
						// Content without a comma makes s[1] throw, and the catch below then ends
						// the loop for all remaining messages.
						String[] s = content.split(",");
						// 获取唯一ID
						notifier.notify(s[0], s[1], message.getMessagTime(), "" + ContentUris.parseId(resolver.insert(messageUri, values)),
								Notifier.NOTIFY_TYPE_COMMON);
					}
				} catch (Exception e) {
					Log.e(TAG, "getServiceMSG> 网络连接异常");
					e.printStackTrace();
				}
			}

			@Override
			public void onReqError(AppException e) {
			}
		});
	}

	protected void processLogic() {
		// Tabs come first; sendUpdateLog and appWasUpdate both read app.loginInfo's session, so it
		// must be present by now.
		app.restoreGloableInfo();
		// 保持屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initTabHost();
		// 发送Updatelog
		sendUpdateLog();
		// 查询智能家庭app是否有更新
		appWasUpdate();
	}

	/**
	 * 未通过网络登录时启动网络检测定时任务
	 */
	private void startInternetAvailableCheck() {
		// Polling runs only while the app is not logged in over the network; a finished sync sets
		// isNetLogin and cancels the alarm.
		if (!app.isNetLogin) {
			Log.i(TAG, "startInternetAvailableCheck method is running");
			// 每10秒循环检测网络
			Intent intent = new Intent(this, LocalCheckInternetReceiver.class);
			intent.setAction("repeating");
			// Same component, action and request code 0 as in stopAlarm and
			// showSynchronousCompleteDialog, so their equal PendingIntent cancels this alarm.
			PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
			long firstime = SystemClock.elapsedRealtime();
			// 开始执行闹钟广播
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Fires at once and then every 10 000 ms of elapsed time, waking the device if needed.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 10 * 1000, sender);
		}
	}

	protected void findViewById() {
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "TabHost onPause");
		super.onPause();
		// Global state is saved and polling stops whenever the activity leaves the foreground;
		// onResume restarts polling if still needed.
		app.storeGloableInfo();
		stopAlarm();
	}

	// 结束TabHostActivity监听网络状态
	private void stopAlarm() {
		// Must rebuild exactly the intent used in startInternetAvailableCheck, or the cancel
		// matches no alarm.
		Intent intent = new Intent(this, LocalCheckInternetReceiver.class);
		intent.setAction("repeating");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		// 取消闹钟广播
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarm.cancel(sender);
	}

	/**
	 * description: Initialize the tabHost
	 */
	private void initTabHost() {
		mTabHost = this.getTabHost();
		// The listener is set before any tab is added, because adding the first tab makes TabHost
		// select tab 0 and call the listener, which marks its view checked.
		setTabListener();

		// Each tag equals the tab's position, which onTabChanged and getActivity("0") depend on.
		mControlSpec = mTabHost.newTabSpec("0");
		mTimeSpec = mTabHost.newTabSpec("1");
		mInfoSpec = mTabHost.newTabSpec("2");
		mFeedBackSpec = mTabHost.newTabSpec("3");
		mSettingSpec = mTabHost.newTabSpec("4");

		mControlSpec.setIndicator(new CustomTabView(this, R.drawable.selector_tab_control, R.string.tab_label_control));
		View viewTiming = new CustomTabView(this, R.drawable.selector_tab_timing, R.string.tab_label_timing);
		viewTiming.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so with a virtual device the tab never
				// switches and only the dialog appears; false lets the default handling switch
				// tabs.
				if (app.isVirtual) {
					showSysDialog(R.string.string_operation_forbidden_virtual_air);
				}
				return app.isVirtual;
			}
		});
		mTimeSpec.setIndicator(viewTiming);
		mInfoSpec.setIndicator(new CustomTabView(this, R.drawable.selector_tab_info, R.string.tab_label_info));
		View viewFeedback = new CustomTabView(this, R.drawable.selector_tab_message, R.string.tab_label_message);
		viewFeedback.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (app.isVirtual) {
					showSysDialog(R.string.string_operation_forbidden_virtual_air);
				}
				return app.isVirtual;
			}
		});
		mFeedBackSpec.setIndicator(viewFeedback);
		mSettingSpec.setIndicator(new CustomTabView(this, R.drawable.selector_tab_setting, R.string.tab_label_setting, false));

		// The control tab runs ModuleManagerActivity; showSynchronousCompleteDialog later finds it
		// by tag "0" and casts it to that type.
		Intent airIntent = new Intent(this, ModuleManagerActivity.class);
		mControlSpec.setContent(airIntent);

		Intent timeIntent = new Intent(this, TimingActivity.class);
		mTimeSpec.setContent(timeIntent);

		Intent infoIntent = new Intent(this, MessageActivity.class);
		mInfoSpec.setContent(infoIntent);

		Intent feedBackIntent = new Intent(this, SettingFeedBackActivity.class);
		mFeedBackSpec.setContent(feedBackIntent);

		Intent settingIntent = new Intent(this, SettingActivity.class);
		mSettingSpec.setContent(settingIntent);

		addSpec();
	}

	protected void setTabListener() {
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Integer.valueOf works only because each tag is the decimal index of its tab
				// widget child.
				CustomTabView tabView = (CustomTabView) getTabWidget().getChildAt(Integer.valueOf(tabId));
				tabView.setCheckedWithOtherChanged();
			}
		});
	}

	private void addSpec() {
		// Adding order must match the tags "0" to "4" given above.
		mTabHost.addTab(mControlSpec);
		mTabHost.addTab(mTimeSpec);
		mTabHost.addTab(mInfoSpec);
		mTabHost.addTab(mFeedBackSpec);
		mTabHost.addTab(mSettingSpec);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 判断网络下session失效
		if (app.isNetLogin) {
			sessionIsVoid();
		}
		startInternetAvailableCheck();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, not its key repeats, opens the quit prompt. The method
		// returns true for every key, so no key event reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(MainTabHostActivity.this);
			alertbBuilder.setCancelable(false);
			alertbBuilder.create();
			alertbBuilder.setTitle(R.string.prompt);
			alertbBuilder.setMessage(getString(R.string.string_prompt_quit));
			alertbBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 结束远程网络服务
					Intent intent = new Intent(MainTabHostActivity.this, RemoteSocketService.class);
					boolean b = MainTabHostActivity.this.stopService(intent);
					Log.i(TAG, "RemoteSocketService stop success?  " + b);
					// 启动系统消息服务
					Intent intent1 = new Intent(MainTabHostActivity.this, MessageService.class);
					// Reads app.loginInfo and app.user directly, so both must be set when the user
					// confirms quitting.
					intent1.putExtra("com.galdarix.REMOTE_IP", app.loginInfo.getIp());
					intent1.putExtra("password",app.user.getPass());
					intent1.putExtra("phonemac",app.getPhoneMac());
					intent1.putExtra("username",app.user.getUserName());
					intent1.putExtra("msgPermission",spUtil.getMessageToggle());
					startService(intent1);
					app.cancelLocalCheckTimer();
					app.finishAllActivity();
					app.unRegisterDevInfoReceiver();
					stopAlarm();
					onDestroy();
					// Killing the process ends everything, so the calls after it are reached only
					// if the kill returns.
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			});
			alertbBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertbBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			alertbBuilder.show();
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {// 触屏事件
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "MainTabHostActivity ondestory");
		super.onDestroy();
		// Removes the sync receiver registered in onCreate so it cannot fire into a destroyed
		// activity.
		if(mSyncReceiver != null) {
			LocalBroadcastManager.getInstance (app).unregisterReceiver(mSyncReceiver);
		}
		mTabHost.removeAllViews();
		if (devbinds != null) {
			devbinds.clear();
			devbinds = null;
		}
		mTabHost = null;
		resolver = null;
		loginResult = null;
		mDialog = null;
		// Nulling these fields and calling app.release frees the tab views, lists and login result
		// this activity held.
		app.release();
	}
	
	/**
	 * Description: 标记同步完成并取消网络检测闹钟
	 */
	private void showSynchronousCompleteDialog() {
		((ModuleManagerActivity) getLocalActivityManager().getActivity("0")).syncData();
			// Marks the sync as done and cancels the same repeating alarm that stopAlarm cancels,
			// since the network is now known to work.
			app.hasSynced = true;
			Intent intent = new Intent(this, LocalCheckInternetReceiver.class);
			intent.setAction("repeating");
			PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
			// 取消闹钟广播
			AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarm.cancel(sender);
	}
	
	/**
	 * 重新登录并同步数据至服务器端
	 */
	private void synchronousData() {
		// Without a stored user there is nothing to log in with, so the sync does not start.
		if (app.user != null) {
			RequestSender.sendLogin(MainTabHostActivity.this, app.user, 120000, new LoginReqDataTask.LoginRequestInterface() {
				@Override
				public void onReqSuccess(final InputStream in) {
					try {
						// Parsing runs off the main thread. doLogin is posted even if parsing
						// throws, and loginResult then keeps its previous value.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									loginResult = XMLParserUtil.getLoginResult(in);
								} catch (Exception e) {
									e.printStackTrace();
									Log.e(TAG, "Login Error");
								}
								handler.post(new Runnable() {
									@Override
									public void run() {
										doLogin();
									}
								});
							}
						}).start();
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Login Error");
					}
				}

				@Override
				public void onReqError(AppException e) {
				}
			});
		}
	}

	/**
	 * Created when the activity is built, so its posts and messages run on the main thread.
	 * Besides posted runnables it takes Downloader messages: what 0 carries the total length, 1
	 * the bytes finished so far, and 2 the finished File in obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Must arrive before any what 1 message, because the percentage below divides by
				// totalLen.
				totalLen = msg.getData().getInt("totalLen");
				pb.setMax(totalLen);
				break;
			case 1:
				int totalFinish = msg.getData().getInt("totalFinish");
				pb.setProgress(totalFinish);

				// The long multiply keeps large files from overflowing int. For 30 000 000 of 40
				// 000 000 bytes, 30 000 000 * 100 would exceed the int range, while the long math
				// gives 75%.
				pt.setText((totalFinish * 100L / totalLen) + "%");

				break;
			case 2:
				// The finished file goes to installApk, which checks its package and signature
				// before handing it to the system installer.
				dismissDownloding();
				File file = (File) msg.obj;
				installApk(file);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * pb, pt and pc are filled by showDownloding from the pub_down layout; the handler and the
	 * update dialogs use them afterward.
	 */
	private ProgressBar pb;
	private TextView pt;
	private TextView pc;
	private int totalLen;
	private AlertDialog pbDialog;

	private void doLogin() {

		// 密码用户名存入临时存储
		spUtil.saveLastUserName(app.user.getUserName());
		spUtil.saveLastPassWord(app.user.getPass());

		// 登录成功后同步绑定信息和设备列表
		if (loginResult != null && loginResult.getError() != null && loginResult.getError().endsWith("ERROR_OK")) {
			app.loginInfo = loginResult;
			String session = app.loginInfo.getSession();
			devbinds = spUtil.restoreSerializable4DevBind(app.user.getUserName());
			spUtil.saveLastUserName(app.user.getUserName());
			spUtil.saveLastPassWord(app.user.getPass());
			// Pending bindings are sent first, and sendBoundDevice moves on to the device list;
			// without bindings the list is fetched directly.
			if (null != devbinds && devbinds.size() > 0) {
				sendBoundDevice(session);
			} else {
				getDeviceList(app.user, session);
			}
		}
	}

	/**
	 * 发送绑定设备信息请求协议
	 * 
	 * @param session
	 */
	private void sendBoundDevice(final String session) {
		// Reloads from storage on every pass, so each recursive call sees the list as last saved.
		devbinds = spUtil.restoreSerializable4DevBind(app.user.getUserName());
		if (devbinds.size() != 0) {
			// Sends one binding per request, always the first. For stored bindings A and B: A is
			// confirmed and [B] is saved; B is confirmed and [] is saved; the next call sees size
			// 0 and fetches the device list.
			final Dev4Bind dev4Bind = devbinds.get(0);
			// A null first entry stops the chain without fetching the device list.
			if (null == dev4Bind) {
				return;
			}
			RequestSender.sendBoundDevice(MainTabHostActivity.this, session, dev4Bind, new ReqDataTask.RequestInterface() {

				@Override
				public void onReqSuccess(final InputStream in) {
					new Thread(new Runnable() {
						ArrayList<String> result = null;

						@Override
						public void run() {
							try {
								result = XMLParserUtil.parseBoundAirInfo(in);
							} catch (AppException e) {
								e.printStackTrace();
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									// 绑定成功后删除本地存储的绑定信息
									if (result != null && !result.isEmpty() && result.get(0).equals("ERROR_OK")) {
										devbinds.remove(dev4Bind);
										spUtil.saveSerializable4DevBind(app.user.getUserName(), devbinds);

										sendBoundDevice(session);
									} else {
										// The binding stays stored for the next login; the sync goes on with the device list.
										getDeviceList(app.user, session);
									}
								}
							});

						}
					}).start();
				}

				@Override
				public void onReqError(AppException e) {
				}
			});
		} else {
			getDeviceList(app.user, session);
		}
	}

	private void getDeviceList(final User user, String session) {
		// The fixed code string is passed to the request as given.
		RequestSender.getDeviceList(MainTabHostActivity.this, session, "00000006", new ReqDataTask.RequestInterface() {

			@Override
			public void onReqSuccess(final InputStream in) {
				new Thread(new Runnable() {
					ArrayList<Module> groupDevice = null;

					@Override
					public void run() {
						try {
							groupDevice = XMLParserUtil.getModuleInfo(in, MainTabHostActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The global list, storage and the net-login flag change only for
								// a non-empty device list. Otherwise the sync ends here, and the
								// alarm keeps polling.
								if (null != groupDevice && groupDevice.size() > 0) {
									app.setGloableList(groupDevice);
									Log.i(TAG, "sync dev list is: " + groupDevice);
									spUtil.saveSerializable(user.getUserName(), groupDevice);
									// Setting isNetLogin makes later resumes check the session and
									// skip the polling alarm.
									app.isNetLogin = true;
									showSynchronousCompleteDialog();
								}
							}
						});
					}
				}).start();
			}

			@Override
			public void onReqError(AppException e) {
			}
		});
	}

	private void sessionIsVoid() {
		RequestSender.sendGetUserInfo(MainTabHostActivity.this, app.loginInfo.getSession(), false, new ReqDataTask.RequestInterface() {
			@Override
			public void onReqSuccess(final InputStream in) {
				new Thread(new Runnable() {
					ArrayList<String> result;

					@Override
					public void run() {
						try {
							// The reply is parsed with the same parser as bound-device replies,
							// and only its first element is compared.
							result = XMLParserUtil.parseBoundAirInfo(in);
						} catch (AppException e) {
							e.printStackTrace();
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								// An expired session starts a full re-login and sync.
								if (result != null && "ERROR_SESSION_VOID".equals(result.get(0))) {
									synchronousData();
								}
							}
						});
					}
				}).start();
			}
			@Override
			public void onReqError(AppException e) {
			}
		});
	}

	private void sendUpdateLog() {
		// A non-zero stored value is the version code saved just before an update download. When
		// it equals the running code, the new build has been installed, so it is reported once and
		// then reset to 0. For example, accepting version 12 saves 12; version 12 then starts,
		// finds 12 == 12 and sends; the ERROR_OK reply resets the value to 0.
		int updateLog = spUtil.getUpdateLog();
		Log.i(TAG, "updateLog Code：" + updateLog);
		if (updateLog == getVersion()) {
			RequestSender.sendUpdatelog(this, app.loginInfo.getSession(), String.valueOf(updateLog), new ReqDataTask.RequestInterface() {
				@Override
				public void onReqSuccess(final InputStream in) {
					new Thread(new Runnable() {
						Map<String, String> parserUpdateLog;

						@Override
						public void run() {
							try {
								parserUpdateLog = XMLParserUtil.parserUpdateLog(in);
							} catch (Exception e) {
								e.printStackTrace();
							}
							handler.post(new Runnable() {
								public void run() {
									if (parserUpdateLog != null && "ERROR_OK".equals(parserUpdateLog.get("error"))) {
										spUtil.saveUpdatelog(0);
										Log.i(TAG, "updateLog ：Send Updatelog ERROR_OK");
									}
								}
							});
						}
					}).start();
				}

				@Override
				public void onReqError(AppException e) {
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to the activity in the current tab when it implements the listener, and
		// then through the default handling.
		Activity subActivity = getLocalActivityManager().getCurrentActivity();
		if (subActivity instanceof OnTabActivityResultListener) {
			OnTabActivityResultListener listener = (OnTabActivityResultListener) subActivity;
			listener.onTabActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void appWasUpdate() {
		RequestSender.sendUpdateApp(this, app.loginInfo.getSession(), new ReqDataTask.RequestInterface() {
			@Override
			public void onReqSuccess(InputStream in) {
				new Thread(new Runnable() {
					Update update;

					@Override
					public void run() {
						try {
							update = XMLParserUtil.parseUpadateApp(in);
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								int version = getVersion();
								// Only a strictly higher remote version code prompts the user.
								// ismust 1 forces the update: cancel quits the app. ismust 2 makes
								// it optional. Any other value shows nothing.
								if (update != null && update.appversion > version) {
									if (Integer.valueOf(update.ismust) == 1) {
										alert = new AlertDialog.Builder(MainTabHostActivity.this);
										alert.setCancelable(false);
										alert.setTitle(R.string.prompt);
										alert.setMessage(getString(R.string.string_new_version_can_be_download));
										alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// The new version code is saved before downloading
												// so sendUpdateLog reports it after the new build
												// starts.
												spUtil.saveUpdatelog(update.appversion);
												showDownloding(update.apppath);
												// pc is assigned inside showDownloding, so this line
												// must follow that call. Hiding it removes the way
												// to cancel a forced download.
												pc.setVisibility(View.INVISIBLE);
											}
										});
										alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// Declining a forced update finishes every activity
												// and exits the process.
												finish();
												app.finishAllActivity();
												System.exit(0);
											}
										});
										alert.show();
									} else if (Integer.valueOf(update.ismust) == 2) {
										alert = new AlertDialog.Builder(MainTabHostActivity.this);
										alert.setCancelable(false);
										alert.setTitle(R.string.prompt);
										alert.setMessage(getString(R.string.string_new_version_can_be_download));
										alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// In the optional case the cancel view stays
												// visible; tapping it closes the progress dialog and
												// pauses the download.
												showDownloding(update.apppath);
												spUtil.saveUpdatelog(update.appversion);
												// The cancel view closes the progress dialog and
												// pauses the downloader.
												pc.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {

														dismissDownloding();

														downloader.pause();
													}
												});
											}
										});
										alert.setNegativeButton(R.string.cancel, null);
										alert.show();
									}
								}
							}
						});
					}
				}).start();
			}

			@Override
			public void onReqError(AppException e) {

			}
		});
	}

	private int getVersion() {
		PackageManager pm = getPackageManager();
		try {
			// 获取当前应用的版本号
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			// versionCode is the integer compared against the server's appversion and the stored
			// update log.
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reached only if this app's own package cannot be found; 1 is then used as the version
		// code.
		return 1;
	}

	private void showDownloding(final String address) {

		View pbview = View.inflate(MainTabHostActivity.this, R.layout.pub_down, null);
		pbDialog = new AlertDialog.Builder(MainTabHostActivity.this).create();
		pbDialog.setView(pbview);
		pb = (ProgressBar) pbview.findViewById(R.id.downloadPB);
		pt = (TextView) pbview.findViewById(R.id.percentTV);
		pc = (TextView) pbview.findViewById(R.id.downcanlce);
		// The progress dialog cannot be dismissed by the user; it closes when the download
		// finishes or when the optional cancel view is tapped.
		pbDialog.setCancelable(false);
		pbDialog.show();
		// The downloader reports through this activity's handler, which drives the bar, the
		// percentage text and the install step.
		downloader = new Downloader(address, MainTabHostActivity.this.handler);

		// The download runs on its own thread; an IOException is only logged, and the progress
		// dialog stays open.
		new Thread() {
			public void run() {
				try {
					downloader.download();
				} catch (IOException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	private void dismissDownloding() {
		try {
			// Both checks guard a dismiss call made before any dialog exists or after it has
			// closed; any exception is logged and ignored.
			if (pbDialog != null) {
				if (pbDialog.isShowing()) {
					pbDialog.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void installApk(File file) {
		// A file is handed to the installer only if its package name and signatures match the
		// running app; any other file is deleted.
		if (file == null || !isSignedLikeThisApp(file)) {
			Log.e(TAG, "installApk> package does not match the installed application");
			if (file != null) {
				file.delete();
			}
			return;
		}

		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		// A VIEW intent with the package-archive MIME type and a file URI passes the APK to the
		// system installer.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

		startActivity(intent);
	}

	private boolean isSignedLikeThisApp(File file) {
		PackageManager pm = getPackageManager();
		// Reads the archive's package name and signatures without installing it; the result is
		// null if the file cannot be parsed as a package.
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// The archive must carry at least one signature, and the installed and archive
			// signature arrays must be equal in length, order and content.
			return archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
}
