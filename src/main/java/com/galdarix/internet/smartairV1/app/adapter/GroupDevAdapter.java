/*
 * Binds a mixed list of groups and ungrouped air-conditioner devices to list rows, picking the row
 * layout from each item's runtime type. Each getView call inflates a new row and stores it in the
 * shared view field. The helpers then find their widgets through that field, so it must be set
 * before any helper runs. Device rows take their connection state from the application context's
 * current module. Edit mode, held in the base class, shows delete icons on groups and a dark mask
 * on devices. Deleting a group goes through a confirmation dialog and then hands the Group to an
 * outside listener.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Group;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.utils.DevStatusUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupDevAdapter extends MyBaseAdapter implements OnClickListener {
	/**
	 * Row most recently inflated by getView; showDeleteIcon, showGroup, showDev and setDevOn all
	 * look up widgets through it.
	 */
	private View view;
	private Context context;
	/**
	 * Name label of the group row being bound; it only means something during a Group bind.
	 */
	private TextView groupName;
	/**
	 * Receives the group picked for deletion; when null, confirming the dialog does nothing.
	 */
	private OnDelGroupListener mOnDelGroupListener;

	public interface OnDelGroupListener {
		void delGroup(Group group);
	}

	/**
	 * 给外部调用
	 * 
	 * @param onDelGroupListener
	 */
	public void setOnDelGroupListener(
			OnDelGroupListener onDelGroupListener) {
		mOnDelGroupListener = onDelGroupListener;
	}
	/**
	 * Items are expected to be Group or DevStInfo instances; getView dispatches on exactly these
	 * two types.
	 */
	public GroupDevAdapter(Context context,ArrayList data) {
		this.context = context;
		this.data = data;
	}

	/**
	 * 控制显示空调列表的数目
	 */
	@Override
	public int getCount() {
		return getData().size();
	}

	public Context getContext() {
		return context;
	}

	@Override
	public List<?> getData() {
		return data;
	}
	@Override
	public Object getItem(int position) {
		return  data==null?null:data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored and every call inflates a fresh row, so each row starts from the
		// layout defaults.
		Object item = getData().get(position);
		if (item instanceof Group) {
			view = View.inflate(getContext(),
					R.layout.item_group, null);
			groupName = (TextView) view.findViewById(R.id.tv_group_name);
			// Tags the delete icon with this row's position so onClick can find the group later.
			showDeleteIcon(position);
			showGroup((Group) item);
		}else if (item instanceof DevStInfo) {
			view = View.inflate(getContext(), R.layout.item_room_no_group, null);
			showDev((DevStInfo) item);
		}
		return view;
	}

	private void showDeleteIcon(int position) {
		// Every icon gets the click listener, but onClick only acts in edit mode, which matches
		// when the icon is visible.
		View imageView =view.findViewById(R.id.iv_delete);
		imageView.setTag(position);
		imageView.setOnClickListener(this);
		if(isEditMode()){
			imageView.setVisibility(View.VISIBLE);
		}else{
			imageView.setVisibility(View.GONE);
		}
	}

	private void showGroup(Group group) {
		GridView gridview = (GridView) view.findViewById(R.id.gridview);
		gridview.setFocusable(false);//设置gridview没有焦点
		// Each group row gets its own nested adapter over that group's device list.
		GroupAdapter groupAdapter=new GroupAdapter(getContext(), group.getDevList());
		gridview.setAdapter(groupAdapter);
		String name = group.getGroupName();
		// A null or empty name falls back to the default group name, but only in the label; the
		// Group itself is left unchanged.
		if(TextUtils.isEmpty(name)){
			name="默认组名";
		}
		groupName.setText(name);
	}

	private void showDev(DevStInfo dev) {
		LinearLayout layout_temperature = (LinearLayout) view
				.findViewById(R.id.ll_temperature);
		LinearLayout modeLayout = (LinearLayout) view.findViewById(R.id.ll_room);
		ImageView imageMode = (ImageView) view.findViewById(R.id.iv_mode);
		ImageView windImageView = (ImageView) view.findViewById(R.id.iv_wind);
		ImageView dotView = (ImageView) view.findViewById(R.id.iv_spacing);
		ImageView digit3 = (ImageView) view.findViewById(R.id.iv_num_c);
		ImageView digit2 = (ImageView) view.findViewById(R.id.iv_ten);
		ImageView digit1 = (ImageView) view.findViewById(R.id.iv_unit);
		ImageView imageView_warn = (ImageView) view.findViewById(R.id.iv_warn);
		ImageView dev_off = (ImageView) view.findViewById(R.id.iv_dev_off);

		TextView locationView = (TextView) view.findViewById(R.id.tv_location);
		// Unlike the group name, the fallback nickname is written back into the device object. For
		// example, subId 3 becomes "空调3" and keeps that name on later binds.
		if (TextUtils.isEmpty(dev.nickName)) {
			dev.nickName = "空调" + dev.subId;
		}
		locationView.setText(dev.nickName);
		AppContext appContext = (AppContext) context.getApplicationContext();
		Module m = appContext.getModuleByMac(appContext.curOpMdMac);
		// A device is drawn offline when the app is not virtual and either the current module
		// cannot be operated or the device reports offline. In virtual mode every device is drawn
		// from its own on/off state.
		if (!appContext.isVirtual && (!m.isCanOper() || dev.isOffline())) {
			setDevOffline(layout_temperature, modeLayout, imageMode, windImageView, dotView, digit3, digit2, digit1, dev_off, locationView);
		} else {
			// Resets the label colour that setDevOffline turns black.
			locationView.setTextColor(Color.WHITE);
			if (dev.isOn) {
				setDevOn(dev, layout_temperature, modeLayout, imageMode, windImageView, dev_off);
			}else{// 小卡片状态时-空调处于关
				setDevOff(layout_temperature, modeLayout, imageMode, windImageView, dotView, digit3,
						digit2, digit1, dev_off);
			}
			// The warning icon is only updated for reachable devices; offline rows leave it as
			// inflated.
			if (dev.isHasWarnInfo()) {
				imageView_warn.setVisibility(View.VISIBLE);
			} else {
				imageView_warn.setVisibility(View.GONE);
			}
		}
		View view_masking=view.findViewById(R.id.view_masking);
		View ll_bg_name=view.findViewById(R.id.ll_bg_name);
		// In edit mode the device card is masked and its name strip gets a title background;
		// otherwise both are cleared.
		if(isEditMode()){
			view_masking.setBackgroundResource(R.drawable.bg_black_masking);
			ll_bg_name.setBackgroundResource(R.drawable.bg_title);
		}else{
			view_masking.setBackgroundDrawable(null);
			ll_bg_name.setBackgroundColor(Color.TRANSPARENT);
		}

	}

	/**
	 * 空调处于关闭状态：设置关闭背景，隐藏模式、风速和温度数字
	 */
	private void setDevOff(LinearLayout layout_temperature, LinearLayout modeLayout, ImageView imageMode,
			ImageView windImageView, ImageView dotView, ImageView digit3, ImageView digit2,
			ImageView digit1, ImageView dev_off) {
		layout_temperature.setBackgroundResource(R.drawable.dev_closed);
		dev_off.setVisibility(View.GONE);
		modeLayout.setBackgroundResource(R.drawable.bg_mode_closed);
		imageMode.setVisibility(View.INVISIBLE);
		windImageView.setVisibility(View.INVISIBLE);
		dotView.setVisibility(View.INVISIBLE);
		digit3.setVisibility(View.INVISIBLE);
		digit2.setVisibility(View.INVISIBLE);
		digit1.setVisibility(View.INVISIBLE);
	}

	/**
	 * 空调处于开启小卡片状态，设置温度、模式和风速
	 */
	private void setDevOn(DevStInfo dev, LinearLayout layout_temperature, LinearLayout modeLayout,
			ImageView imageMode, ImageView windImageView, ImageView dev_off) {
		dev_off.setVisibility(View.GONE);
		layout_temperature.setVisibility(View.VISIBLE);
		// dev.temperature must be a whole-number string such as "26", because parseInt throws on
		// anything else. DevStatusUtils draws the digits into the shared row view.
		DevStatusUtils.setTemperatureNormal(getContext(), view, Integer.parseInt(dev.temperature));
		DevStatusUtils.setMode(modeLayout, imageMode, dev.mode);
		DevStatusUtils.setWind(windImageView, dev.wind);
	}
	/**
	 * 设置空调状态为离线状态
	 */
	private void setDevOffline(LinearLayout layout_temperature, LinearLayout modeLayout, ImageView imageMode,
			ImageView windImageView, ImageView dotView, ImageView digit3, ImageView digit2,
			ImageView digit1, ImageView dev_off, TextView locationView) {
		locationView.setTextColor(Color.BLACK);
		modeLayout.setBackgroundResource(R.drawable.bg_group1);// 未连接
		dev_off.setBackgroundResource(R.drawable.icon_wifi_unconn);
		dev_off.setVisibility(View.VISIBLE);
		layout_temperature.setVisibility(View.GONE);
		imageMode.setVisibility(View.INVISIBLE);
		windImageView.setVisibility(View.INVISIBLE);
		dotView.setVisibility(View.INVISIBLE);
		digit3.setVisibility(View.INVISIBLE);
		digit2.setVisibility(View.INVISIBLE);
		digit1.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Taps outside edit mode are ignored. The tag is the Integer position set in
		// showDeleteIcon.
		if(isEditMode()){
		    int position = (Integer) v.getTag();
			deleteGroup(position);
		}
	}

	protected void  deleteGroup(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("删除");
		builder.setMessage("删除后,组内空调将全部散到模块内主界面。");
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The item is looked up when the user confirms, not when the dialog opens, and
				// only a Group is passed on. This method does not remove it from data.
				Object removeItem = data.get(position);
				if (removeItem instanceof Group) {
					Group g = (Group) removeItem;
					if (mOnDelGroupListener != null) {
						mOnDelGroupListener.delGroup(g);
					}
				}
			}
		});
		// A null listener on the negative button just dismisses the dialog.
		builder.setNegativeButton("取消", null);
		builder.show();

	}
}
