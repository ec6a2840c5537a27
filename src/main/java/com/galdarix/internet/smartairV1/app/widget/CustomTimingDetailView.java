/*
 * Builds a scrolling form for one week timer and turns it back into a TimingItem. init lays out,
 * in order, the hour and minute wheels, the on/off radio group, the weekly-repeat row with seven
 * day rows, the mode, temperature and wind wheels, and a check row per unit under an all-units
 * row, then calls reSetInitializtion. editWithTimingItem first resets, then parses a timer's time,
 * command string, period and devinfos back into those controls. save reads the controls, groups
 * the checked units by module mac and passes the item with the login session to RequestSender. The
 * all-units row and the unit rows keep each other in step through the syncingUnits flag.
 */
package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.adapter.WheelAdapter;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Devinfo;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.bean.TimingItem;
import com.galdarix.internet.smartairV1.app.widget.picker.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The form of one week timer: the time, whether the units are switched on or off, the repeat
 * days (none: once), mode, temperature and wind for switching on, and the units it is for (all
 * units of all modules). save sends it with RequestSender.setWeektimingTask; the task id set by
 * setTaskId says which timer it replaces (null: a new one).
 */
public class CustomTimingDetailView extends ScrollView {

	/**
	 * The command tokens of the mode and wind choices, in the order of the wheels.
	 */
	public static class TimingDetailDataCenter {
		/** cool, heat, dry, auto */
		public static final String[] sCommandsModeMap = { "20e007:30e0M2", "20e007:30e0M3", "20e007:30e0M5",
				"20e007:30e0M1" };
		/** low, middle, high, auto */
		public static final String[] sCommandsWindMap = { "20e004:30e0W4", "20e004:30e0W3", "20e004:30e0W2",
				"20e004:30e0W6" };

		/**
		 * Label i names the same choice as token i of sCommandsModeMap or sCommandsWindMap, and
		 * the wheel index is used for both, so reordering one array needs the same change in the
		 * other.
		 */
		static final String[] MODE_LABELS = { "制冷", "制热", "除湿", "自动" };
		static final String[] WIND_LABELS = { "低风", "中风", "高风", "自动风" };
		/**
		 * The temperature wheel index is the value minus MIN_TEMP: 16..30 gives 15 items at
		 * indexes 0 to 14, and DEFAULT_TEMP 26 sits at index 10.
		 */
		static final int MIN_TEMP = 16;
		static final int MAX_TEMP = 30;
		static final int DEFAULT_TEMP = 26;
		/**
		 * Keys and values of the command tokens; buildCommand writes them as key:value and
		 * editWithTimingItem compares them against kv[0] and kv[1].
		 */
		static final String CMD_POWER = "20e001";
		static final String CMD_TEMP = "20e002";
		static final String POWER_ON = "30e002";
		static final String POWER_OFF = "30e001";
		/** Values of TimingItem.repeat: weekly on the period's days, or once. */
		static final String REPEAT_WEEKLY = "1";
		static final String REPEAT_ONCE = "0";
	}

	/**
	 * Index i of DAY_ITEM_IDS, DAY_LABELS and dayItems is weekday i + 1 in the period string,
	 * Monday 1 to Sunday 7.
	 */
	private static final int[] DAY_ITEM_IDS = { R.id.checkItemMon, R.id.checkItemTue, R.id.checkItemWed,
			R.id.checkItemTur, R.id.checkItemFri, R.id.checkItemSat, R.id.checkItemSun };
	private static final int[] DAY_LABELS = { R.string.timing_detail_label_Monday2,
			R.string.timing_detail_label_Tuesday2, R.string.timing_detail_label_Wednesday2,
			R.string.timing_detail_label_Thursday2, R.string.timing_detail_label_Friday2,
			R.string.timing_detail_label_Saturday2, R.string.timing_detail_label_Sunday2 };

	/**
	 * Sent as TimingItem.taskid; reSetInitializtion does not clear it, so a caller starting a new
	 * timer after editing one sets it back to null itself.
	 */
	private String taskId;
	/** The timer being edited, or null for a new one. */
	private TimingItem editingItem;

