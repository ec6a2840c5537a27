/*
 * Shows bound modules in a grid, with an add-module tile appended outside edit mode. Each bind
 * records in moduleStatus whether that position is usable. Each module's delete icon reports its
 * position to an UnbindDeviceListener.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.bean.Module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleAdapter extends BaseAdapter implements OnClickListener {
	private Context context;
	private ArrayList<Module> data;
	private TextView moduleName;
	private View masking;
	private ImageView wifiStatus;
	/**
	 * Maps a position to a usable flag and is filled during getView. The add tile and reachable
	 * modules map to true, unreachable ones to false.
	 */
	private Map<Integer, Boolean> moduleStatus = new HashMap<Integer, Boolean>();// 记录模块的状态
	private boolean isEditMode = false;
	private UnbindDeviceListener listener;
	private View nameBg;

	public ModuleAdapter(Context context, ArrayList<Module> modules) {
		this.context = context;
		data = modules;
	}

	@Override
	public int getCount() {
		// Edit mode shows only the modules. Otherwise, a null or empty list shows just the add
		// tile, and fewer than four modules get the add tile appended. Four or more show no add
		// tile. Example: 3 modules give 4 positions with the add tile at position 3; 4 modules
		// give 4 positions.
		if (isEditMode) {
			return data.size();
		} else {
			if (data == null || data.size() == 0) {
				return 1;
			} else {
				return data.size() < 4 ? data.size() + 1 : data.size();
			}
		}
	}

	@Override
	public Object getItem(int position) {
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean getModuleStatus(int position) {
		// Only positions already bound by getView have an entry.
		return moduleStatus.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A position equal to data.size() is the add tile appended by getCount.
		if (data == null || data.size() == position) {
			view = LayoutInflater.from(context).inflate(R.layout.item_add_module, null);
			moduleStatus.put(position, true);
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.item_module, null);
			moduleName = (TextView) view.findViewById(R.id.tv_module_name);
			masking=view.findViewById(R.id.view_masking);
			wifiStatus = (ImageView) view.findViewById(R.id.iv_wifi);
			nameBg = view.findViewById(R.id.ll_bg_name);
			ImageView imageView = (ImageView) view.findViewById(R.id.iv_delete);
			// The tag carries the position that onClick passes to the listener.
			imageView.setTag(position);
			imageView.setOnClickListener(this);
			if(isEditMode){
				masking.setBackgroundResource(R.drawable.bg_black_masking);
				imageView.setVisibility(View.VISIBLE);
				nameBg.setBackgroundResource(R.drawable.bg_title);
				moduleName.setTextColor(Color.WHITE);
			}else{
				masking.setBackgroundDrawable(null);
				imageView.setVisibility(View.INVISIBLE);
				nameBg.setBackgroundColor(Color.TRANSPARENT);
				moduleName.setTextColor(Color.BLACK);
			}
			Module module = data.get(position);
			moduleName.setText(module.name);
			
			if (module.isCanOper()) {
				wifiStatus.setBackgroundResource(R.drawable.icon_wifi_conned);
				moduleStatus.put(position, true);
			} else {
				moduleStatus.put(position, false);
				wifiStatus.setBackgroundResource(R.drawable.icon_wifi_unconn);
			}
		}
		return view;
		
	}

	public void changeModuleName(int position, String deviceName) {
		// Out-of-range positions are ignored here, and getModuleName returns an empty string for
		// them.
		if(position>=0 && position<data.size()) data.get(position).name = deviceName;
	}

	public String getModuleName(int position) {
		if(position>=0 && position<data.size()) return data.get(position).name;
		return "";
	}

	public List getData() {
		return data;
	}

	public Context getContext() {
		return context;
	}

	public boolean isEditMode() {
		return isEditMode;
	}

	public void setEditMode(boolean isEditMode) {
		// Changing edit mode also changes getCount, so callers refresh the grid afterwards.
		this.isEditMode = isEditMode;
	}

	@Override
	public void onClick(View v) {
		// No edit-mode check is made here; the icon is only visible in edit mode.
		int position = (Integer) v.getTag();
		if(listener!=null){
			listener.unbind(position);
		}
	}

	public void setData(ArrayList<Module> data) {
		this.data=data;
	}
	public UnbindDeviceListener getListener() {
		return listener;
	}

	public void setListener(UnbindDeviceListener listener) {
		this.listener = listener;
	}

	public interface UnbindDeviceListener{
		public void unbind(int position);
	}
}
