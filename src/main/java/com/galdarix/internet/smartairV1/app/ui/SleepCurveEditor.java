package com.galdarix.internet.smartairV1.app.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.SleepLine;
import com.galdarix.internet.smartairV1.app.bean.Temperature;
import com.galdarix.internet.smartairV1.app.utils.ResourceUtil;
import com.galdarix.internet.smartairV1.app.utils.StringUtils;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.galdarix.internet.smartairV1.app.widget.HorizontalScrollViewCustom;
import com.galdarix.internet.smartairV1.app.widget.MoveLine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 睡眠曲线编辑: adds a sleep curve, or edits app.sleepLine.
 * <p>
 * In: the String extras "name", "time" ("HH:MM-HH:MM", the first part is the start) and "date"
 * (day names joined by ","), the booleans "update" (edit app.sleepLine; absent means a new curve)
 * and "isSys" (a preset curve: it cannot be changed on the server, so it is saved as a new curve),
 * and the 48 half-hour points in app.temperatures. The points are edited on a copy with MoveLine;
 * the curve is the points from the start up to the last one with a temperature, with no gap.
 * <p>
 * Out: an edit that the server accepted sets app.sleepLine and app.temperatures to the new curve
 * and returns result code 20 with "name", "time" and "date" in the form of the extras.
 */
public class SleepCurveEditor extends BaseActivity implements View.OnClickListener {

	private static final int RESULT_CODE = 20;
	/** width limit of the name, as counted by StringUtils.getWordCount */
	private static final int MAX_NAME_WIDTH = 20;

	private Button backBtn;
	private Button saveBtn;
	private TextView titleText;
	private EditText nameEdit;
	private TextView beginTime;
	private TextView endTime;
	private TextView dateText;
	private HorizontalScrollViewCustom editorScroll;
	private MoveLine moveLine;
	private DisplayMetrics dm = new DisplayMetrics();