	private WheelView wheelHour;
	private WheelView wheelMinute;
	private WheelView wheelMode;
	private WheelView wheelTemp;
	private WheelView wheelWind;
	private RadioButton rbOn;
	private RadioButton rbOff;
	private CustomCheckItem itemRepeat;
	private View expandLayout;
	private final CustomCheckItem[] dayItems = new CustomCheckItem[7];
	private CusTDConditionSettingView conditionView;
	private CustomCheckItem itemFor;
	private LinearLayout forList;
	/**
	 * unitItems and unitKeys are parallel lists: index i of each describes the same row, and
	 * buildUnitList always clears and fills them together.
	 */
	private final List<CustomCheckItem> unitItems = new ArrayList<CustomCheckItem>();
	/** {module mac, sub-device id} of each entry of unitItems. */
	private final List<String[]> unitKeys = new ArrayList<String[]>();
	/** Set while the code changes check boxes of the unit list. */
	private boolean syncingUnits;

	public CustomTimingDetailView(Context context) {
		super(context);
		init();
	}

	public CustomTimingDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		Context context = getContext();
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		// A ScrollView holds a single child, so every section is added to this vertical layout.
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		LayoutInflater inflater = LayoutInflater.from(context);

		inflater.inflate(R.layout.include_timing_detail_time_setting, content, true);
		wheelHour = (WheelView) content.findViewById(R.id.wheelHour);
		wheelMinute = (WheelView) content.findViewById(R.id.wheelMinute);
		// Both wheels start at 0, so the wheel index equals the hour or minute, which
		// reSetInitializtion, editWithTimingItem and save rely on.
		wheelHour.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		wheelMinute.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));

		inflater.inflate(R.layout.include_timing_detail_timing_type, content, true);
		rbOn = (RadioButton) content.findViewById(R.id.rbTimingOn);
		rbOff = (RadioButton) content.findViewById(R.id.rbTimingOff);
		((RadioGroup) content.findViewById(R.id.rgTimingType))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Mode, temperature and wind only matter when the units are switched on.
						conditionView.setVisibility(checkedId == R.id.rbTimingOff ? View.GONE : View.VISIBLE);
					}
				});

		inflater.inflate(R.layout.include_timing_detail_repeat, content, true);
		itemRepeat = (CustomCheckItem) content.findViewById(R.id.itemRepeat);
		expandLayout = content.findViewById(R.id.expandLayout);
		itemRepeat.setLabel("每周重复");
		itemRepeat.setArrowVisible();
		itemRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (itemRepeat.isExpand() != isChecked) {
					itemRepeat.setExpand(isChecked);
				}
				// The day rows only hide while repeat is off; their check states stay, and save
				// ignores them unless itemRepeat is checked.
				expandLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		// A tap anywhere on the row flips its check box, which then runs the change listener set
		// above.
		toggleOnRowClick(itemRepeat);
		for (int i = 0; i < 7; i++) {
			dayItems[i] = (CustomCheckItem) content.findViewById(DAY_ITEM_IDS[i]);
			dayItems[i].setLabel(context.getString(DAY_LABELS[i]));
			toggleOnRowClick(dayItems[i]);
		}

		// The three condition wheels go into this view, so the radio listener can hide them all at
		// once for a switch-off timer.
		conditionView = new CusTDConditionSettingView(context);
		conditionView.initialize();
		LinearLayout wheels = new LinearLayout(context);
		wheels.setOrientation(LinearLayout.HORIZONTAL);
		wheels.setGravity(Gravity.CENTER);
		wheelMode = new WheelView(context);
		wheelTemp = new WheelView(context);
		wheelWind = new WheelView(context);
		wheelMode.setAdapter(new ArrayWheelAdapter(TimingDetailDataCenter.MODE_LABELS));
		wheelTemp.setAdapter(new NumericWheelAdapter(TimingDetailDataCenter.MIN_TEMP, TimingDetailDataCenter.MAX_TEMP,
				"%d℃"));
		wheelWind.setAdapter(new ArrayWheelAdapter(TimingDetailDataCenter.WIND_LABELS));
		wheels.addView(wheelMode, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		wheels.addView(wheelTemp, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		wheels.addView(wheelWind, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		conditionView.addView(wheels, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		content.addView(conditionView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		inflater.inflate(R.layout.include_timing_detail_for, content, true);
		itemFor = (CustomCheckItem) content.findViewById(R.id.itemFor);
		forList = (LinearLayout) content.findViewById(R.id.forList);
		itemFor.setLabel("全部空调");
		itemFor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is set when the change came from a unit row or from buildUnitList, and
				// that change must not spread: unchecking one of three checked units sets this row
				// false, which without this return would uncheck the other two.
				if (syncingUnits) {
					return;
				}
				syncingUnits = true;
				for (CustomCheckItem item : unitItems) {
					item.setChecked(isChecked);
				}
				syncingUnits = false;
			}
		});
		toggleOnRowClick(itemFor);

		// Every wheel, row and list exists by now, which reSetInitializtion needs.
		reSetInitializtion();
	}

	private static void toggleOnRowClick(final CustomCheckItem item) {
		item.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setChecked(!item.isChecked());
			}
		});
	}

	/**
	 * The cast assumes the application object is an AppContext; any other type throws
	 * ClassCastException.
	 */
	private AppContext getApp() {
		return (AppContext) getContext().getApplicationContext();
	}

	/**
	 * Lists every unit of every module with a check box, all unchecked.
	 */
	private void buildUnitList() {
		forList.removeAllViews();
		unitItems.clear();
		unitKeys.clear();
		List<Module> modules = getApp().gloableModuleList;
		for (Module module : modules) {
			for (DevStInfo dev : module.devs) {
				// Label example: empty nickname and sub id "2" give "空调2"; with two or more
				// modules and module name "A" it becomes "空调2 (A)".
				String label = TextUtils.isEmpty(dev.nickName) ? "空调" + dev.subId : dev.nickName;
				if (modules.size() > 1 && !TextUtils.isEmpty(module.name)) {
					label = label + " (" + module.name + ")";
				}
				final CustomCheckItem item = new CustomCheckItem(getContext());
				item.setLabel(label);
				item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (syncingUnits) {
							return;
						}
						syncingUnits = true;
						// The all-units row is checked only when every unit row is; the flag stops
						// its own listener from pushing that value back to all units.
						itemFor.setChecked(allUnitsChecked());
						syncingUnits = false;
					}
				});
				toggleOnRowClick(item);
				// 44 dp per row, e.g. 88 px on a 2.0 density screen.
				int height = (int) (44 * getResources().getDisplayMetrics().density);
				forList.addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
				unitItems.add(item);
				unitKeys.add(new String[] { module.mac, dev.subId });
			}
		}
		// The new rows start unchecked, so the all-units row is cleared with the flag set to keep
		// its listener from walking the list again.
		syncingUnits = true;
		itemFor.setChecked(false);
		syncingUnits = false;
	}

	private boolean allUnitsChecked() {
		// With no units listed, the all-units row stays unchecked instead of counting as all
		// checked.
		if (unitItems.isEmpty()) {
			return false;
		}
		for (CustomCheckItem item : unitItems) {
			if (!item.isChecked()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears the form for a new timer: the current time, switch on, once, cool 26℃ auto wind, no
	 * unit chosen. The unit list is read again from the modules.
	 */
	public void reSetInitializtion() {
		editingItem = null;
		Calendar now = Calendar.getInstance();
		wheelHour.setCurrentItem(now.get(Calendar.HOUR_OF_DAY));
		wheelMinute.setCurrentItem(now.get(Calendar.MINUTE));
		rbOn.setChecked(true);
		itemRepeat.setChecked(false);
		for (CustomCheckItem day : dayItems) {
			day.setChecked(false);
		}
		wheelMode.setCurrentItem(0);
		// 26 - 16 gives index 10; wind index 3 and mode index 0 pick the last and first entries of
		// the wind and mode maps.
		wheelTemp.setCurrentItem(TimingDetailDataCenter.DEFAULT_TEMP - TimingDetailDataCenter.MIN_TEMP);
		wheelWind.setCurrentItem(3);
		buildUnitList();
		scrollTo(0, 0);
	}

	/**
	 * null means the form makes a new timer.
	 */
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/**
	 * Fills the form from an existing timer.
	 */
	public void editWithTimingItem(TimingItem item) {
		// Resetting first leaves new-timer defaults for anything the timer lacks and rebuilds the
		// unit list before saved units are matched against it; editingItem is set afterwards
		// because the reset clears it.
		reSetInitializtion();
		editingItem = item;
		if (item.time != null) {
			// "08:30" splits to {"08","30"}, setting the wheels to 8 and 30; a part that is not a
			// number gives 0.
			String[] hm = item.time.split(":");
			if (hm.length >= 2) {
				wheelHour.setCurrentItem(parseInt(hm[0], 0));
				wheelMinute.setCurrentItem(parseInt(hm[1], 0));
			}
		}
		if (item.command != null) {
			// Each comma token is split on ":"; "END" has no colon and is skipped. Any power value
			// other than POWER_OFF selects on, and temperature "24" gives index 8, while an
			// unreadable one falls back to 26, index 10.
			for (String token : item.command.split(",")) {
				String[] kv = token.split(":");
				if (kv.length < 2) {
					continue;
				}
				if (TimingDetailDataCenter.CMD_POWER.equals(kv[0])) {
					if (TimingDetailDataCenter.POWER_OFF.equals(kv[1])) {
						rbOff.setChecked(true);
					} else {
						rbOn.setChecked(true);
					}
				} else if (TimingDetailDataCenter.CMD_TEMP.equals(kv[0])) {
					wheelTemp.setCurrentItem(parseInt(kv[1], TimingDetailDataCenter.DEFAULT_TEMP)
							- TimingDetailDataCenter.MIN_TEMP);
				} else {
					// Mode and wind tokens are matched whole, key included: "20e007:30e0M3" gives
					// mode index 1. A token matching neither table leaves the wheels at their
					// reset values.
					int mode = indexOf(TimingDetailDataCenter.sCommandsModeMap, token);
					if (mode >= 0) {
						wheelMode.setCurrentItem(mode);
					}
					int wind = indexOf(TimingDetailDataCenter.sCommandsWindMap, token);
					if (wind >= 0) {
						wheelWind.setCurrentItem(wind);
					}
				}
			}
		}
		if (!TextUtils.isEmpty(item.period)) {
			itemRepeat.setChecked(true);
			// "1,3,5" checks Monday, Wednesday and Friday; entries outside 1..7 or not numbers are
			// ignored, while the repeat row is still checked.
			for (String day : item.period.split(",")) {
				int d = parseInt(day.trim(), 0);
				if (d >= 1 && d <= 7) {
					dayItems[d - 1].setChecked(true);
				}
			}
		}
		if (item.devinfos != null) {
			for (Devinfo devinfo : item.devinfos) {
				if (devinfo == null || devinfo.subdevids == null) {
					continue;
				}
				// A saved sub id checks the row with the same mac and sub id; ids with no matching
				// row are dropped from the timer when it is saved again.
				for (String subId : devinfo.subdevids.split(",")) {
					for (int i = 0; i < unitKeys.size(); i++) {
						String[] key = unitKeys.get(i);
						if (key[0] != null && key[0].equals(devinfo.mac) && subId.trim().equals(key[1])) {
							unitItems.get(i).setChecked(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Sends the form to the server. Without any unit chosen nothing is sent and a toast says so.
	 */
	public void save(ReqDataTask.RequestInterface reqInter) {
		// Chosen sub-devices, grouped by module mac in list order.
		Map<String, StringBuilder> subIdsByMac = new LinkedHashMap<String, StringBuilder>();
		// E.g. checked rows (m1,1), (m1,2), (m2,1) give {m1: "1,2", m2: "1"}, and so two Devinfos
		// in the order the macs first appear.
		for (int i = 0; i < unitItems.size(); i++) {
			if (!unitItems.get(i).isChecked()) {
				continue;
			}
			String[] key = unitKeys.get(i);
			StringBuilder sb = subIdsByMac.get(key[0]);
			if (sb == null) {
				subIdsByMac.put(key[0], new StringBuilder(key[1]));
			} else {
				sb.append(',').append(key[1]);
			}
		}
		if (subIdsByMac.isEmpty()) {
			Toast.makeText(getContext(), R.string.please_enter_information, Toast.LENGTH_SHORT).show();
			return;
		}
		List<Devinfo> devinfos = new ArrayList<Devinfo>();
		for (Map.Entry<String, StringBuilder> entry : subIdsByMac.entrySet()) {
			devinfos.add(new Devinfo(entry.getKey(), entry.getValue().toString()));
		}

		// Checked days in ascending order, e.g. Monday and Saturday give "1,6"; with repeat off or
		// no day checked it stays empty and the timer is saved as once.
		StringBuilder period = new StringBuilder();
		if (itemRepeat.isChecked()) {
			for (int i = 0; i < 7; i++) {
				if (dayItems[i].isChecked()) {
					if (period.length() > 0) {
						period.append(',');
					}
					period.append(i + 1);
				}
			}
		}

		TimingItem task = new TimingItem();
		task.taskid = taskId;
		// Hour 7 and minute 5 give "07:05".
		task.time = String.format("%02d:%02d", wheelHour.getCurrentItem(), wheelMinute.getCurrentItem());
		task.command = buildCommand();
		if (period.length() > 0) {
			task.repeat = TimingDetailDataCenter.REPEAT_WEEKLY;
			task.period = period.toString();
		} else {
			task.repeat = TimingDetailDataCenter.REPEAT_ONCE;
			task.period = null;
		}
		// An edited timer keeps its on/off status from the list; a new one starts on.
		task.status = editingItem != null && editingItem.status != null ? editingItem.status : TimingItem.START;
		task.devinfos = devinfos;

		AppContext app = getApp();
		// Without loginInfo the request is still sent, with a null session.
		String session = app.loginInfo == null ? null : app.loginInfo.getSession();
		RequestSender.setWeektimingTask(getContext(), session, task, reqInter);
	}

	/**
	 * "20e001:…,20e002:NN,20e004:…,20e007:…,END", the form TimingActivity's rows read back.
	 */
	private String buildCommand() {
		// E.g. switch on, heat, 24℃, middle wind gives
		// "20e001:30e002,20e002:24,20e004:30e0W3,20e007:30e0M3,END".
		StringBuilder sb = new StringBuilder();
		sb.append(TimingDetailDataCenter.CMD_POWER).append(':')
				.append(rbOff.isChecked() ? TimingDetailDataCenter.POWER_OFF : TimingDetailDataCenter.POWER_ON)
				.append(',');
		sb.append(TimingDetailDataCenter.CMD_TEMP).append(':')
				.append(String.format("%02d", TimingDetailDataCenter.MIN_TEMP + wheelTemp.getCurrentItem()))
				.append(',');
		sb.append(TimingDetailDataCenter.sCommandsWindMap[wheelWind.getCurrentItem()]).append(',');
		sb.append(TimingDetailDataCenter.sCommandsModeMap[wheelMode.getCurrentItem()]).append(',');
		sb.append("END");
		return sb.toString();
	}

	/**
	 * Exact match by equals; -1 when value is not in the array.
	 */
	private static int indexOf(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Surrounding spaces are trimmed; text that is not an integer gives defaultValue.
	 */
	private static int parseInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The numbers min..max, each written with format. */
	private static class NumericWheelAdapter implements WheelAdapter {
		private final int min;
		private final int max;
		private final String format;

		NumericWheelAdapter(int min, int max, String format) {
			this.min = min;
			this.max = max;
			this.format = format;
		}

		@Override
		public int getItemsCount() {
			// E.g. 0..23 gives 24 items and 16..30 gives 15.
			return max - min + 1;
		}

		@Override
		public String getItem(int index) {
			// An index outside 0..count-1 gives null instead of a number beyond the range.
			if (index < 0 || index >= getItemsCount()) {
				return null;
			}
			return String.format(format, min + index);
		}

		@Override
		public int getMaximumLength() {
			// Only the first and last labels are measured: "%02d" over 0..59 gives 2, and "%d℃"
			// over 16..30 gives 3.
			return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
		}
	}

	private static class ArrayWheelAdapter implements WheelAdapter {
		private final String[] items;

		ArrayWheelAdapter(String[] items) {
			this.items = items;
		}

		@Override
		public int getItemsCount() {
			return items.length;
		}

		@Override
		public String getItem(int index) {
			if (index < 0 || index >= items.length) {
				return null;
			}
			return items[index];
		}

		@Override
		public int getMaximumLength() {
			// The longest label in characters, e.g. 3 for WIND_LABELS because of "自动风".
			int max = 0;
			for (String item : items) {
				max = Math.max(max, item.length());
			}
			return max;
		}
	}
}
