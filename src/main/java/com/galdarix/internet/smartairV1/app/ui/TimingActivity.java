/*
 * Shows the weekly timed tasks fetched from the server as a list, and swaps that list for a
 * CustomTimingDetailView editor when adding or editing a task. The title bar's buttons drive both
 * views: the left one opens or cancels the editor, and the right one either saves the editor or
 * toggles the list's edit mode. Each onResume, or a successful save, calls loadTimingInfo, which
 * parses the reply into mTimingItems and builds a fresh TimingAdapter through set(). Rows bind a
 * TimingItem through TimingViewHolder. A row's toggle sends START or STOP for its task, and its
 * delete button sends a delete request, both updating the adapter's list in place.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Devinfo;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.bean.Result;
import com.galdarix.internet.smartairV1.app.bean.Timing;
import com.galdarix.internet.smartairV1.app.bean.TimingItem;
import com.galdarix.internet.smartairV1.app.utils.ADAnimationUtils;
import com.galdarix.internet.smartairV1.app.utils.ResourceUtil;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.galdarix.internet.smartairV1.app.widget.CustomTimingDetailView;
import com.galdarix.internet.smartairV1.app.widget.TitleBar;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TimingActivity extends Activity {

	protected static final String TAG = "TimingActivity";

	/**
	 * Static so that the static TimingViewHolder, which has no outer instance, can reach the
	 * application through getApp() in setFor. It is assigned in onCreate before any view or
	 * request can use it.
	 */
	private static AppContext app;

	public static AppContext getApp() {
		return app;
	}

	/**
	 * Activity-side edit flag, flipped by the right button and cleared by switchLayout when the
	 * editor opens. It is passed on to the adapter through setEidt.
	 */
	private boolean isEditing = false;

	private TimingAdapter mAdapter;

	private ListView mListView;

	private TitleBar mTitleBar;

	private CustomTimingDetailView mDetailRoot;

	/**
	 * Gate for loadTimingInfo: a request is only sent while this is false. Callers reset it to
	 * false to force a reload, and a successful parse sets it to true.
	 */
	private boolean pageLoadSuccess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_timing);
		app = (AppContext) getApplication();
		SharedPreferencesUtil.getInstance(this);
		initViews();
		initData();
	}

	private void initData() {
		// This adapter has null data and is never attached to the ListView. It only gives
		// switchLayout and the right button an object for isToEdit and setEidt before the first
		// load finishes, and set() replaces it.
		mAdapter = new TimingAdapter(this, null);
	}

	private void initViews() {
		initTitleBar();
		initListView();
		initTimingDetail();
	}

	private void initTimingDetail() {
		mDetailRoot = (CustomTimingDetailView) findViewById(R.id.detailTiming);
	}

	private void initListView() {
		mListView = (ListView) findViewById(R.id.list);
	}

	protected void initTitleBar() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setTexts(new int[] {
				R.string.title_bar_left_text_timing_add,
				R.string.title_bar_middle_text_timing_title,
				R.string.title_bar_right_text_timing_edit });

		mTitleBar.setListenerLeft(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In editor mode the left button acts as cancel. Otherwise it clears the editor
				// and opens it with a null task id, which means a new task.
				if (isDetailLayoutShowing()) {
					switchToTimingLayout();
				} else {
					mDetailRoot.reSetInitializtion();
					switchToDetailLayout();
				}
			}
		});
		mTitleBar.setListenerRight(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// In editor mode the right button is save. The editor sends the request itself,
				// and only the reply is handled here.
				if (isDetailLayoutShowing()) {
					mDetailRoot.save(new ReqDataTask.RequestInterface() {

						@Override
						public void onReqSuccess(InputStream in) {
							Result rs;
							try {
								rs = Result.parse(in);
								if (rs.OK()) {
									Toast.makeText(
											app,
											getString(R.string.cmd_exe_result_set_success),
											Toast.LENGTH_SHORT).show();
									// reload the request data
									pageLoadSuccess = false;
									// Without the reset on the line above, the guard in
									// loadTimingInfo would still see true from the earlier load
									// and send nothing.
									loadTimingInfo();

									mTitleBar
											.setRightButtonText(R.string.title_bar_right_text_timing_edit);
									switchToTimingLayout();
								} else {
									// The server's error code is lowercased and looked up as a
									// string resource name, and errorId swaps a 0 id for
									// error_other.
									Toast.makeText(
											app,
											getString(R.string.warn_invalid_command)
													+ getString(errorId(ResourceUtil
															.getStringId(
																	TimingActivity.this,
																	rs.getErrorCode()
																			.toLowerCase()))),
											Toast.LENGTH_SHORT).show();
								}

							} catch (AppException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onReqError(AppException e) {
							e.makeToast(app);
						}
					});
				} else {

					mTitleBar
							.setTexts(new int[] {
									R.string.title_bar_left_text_timing_add,
									R.string.title_bar_middle_text_timing_title,
									R.string.title_bar_right_text_timing_edit });

					// Example: going from false to true sets the title to tab_label_timing and the
					// right button to the done text, and the adapter then shows delete controls
					// instead of toggles.
					isEditing = !isEditing;
					mTitleBar
							.setTitleText(isEditing ? R.string.tab_label_timing
									: R.string.title_bar_middle_text_timing_title);
					mTitleBar
							.setRightButtonText(isEditing ? R.string.title_bar_right_text_timing_edit_done
									: R.string.title_bar_right_text_timing_edit);
					mAdapter.setEidt(isEditing);
				}
			}
		});
	}

	protected boolean isDetailLayoutShowing() {
		// The editor's visibility is what every handler checks to decide which of the two modes is
		// on screen.
		return mDetailRoot.getVisibility() == View.VISIBLE;
	}

	protected void switchToDetailLayout() {
		switchToDetailLayout(null);
	}

	/**
	 * A null taskid means a new task. A non-null one comes from a row tapped while editing.
	 */
	protected void switchToDetailLayout(String taskid) {
		switchLayout(true);
		mDetailRoot.setTaskId(taskid);
	}

	protected void switchToTimingLayout() {
		switchLayout(false);
		mDetailRoot.setTaskId(null);
	}

	protected void switchLayout(boolean detail) {
		if (detail) {
			// Opening the editor leaves list edit mode. isEditing is cleared together with the
			// adapter flag, so the next right-button toggle starts from the non-editing state.
			if (mAdapter.isToEdit()) {
				mAdapter.setEidt(false);
				isEditing = false;
			}
		}
		mTitleBar.setLeftButtonText(detail ? R.string.title_bar_left_text_timing_setting_cancel
				: R.string.title_bar_left_text_timing_add);
		mTitleBar
				.setRightButtonText(detail ? R.string.title_bar_right_text_timing_setting_save
						: R.string.title_bar_right_text_timing_edit);
		mListView.setVisibility(!detail ? View.VISIBLE : View.INVISIBLE);
		mDetailRoot.setVisibility(detail ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onResume() {
		// The flag is reset on every resume, so returning to this screen always fetches the list
		// again.
		pageLoadSuccess = false;
		loadTimingInfo();
		super.onResume();
	}

	@Override
	public void onPause() {
		performOnPause();
		super.onPause();
	}

	private void performOnPause() {
		closeEditorIfNesscery();
	}

	private void closeEditorIfNesscery() {
		if (isEditing) {
			// The edit mode is closed by clicking the right button, so the exact toggle logic of
			// its listener runs rather than a copy of it.
			mTitleBar.getRightButton().performClick();
		}
	}

	private void loadTimingInfo() {
		Log.i(TAG, "loadTimingInfo");
		// On success the adapter is rebuilt from the parsed items. On a request error mTimingItems
		// is cleared but the adapter in place is left as it is.
		if (!pageLoadSuccess)
			RequestSender.getWeekTimingInfo(this, getSession(), null,
					new ReqDataTask.RequestInterface() {
						@Override
						public void onReqSuccess(InputStream in) {
							try {
								Timing timing = XMLParserUtil
										.getWeekTimingInfo(in);
								// Only the literal error value "ERROR_OK" counts as success. Any
								// other value is logged with error_info, and the list stays
								// unchanged.
								if (timing.error.equals("ERROR_OK")) {
									pageLoadSuccess = true;
									mTimingItems = timing.timgingItems;
									set();
								} else {
									Log.e(TAG, "获取周定时数据失败，"
											+ timing.error_info);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onReqError(AppException e) {
							e.makeToast(TimingActivity.this);
							mTimingItems = null;
						}
					});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super, so the Activity's default key
		// handling is skipped.
		return false;
	}

	protected void set() {
		// A new adapter starts with its edit flag false, so rows come back in normal mode after
		// each load. isEditing is not touched here.
		mAdapter = new TimingAdapter(this, mTimingItems);
		mListView.setAdapter(mAdapter);
	}

	/** A server error code the app has no string for shows as error_other. */
	private static int errorId(int id) {
		return id == 0 ? R.string.error_other : id;
	}

	private String getSession() {
		// Stays null when no login info exists, and the null is then passed on to the request.
		String sessionId = null;
		try {
			if (((AppContext) getApplication()).loginInfo != null) {
				sessionId = ((AppContext) getApplication()).loginInfo.getSession();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sessionId;
	}

	private void showMessage(int resId) {
		String msg = getResources().getString(resId);
		new AlertDialog.Builder(this).setMessage(msg)
				.setNegativeButton(getString(R.string.confirm), null)
				.setCancelable(false).create().show();
	}

	/**
	 * Latest list from the server. It is handed to the adapter without a copy, so a row deletion
	 * through data.remove also changes this list.
	 */
	protected ArrayList<TimingItem> mTimingItems;

	private class TimingAdapter extends BaseAdapter {
		private Context context;

		private ArrayList<TimingItem> data;

		public TimingAdapter(Context context, ArrayList<TimingItem> data) {
			this.context = context;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public TimingItem getItem(int index) {
			return data.get(index);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * While true, rows show the delete controls instead of the toggle, and a tap on a row
		 * opens it in the editor.
		 */
		private boolean toEidt;

		public void setEidt(boolean edit) {
			this.toEidt = edit;
			notifyDataSetChanged();
		}

		public boolean isToEdit() {
			return this.toEidt;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			// A holder is created only when a new row is inflated, and it is reused through the
			// view tag. Data, listeners and toggle state are rebound on every call, because a
			// recycled row may have shown another position.
			TimingViewHolder holder = null;
			if (convertView == null) {
				holder = new TimingViewHolder(context);
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_timing, null);
				holder.initialize(convertView);
				convertView.setTag(holder);
			} else {
				holder = (TimingViewHolder) convertView.getTag();
			}
			// A single row gets the plain background. Otherwise the first, last and middle rows
			// get their own selectors, so three rows come out as top, middle, bottom.
			setBackgroundResource(convertView, pos);

			setData(holder, pos);
			holder.setEidit(toEidt);
			setHolderListener(holder, pos);

			// This must run after setData. setConfig sets the toggle's tag to false before
			// setChecked, so the listener left over from a recycled row ignores that change, and
			// only here is the tag set back to true with this row's listener.
			setToggleButton(pos, holder);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps only matter in edit mode: the editor opens with the row's task id and
					// is filled from its item.
					if (toEidt) {
						TimingItem item = getItem(pos);
						switchToDetailLayout(item.taskid);
						mDetailRoot.editWithTimingItem(item);
					}
				}
			});

			return convertView;
		}

		private void setToggleButton(final int pos, final TimingViewHolder holder) {
			// The tag acts as a gate. True means a check change came from the user and must be
			// sent to the server. Code that calls setChecked itself sets the tag to false first.
			holder.toggleButton.setTag(Boolean.valueOf(true));
			holder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,final boolean isChecked) {
					final ToggleButton toggle = holder.toggleButton;
					if (((Boolean)toggle.getTag()).booleanValue()){
						
						RequestSender.changeWeekTiming(context,getSession(), getItem(pos).taskid, isChecked ? "START" : "STOP",new ReqDataTask.RequestInterface() {
							@Override
							public void onReqSuccess(InputStream in) {
								try {
									Result rs = Result.parse(in);
									getItem(pos);
									if (rs.OK()){
										// Records the new status in the row's item, so the
										// adapter's data matches what the server accepted.
										data.get(pos).status = isChecked ? "START" : "STOP";
										Toast.makeText(app, getString(R.string.cmd_exe_result_set_success), Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(app,getString(R.string.warn_invalid_command)+getString(errorId(ResourceUtil.getStringId(TimingActivity.this, rs.getErrorCode().toLowerCase()))), Toast.LENGTH_SHORT).show();
										// The toggle is reverted with the gate closed, so the
										// revert does not send a second request, and the gate is
										// then opened again. The same three steps repeat for a
										// parse error and a request error.
										holder.toggleButton.setTag(Boolean.valueOf(false));
										holder.toggleButton.setChecked(!isChecked);
										holder.toggleButton.setTag(Boolean.valueOf(true));
									}
								} catch (AppException e) {
									holder.toggleButton.setTag(Boolean.valueOf(false));
									holder.toggleButton.setChecked(!isChecked);
									holder.toggleButton.setTag(Boolean.valueOf(true));
									e.printStackTrace();
								}
							}

							@Override
							public void onReqError(AppException e) {
								holder.toggleButton.setTag(Boolean.valueOf(false));
								holder.toggleButton.setChecked(!isChecked);
								holder.toggleButton.setTag(Boolean.valueOf(true));
								e.makeToast(app);
							}
						});
						
						toggle.setTag(Boolean.valueOf(true));
					}
				}
			});
		}

		private void setHolderListener(final TimingViewHolder holder,
				final int pos) {
			holder.setOnDeleteListener(new TimingViewHolder.OnDeleteListener() {
				@Override
				public void OnDelete() {
					// On success the row's item is removed from data, which is the activity's
					// mTimingItems. The holder then leaves its delete state, and the list redraws.
					RequestSender.delWeekTiming(TimingActivity.this,
							app.loginInfo.getSession(), data.get(pos).taskid,
							new ReqDataTask.RequestInterface() {
								@Override
								public void onReqSuccess(InputStream in) {
									try {
										Result rs = Result.parse(in);
										if (rs.OK()) {
											data.remove(pos);
											holder.setEidit(false);
											notifyDataSetChanged();
											Toast.makeText(
													app,
													getString(R.string.delete_successed),
													Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(
													app,
													"Fail: "
															+ getString(errorId(ResourceUtil
																	.getStringId(
																			TimingActivity.this,
																			rs.getErrorCode()
																					.toLowerCase()))),
													Toast.LENGTH_SHORT).show();
										}
									} catch (AppException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onReqError(AppException e) {
									e.makeToast(app);
								}
							});
				}
			});
		}

		private void setData(TimingViewHolder holder, int index) {
			TimingItem i = getItem(index);
			holder.setData(i);
		}

		private void setBackgroundResource(View v, int pos) {
			if (getCount() == 1) {
				v.setBackgroundResource(R.drawable.bg_timing_detail_item_normal);
			} else {
				v.setBackgroundResource(pos == 0 ? R.drawable.selector_timing_item_top
						: (pos == getCount() - 1 ? R.drawable.selector_timing_item_bottom
								: R.drawable.selector_timing_item_middle));
			}
		}
	}

	static class TimingViewHolder {
		/**
		 * Shared by all holders and filled once. It maps mode and wind command strings to icon
		 * drawables, and temperature commands to their integer temperature.
		 */
		private static final HashMap<String, Integer> mMap = new HashMap<String, Integer>();

		private Context context;
		private TextView txtTime;
		private View imgConfigZone;
		private TextView txtOff;
		private ImageView imgConfigMode;
		private TextView txtConfigTemp;
		private ImageView imgConfigWind;
		private ToggleButton toggleButton;
		private View ff_status;
		private TextView txtFor;
		private TextView txtWeekDay;
		ImageView btnDeleteLeft;
		ImageView imgArrow;

		private Map<String, String> macs = new HashMap<String, String>();
		/**
		 * Maps the period digits "1" to "7" to the weekday strings Monday to Sunday, as used by
		 * setWeek.
		 */
		private Map<String, Integer> mWeekMap = new HashMap<String, Integer>();

		Button btnDelete;

		static {
			mMap.put(CustomTimingDetailView.TimingDetailDataCenter.sCommandsModeMap[3], R.drawable.ic_cloud_4timing);
			mMap.put(CustomTimingDetailView.TimingDetailDataCenter.sCommandsModeMap[2], R.drawable.ic_chushi_4timing);
			mMap.put(CustomTimingDetailView.TimingDetailDataCenter.sCommandsModeMap[1], R.drawable.ic_zhire_4timing);
			mMap.put(CustomTimingDetailView.TimingDetailDataCenter.sCommandsModeMap[0], R.drawable.ic_zhileng_4timing);

			mMap.put(CustomTimingDetailView.TimingDetailDataCenter.sCommandsWindMap[3], R.drawable.ic_wind_auto_tap);
			mMap.put(CustomTimingDetailView.TimingDetailDataCenter.sCommandsWindMap[2], R.drawable.ic_wind3_tap);
			mMap.put(CustomTimingDetailView.TimingDetailDataCenter.sCommandsWindMap[1], R.drawable.ic_wind2_tap);
			mMap.put(CustomTimingDetailView.TimingDetailDataCenter.sCommandsWindMap[0], R.drawable.ic_wind1_tap);

			// temperature commands "20e002:16" .. "20e002:30"
			for (int i = 16; i < 31; i++) {
				// Builds the two digits as chars. For i = 16, f = 1 + '0' gives '1' and s = 6 +
				// '0' gives '6', so the entry is "20e002:16" mapped to 16.
				int f = i / 10 + '0';
				int s = i % 10 + '0';
				StringBuilder sb = new StringBuilder();
				sb.append("20e002:").append((char) f).append((char) s);

				mMap.put(sb.toString(), i);
			}
		}

		public TimingViewHolder(Context c) {
			this.context = c;
			initMacs();
			initWeekMap();
		}

		private void initWeekMap() {
			mWeekMap.put("1", R.string.string_monday);
			mWeekMap.put("2", R.string.string_tuesday);
			mWeekMap.put("3", R.string.string_wednesday);
			mWeekMap.put("4", R.string.string_thursday);
			mWeekMap.put("5", R.string.string_friday);
			mWeekMap.put("6", R.string.string_saturday);
			mWeekMap.put("7", R.string.string_sunday);
		}

		public void initMacs() {
			AppContext c = (AppContext) context.getApplicationContext();
			for (Module module : c.gloableModuleList) {
				macs.put(module.mac, module.name);
			}
		}

		public interface OnDeleteListener {
			void OnDelete();
		}

		OnDeleteListener deleteListener;

		public void setOnDeleteListener(OnDeleteListener deleteListener) {
			this.deleteListener = deleteListener;
		}

		public void initialize(View v) {
			findViews(v);
			setListeners(v);
		}

		public int strToInt(String value) {
			return Integer.parseInt(value);
		}

		public void findViews(View v) {
			txtTime = (TextView) v.findViewById(R.id.txtTime);
			imgConfigZone = v.findViewById(R.id.imgZone);
			txtOff = (TextView) v.findViewById(R.id.txtOff);
			imgConfigMode = (ImageView) v.findViewById(R.id.imgMode);
			txtConfigTemp = (TextView) v.findViewById(R.id.txtTempratrue);
			imgConfigWind = (ImageView) v.findViewById(R.id.imgWind);
			toggleButton = (ToggleButton) v.findViewById(R.id.toggleButton);
			ff_status = v.findViewById(R.id.ff_status);
			txtWeekDay = (TextView) v.findViewById(R.id.txtWeekDay);
			txtFor = (TextView) v.findViewById(R.id.txtFor);

			btnDeleteLeft = (ImageView) v.findViewById(R.id.btnLeftDelete);
			imgArrow = (ImageView) v.findViewById(R.id.arrow);
			btnDelete = (Button) v.findViewById(R.id.btnDelete);
		}

		private void setListeners(final View v) {
			btnDeleteLeft.setTag(false);
			btnDeleteLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The tag starts as false and flips on each click. When it becomes true, the
					// delete button slides in, the arrow hides, and the row stops being clickable,
					// so a tap does not also open the editor.
					Boolean toDelete = !(Boolean) btnDeleteLeft.getTag();
					if (toDelete) {
						imgArrow.setVisibility(View.GONE);
						v.setClickable(false);
						ADAnimationUtils.rotateRight(btnDeleteLeft);
						btnDelete.setVisibility(View.VISIBLE);
						ADAnimationUtils.rightIn(btnDelete);
					} else {
						v.setClickable(true);
						imgArrow.setVisibility(View.VISIBLE);
						ADAnimationUtils.rotateBackFromRight(btnDeleteLeft);
						ADAnimationUtils.rightOut(btnDelete);
						btnDelete.setVisibility(View.GONE);
					}
					btnDeleteLeft.setTag(Boolean.valueOf(toDelete));
				}
			});

			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The adapter replaces this listener on each bind, so it always deletes the
					// task at the row's current position.
					if (deleteListener != null)
						deleteListener.OnDelete();
				}
			});
		}

		public void setData(TimingItem i) {
			setTime(i);
			setConfig(i);
			setWeek(i);
			setFor(i);
		}

		/**
		 * Collects the item's sub-device ids per mac, each list sorted numerically, so "3,1" gives
		 * 1,3. It then names at most three devices in total across all macs. Ids must be decimal
		 * integers, or parseInt throws. Two devinfos with the same mac keep only the later one,
		 * and the order of macs follows HashMap iteration.
		 */
		private void setFor(TimingItem item) {
			ArrayList<String> subIdList = new ArrayList<String>();
			Map<String, String[]> devMap = new HashMap<String, String[]>();
			String[] subIdArray = new String[] {};
			for (Devinfo devinfo : item.devinfos) {
				subIdList = new ArrayList<String>(Arrays.asList(devinfo.subdevids.split(",")));
				subIdArray = subIdList.toArray(new String[0]);
				Arrays.sort(subIdArray, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return Integer.parseInt(lhs) - Integer.parseInt(rhs);
					}
				});
				devMap.put(devinfo.mac, subIdArray);
			}
			StringBuilder sb = new StringBuilder();
			int count = 3;

			for (Map.Entry<String, String[]> entry : devMap
					.entrySet()) {
				if (count == 0) {
					break;
				}
				String[] idArray = entry.getValue();
				for (String id : idArray) {
					if (count == 0) {
						break;
					}
					DevStInfo dev = getApp().getDevBySubId(entry.getKey(), id);
					// The nickname is used when it is set. Otherwise a fixed prefix plus the
					// sub-device id is shown.
					String s = "空调" + id;
					if (!TextUtils.isEmpty(dev.nickName)) {
						s = dev.nickName;
					}
					sb.append(s).append(",");
					count--;
				}
			}
			// A count below 3 means at least one name was appended. The substring drops the
			// trailing comma, so "A,B," becomes "A,B".
			if (count < 3) {
				txtFor.setText(context.getString(R.string.timing_label_for)
						+ sb.substring(0, sb.length() - 1));
			} else {
				txtFor.setText("");
			}
		}

		/**
		 * A period such as "1,3" becomes the Monday and Wednesday strings joined by a comma. A
		 * null period leaves the builder empty, so the fixed text for a task without repeat days
		 * is shown instead.
		 */
		private void setWeek(TimingItem item) {
			StringBuilder sb = new StringBuilder();
			String s = item.period;

			if (s != null) {
				String[] sArr = s.split(",");
				for (int i = 0; i < sArr.length; i++) {
					sb.append(context.getString(mWeekMap.get(sArr[i])));
					if (i < sArr.length - 1) {
						sb.append(",");
					}
				}
			}
			if (sb.length() > 0) {
				txtWeekDay.setText(context
						.getString(R.string.timing_label_repeat)
						+ sb.toString());
			} else {
				txtWeekDay.setText(context
						.getString(R.string.timing_label_repeat) + "单次");
			}
		}

		public void setTime(TimingItem i) {
			txtTime.setText(i.time);
		}

		public void setConfig(TimingItem i) {
			banToggleCheckHandleEvent();
			// The gate is closed before setChecked, so binding the item's state sends no START or
			// STOP request. The toggle is checked when the item is not off.
			toggleButton.setChecked(!i.isOff());
			setImgConfigZone(i.command);
		}

		public void showConfigs() {
			imgConfigZone.setVisibility(View.VISIBLE);
			txtOff.setVisibility(View.INVISIBLE);
		}

		public void hideConfigs() {
			imgConfigZone.setVisibility(View.INVISIBLE);
			txtOff.setVisibility(View.VISIBLE);
		}

		/**
		 * Animations are cleared so that a half-run rotation or slide does not stay on a recycled
		 * row. Leaving edit mode also resets the delete tag, so the next tap on the left button
		 * opens the delete button again.
		 */
		public void setEidit(boolean edit) {
			btnDeleteLeft.clearAnimation();
			btnDeleteLeft.setVisibility(edit ? View.VISIBLE : View.GONE);
			imgArrow.setVisibility(edit ? View.VISIBLE : View.GONE);
			toggleButton.setVisibility(edit ? View.GONE : View.VISIBLE);
			if (!edit) {
				btnDeleteLeft.setTag(edit);
				btnDelete.clearAnimation();
				if (btnDelete.getVisibility() != View.GONE) {
					btnDelete.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Commands are comma-separated "key:value" entries, and the key picks the mode icon, the
		 * temperature, the wind icon, or whether the config area or the off text shows. The loop
		 * stops before the last entry, which is never read.
		 */
		private void setImgConfigZone(String commands) {
			if (commands != null) {
				System.out.println("commands is " + commands);
				String[] cs = commands.split(",");
				for (int i = 0; i < cs.length - 1; i++) {
					String[] s = cs[i].split(":");
					if (s[0].equals("20e007")) {
						int resid = mMap.get(cs[i]);
						imgConfigMode.setImageResource(resid);
					} else if (s[0].equals("20e002")) {
						// A temperature command missing from mMap shows 16. For example,
						// "20e002:25" shows 25, but "20e002:40" shows 16.
						int temp = 16;
						if (mMap.get(cs[i]) != null) {
							temp = mMap.get(cs[i]);
						}
						txtConfigTemp.setText(temp + "");
					} else if (s[0].equals("20e004")) {
						int resid = mMap.get(cs[i]);
						imgConfigWind.setImageResource(resid);
					} else if (s[0].equals("20e001")) {
						if (cs[i].equals("20e001:30e002")) {
							showConfigs();
						} else if (cs[i].equals("20e001:30e001")) {
							hideConfigs();
						}
					}
				}
			}
		}

		/**
		 * Closes the toggle gate that setToggleButton opens again after binding.
		 */
		private void banToggleCheckHandleEvent() {
			toggleButton.setTag(Boolean.valueOf(false));
		}
	}
}
