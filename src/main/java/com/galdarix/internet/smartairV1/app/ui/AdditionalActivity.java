/*
 * Shows an air conditioner's extra function switches and its sleep curve list, and sends the
 * matching commands. processLogic takes the current device, restores the sleep curve switch from
 * private preferences (forced off for a virtual device), sets each function toggle from the device
 * fields, and re-syncs the toggles when the local ADDITION_STATUS_CHANGED broadcast arrives. Each
 * onResume loads all curves into shared app fields and then asks which curves the device runs;
 * those are marked true in app.allSleepLineMap and the adapter is refilled. Switching the curve
 * toggle off sends the ids marked true to be stopped, and onDestroy clears the app-level curve
 * collections.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.adapter.SleepLineAdapter;
import com.galdarix.internet.smartairV1.app.api.CommandTask;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.SleepLine;
import com.galdarix.internet.smartairV1.app.utils.NestedUtil;
import com.galdarix.internet.smartairV1.app.utils.SNGenerator;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdditionalActivity extends BaseActivity implements OnClickListener {
	/**
	 * Set once in processLogic; its boolean fields drive the function toggles and its mac, subId
	 * and groupId select the target of the curve requests.
	 */
	private DevStInfo dev;
	private ToggleButton health_hook;
	private ToggleButton newwind_hook;
	private ToggleButton heat_hook;
	private ToggleButton lock_hook;
	private ToggleButton updownswing_hook;
	private ToggleButton leftrightswing_hook;
	private ToggleButton humi_hook;
	private Button backAir;
	private ToggleButton mSleepCurve;
	private ListView curveLv;
	private static final String TAG = AdditionalActivity.class.getSimpleName();
	private BroadcastReceiver receiver;

	/**
	 * Shared buffer for comma-separated id lists; getSleepCurve empties it before and after each
	 * list, and getAllExeSleepCurveLine replaces it with a new instance.
	 */
	private StringBuilder sb;
	private ArrayList<SleepLine> listSleepLine;
	private SleepLineAdapter adapter;

	private static final String SHARE_PREFERENCE_NAME = "AdditionalActivity.Sharepreference";
	private static final String TOGGLE_STATUS_SHARE_KEY = "toggle_status_share_key";
	/**
	 * Read only in processLogic to choose the initial open or closed state.
	 */
	private boolean sleepCurveToggleFlag;
	
	private SharedPreferencesUtil spUtil;
	
	/**
	 * 设置附加功能的状态  本地|服务器
	 */
	@Override
	protected void processLogic() {
		dev = app.getCurrentDev();
		sb = new StringBuilder();
		
		spUtil = SharedPreferencesUtil.getInstance(app);

		// Defaults to true when nothing has been saved, so a first visit shows the list open.
		sleepCurveToggleFlag = getSharedPreferences(SHARE_PREFERENCE_NAME, MODE_PRIVATE)
				.getBoolean(TOGGLE_STATUS_SHARE_KEY, true);
		// A virtual device overrides whatever state was saved.
		if (app.isVirtual) {
			sleepCurveToggleFlag = false;
		}
		if (sleepCurveToggleFlag) {
			openSleepCurve();
		} else {
			closeSleepCurve();
		}
		// 依据设备状态设置功能键的状态
		initAddiFuncUi();

		// 利用广播监听附加功能项的改变而改变
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				initAddiFuncUi();
			}
		};
		// Only broadcasts with this action reach the receiver; it is registered in-process through
		// LocalBroadcastManager and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(
				"com.galdarix.internet.smartairV1.action.ADDITION_STATUS_CHANGED");
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
				filter);

		// 设置点击事件
		setAllOnClickListener();

		// Starts empty; the real rows arrive later through adapter.setSleepList once the execute
		// request answers.
		listSleepLine = new ArrayList<SleepLine>();
		adapter = new SleepLineAdapter(this, listSleepLine, curveLv);
		//为睡眠曲线列表填充适配器
		curveLv.setAdapter(adapter);

		// 设置调用util将listview的高度固定
		new NestedUtil().setListViewHeightBasedOnChildren(curveLv);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saved with commit, which writes synchronously, and read back by the next processLogic.
		SharedPreferences sp = getSharedPreferences(SHARE_PREFERENCE_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		// 最后单独保存睡眠曲线开关的状态
		edit.putBoolean(TOGGLE_STATUS_SHARE_KEY,
				mSleepCurve.isChecked());
		edit.commit();
	}

	/**
	 * 根据设备的状态信息，操作画面上的功能键到对应状态
	 */
	private void initAddiFuncUi() {
		// Each device flag drives one toggle, e.g. dev.oxygen sets newwind_hook. setChecked does
		// not fire the OnClickListeners, so this only updates the UI and sends no command.
		handleOnOrOff(dev.health, health_hook);
		handleOnOrOff(dev.oxygen, newwind_hook);
		handleOnOrOff(dev.elecHeating, heat_hook);
		handleOnOrOff(dev.elecLock, lock_hook);
		handleOnOrOff(dev.tBExhaust, updownswing_hook);
		handleOnOrOff(dev.lRExhaust, leftrightswing_hook);
		handleOnOrOff(dev.humidificationSwith, humi_hook);
	}

	private void handleOnOrOff(boolean authorize, ToggleButton hook) {
		if (authorize) {
			handleOn(hook);
		} else {
			handleOff(hook);
		}
	}

	private void handleOff(ToggleButton hook) {
		hook.setChecked(false);
	}

	private void handleOn(ToggleButton hook) {
		hook.setChecked(true);
	}

	@Override
	protected void onResume() {
		// 进入画面先取得所有的睡眠曲线，存于全局变量中
		getSleepCurve();
		// getSleepCurve runs on every resume, so the curve data is refreshed each time the screen
		// returns to the foreground.
		super.onResume();
	}

	/**
	 * First step of a two-request chain: load all curves, then (in onReqSuccess) load the ones the
	 * device executes.
	 */
	public void getSleepCurve() {
		// 请求睡眠曲线
		RequestSender.sendGetSleepCurve(this, app.loginInfo.getSession(),
				new ReqDataTask.RequestInterface() {
					// 返回睡眠曲线list列表，分别种自定义，和系统的
					@Override
					public void onReqSuccess(InputStream is) {
						try {
							Map<String, ArrayList<SleepLine>> allSleepInfos = XMLParserUtil
									.parseGetAllSleepCurveInfo(is);
							Log.i(TAG, "allSleepInfos: " + allSleepInfos);
							// The parsed map is expected to hold "custom_list" and "system_list";
							// if either is missing the for-each throws, the catch shows a toast,
							// and the execute request is not sent.
							app.allSleepLine = allSleepInfos;
							// sb still holds the running ids of the last load.
							sb.delete(0, sb.length());

							for (SleepLine sleepLine : app.allSleepLine
									.get("custom_list")) {
								// The map is created lazily and not cleared here, so every listed
								// curve is reset to false and only the executed ones are flipped
								// to true later.
								if (app.allSleepLineMap == null) {
									app.allSleepLineMap = new HashMap<String, Boolean>();
								}
								app.allSleepLineMap
										.put(sleepLine.getId(), false);
								// A null id still becomes a map key but is left out of the string;
								// ids "3" and "7" give "3,7," with a trailing comma.
								if (sleepLine.getId() != null) {
									sb.append(sleepLine.getId() + ",");
								}
							}
							// 拿到所有的自定义曲线id
							app.cus_ids = sb.toString();
							// Emptied so the system ids do not follow the custom ids in the same
							// string.
							sb.delete(0, sb.length());

							// 将key值为system_list的从map中取出
							ArrayList<SleepLine> sysList = app.allSleepLine
									.get("system_list");
							for (SleepLine sleepLine : sysList) {
								if (app.allSleepLineMap == null) {
									app.allSleepLineMap = new HashMap<String, Boolean>();
								}
								app.allSleepLineMap
										.put(sleepLine.getId(), false);
								if (sleepLine.getId() != null) {
									sb.append(sleepLine.getId() + ",");
								}
							}
							// 拿到所有的系统曲线的id
							app.sys_ids = sb.toString();
							sb.delete(0, sb.length());

							//解析完毕再取设备执行的睡眠曲线
							getAllExeSleepCurveLine();

						} catch (Exception e) {
							e.printStackTrace();
							AppException.http(e).makeToast(context);
						}
					}

					@Override
					public void onReqError(AppException e) {
						// 获取睡眠曲线失败
						Log.i(TAG, "获取睡眠曲线信息失败");
						e.printStackTrace();
						e.makeToast(context);
					}
				});
	}

	/**
	 * 取得设备执行的各个睡眠曲线,将结果存入全局变量中
	 */
	private void getAllExeSleepCurveLine() {
		String subDevIds;
		// Under group control the request covers every sub id of the device's group on the module
		// with the same mac; otherwise only the device's own subId.
		if (spUtil.isControlByGroup(app.currentGroup.getId())) {
			subDevIds = app.getModuleByMac(dev.mac)
					.getAllSubIdsFromGroup(dev.groupId);
		} else {
			subDevIds = dev.subId;
		}
		RequestSender.sendGetExecuteSleepLineFromMAC(this, true, app.loginInfo.getSession(), dev.mac,subDevIds, new ReqDataTask.RequestInterface() {

			@Override
			public void onReqSuccess(InputStream is) {
				try {
					// 返回一个map，睡眠曲线和对应的设备
					HashMap<SleepLine, String> parserGetExecuteSleepCurveForMac = XMLParserUtil.parserGetExecuteSleepCurveForMac(is);
					// 将map中的key（曲线）取出存为一个list传给execuSleep
					ArrayList<SleepLine> executeSleepCurve = new ArrayList<SleepLine>();
					Set<Map.Entry<SleepLine, String>> entrySet = parserGetExecuteSleepCurveForMac.entrySet();
					
					for (Map.Entry<SleepLine, String> entry : entrySet) {
						// Null curves are skipped; each curve id is mapped to the string value
						// returned with it.
						if (entry.getKey() != null) {
							executeSleepCurve.add(entry.getKey());
							if (app.executeSleepCurveAndMac == null) {
								app.executeSleepCurveAndMac = new HashMap<String, String>();
							}
							app.executeSleepCurveAndMac.put(entry.getKey().getId(), entry.getValue());
						}
					}

					// Replaced wholesale on every load rather than merged.
					app.executeSleepCurve = executeSleepCurve;
					sb = new StringBuilder();

					// Only ever switches the toggle on; when the device runs no curve the state
					// restored in processLogic is kept.
					if (app.executeSleepCurve!=null&& app.executeSleepCurve.size()> 0) {
						//如果该设备在执行睡眠曲线，那么将开关打开
						
						setToggleState(true);
					}

					// 先遍历list，将list中拿出来的结果放进Map中
					for (SleepLine sleepLine :executeSleepCurve) {
						if (sleepLine.getId()!= null) {
							Log.i(TAG, "sleepLine.getId(): "+ sleepLine.getId());
							// Marks executed curves so a later switch-off knows which ids to stop.
							app.allSleepLineMap.put(sleepLine.getId(), true);
							sb.append(sleepLine.getId() + ",");
						}
					}

					// allSleepLineMap此时已有最新的数据，准备数据给adapter
					adapter.setSleepList(getAllSleepLineList());

					// The height is recalculated for the new rows before the list is redrawn.
					new NestedUtil().setListViewHeightBasedOnChildren(curveLv);
					adapter.notifyDataSetChanged();

				} catch (Exception e) {
					Log.i(TAG, "获取睡眠曲线信息失败");
					e.printStackTrace();
					AppException.http(e).makeToast(context);
				}

			}

			@Override
			public void onReqError(AppException e) {
				Log.i(TAG, "获取睡眠曲线信息失败");
				e.printStackTrace();
				e.makeToast(context);
			}

		});

	}

	/**
	 * 将所有的放在一个list里面
	 */
	private List<SleepLine> getAllSleepLineList() {
		// Custom curves come first, then system ones: with 2 custom and 3 system curves, adapter
		// positions 0–1 are custom and 2–4 are system.
		ArrayList<SleepLine> sleepLines = new ArrayList<SleepLine>();
		ArrayList<SleepLine> sysSleepLines = app.allSleepLine.get("system_list");
		ArrayList<SleepLine> customSleepLines = app.allSleepLine.get("custom_list");

		sleepLines.addAll(customSleepLines);
		sleepLines.addAll(sysSleepLines);

		return sleepLines;
	}

	/**
	 * 取得画面上的控件
	 */
	@Override
	protected void findViewById() {
		// Every field assigned here is later used by processLogic and setAllOnClickListener.
		health_hook = (ToggleButton) findViewById(R.id.health_hook);
		newwind_hook = (ToggleButton) findViewById(R.id.newwind_hook);
		heat_hook = (ToggleButton) findViewById(R.id.heat_hook);
		lock_hook = (ToggleButton) findViewById(R.id.lock_hook);
		updownswing_hook = (ToggleButton) findViewById(R.id.updownswing_hook);
		leftrightswing_hook = (ToggleButton) findViewById(R.id.leftrightswing_hook);
		humi_hook = (ToggleButton) findViewById(R.id.humi_hook);
		backAir = (Button) findViewById(R.id.title_child_left);
		mSleepCurve = (ToggleButton) findViewById(R.id.sleep_curve);
		curveLv = (ListView) findViewById(R.id.additional_curve_list);

		if (app.isVirtual) {
			closeSleepCurve();
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_additional);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.sleep_curve:

			// The click has already checked the toggle, so it is reset to false after the dialog
			// is shown.
			if (app.isVirtual) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("虚拟空调不支持睡眠曲线功能");
				builder.setPositiveButton("确定", null);
				builder.show();

				mSleepCurve.setChecked(false);
			} else {
				// isChecked already reflects the click, so this is the state the user asked for.
				boolean toggleFlag = mSleepCurve.isChecked();
				setToggleState(toggleFlag);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 设置睡眠曲线开关的状态，要同时设置ListView是否显示
	 */
	private void setToggleState(boolean toggleFlag) {
		// Turning on only shows the list and sends nothing. Turning off collects the ids marked
		// true, e.g. {"3":true,"7":false,"9":true} gives "3,9," trimmed to "3,9" (order follows
		// HashMap iteration); with no such ids the switch just closes locally.
		if (toggleFlag) {
			// 返回true代表状态开启
			openSleepCurve();
		} else {

			// 返回false时，要遍历map中值为true的项，把它们的id提取出来，
			// 调用修改多条数据接口，将其状态变为0（关闭）

			StringBuffer sb_curve = new StringBuffer();
			// If allSleepLineMap is null the exception is caught, the buffer stays empty, and the
			// switch closes without a request.
			try {
				Set<Map.Entry<String, Boolean>> entrySet2 = app.allSleepLineMap.entrySet();
				for (Map.Entry<String, Boolean> entry : entrySet2) {
					Boolean value = entry.getValue();
					if (value== true) {
						sb_curve.append(entry.getKey() + ",");
					}
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (sb_curve.toString().length() > 0) {
				// Drops the trailing comma added after the last id.
				String curve_id = sb_curve.substring(0,
						sb_curve.toString().length() - 1);
				Log.i(TAG, "curve_id: " + curve_id);
				
				
				
				String subDevIds;
				if (spUtil.isControlByGroup(app.currentGroup.getId())) {
					subDevIds = app.getModuleByMac(dev.mac)
							.getAllSubIdsFromGroup(dev.groupId);
				} else {
					subDevIds = dev.subId;
				}
				RequestSender.sendUnExecuteSleepLineByMac(
						AdditionalActivity.this,
						app.loginInfo.getSession(),
						dev.mac, subDevIds, curve_id,
						new ReqDataTask.RequestInterface() {
							@Override
							public void onReqSuccess(InputStream is) {
								try {
									Map<String, String> parserUpdateSleepCurveInfo = XMLParserUtil
											.parserUpdateSleepCurveInfo(is);
									// Only an "error" value of "ERROR_OK" closes the switch and
									// resets every curve to false; any other value, a missing key
									// (the null equals throws into the catch), a parse failure or
									// a request error re-opens the switch, undoing the user's
									// click.
									if (parserUpdateSleepCurveInfo
											.get("error").equals(
													"ERROR_OK")) {
										// 当数据库里返回OK时，要将allSleepLineMap对应值都变为false
										for (SleepLine sleepLine : app.allSleepLine
												.get("custom_list")) {
											app.allSleepLineMap.put(sleepLine.getId(), false);
										}
										for (SleepLine sleepLine : app.allSleepLine
												.get("system_list")) {
											app.allSleepLineMap.put(sleepLine.getId(), false);
										}

										adapter.notifyDataSetChanged();

										//网络请求成功后关闭开关并隐藏曲线列表
										closeSleepCurve();

									} else {
										openSleepCurve();
									}
								} catch (Exception e) {
									e.printStackTrace();
									openSleepCurve();
								}

							}

							@Override
							public void onReqError(AppException e) {
								e.makeToast(context);
								openSleepCurve();
							}

						});
			} else {
				closeSleepCurve();
			}

		}
	}

	/**
	 * GONE hides the list and frees its layout space; openSleepCurve does the reverse.
	 */
	public void closeSleepCurve() {
		mSleepCurve.setChecked(false);
		curveLv.setVisibility(View.GONE);
	}

	public void openSleepCurve() {
		mSleepCurve.setChecked(true);
		curveLv.setVisibility(View.VISIBLE);
	}


	/**
	 * Called after the click has flipped the toggle, so the second code is chosen from the new
	 * checked state. The command goes to app.getOperatingSubIds() with a fresh serial number. Only
	 * an INVALID error shows a warning and flips the toggle back; other errors and success leave
	 * it as it is.
	 */
	private void operFunc(final ToggleButton toggleButton, String cmdStr) {
		CommandTask task = new CommandTask(
				this,
				app.getCurrentDev().genCmdString(cmdStr,
						toggleButton.isChecked() ? "30e002" : "30e001"),
				SNGenerator.sn(), app.getOperatingSubIds(), true,
				new CommandTask.CommandExeCallback() {

					@Override
					public void onExeSuccess() {

					}

					@Override
					public void onExeError(CommandTask.CommandExeCallback.ErrorCode e) {

						if (CommandTask.CommandExeCallback.ErrorCode.INVALID == e) {
							showMessage(R.string.warn_invalid_command);

							toggleButton.setChecked(!toggleButton.isChecked());
						}
					}

				});

		task.execute();
	}

	/**
	 * 设置所有的点击事件
	 */
	private void setAllOnClickListener() {
		// Back and the sleep curve switch share onClick; each function toggle gets its own
		// listener carrying its function code.
		backAir.setOnClickListener(this);
		mSleepCurve.setOnClickListener(this);

		health_hook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				operFunc(health_hook, "20e00c");
			}
		});
		newwind_hook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				operFunc(newwind_hook, "20e00d");
			}
		});
		heat_hook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				operFunc(heat_hook, "20e00b");
			}
		});
		lock_hook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				operFunc(lock_hook, "20e00o");
			}
		});
		updownswing_hook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				operFunc(updownswing_hook, "20e005");
			}
		});
		leftrightswing_hook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				operFunc(leftrightswing_hook, "20e006");
			}
		});
		humi_hook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				operFunc(humi_hook, "20e00e");
			}
		});

	}

	/**
	 * 销毁集合，置空广播
	 */
	@Override
	protected void onDestroy() {
		// The app-level curve collections are cleared and set to null so the next visit rebuilds
		// them from the server.
		super.onDestroy();
		Log.i(TAG, "AdditionalActivity onDestroy");

		if (receiver != null) {
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
			receiver = null;
		}

		if (app.allSleepLine != null) {
			app.allSleepLine.clear();
			app.allSleepLine = null;
		}

		if (app.allSleepLineMap != null) {
			app.allSleepLineMap.clear();
			app.allSleepLineMap = null;
		}
		
		if (app.executeSleepCurveAndMac != null) {
			app.executeSleepCurveAndMac.clear();
			app.executeSleepCurveAndMac = null;
		}

		if (listSleepLine != null) {
			listSleepLine.clear();
			listSleepLine = null;
		}

		System.gc();

	}

}
