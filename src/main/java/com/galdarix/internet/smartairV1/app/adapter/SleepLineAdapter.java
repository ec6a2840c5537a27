/*
 * Fills a ListView with one row per sleep curve followed by one extra row that creates a new
 * curve. Each curve row shows the curve's name and its first-to-last time span. It also has a hook
 * image whose visibility comes from app.allSleepLineMap and whose drawable depends on how many
 * devices in the group run the curve. Tapping a curve row sends an execute or un-execute request
 * depending on whether the hook is shown, and a long press offers deletion. The request callbacks
 * parse the XML reply, update the shared app state and the row, and report through one reused
 * dialog builder.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.Group;
import com.galdarix.internet.smartairV1.app.bean.SleepLine;
import com.galdarix.internet.smartairV1.app.bean.Temperature;
import com.galdarix.internet.smartairV1.app.ui.AdditionalActivity;
import com.galdarix.internet.smartairV1.app.ui.SleepCurveActivity;
import com.galdarix.internet.smartairV1.app.ui.SleepCurveEditor;
import com.galdarix.internet.smartairV1.app.utils.NestedUtil;
import com.galdarix.internet.smartairV1.app.utils.ResourceUtil;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SleepLineAdapter extends BaseAdapter {

	private static final String TAG = "SleepLineAdapter";
	private Context context;
	private List<SleepLine> listSleepLine;
	/**
	 * Shared by all three request callbacks; each sets its own message and negative button before
	 * showing, so nothing set by an earlier reply is relied on.
	 */
	private AlertDialog.Builder dialog;
	/**
	 * Replaced with a fresh builder on every long press, so buttons added by a previous prompt do
	 * not carry over.
	 */
	private AlertDialog.Builder alert;
	private AppContext app;
	private SharedPreferencesUtil spUtil;
	/**
	 * Re-measured through NestedUtil after a delete, since the row count changes.
	 */
	private ListView curveLv;

	public SleepLineAdapter(Context context, List<SleepLine> listSleepLine, ListView curveLv) {
		this.context = context;
		this.listSleepLine = listSleepLine;
		this.curveLv = curveLv;
		app = (AppContext) context.getApplicationContext();
		dialog = new AlertDialog.Builder(context);
		alert = new AlertDialog.Builder(context);
		spUtil = SharedPreferencesUtil.getInstance(context);
	}

	@Override
	public int getCount() {
		// One extra row for creating a curve: with 3 curves there are 4 rows, positions 0 to 2 are
		// curves and position 3 is the create row.
		return listSleepLine.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the SleepLine; rows read listSleepLine directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call and convertView is ignored, so no hook state or
		// listener from a recycled row survives.
		convertView = View.inflate(context, R.layout.item_additional_curve, null);
		TextView sleepLineName = (TextView) convertView.findViewById(R.id.curve_curvename);
		TextView sleepLineTime = (TextView) convertView.findViewById(R.id.curve_curvetime);
		RelativeLayout sleepLineItem = (RelativeLayout) convertView.findViewById(R.id.additional_curve_item);
		final ImageView sleepLineHook = (ImageView) convertView.findViewById(R.id.curve_grouphook);
		ImageView rightHook = (ImageView) convertView.findViewById(R.id.curve_right_hook);
		
		//设置背景
		if(getCount() == 1 ){
			// With an empty list the create row is the only row and gets the single-entry
			// background.
			sleepLineItem.setBackgroundResource(R.drawable.entry_click);
		}else if(getCount() == 2){
			if(position == 0){
				sleepLineItem.setBackgroundResource(R.drawable.entry_up_click);
			}else {
				sleepLineItem.setBackgroundResource(R.drawable.entry_down_click);
			}
		}else if(getCount() >= 3 ){
			// With 4 rows, position 0 gets the up background, 3 the down one, and 1 and 2 the
			// middle one.
			if(position == 0){
				sleepLineItem.setBackgroundResource(R.drawable.entry_up_click);
			}else if(position == (getCount() -1)){
				sleepLineItem.setBackgroundResource(R.drawable.entry_down_click);
			}else {
				sleepLineItem.setBackgroundResource(R.drawable.entry_middle_click);
			}
		}
		
		// The create row shows only its label. Its arrow opens the editor directly, while tapping
		// the row body first checks whether curves are loaded.
		if (position == listSleepLine.size()) {
			sleepLineName.setText(context.getString(R.string.create_new_curve));

			//点击  右边的 > 按钮
			rightHook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					newSleepLine();
				}
			});
		}

		if (position < listSleepLine.size()) {
			final SleepLine sleepLine = listSleepLine.get(position);
			sleepLineName.setText(sleepLine.getName());
			// Long names scroll as a marquee; the TextView must be selected for the marquee to
			// run.
			sleepLineName.setSingleLine(true);
			sleepLineName.setMaxEms(5);
			sleepLineName.setSelected(true);
			sleepLineName.setEllipsize(TextUtils.TruncateAt.valueOf("MARQUEE"));
			sleepLineName.setFocusableInTouchMode(true);
			// Shows the span from the curve's first data time to its last, e.g. "(22:00-06:00)".
			sleepLineTime.setText("("+getTimeString(sleepLine)+")");

			// 点击列表点击跳转
			rightHook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, SleepCurveActivity.class);
					// The chosen curve reaches the next screen through the shared app.sleepLine
					// field, set before the activity starts.
					app.sleepLine = sleepLine;
					context.startActivity(intent);
				}
			});
		}
		
		if (position != listSleepLine.size()) {
			// Under group control the drawable compares the devices running this curve with all
			// sub ids of the group. For example, "a,b" against "a,b,c" gives 2 against 3, so the
			// partial hook is used. An empty or missing entry leaves the layout's image.
			if (spUtil.isControlByGroup(app.currentGroup.getId())) {
				try {
					String mac = app.executeSleepCurveAndMac.get(listSleepLine.get(position).getId());
					if (null != mac && mac.length() > 0) {// 有mac开启了
						String[] macs = mac.split(",");
						String[] allMac = app.getCurrentModule().getAllSubIdsFromGroup(app.getCurrentGroup().getId()).split(",");
						if (macs.length == allMac.length) {// 开启设备数和全部设备一致的时候打上资源包下的实心勾
							sleepLineHook.setImageResource(R.drawable.hook);
						} else {// 开启设备数和全部设备不一致的时候打上部分开启的勾
							sleepLineHook.setImageResource(R.drawable.bg_sleepcurve_hook);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				sleepLineHook.setImageResource(R.drawable.hook);
			}
		}
		
		if (position != listSleepLine.size()) {
			try {
				// An id missing from the map yields null, and unboxing it throws; the catch then
				// leaves the hook's visibility and isExecute untouched. isExecute set here is what
				// the long-press check reads.
				Boolean state = app.allSleepLineMap.get(listSleepLine.get(position).getId());
				if (state) {// 若是开启了该曲线
					sleepLineHook.setVisibility(View.VISIBLE);
					listSleepLine.get(position).isExecute = true;
				} else {// 若是没有开启了该曲线
					sleepLineHook.setVisibility(View.INVISIBLE);
					listSleepLine.get(position).isExecute = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A running curve only gets a notice, a system preset gets a warning, and any
				// other curve gets a confirm prompt that calls deleteSleepLine.
				if (position != listSleepLine.size()) {
					//当前sleepline 开启了,就不能再修改了
					if(listSleepLine.get(position).isExecute){
						alert = new AlertDialog.Builder(context);
						alert.setTitle(R.string.prompt);
						alert.setMessage(context.getString(R.string.no_cancel));
						alert.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alert.show();
					}else {
						alert = new AlertDialog.Builder(context);
						alert.setTitle(R.string.prompt);
						//如果sleepline 是系统预设模式,那么久不能修改了
						if(listSleepLine.get(position) != null && listSleepLine.get(position).isSystemSleepLine){
							alert.setMessage(R.string.warn_system_sleep_line_can_not_edit);
							alert.setPositiveButton(R.string.confirm,  null);
							alert.show();
						}
						else {
							alert.setMessage(context.getString(R.string.sure_cancel));
							alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									deleteSleepLine(position);
								}
							});
							alert.setNegativeButton(R.string.cancel, null);
							alert.show();
						}
					}
				}
				// On a curve row the long click is consumed, so the row's click does not also run or
				// cancel the curve.
				return position != listSleepLine.size();
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (position == listSleepLine.size()) {
					// If no curves have been loaded yet, the tap asks AdditionalActivity to load
					// them instead of opening the editor; other contexts do nothing.
					if (app.allSleepLine == null) {
						//加载 系统 预设 + 用户自定义 sleep line
						if (context instanceof AdditionalActivity) {
							((AdditionalActivity) context).getSleepCurve();
						}
					} else {
						newSleepLine();
					}
				} else {
					Group group = app.getCurrentGroup();
					SleepLine sleepLine = listSleepLine.get(position);
					// The hook's shown state stands for "running": a visible hook cancels the
					// curve, a hidden one starts it.
					if (sleepLineHook.isShown()) {
						unExecuteSleepLine(position, sleepLineHook, group, sleepLine);
					} else {
						executeSleepLine(position, sleepLineHook, group, sleepLine);
					}
				}
			}
		});

		return convertView;
	}

	/**新建　sleep line*/
	private void newSleepLine() {
		// A new curve starts with an empty name, a 22:00-06:00 span and the week list from
		// resources. Its default points go through app.temperatures rather than the intent.
		Intent intent = new Intent(context, SleepCurveEditor.class);
		List<Temperature> temperatures = creatDefaultTemperatures();
		intent.putExtra("name", "");
		intent.putExtra("time", "22:00-06:00");
		intent.putExtra("date", context.getString(R.string.string_week_list));
		app.temperatures = temperatures;
		context.startActivity(intent);
	}

	/**
	 * Only swaps the list; the caller must call notifyDataSetChanged for the rows to redraw.
	 */
	public void setSleepList(List<SleepLine> listSleepLine) {
		this.listSleepLine = listSleepLine;
	}

	/**
	 * Builds 48 half-hour points from 00:00 to 23:30; the first two carry 25 and all the rest 0.
	 */
	private List<Temperature> creatDefaultTemperatures() {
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

	private String getTimeString(SleepLine sleepLine) {
		// getData is a comma list of alternating time and value entries; it needs an even count
		// and at least one pair. For example, "22:00,26,23:00,25,06:00,24" yields three points and
		// returns "22:00-06:00".
		String[] datas = sleepLine.getData().split(",");
		ArrayList<Temperature> temperatures = new ArrayList<Temperature>();
		for (int i = 0; i < datas.length; i++) {
			if (i % 2 == 0) {
				temperatures.add(new Temperature(datas[i], Integer
						.valueOf(datas[i + 1])));
			}
		}
		return temperatures.get(0).time + "-"
				+ temperatures.get(temperatures.size() - 1).time;
	}

	private void executeSleepLine(final int position, final ImageView sleepLineHook, final Group group, final SleepLine sleepLine) {
		// The request targets the current device's mac. Its sub ids are the whole current group
		// under group control, otherwise only the device being operated.
		String mac = app.getCurrentDev().mac;
		String subdevids;
		if(spUtil.isControlByGroup(app.currentGroup.getId())){
			subdevids = app.getAllSubIdsFromCurGroup();
		}else{
			subdevids = app.curOpDevId;
		}
		RequestSender.sendExecuteSleepLineByMac(context, app.loginInfo.getSession(), mac, subdevids, listSleepLine.get(position).getId(), new ReqDataTask.RequestInterface() {
					public void onReqSuccess(InputStream result) {
						try {
							Map<String, String> resultInfo = XMLParserUtil.parserUpdateSleepCurveInfo(result);
							String error = resultInfo.get("error");
							// On ERROR_OK the curve is marked running both in the list and in
							// allSleepLineMap. The activity then shows the sleep curve, and the
							// hook switches to the full image and becomes visible.
							if (error.equals("ERROR_OK")) {
								dialog.setMessage(context.getString(R.string.set_cur_ok));
								listSleepLine.get(position).isExecute = true;
								Log.i(TAG, "listSleepLine.get(position).getId():"+listSleepLine.get(position).getId());
								app.allSleepLineMap.put(listSleepLine.get(position).getId(), true);
								//开启睡眠曲线 -- 显示
								((AdditionalActivity) context).openSleepCurve();
								sleepLineHook.setImageResource(R.drawable.hook);
								sleepLineHook.setVisibility(View.VISIBLE);
								dialog.setNegativeButton(R.string.confirm,new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										});
								dialog.show();
							} else {
								String error_info = resultInfo.get("error");
								// Any other code is lowercased and looked up as a string resource
								// name, e.g. "ERROR_X" becomes "error_x". An id of 0 means no such
								// string, and "error_other" is shown instead.
								int id = ResourceUtil.getStringId(context, error_info.toLowerCase());
								dialog.setMessage(context.getString((id == 0) ? ResourceUtil.getStringId(context, "error_other") : id));
								dialog.setNegativeButton(R.string.confirm,new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										});
								dialog.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					public void onReqError(AppException error) {
						// Transport failures only show a toast; the row and app state stay as they
						// were.
						error.makeToast(context);
					}
				});
	}

	private void unExecuteSleepLine(final int position, final ImageView sleepLineHook, final Group group, final SleepLine sleepLine) {
		String subIds;
		if(spUtil.isControlByGroup(app.currentGroup.getId())){
			// Unlike executeSleepLine, this request uses curOpMdMac. Its sub ids are the group's
			// ids from that module, or the current device's sub id.
			subIds = app.getModuleByMac(app.curOpMdMac).getAllSubIdsFromGroup(group.getId());
		}else{
			subIds = app.getCurrentDev().subId;
		}
		RequestSender.sendUnExecuteSleepLineByMac(context, app.loginInfo.getSession(), app.curOpMdMac, subIds, listSleepLine.get(position).getId(),
				new ReqDataTask.RequestInterface() {
					public void onReqSuccess(InputStream result) {
						try {
							Map<String, String> resultInfo = XMLParserUtil.parserUpdateSleepCurveInfo(result);
							String error = resultInfo.get("error");
							if (error.equals("ERROR_OK")) {
								dialog.setMessage(context.getString(R.string.cancel_cur_ok));
								listSleepLine.get(position).isExecute = false;
								app.allSleepLineMap.put(listSleepLine.get(position).getId(), false);
								// Counts curves still marked running after this one is cleared.
								// For example, {a:false, b:true} gives 1 and the sleep curve stays
								// shown; only 0 closes it.
								Set<Map.Entry<String, Boolean>> entrySet = app.allSleepLineMap.entrySet();
								int num = 0;
								for (Map.Entry<String, Boolean> entry : entrySet) {
									Boolean value = entry.getValue();
									if (value) {// true is show
										num++;
									}
								}
								if (num == 0) {// false 不显示
									((AdditionalActivity) context).closeSleepCurve();
								}
								// Only visibility changes here; the drawable is reset on the next
								// redraw.
								sleepLineHook.setVisibility(View.INVISIBLE);
								dialog.setNegativeButton(R.string.confirm,new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										});
								dialog.show();
							} else {
								String error_info = resultInfo.get("error");
								int id = ResourceUtil.getStringId(context, error_info.toLowerCase());
								dialog.setMessage(context.getString((id == 0) ? ResourceUtil
										.getStringId(context, "error_other")
										: id));
								dialog.setNegativeButton(R.string.confirm,new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										});
								dialog.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					public void onReqError(AppException error) {
						error.makeToast(context);
					}
				});
	}

	private void deleteSleepLine(final int position) {
		// The row is removed locally only after the server replies ERROR_OK, so a failed delete
		// leaves the list unchanged.
		RequestSender.sendDeleteSleepLine(context,
				app.loginInfo.getSession(), listSleepLine.get(position).getId(),
				new ReqDataTask.RequestInterface() {
					public void onReqSuccess(InputStream in) {
						try {
							Map<String, String> resultInfo = XMLParserUtil.parserUpdateSleepCurveInfo(in);
							String error = resultInfo.get("error");
							if (error.equals("ERROR_OK")) {
								//同步下载过的如果有删除此曲线
								String ids = spUtil.getDownSleepCurveIDS();
								if(!"".equals(ids)){
									String[] idsArr = ids.split(",");
									StringBuffer sb = new StringBuffer();
									for(int i = 0; i < idsArr.length; i++){
										if(!idsArr[i].split(":")[1].equals(listSleepLine.get(position).getId())){
											sb.append(idsArr[i]+",");
										}
									}
									spUtil.saveDownSleepCurveIDS(sb.toString());
								}
								// Removes the row, resizes the ListView to its new contents, then
								// redraws the rows.
								listSleepLine.remove(position);
								new NestedUtil().setListViewHeightBasedOnChildren(curveLv);
								notifyDataSetChanged();
								dialog.setMessage(context.getString(R.string.delete_cur_ok));
								dialog.setNegativeButton(R.string.confirm, null);
								dialog.show();
							} else {
								// Any non-OK code gives the same generic failure message; the code
								// itself is not shown.
								dialog.setMessage(context.getString(R.string.delete_cur_false));
								dialog.setNegativeButton(R.string.confirm, null);
								dialog.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					public void onReqError(AppException error) {
						error.makeToast(context);
					}
				});
	}
}
