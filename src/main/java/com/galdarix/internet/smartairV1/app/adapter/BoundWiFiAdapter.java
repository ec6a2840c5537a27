/*
 * Supplies list rows for Wi-Fi networks, each row showing a name and a signal text taken from two
 * parallel lists at the same index. The list view calls getCount, then getView for each visible
 * row. getView recycles rows by keeping the looked-up child views in a holder stored as the row's
 * tag, so findViewById runs only when a row is first inflated.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;

import java.util.List;

public class BoundWiFiAdapter extends BaseAdapter {
	/**
	 * This list is read in step with wifisSignal: entry i of each list describes the same network.
	 * getCount uses only this list's size, so wifisSignal needs at least as many entries or
	 * getView will fail on the missing index.
	 */
	private List<String> wifisName;
	private List<String> wifisSignal;
	private Context context;

	public BoundWiFiAdapter(Context context, List<String> wifisName,
			List<String> wifisSignal) {
		super();
		this.wifisName = wifisName;
		this.wifisSignal = wifisSignal;
		this.context = context;
	}

	@Override
	public int getCount() {
		return wifisName.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WiFiViewHolder holder;
		// A recycled row already carries the holder that the else branch set as its tag, so only
		// the two texts are rebound. This depends on every row passed back in having been inflated
		// by this method.
		if (convertView != null) {
			holder = (WiFiViewHolder) convertView.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			/*
			 * 此处通过获取LayoutInflater对象来拿到View对象，而不是直接通过.xml资源文件获取。
			 * 
			 * LayoutInflater类的inflate(int resource, ViewGroup root)方法，
			 * resource参数是item的id，root为父元素。
			 */
			convertView = inflater.inflate(R.layout.item_bound_wifi, null);
			holder = new WiFiViewHolder();
			convertView.setTag(holder);
			holder.wifi_name = (TextView) convertView
					.findViewById(R.id.wifi_name);
			holder.boundWifiSelect = (ImageView) convertView
					.findViewById(R.id.bound_wifi_select);

			holder.boundWifiButton = (ImageView) convertView
					.findViewById(R.id.item_bound_wifibuttion);
			holder.wifisSignal = (TextView) convertView
					.findViewById(R.id.item_bound_wifi_signal);
		}
		String wifiName = wifisName.get(position);
		String wifiSignal = wifisSignal.get(position);
		holder.wifi_name.setText(wifiName);
		holder.wifisSignal.setText(wifiSignal);
		return convertView;
	}

}
