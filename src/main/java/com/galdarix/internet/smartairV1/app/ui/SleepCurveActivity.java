/*
 * Shows one sleep curve, taken from app.sleepLine, as a 48-slot temperature line in a scrollable
 * MoveLine, with labels for its name, time span and weekdays. calculationSet turns the curve's
 * comma-separated strings into these labels and the padded slot list, which is also stored in
 * app.temperatures; onResume redraws from that shared list. The edit button asks the server which
 * curves are running on the current device or group, and opens the editor only when this curve is
 * not one of them. The editor's result then overwrites the three labels.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.SleepLine;
import com.galdarix.internet.smartairV1.app.bean.Temperature;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.galdarix.internet.smartairV1.app.widget.HorizontalScrollViewCustom;
import com.galdarix.internet.smartairV1.app.widget.MoveLine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 *  睡眠曲线
 */
public class SleepCurveActivity extends BaseActivity implements View.OnClickListener {

	private Button backBtn;
	private MoveLine moveLine;
	private Button editBtn;
	private HorizontalScrollViewCustom editorScroll;
	private TextView mSleepTime;
	private TextView mSleepDate;
	private SleepLine sleepLine;//传回的睡眠曲线
	/**
	 * Filled with the screen metrics in processLogic and handed to MoveLine.
	 */
	private DisplayMetrics dm = new DisplayMetrics();
	private List<Temperature> temperatures;
	private Button mAllSleepCurve;//全部睡眠曲线
	private TextView mSleepName;//显示睡眠曲线名字
	private AlertDialog.Builder dialog;
	/**
	 * Used as the request code, and onActivityResult also compares the result code against it, so
	 * the editor must return 20 for the labels to update.
	 */
	private static final int REQUEST_CODE = 20;

	@Override
	protected void findViewById() {
		backBtn = (Button) findViewById(R.id.title_child_left);
		moveLine = (MoveLine)findViewById(R.id.move_line);
		editBtn = (Button) findViewById(R.id.title_child_right);
		editorScroll = (HorizontalScrollViewCustom) findViewById(R.id.sleepcurve_scroll);
		mSleepTime = (TextView) findViewById(R.id.sleepcurve_time);
		mSleepDate = (TextView) findViewById(R.id.sleepcurve_text);
		mAllSleepCurve = (Button) findViewById(R.id.sleepcurve_button);
		mSleepName = (TextView) findViewById(R.id.sleepcurve_name);
		mSleepName.setSingleLine(true);
		mSleepName.setMaxEms(10);
		// A marquee only scrolls while the view is focused or selected, hence the focus settings
		// that follow.
		mSleepName.setEllipsize(TextUtils.TruncateAt.valueOf("MARQUEE"));
		mSleepName.setFocusableInTouchMode(true);
		mSleepName.setFocusable(true);
	}

	@Override
	protected void loadViewLayout() {
				
		setContentView(R.layout.layout_sleepcurve);
	}

