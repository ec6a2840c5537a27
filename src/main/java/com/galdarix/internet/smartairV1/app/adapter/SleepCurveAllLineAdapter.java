/*
 * Binds each SleepLine to a list row that shows its name, time span, weekdays, a curve view and an
 * on/off toggle. getView parses the line's week and data strings and pads the parsed half-hour
 * points to 48 entries, which it stores back on the SleepLine. Tapping the curve passes the line
 * to SleepCurveActivity through the shared AppContext. Flipping the toggle sends an execute or
 * cancel request, and the XML reply is shown in an AlertDialog built from one shared builder. Only
 * the dialog's confirm button then sets the toggle and the item's isExecute flag, restoring the
 * earlier state when the reply is an error.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.Group;
import com.galdarix.internet.smartairV1.app.bean.SleepLine;
import com.galdarix.internet.smartairV1.app.bean.Temperature;
import com.galdarix.internet.smartairV1.app.ui.SleepCurveActivity;
import com.galdarix.internet.smartairV1.app.utils.ResourceUtil;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.galdarix.internet.smartairV1.app.widget.SleepShopLine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * 
 * @ClassName: SleepCurveAllLineAdapter
 * @Description: 所有曲线列表适配器
 */
public class SleepCurveAllLineAdapter extends BaseAdapter {
	private final static String TAG = "SleepCurveAllLineAdapter";

	/**
	 * Backing list for the rows; getView and the dialog callbacks index it by row position.
	 */
	private ArrayList<SleepLine> sleeps;

	private Context context;
	/**
	 * Passed on to the curve view together with the parsed points so it can size its drawing.
	 */
	private DisplayMetrics dm;
	private AppContext app;
	/**
	 * One builder reused for every reply dialog: each reply overwrites its title, message and
	 * button before show().
	 */
	private AlertDialog.Builder dialog;
	private String[] exe_ids;

	/**
	 * Read on every toggle request to decide whether the command targets the whole current group
	 * or a single device.
	 */
	private SharedPreferencesUtil spUtil;

	public SleepCurveAllLineAdapter(Context context,
			ArrayList<SleepLine> sleeps, AppContext app, DisplayMetrics dm) {
		this.context = context;
		this.sleeps = sleeps;
		this.app = app;
		this.dm = dm;
		dialog = new AlertDialog.Builder(context);
		spUtil = SharedPreferencesUtil.getInstance(context);
	}

	public int getCount() {
		return sleeps.size();
	}