	/** working copy of app.temperatures */
	private List<Temperature> temperatures;
	/** true when the server curve app.sleepLine is changed in place */
	private boolean isUpdate;
	private String oldName;
	/** chosen days, Monday first */
	private boolean[] days = new boolean[7];
	private String[] dayNames;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_sleepcurve_editor);
	}

	@Override
	protected void findViewById() {
		backBtn = (Button) findViewById(R.id.title_child_left);
		saveBtn = (Button) findViewById(R.id.title_child_right);
		titleText = (TextView) findViewById(R.id.title_child_text);
		nameEdit = (EditText) findViewById(R.id.sleepcurve_editor_editname);
		beginTime = (TextView) findViewById(R.id.begin_time);
		endTime = (TextView) findViewById(R.id.end_time);
		dateText = (TextView) findViewById(R.id.sleepcurve_editor_selectdate);
		editorScroll = (HorizontalScrollViewCustom) findViewById(R.id.sleepcurve_editor_scroll);
		moveLine = (MoveLine) findViewById(R.id.move_line_edit);
	}

	@Override
	protected void processLogic() {
		Intent intent = getIntent();
		// A preset curve cannot be updated on the server; its edit is saved as a new curve.
		isUpdate = intent.getBooleanExtra("update", false)
				&& !intent.getBooleanExtra("isSys", false);
		titleText.setText(isUpdate ? R.string.sleepCurveEdit : R.string.string_new_sleep_line);
		oldName = intent.getStringExtra("name");
		nameEdit.setText(oldName);

		dayNames = new String[] { getString(R.string.string_monday),
				getString(R.string.string_tuesday),
				getString(R.string.string_wednesday),
				getString(R.string.string_thursday),
				getString(R.string.string_friday),
				getString(R.string.string_saturday),
				getString(R.string.string_sunday) };
		String date = intent.getStringExtra("date");
		if (date != null) {
			for (String day : date.split(",")) {
				for (int i = 0; i < dayNames.length; i++) {
					if (dayNames[i].equals(day.trim())) {
						days[i] = true;
					}
				}
			}
		}

		temperatures = new ArrayList<Temperature>();
		for (Temperature t : app.temperatures) {
			temperatures.add(new Temperature(t.time, t.temperature));
		}
		String time = intent.getStringExtra("time");
		if (time != null && time.indexOf('-') > 0) {
			String[] hm = time.substring(0, time.indexOf('-')).trim().split(":");
			setBegin(Integer.valueOf(hm[0]), Integer.valueOf(hm[1]));
		}

		getWindowManager().getDefaultDisplay().getMetrics(dm);
		moveLine.setWindowsWH(dm);
		moveLine.setData(temperatures, true);
		moveLine.setScroll(editorScroll);
		// The end time follows the points, so it is shown again after each drag.
		moveLine.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showTimes();
				}
				return false;
			}
		});
		showTimes();
		dateText.setText(dateLabel(days));

		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		beginTime.setOnClickListener(this);
		dateText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.title_child_right:
			save();
			break;
		case R.id.begin_time:
			pickBegin();
			break;
		case R.id.sleepcurve_editor_selectdate:
			pickDays();
			break;
		default:
			break;
		}
	}

	/**
	 * Renames the 48 points to consecutive half hours from hour:minute (minute taken to the
	 * nearest half hour); their temperatures stay.
	 */
	private void setBegin(int hour, int minute) {
		int start = hour * 60 + (minute + 15) / 30 * 30;
		for (int i = 0; i < temperatures.size(); i++) {
			int m = (start + 30 * i) % (24 * 60);
			temperatures.get(i).time = String.format("%02d:%02d", m / 60, m % 60);
		}
	}

	private void pickBegin() {
		String[] hm = temperatures.get(0).time.split(":");
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				setBegin(hourOfDay, minute);
				moveLine.setData(temperatures, true);
				showTimes();
			}
		}, Integer.valueOf(hm[0]), Integer.valueOf(hm[1]), true).show();
	}

	private void pickDays() {
		final boolean[] checked = days.clone();
		new AlertDialog.Builder(this)
				.setMultiChoiceItems(dayNames, checked,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which,
									boolean isChecked) {
								checked[which] = isChecked;
							}
						})
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						days = checked;
						dateText.setText(dateLabel(days));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/** Index of the last point with a temperature, -1 when there is none. */
	private int lastPoint() {
		int last = -1;
		for (int i = 0; i < temperatures.size(); i++) {
			Integer t = temperatures.get(i).temperature;
			if (t != null && t != 0) {
				last = i;
			}
		}
		return last;
	}

	private void showTimes() {
		int last = lastPoint();
		beginTime.setText(temperatures.get(0).time);
		endTime.setText(last < 0 ? "" : temperatures.get(last).time);
	}

	private String dateLabel(boolean[] chosen) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chosen.length; i++) {
			if (chosen[i]) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(dayNames[i]);
			}
		}
		return sb.toString();
	}

	/** The chosen days as the server's codes, "1" Monday to "7" Sunday. */
	private String weekCodes() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < days.length; i++) {
			if (days[i]) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(i + 1);
			}
		}
		return sb.toString();
	}

	/** containsSleepLineName needs both lists; until they are loaded only the server checks. */
	private boolean nameTaken(String name) {
		return app.allSleepLine != null
				&& app.allSleepLine.get("system_list") != null
				&& app.allSleepLine.get("custom_list") != null
				&& app.containsSleepLineName(name);
	}

	private void save() {
		final String name = nameEdit.getText().toString().trim();
		if (name.length() == 0) {
			showMessage(getString(R.string.prompt),
					R.string.string_prompt_sleep_name_can_not_be_empty);
			return;
		}
		if (StringUtils.getWordCount(name) > MAX_NAME_WIDTH) {
			showMessage(getString(R.string.prompt),
					R.string.string_sleepline_name_lenght_can_not_beyone_20_bytes);
			return;
		}
		// Keeping its own name is no clash for an edited curve.
		if (!(isUpdate && name.equals(oldName)) && nameTaken(name)) {
			showMessage(getString(R.string.prompt),
					R.string.string_sleep_line_add_fail_duplicate_name);
			return;
		}
		final String week = weekCodes();
		if (week.length() == 0) {
			showMessage(getString(R.string.prompt), R.string.error_date_null);
			return;
		}
		final int last = lastPoint();
		if (last < 0) {
			showMessage(getString(R.string.prompt), R.string.error_line_data_null);
			return;
		}
		StringBuilder data = new StringBuilder();
		for (int i = 0; i <= last; i++) {
			Temperature t = temperatures.get(i);
			if (t.temperature == null || t.temperature == 0) {
				// The curve runs from the start without a gap.
				showMessage(getString(R.string.prompt), R.string.error_line_point);
				return;
			}
			if (i > 0) {
				data.append(",");
			}
			data.append(t.time).append(",").append(t.temperature);
		}

		final SleepLine line = new SleepLine();
		line.setName(name);
		line.setData(data.toString());
		line.setWeek(week);
		if (isUpdate) {
			line.setId(app.sleepLine.getId());
			RequestSender.sendUpdateSleepLine(this, app.loginInfo.getSession(), line,
					new ReqDataTask.RequestInterface() {

						@Override
						public void onReqSuccess(InputStream is) {
							try {
								Map<String, String> info = XMLParserUtil
										.parserUpdateSleepCurveInfo(is);
								if ("ERROR_OK".equals(info.get("error"))) {
									app.sleepLine.setName(name);
									app.sleepLine.setData(line.getData());
									app.sleepLine.setWeek(week);
									app.sleepLine.setTemperatures(temperatures);
									app.temperatures = temperatures;
									Intent result = new Intent();
									result.putExtra("name", name);
									result.putExtra("time", temperatures.get(0).time + "-"
											+ temperatures.get(last).time);
									result.putExtra("date", dateLabel(days));
									setResult(RESULT_CODE, result);
									Toast.makeText(SleepCurveEditor.this,
											R.string.string_sleep_line_edit_success,
											Toast.LENGTH_SHORT).show();
									finish();
								} else {
									showError(info.get("error"));
								}
							} catch (Exception e) {
								e.printStackTrace();
								showError(null);
							}
						}

						@Override
						public void onReqError(AppException e) {
							e.makeToast(SleepCurveEditor.this);
						}
					});
		} else {
			RequestSender.sendAddSleepLine(this, app.loginInfo.getSession(), line,
					new ReqDataTask.RequestInterface() {

						@Override
						public void onReqSuccess(InputStream is) {
							try {
								Map<String, String> info = XMLParserUtil
										.parserAddSleepCurveInfo(is);
								if ("ERROR_OK".equals(info.get("error"))) {
									// The lists that started this screen load the curves again
									// when they come back.
									Toast.makeText(SleepCurveEditor.this,
											R.string.string_sleep_line_add_success,
											Toast.LENGTH_SHORT).show();
									finish();
								} else {
									showError(info.get("error"));
								}
							} catch (Exception e) {
								e.printStackTrace();
								showError(null);
							}
						}

						@Override
						public void onReqError(AppException e) {
							e.makeToast(SleepCurveEditor.this);
						}
					});
		}
	}

	/** The server's error code as its error_… string, error_other when unknown. */
	private void showError(String error) {
		int id = error == null ? 0 : ResourceUtil.getStringId(this, error.toLowerCase());
		showMessage(getString(R.string.prompt), id == 0 ? R.string.error_other : id);
	}
}