	@Override
	protected void processLogic() {
		dialog = new AlertDialog.Builder(this);
		backBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);
		mAllSleepCurve.setOnClickListener(this);
		// Passing "Yes" for "isAll_Line" hides the button that opens the list of all curves.
		String isAllLine = getIntent().getStringExtra("isAll_Line");
		if ("Yes".equals(isAllLine)) {
			mAllSleepCurve.setVisibility(View.GONE);
		}
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// calculationSet also writes the three labels, so the views must already be bound.
		sleepLine = calculationSet(app.sleepLine);
		temperatures = sleepLine.getTemperatures();
		moveLine.setWindowsWH(dm);
		moveLine.setData(temperatures, false);
		moveLine.setScroll(editorScroll);
		// The list is shared through app so that onResume reads the same list.
		app.temperatures = temperatures;
	}

	@Override
	protected void onResume() {
		// This reads app.temperatures rather than the field, so the chart shows whatever list app
		// holds when the screen comes back.
		moveLine.setData(app.temperatures, false);
		moveLine.setScroll(editorScroll);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			this.finish();
			break;
		case R.id.title_child_right:
			send();
			break;
		case R.id.sleepcurve_button:
			Intent intent = new Intent(this,SleepCurveAllLine.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 跳转到睡眠曲线编辑界面
	 */
	private void send() {

		SharedPreferencesUtil spUtil = SharedPreferencesUtil.getInstance(this);
		DevStInfo dev = app.getCurrentDev();
		String subDevIds = "";
		// With group control the request covers every sub-device id in the device's group;
		// otherwise it covers only this device's subId.
		if(spUtil.isControlByGroup(app.currentGroup.getId())){
			subDevIds = app.getModuleByMac(dev.mac).getAllSubIdsFromGroup(dev.groupId);
		}else{
			subDevIds = dev.subId;
		}
		// onReqError is empty, so a failed request leaves the screen unchanged with no message.
		RequestSender.sendGetExecuteSleepLineFromMAC(this, true, app.loginInfo.getSession(), dev.mac, subDevIds, new ReqDataTask.RequestInterface() {
					@Override
					public void onReqSuccess(InputStream in) {
						try {
							ArrayList<SleepLine> tempSleep = XMLParserUtil.parserGetExecuteSleepCurve(in);
							// The ids are joined as "id," and then prefixed with a comma, so only
							// whole ids match. For example, ids 3 and 13 give ",3,13,", which
							// contains ",13," but not ",1,".
							StringBuffer sb = new StringBuffer();
							if (tempSleep != null) {
								for (SleepLine sleep:tempSleep) {
									sb.append(sleep.getId()+",");
								}
							}
							String isExecute = sb.toString();
							if (("," + isExecute).contains("," + sleepLine.getId() + ",")) {
								dialog = new AlertDialog.Builder(
										SleepCurveActivity.this);
								dialog.setMessage(getString(R.string.string_sleepline_executing));
								dialog.setNegativeButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								dialog.show();
							} else {
								// The editor receives the current label texts, the system-curve
								// flag and update=true.
								Intent intent = new Intent(
										SleepCurveActivity.this,
										SleepCurveEditor.class);
								intent.putExtra("name", mSleepName.getText()
										.toString().trim());
								intent.putExtra("time", mSleepTime.getText()
										.toString().trim());
								intent.putExtra("date", mSleepDate.getText()
										.toString().trim());
								intent.putExtra("isSys",sleepLine.isSystemSleepLine);
								intent.putExtra("update",true);
								startActivityForResult(intent, REQUEST_CODE);
							}
						} catch (Exception e) {
							// Parse failures are only logged, so neither the dialog nor the editor
							// appears.
							e.printStackTrace();
						}
					}

					@Override
					public void onReqError(AppException e) {

					}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// data is read only when the result code matches, because the editor fills these extras
		// for that case.
		if (resultCode == REQUEST_CODE) {
			String name = data.getStringExtra("name");
			String time = data.getStringExtra("time");
			String date = data.getStringExtra("date");
			mSleepName.setText(name);
			mSleepTime.setText(time);
			mSleepDate.setText(date);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 对传递过来的睡眠曲线对象进行处理
	 */
	private SleepLine calculationSet(SleepLine sleepLine) {
		// Week numbers "1" to "7" map to weekday names, each followed by a comma except Sunday.
		// For example, "1,3,7" gives "Monday,Wednesday,Sunday" and "1,3" gives
		// "Monday,Wednesday,".
		String weeks = sleepLine.getWeek();
		String[] whichDays = weeks.split(",");
		StringBuilder sb = new StringBuilder();
		if (whichDays.length > 0) {
			for (String week:whichDays) {
				if (week.equals("1")) {
					sb.append(getString(R.string.string_monday));
					sb.append(",");
				} else if (week.equals("2")) {
					sb.append(getString(R.string.string_tuesday));
					sb.append(",");
				} else if (week.equals("3")) {
					sb.append(getString(R.string.string_wednesday));
					sb.append(",");
				} else if (week.equals("4")) {
					sb.append(getString(R.string.string_thursday));
					sb.append(",");
				} else if (week.equals("5")) {
					sb.append(getString(R.string.string_friday));
					sb.append(",");
				} else if (week.equals("6")) {
					sb.append(getString(R.string.string_saturday));
					sb.append(",");
				} else if (week.equals("7")) {
					sb.append(getString(R.string.string_sunday));
				}
			}
		}
		String data = sleepLine.getData();
		// The data string alternates time and temperature values, so it must hold an even number
		// of fields, since datas[i + 1] is read for every even i. For example, "22:00,26,22:30,25"
		// yields two entries.
		String[] datas = data.split(",");
		List<Temperature> temperatures = new ArrayList<Temperature>();
		for (int i = 0; i < datas.length; i++) {
			if (i % 2 == 0) {
				temperatures.add(new Temperature(datas[i],Integer.valueOf(datas[i + 1])));
			}
		}
		ArrayList<Temperature> temps = new ArrayList<Temperature>();
		// This pads to 48 half-hour slots, or 24 hours, and drops parsed entries beyond 48. Each
		// added slot is 30 minutes after the previous one with temperature 0, so "07:30" is
		// followed by "08:00" and "23:30" by "00:00". At least one parsed entry is required,
		// because the first padded slot reads temps.get(i - 1).
		for (int i = 0; i < 48; i++) {
			Temperature temperature;
			if (i <= temperatures.size()-1) {
				temperature = temperatures.get(i);
			} else {
				String[] hour_minutes = temps.get(i - 1).time.split(":");
				Integer hours = Integer.valueOf(hour_minutes[0]);
				Integer minutes = Integer.valueOf(hour_minutes[1]);
				String minute = null;
				String hour = null;
				// Only minutes of 0 or 30 set hour and minute, so stored times are expected on the
				// hour or half hour.
				if(minutes == 0){
					minute = String.format("%02d",30);
					if (hours <= 23) {
						hour = String.format("%02d",hours);
					}
				}else if(minutes == 30){
					minute = String.format("%02d",0);
					if (hours < 23) {
						hour = String.format("%02d",hours + 1);
					}else{
						hour = String.format("%02d",0);
					}
				}
				temperature = new Temperature(hour + ":" + minute, 0);
			}
			temps.add(temperature);
		}
		// The padded list is stored on the passed object itself, which is also what is returned.
		sleepLine.setTemperatures(temps);
		mSleepName.setText(sleepLine.getName());
		// The time label uses the first and last parsed entries, before padding, for example
		// "22:00-07:30".
		mSleepTime.setText(temperatures.get(0).time + "-"
				+ temperatures.get(temperatures.size() - 1).time);
		mSleepDate.setText(sb.toString());
		return sleepLine;
	}
}