	/**
	 * Returns the row index rather than the SleepLine; callers needing the item must read it from
	 * the list themselves.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SleepCurveAll holder;
		// Recycled rows carry their view holder as the tag, so the findViewById lookups run only
		// when a row is first inflated.
		if (null != convertView) {
			holder = (SleepCurveAll) convertView.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_sleepcurve_shop, null);
			holder = new SleepCurveAll();
			convertView.setTag(holder);
			holder.name = (TextView) convertView
					.findViewById(R.id.sleep_curver_item_name);
			holder.time = (TextView) convertView
					.findViewById(R.id.sleep_curver_item_time);
			holder.date = (TextView) convertView
					.findViewById(R.id.sleep_curver_item_date);
			holder.image = (SleepShopLine) convertView
					.findViewById(R.id.sleep_curver_item_image);
			holder.toggle = (ToggleButton) convertView
					.findViewById(R.id.sleep_curve_item_toggle);
		}

		final SleepLine sleepLine = sleeps.get(position);

		holder.toggle.setVisibility(View.VISIBLE);
		// The initial toggle state comes from the app-wide map keyed by curve id, not from the
		// item's isExecute flag.
		holder.toggle.setChecked(app.allSleepLineMap.get(sleepLine.getId()));// 曲线开关按钮的状态

		String weeks = sleepLine.getWeek();
		String[] whichDays = weeks.split(",");
		StringBuilder sb = new StringBuilder();
		if (whichDays.length > 0) {
			// Day codes are "1" for Monday through "7" for Sunday. Any other code is skipped, and
			// if none match, the date label is cleared.
			for (String week : whichDays) {
				if (week.equals("1")) {// 星期一
					sb.append(context.getString(
							R.string.timing_detail_label_Monday2))
							.append(" ");
				} else if (week.equals("2")) {// 星期二
					sb.append(context.getString(
							R.string.timing_detail_label_Tuesday2)).append(" ");
				} else if (week.equals("3")) {// 星期三
					sb.append(
							context.getString(R.string.timing_detail_label_Wednesday2))
							.append(" ");
				} else if (week.equals("4")) {// 星期四
					sb.append(
							context.getString(R.string.timing_detail_label_Thursday2))
							.append(" ");
				} else if (week.equals("5")) {// 星期五
					sb.append(context.getString(
							R.string.timing_detail_label_Friday2)).append(" ");
				} else if (week.equals("6")) {// 星期六
					sb.append(
							context.getString(R.string.timing_detail_label_Saturday2))
							.append(" ");
				} else if (week.equals("7")) {// 星期天
					sb.append(context.getString(
							R.string.timing_detail_label_Sunday2)).append(" ");
				}
			}
		}

		// The data string alternates time and temperature, e.g. "22:00,26,22:30,25" gives the
		// points (22:00, 26) and (22:30, 25).
		String data = sleepLine.getData();
		String[] datas = data.split(",");

		final ArrayList<Temperature> temperatures = new ArrayList<Temperature>();
		for (int i = 0; i < datas.length; i++) // 时间-温度
		{
			// Only even indexes start a pair; the odd index after each one is read as that pair's
			// integer temperature.
			if (i % 2 == 0) {
				temperatures.add(new Temperature(datas[i], Integer
						.valueOf(datas[i + 1])));
			}
		}

		// temperatures中时间间隔不足的 补全
		ArrayList<Temperature> temps = new ArrayList<Temperature>();
		// 48 half-hour slots cover a full day. Any slot past the parsed points gets the previous
		// slot's time plus 30 minutes and a temperature of 0.
		for (int j = 0; j < 48; j++) {
			Temperature temp;
			if (j <= temperatures.size() - 1) {
				temp = temperatures.get(j);
			} else {
				String[] hour_minutes = temps.get((j - 1)).time.split(":");
				Integer hours = Integer.valueOf(hour_minutes[0]);
				Integer minutes = Integer.valueOf(hour_minutes[1]);
				String time_min = null;
				String time_hou = null;

				// On the hour moves to half past in the same hour, e.g. 23:00 becomes 23:30. Half
				// past moves to the next hour, and 23:30 wraps to 00:00.
				if (minutes.intValue() == 0) {
					time_min = String.format("%02d", 30);
					if (hours.intValue() <= 23) {
						time_hou = String.format("%02d", hours);
					}
				} else if (minutes.intValue() == 30) {
					time_min = String.format("%02d", 0);
					if (hours.intValue() < 23) {
						time_hou = String.format("%02d", hours + 1);
					} else {
						time_hou = String.format("%02d", 0);
					}
				}
				String time = time_hou + ":" + time_min;

				temp = new Temperature(time, 0);
			}
			temps.add(temp);
		}
		// The padded 48-slot list is stored on the SleepLine, while the row's curve view below is
		// given only the parsed, unpadded points.
		sleepLine.setTemperatures(temps);

		holder.name.setText(sleepLine.getName());
		holder.name.setSingleLine(true);// 单行显示
		holder.name.setSelected(true);// 获取焦点 跑马灯才会动
		holder.name.setEllipsize(TextUtils.TruncateAt.valueOf("MARQUEE"));// 跑马灯
		holder.name.setFocusableInTouchMode(true);
		// The span runs from the first parsed point's time to the last, e.g. "(22:00-07:00)".
		holder.time.setText("(" + temperatures.get(0).time + "-"
				+ temperatures.get(temperatures.size() - 1).time + ")");
		// An empty or all-blank weekday list clears the date label instead of showing empty
		// brackets.
		if (!"".equals(sb.toString().trim())) {
			holder.date.setText("(" + sb.toString() + ")");
		} else {
			holder.date.setText("");
		}
		holder.image.setType(SleepShopLine.TYPE_ALL_LINE);// 所有曲线
		holder.image.setData(temperatures, dm);

		// Listeners are set again on every bind because rows are recycled; each closure captures
		// the position and SleepLine of the current bind.
		holder.image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The chosen curve reaches the next screen through the shared AppContext field,
				// and the intent extra tells that screen it came from the full curve list.
				app.sleepLine = sleepLine;
				Intent intent = new Intent(context, SleepCurveActivity.class);
				intent.putExtra("isAll_Line", "Yes");
				context.startActivity(intent);
			}
		});

		holder.toggle.setOnClickListener(new View.OnClickListener() {
			private boolean checked;

			public void onClick(View v) {
				Group group = app.getCurrentGroup();
				// By the time onClick runs, the button has already flipped, so an unchecked state
				// means the user is turning the curve off.
				checked = holder.toggle.isChecked();
				holder.toggle.setChecked(checked);

				if (!checked) {
					sendUnExecuteSleepLine(position, holder, sleepLine, group);
				} else {
					sendExecuteSleepLine(position, holder, sleepLine, group);
				}
			}
		});
		return convertView;
	}

	private void sendExecuteSleepLine(final int position,
			final SleepCurveAll holder, final SleepLine sleepLine, Group group) {

		// Executing targets the current device's mac, and either all sub-ids of the current group
		// or just the device being operated on.
		String mac = app.getCurrentDev().mac;
		String subdevids;
		if (spUtil.isControlByGroup(app.currentGroup.getId())) {// 按组控制
			subdevids = app.getAllSubIdsFromCurGroup();
		} else {
			subdevids = app.curOpDevId;
		}

		RequestSender.sendExecuteSleepLineByMac(context, app.loginInfo.getSession(),
				mac, subdevids, sleepLine.getId(), new ReqDataTask.RequestInterface() {
					public void onReqSuccess(InputStream in) {

						try {
							Map<String, String> resultInfo = XMLParserUtil
									.parserUpdateSleepCurveInfo(in);
							// On success, confirming keeps the toggle on and marks the item
							// executing. On any other code, confirming turns it back off.
							if (resultInfo.get("error").equals("ERROR_OK")) {
								dialog.setTitle(context
										.getString(R.string.string_func_name_yyqx));
								dialog.setMessage(R.string.set_cur_ok);
								dialog.setNegativeButton(
										context.getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												holder.toggle.setChecked(true);
												sleeps.get(position).isExecute = true;
											}

										});
								dialog.show();
							} else {
								String error_info = resultInfo.get("error");
								dialog.setTitle(context
										.getString(R.string.string_func_name_yyqx));
								// The error code is lowercased and looked up as a string resource
								// name. Without a match (id 0), the generic error_other message is
								// used.
								int id = ResourceUtil.getStringId(context,
										error_info.toLowerCase());
								dialog.setMessage(context.getString(id == 0 ? ResourceUtil.getStringId(
												context, "error_other") : id));
								dialog.setNegativeButton(
										context.getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												holder.toggle.setChecked(false);
												sleeps.get(position).isExecute = false;
											}

										});
								dialog.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					// Network errors only show a toast and also leave the toggle as the user
					// flipped it.
					public void onReqError(AppException e) {
						e.makeToast(context);
					}
				});
	}

	private void sendUnExecuteSleepLine(final int position,
			final SleepCurveAll holder, final SleepLine sleepLine, Group group) {

		String subIds;
		// Cancelling targets the operated module's mac from curOpMdMac, unlike execute. Its
		// sub-ids come from that module's group or from the current device.
		if (spUtil.isControlByGroup(app.currentGroup.getId())) {// 按组控制
			subIds = app.getModuleByMac(app.curOpMdMac).getAllSubIdsFromGroup(group.getId());
		} else {
			subIds = app.getCurrentDev().subId;
		}
		RequestSender.sendUnExecuteSleepLineByMac(context, app.loginInfo.getSession(),
				app.curOpMdMac, subIds, sleepLine.getId(),
				new ReqDataTask.RequestInterface() {
					public void onReqSuccess(InputStream in) {

						try {
							Map<String, String> resultInfo = XMLParserUtil
									.parserUpdateSleepCurveInfo(in);
							// Mirror of the execute reply: success leaves the toggle off, and an
							// error reply restores it to on when confirmed.
							if (resultInfo.get("error").equals("ERROR_OK")) {
								dialog.setTitle(context
										.getString(R.string.string_func_name_yyqx));
								dialog.setMessage(context
										.getString(R.string.cancel_cur_ok));
								dialog.setNegativeButton(
										context.getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												holder.toggle.setChecked(false);
												sleeps.get(position).isExecute = false;
											}

										});
								dialog.show();
							} else {
								String error_info = resultInfo.get("error");
								dialog.setTitle(context
										.getString(R.string.string_func_name_yyqx));
								int id = ResourceUtil.getStringId(context,
										error_info.toLowerCase());
								dialog.setMessage(context.getString(id == 0 ? ResourceUtil.getStringId(
												context, "error_other") : id));
								dialog.setNegativeButton(
										context.getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												holder.toggle.setChecked(true);
												sleeps.get(position).isExecute = true;
											}

										});
								dialog.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					public void onReqError(AppException e) {
						e.makeToast(context);
					}
				});

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

		// The base class throws for a null observer, so a null here is ignored instead.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}

	}

	/**
	 * Swaps the backing list without notifying observers, so the caller must call
	 * notifyDataSetChanged for the rows to redraw.
	 */
	public void setSleepList(ArrayList<SleepLine> listSleepLine) {
		this.sleeps = listSleepLine;
	}
}
