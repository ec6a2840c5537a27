/*
 * Draws the device tiles of a group view from a list of DevStInfo held in the data field inherited
 * from MyBaseAdapter. Each getView inflates a fresh tile and picks one of three looks. A tile
 * looks unconnected when not in virtual mode and either the current module cannot be operated or
 * the device is offline. Otherwise it is "on", with a temperature, mode and optional warning icon,
 * or "off", with the closed background.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.utils.DevStatusUtils;

import java.util.List;

public class GroupAdapter extends MyBaseAdapter {
	private View view;
	private Context context;

	/**
	 * The raw list is stored as is, and getView casts each element to DevStInfo, so the list must
	 * hold only DevStInfo objects.
	 */
	public GroupAdapter(Context context, List data) {
		this.context = context;
		this.data = data;
	}

	public Context getContext() {
		return context;
	}
	
	@Override
	public List<DevStInfo> getData() {
		return data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh tile is inflated on each call and convertView is ignored, so no state carries
		// over from earlier rows.
		view = View.inflate(context, R.layout.item_room_in_group, null);
		LinearLayout room = (LinearLayout) view.findViewById(R.id.ll_room);
		LinearLayout temperature = (LinearLayout) view
				.findViewById(R.id.ll_temperature);
		ImageView ten = (ImageView) view.findViewById(R.id.iv_ten);
		ImageView unit = (ImageView) view.findViewById(R.id.iv_unit);
		ImageView warn = (ImageView) view.findViewById(R.id.iv_warn);

		DevStInfo info = (DevStInfo) data.get(position);
		TextView text = (TextView) view.findViewById(R.id.tv_location);

		if (TextUtils.isEmpty(info.nickName)) {
			info.nickName = "空调" + info.subId;
		}
		text.setText(info.nickName);
		AppContext app = (AppContext) context.getApplicationContext();
		Module module = app.getModuleByMac(app.curOpMdMac);
		// Because && short-circuits, in virtual mode the module is never queried, so the lookup
		// result is not used there. Example: with isVirtual false, an operable module and an
		// offline device, the tile still takes the unconnected look.
		if ((!app.isVirtual) 
				&& ( (!module.isCanOper()) || info.isOffline() )) {
			text.setTextColor(Color.BLACK);
			room.setBackgroundResource(R.drawable.bg_group1);
			temperature.setBackgroundResource(R.drawable.icon_wifi_unconn);
			ten.setVisibility(View.INVISIBLE);
			unit.setVisibility(View.INVISIBLE);
		} else {
			text.setTextColor(Color.WHITE);
			// The warning icon is set only on this branch; an unconnected tile keeps whatever
			// visibility the layout declares for it.
			if (info.isHasWarnInfo()) {// 判断该设备是否有故障
				warn.setVisibility(View.VISIBLE);
			} else {
				warn.setVisibility(View.GONE);
			}
			if (info.isOn) {// 开机
				DevStatusUtils.setTemperatureSmall(getContext(), view,
						Integer.parseInt(info.temperature));
				DevStatusUtils.setMode(room, info.mode);
				ten.setVisibility(View.VISIBLE);
				unit.setVisibility(View.VISIBLE);
			} else {
				temperature.setBackgroundResource(R.drawable.dev_closed);
				room.setBackgroundResource(R.drawable.bg_mode_closed);
				ten.setVisibility(View.INVISIBLE);
				unit.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * This returns null and getItemId always returns 0. A row's device is reached through
	 * getData().get(position).
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}
}
