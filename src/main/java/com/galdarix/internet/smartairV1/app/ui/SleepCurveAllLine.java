/*
 * Lists every sleep curve for the current device and lets the user start a new one. On each
 * resume, getSleepCurve fetches all curves and stores them in shared app fields. It also records
 * comma-joined ids for the custom and system lists and marks every curve as not executing. Only
 * after that succeeds does getAllExeSleepCurveLine ask which curves run on the device (or its
 * group's sub-devices). It flags those as executing and gives the adapter the custom curves
 * followed by the system ones. The requests use spUtil, sb, dev and adapter, which processLogic
 * creates.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.adapter.SleepCurveAllLineAdapter;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.SleepLine;
import com.galdarix.internet.smartairV1.app.bean.Temperature;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SleepCurveAllLine extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "SleepCurveAllLine";
	private TextView middleText;
	private Button mBack;
	private Button mAddSleepCurve;
	private ListView mAllSleepCurveView;
	private SleepCurveAllLineAdapter adapter;
	/**
	 * Empty list handed to the adapter at setup; fetched data later reaches the adapter through
	 * setSleepList, not through this list.
	 */
	private ArrayList<SleepLine> listSleepLine;
	private SharedPreferencesUtil spUtil;
	private DevStInfo dev;
	private AlertDialog.Builder alert;
	/**
	 * Shared builder for joining ids; it is emptied before and after each list is joined.
	 */
	private StringBuilder sb;
	/**
	 * Screen metrics, filled in processLogic and passed to the adapter.
	 */
	private DisplayMetrics dm = new DisplayMetrics();

	@Override
	protected void findViewById() {
		middleText = (TextView) findViewById(R.id.title_child_text);
		mBack = (Button) findViewById(R.id.title_child_left);
		mAllSleepCurveView = (ListView) findViewById(R.id.sleepcurve_all_line);
		mAddSleepCurve = (Button) findViewById(R.id.sleepcurve_addline);
	}

	@Override
	protected void processLogic() {

		// Must run before the adapter is built, so the adapter gets filled metrics rather than an
		// empty DisplayMetrics.
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		spUtil = SharedPreferencesUtil.getInstance(this);
		sb = new StringBuilder();
		// Captured once; its mac, subId and groupId choose which device the execution query asks
		// about.
		dev = app.getCurrentDev();
		middleText.setText(getString(R.string.all_sleepline));
		mBack.setOnClickListener(this);
		mAddSleepCurve.setOnClickListener(this);
		mAddSleepCurve.setVisibility(View.VISIBLE);
		listSleepLine = new ArrayList<SleepLine>();
		adapter = new SleepCurveAllLineAdapter(context, listSleepLine, app, dm);
		mAllSleepCurveView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		// Refetches on every resume, so a curve saved in the editor shows up when the user returns
		// here.
		getSleepCurve();
		super.onResume();
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_sleepcurve_all_line);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.sleepcurve_addline:
					Intent intent = new Intent(SleepCurveAllLine.this,
										SleepCurveEditor.class);
								// The default curve goes through the shared app.temperatures
								// field, while name, time and date go as intent extras.
								List<Temperature> temperatures = creatDefaultTemperatures();
								intent.putExtra("name", "");
								// New curves default to the range from 22:00 to 06:00.
								intent.putExtra("time", "22:00-06:00");
								intent.putExtra("date", getString(R.string.string_week_list));
								app.temperatures = temperatures;
								startActivity(intent);
			break;
		}
	}

	// 创建默认的温度列表
	private List<Temperature> creatDefaultTemperatures() {
		// Builds 48 half-hour points from 00:00 to 23:30. The first two (00:00 and 00:30) are set
		// to 25 and all later points to 0.
		List<Temperature> temperatures = new ArrayList<Temperature>();
		temperatures.add(new Temperature("00:00", 25));
		temperatures.add(new Temperature("00:30", 25));
		temperatures.add(new Temperature("01:00", 0));
		temperatures.add(new Temperature("01:30", 0));
		temperatures.add(new Temperature("02:00", 0));
		temperatures.add(new Temperature("02:30", 0));
		temperatures.add(new Temperature("03:00", 0));
		temperatures.add(new Temperature("03:30", 0));
		temperatures.add(new Temperature("04:00", 0));
		temperatures.add(new Temperature("04:30", 0));
		temperatures.add(new Temperature("05:00", 0));
		temperatures.add(new Temperature("05:30", 0));
		temperatures.add(new Temperature("06:00", 0));
		temperatures.add(new Temperature("06:30", 0));
		temperatures.add(new Temperature("07:00", 0));
		temperatures.add(new Temperature("07:30", 0));
		temperatures.add(new Temperature("08:00", 0));
		temperatures.add(new Temperature("08:30", 0));
		temperatures.add(new Temperature("09:00", 0));
		temperatures.add(new Temperature("09:30", 0));
		temperatures.add(new Temperature("10:00", 0));
		temperatures.add(new Temperature("10:30", 0));
		temperatures.add(new Temperature("11:00", 0));
		temperatures.add(new Temperature("11:30", 0));
		temperatures.add(new Temperature("12:00", 0));
		temperatures.add(new Temperature("12:30", 0));
		temperatures.add(new Temperature("13:00", 0));
		temperatures.add(new Temperature("13:30", 0));
		temperatures.add(new Temperature("14:00", 0));
		temperatures.add(new Temperature("14:30", 0));
		temperatures.add(new Temperature("15:00", 0));
		temperatures.add(new Temperature("15:30", 0));
		temperatures.add(new Temperature("16:00", 0));
		temperatures.add(new Temperature("16:30", 0));
		temperatures.add(new Temperature("17:00", 0));
		temperatures.add(new Temperature("17:30", 0));
		temperatures.add(new Temperature("18:00", 0));
		temperatures.add(new Temperature("18:30", 0));
		temperatures.add(new Temperature("19:00", 0));
		temperatures.add(new Temperature("19:30", 0));
		temperatures.add(new Temperature("20:00", 0));
		temperatures.add(new Temperature("20:30", 0));
		temperatures.add(new Temperature("21:00", 0));
		temperatures.add(new Temperature("21:30", 0));
		temperatures.add(new Temperature("22:00", 0));
		temperatures.add(new Temperature("22:30", 0));
		temperatures.add(new Temperature("23:00", 0));
		temperatures.add(new Temperature("23:30", 0));
		return temperatures;
	}

	public void getSleepCurve() {
		// First of two chained requests; the second starts only from this success callback.
		RequestSender.sendGetSleepCurve(this, app.loginInfo.getSession(),
				new ReqDataTask.RequestInterface() {

					@Override
					public void onReqSuccess(InputStream result) {
						try {
							// The parsed map is read through its "custom_list" and "system_list"
							// keys.
							Map<String, ArrayList<SleepLine>> allSleepInfos = XMLParserUtil.parseGetAllSleepCurveInfo(result);
							app.allSleepLine = allSleepInfos;
							// The builder still holds the running ids of the last load.
							sb.delete(0, sb.length());
							for (SleepLine sleepLine : app.allSleepLine.get("custom_list")) {
								if (app.allSleepLineMap == null) {
									app.allSleepLineMap = new HashMap<String, Boolean>();
								}
								// Every curve starts as false (not executing) until the execution
								// query marks it; a null id is still stored as a key but is not
								// joined.
								app.allSleepLineMap.put(sleepLine.getId(), false);
								if (sleepLine.getId() != null) {
									sb.append(sleepLine.getId() + ",");
								}
							}
							// Ids "3" and "7" give "3,7," with a trailing comma.
							app.cus_ids = sb.toString();
							sb.delete(0, sb.length());
							ArrayList<SleepLine> sysList = app.allSleepLine.get("system_list");
							for (SleepLine sleepLine : sysList) {
								if (app.allSleepLineMap == null) {
									app.allSleepLineMap = new  HashMap<String, Boolean>();
								}
								app.allSleepLineMap.put(sleepLine.getId(), false);
								if (sleepLine.getId() != null) {
									sb.append(sleepLine.getId() + ",");
								}
							}
							app.sys_ids = sb.toString();
							sb.delete(0, sb.length());
							// Called here, after app.allSleepLine is set, because
							// getAllSleepLineList reads both lists from it.
							getAllExeSleepCurveLine();
						} catch (Exception e) {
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

	/***
	 * 获取正在执行睡眠曲线
	 * 
	 */
	private void getAllExeSleepCurveLine() {

		String subDevIds;
		// Under group control the query covers all sub-device ids of the device's group; otherwise
		// it covers only the device's own subId.
		if (spUtil.isControlByGroup(app.currentGroup.getId())) {
			subDevIds = app.getModuleByMac(dev.mac).getAllSubIdsFromGroup(dev.groupId);
		} else {
			subDevIds = dev.subId;
		}

		RequestSender.sendGetExecuteSleepLineFromMAC(this, true, app.loginInfo.getSession(), dev.mac, subDevIds, new ReqDataTask.RequestInterface() {

					@Override
					public void onReqSuccess(InputStream result) {
						try {
							// Keys are executing curves and values the mac string each one maps
							// to.
							HashMap<SleepLine, String> executeSleepCurveAndMac = XMLParserUtil.parserGetExecuteSleepCurveForMac(result);
							ArrayList<SleepLine> executeSleepCurve = new ArrayList<SleepLine>();
							Set<Map.Entry<SleepLine, String>> entrySet = executeSleepCurveAndMac.entrySet();
							for (Map.Entry<SleepLine, String> entry : entrySet) { 
								// Null curves are skipped, so they reach neither the executing
								// list nor the id-to-mac map.
								if (entry.getKey() != null) {
									executeSleepCurve.add(entry.getKey());
									if (app.executeSleepCurveAndMac == null) {
										app.executeSleepCurveAndMac = new HashMap<String, String>();
									}
									// Keyed by curve id, so a repeated id keeps the last mac seen.
									app.executeSleepCurveAndMac.put(entry.getKey().getId(), entry.getValue());
								}
							}
							app.executeSleepCurve = executeSleepCurve;
							sb = new StringBuilder();
							for (SleepLine sleepLine : executeSleepCurve) {
								if (sleepLine.getId() != null) {
									Log.i(TAG, "sleepLine.getId(): " + sleepLine.getId());
									// Flips the flag set to false in getSleepCurve; the map
									// already exists because that step created it before this
									// request was sent.
									app.allSleepLineMap.put(sleepLine.getId(),	true);
									sb.append(sleepLine.getId() + ",");
								}
							}
							// Hands over a freshly combined list on each load; without
							// notifyDataSetChanged the ListView would keep showing the old rows.
							adapter.setSleepList(getAllSleepLineList());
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
	 * Combines both lists with custom curves first, so custom rows appear above system rows.
	 */
	private ArrayList<SleepLine> getAllSleepLineList() {
		ArrayList<SleepLine> sleepLines = new ArrayList<SleepLine>();
		ArrayList<SleepLine> sysSleepLines = app.allSleepLine.get("system_list");
		ArrayList<SleepLine> customSleepLines = app.allSleepLine.get("custom_list");
		sleepLines.addAll(customSleepLines);
		sleepLines.addAll(sysSleepLines);

		return sleepLines;
	}
}
