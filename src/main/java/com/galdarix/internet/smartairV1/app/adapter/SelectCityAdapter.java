/*
 * Lists either the provinces or the cities of one province in the same list view, switching on
 * type. Rows get rounded backgrounds by position, and only province rows show a drill-down arrow.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.bean.City;
import com.galdarix.internet.smartairV1.app.bean.Province;

import java.util.List;

public class SelectCityAdapter extends BaseAdapter {

	private static final String TAG = "SelectCityAdapter";
	
	Context context;
	private final static int TYPE_PROVINCE = 1;
	private final static int TYPE_CITY = 2;
	/**
	 * Starts in province mode. Switch to TYPE_CITY only after setCitys, because getCount and
	 * getView read citys directly.
	 */
	int type = TYPE_PROVINCE;
	List<City> citys;
	List<Province> provinces;
	
	public SelectCityAdapter(Context context, List<Province> provinces) {
		this.context = context;
		this.provinces = provinces;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// count starts as type and is replaced by the active list's size for the two known types.
		int count = type;
		if (type == TYPE_PROVINCE) {
			Log.i(TAG, "return provinces size:"+provinces.size());
			count = provinces.size();
		} else if (type == TYPE_CITY) {
			Log.i(TAG, "return citys size:"+citys.size());
			count = citys.size();
		} 
		return count;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = View.inflate(context, R.layout.item_selectcity, null);
		TextView itemname = (TextView) view.findViewById(R.id.selectcity_itemtext);
		RelativeLayout item = (RelativeLayout) view.findViewById(R.id.selectcity_item);
		ImageView selectArrow = (ImageView) view.findViewById(R.id.selectcity_arrow);
		if (type == TYPE_PROVINCE) {
			selectArrow.setVisibility(View.VISIBLE);
			// The first row gets the top-rounded background, the last row the bottom one, and a
			// lone row the fully rounded one. Middle rows keep the layout default, so 3 provinces
			// give up, default, down.
			if (position == 0) {
				item.setBackgroundResource(R.drawable.entry_up_click);
				Log.i(TAG, ""+position);
				if (provinces.size() == 1) {
					item.setBackgroundResource(R.drawable.entry_click);
				}
			} else if (position == provinces.size()-1) {
				Log.e(TAG, ""+position);
				item.setBackgroundResource(R.drawable.entry_down_click);
			}
			
			Province province = provinces.get(position);
			itemname.setText(province.provinceName);
		}
		
		if (type == TYPE_CITY) {
			// City rows hide the arrow but keep its space.
			selectArrow.setVisibility(View.INVISIBLE);
			if (position == 0) {
				item.setBackgroundResource(R.drawable.entry_up_click);
				Log.e(TAG, ""+position);
				if (citys.size() == 1) {
					item.setBackgroundResource(R.drawable.entry_click);
				}
			} else if (position == citys.size()-1) {
				Log.e(TAG, ""+position);
				item.setBackgroundResource(R.drawable.entry_down_click);
			}
			
			City city = citys.get(position);
			itemname.setText(city.cityName);
		}
		
		
		return view;
	}

	public void setCitys( List<City> citys) {
		this.citys = citys;
	}

	/**
	 * Does not refresh the list; call notifyDataSetChanged after changing the type or the cities.
	 */
	public void setType(int type) {
		this.type = type;
	}

}
