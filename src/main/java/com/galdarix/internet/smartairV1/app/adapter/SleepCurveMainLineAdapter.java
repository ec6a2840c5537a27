/*
 * Binds one row per SleepLine: getView reuses a recycled row through its ViewHolder, splits the
 * curve's data into Temperature points, picks the time label and hands the points with the display
 * metrics to the row's SleepShopLine. The list is held by reference, so getCount and getView
 * always read its current contents.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.bean.SleepLine;
import com.galdarix.internet.smartairV1.app.bean.Temperature;
import com.galdarix.internet.smartairV1.app.ui.MainPopupActivity;
import com.galdarix.internet.smartairV1.app.widget.SleepShopLine;

import java.util.ArrayList;

/**
 * The sleep curves running on the current unit (MainPopupActivity): each row shows the name, the
 * time the server reports for the run (setTime; when there is none, the curve's first and last
 * point) and a small picture of the curve.
 */
public class SleepCurveMainLineAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SleepLine> sleeps;
	private DisplayMetrics dm;

	/**
	 * app and activity are not needed to show the rows.
	 */
	public SleepCurveMainLineAdapter(Context context, ArrayList<SleepLine> sleeps,
			AppContext app, MainPopupActivity activity, DisplayMetrics dm) {
		this.context = context;
		this.sleeps = sleeps;
		this.dm = dm;
	}

	public int getCount() {
		return sleeps.size();
	}

	public Object getItem(int position) {
		return sleeps.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so a new row is inflated without
		// attaching it to parent, since the list adds it itself.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_sleepcurve_main, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.sleep_curver_item_name);
			holder.time = (TextView) convertView.findViewById(R.id.sleep_curver_item_time);
			holder.image = (SleepShopLine) convertView.findViewById(R.id.sleep_curver_item_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SleepLine line = sleeps.get(position);
		holder.name.setText(line.getName());

		// data is "HH:MM,temp,HH:MM,temp,…"
		ArrayList<Temperature> points = new ArrayList<Temperature>();
		String data = line.getData();
		if (data != null && data.length() > 0) {
			String[] datas = data.split(",");
			// Items are read in pairs, so a trailing unpaired item is dropped: "22:00,26,22:30,25"
			// gives two points. A temperature that is not an integer throws NumberFormatException.
			for (int i = 0; i + 1 < datas.length; i += 2) {
				points.add(new Temperature(datas[i], Integer.valueOf(datas[i + 1])));
			}
		}
		String time = line.getTime();
		// A time from the server wins; otherwise points from 22:00 to 06:00 give "22:00-06:00",
		// and with no points the null or empty time is shown as it is.
		if ((time == null || time.length() == 0) && points.size() > 0) {
			time = points.get(0).time + "-" + points.get(points.size() - 1).time;
		}
		holder.time.setText(time);
		// A recycled row keeps the previous row's picture, so the type and points are set on every
		// bind.
		holder.image.setType(SleepShopLine.TYPE_ALL_LINE);
		holder.image.setData(points, dm);
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView time;
		SleepShopLine image;
	}
}
