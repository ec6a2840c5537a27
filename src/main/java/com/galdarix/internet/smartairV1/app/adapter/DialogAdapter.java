/*
 * Builds the rows of a dialog that lists the air-conditioner devices of one Group, taking the
 * device list from the group once, in the constructor. Each getView inflates a fresh row and
 * styles it from one DevStInfo. If the module currently selected in AppContext cannot be operated,
 * every row is drawn as unconnected. Otherwise an "on" device shows its temperature and mode
 * through DevStatusUtils, and an "off" device shows the closed look.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Group;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.utils.DevStatusUtils;

import java.util.List;

public class DialogAdapter extends BaseAdapter {
	private View view;
	private Context context;
	private Group group;
	private List<DevStInfo> data;

	public DialogAdapter(Context context, Group group) {
		this.context = context;
		this.group = group;
		// The list is captured once here, and getCount and getView read only this field. If the
		// group later hands out a different list object, this adapter keeps showing the one taken
		// at construction.
		this.data = group.getDevList();
	}

	/**
	 * Only ids that start with "SC" are passed through; null, empty or any other id gives null.
	 * For example, "SC12" returns "SC12", while "G5" returns null.
	 */
	public String getGroupId() {
		String groupId = group.getId();
		if (TextUtils.isEmpty(groupId) || !groupId.startsWith("SC")) {
			return null;
		}
		return groupId;
	}

	public Context getContext() {
		return context;
	}

	public List<DevStInfo> getData() {
		return data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused. The view field
		// therefore only ever holds the row built most recently.
		view = View.inflate(context, R.layout.item_room_in_dialog, null);
		LinearLayout room = (LinearLayout) view.findViewById(R.id.ll_room);
		LinearLayout temperature = (LinearLayout) view
				.findViewById(R.id.ll_temperature);
		ImageView ten = (ImageView) view.findViewById(R.id.iv_ten);
		ImageView unit = (ImageView) view.findViewById(R.id.iv_unit);
		ImageView numc = (ImageView) view.findViewById(R.id.iv_num_c);

		DevStInfo info = data.get(position);
		TextView text = (TextView) view.findViewById(R.id.tv_location);
		// 空调没有昵称的设置成空调+子机地址
		if (TextUtils.isEmpty(info.nickName)) {
			// The fallback name is written back into the shared DevStInfo, so later readers see it
			// as already set. For example, subId 3 becomes "空调3".
			info.nickName = "空调" + info.subId;
		}
		text.setText(info.nickName);
		AppContext app = (AppContext) context.getApplicationContext();
		// The check uses the module for the app-wide current MAC, not a per-device module, so all
		// rows of the dialog switch to the unconnected style together.
		Module module = app.getModuleByMac(app.curOpMdMac);
		if (!module.isCanOper()) {
			text.setTextColor(Color.BLACK);
			room.setBackgroundResource(R.drawable.bg_group1);
			temperature.setBackgroundResource(R.drawable.icon_wifi_unconn);
			ten.setVisibility(View.INVISIBLE);
			unit.setVisibility(View.INVISIBLE);
			numc.setVisibility(View.INVISIBLE);
		} else {
			if (info.isOn) {// 开机
				DevStatusUtils.setTemperatureSmall(getContext(), view,
						Integer.parseInt(info.temperature));
				DevStatusUtils.setMode(room, info.mode);
				ten.setVisibility(View.VISIBLE);
				unit.setVisibility(View.VISIBLE);
				numc.setVisibility(View.VISIBLE);
			} else {
				temperature.setBackgroundResource(R.drawable.dev_closed);
				room.setBackgroundResource(R.drawable.bg_mode_closed);
				ten.setVisibility(View.INVISIBLE);
				unit.setVisibility(View.INVISIBLE);
				numc.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * This returns null and getItemId always returns 0. Code that needs the device for a row has
	 * to use getData().get(position).
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	public Group getGroup() {
		return group;
	}
}
