/*
 * A two-level picker that first lists provinces loaded from HaierCityDao. Tapping a province
 * switches the same adapter to that province's cities. Tapping a city returns it with result code
 * 5, stores it in app.city, and finishes. The back button steps from the city level back to
 * provinces, or closes the screen at the province level.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.adapter.SelectCityAdapter;
import com.galdarix.internet.smartairV1.app.bean.City;
import com.galdarix.internet.smartairV1.app.bean.Province;
import com.galdarix.internet.smartairV1.app.dao.HaierCityDao;

import java.util.List;

public class SelectCityActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView mSelectCityLv;
	private SelectCityAdapter adapter;
	private List<Province> provinces;
	private List<City> citys;
	private Province province;
	private City city;
	/**
	 * Callers must check for 5, not RESULT_OK.
	 */
	private static final int RESULTCODE = 5;// 返回码
	private static final int TYPE_PROVINCE = 1;
	private static final int TYPE_CITY = 2;
	/** 当前为什么类型的 */
	private int type = TYPE_PROVINCE;
	private Button backBtn;
	private TextView middleText;

	@Override
	protected void processLogic() {
		backBtn.setOnClickListener(this);
		provinces = HaierCityDao.getProvince();
		adapter = new SelectCityAdapter(this.context, provinces);
		mSelectCityLv.setAdapter(adapter);
		mSelectCityLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (type) {
				case TYPE_PROVINCE:// 省
					// Saved so that changeAdapter can load this province's cities.
					province = provinces.get(position);
					type = TYPE_CITY;
					changeAdapter();
					break;
				case TYPE_CITY:// 市
					city = citys.get(position);
					Intent intent = new Intent();
					intent.putExtra("city", city);
					setResult(RESULTCODE, intent);
					// The city is kept on the application object as well as in the result intent.
					app.city = city;
					SelectCityActivity.this.finish();
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected void findViewById() {
		backBtn = (Button) findViewById(R.id.title_child_left);
		mSelectCityLv = (ListView) findViewById(R.id.select_city_lv);
		middleText = (TextView) findViewById(R.id.title_child_text);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_selectcity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:// 返回
			// At the province level, back closes the screen. At the city level, it only returns to
			// the province list.
			switch (type) {
			case TYPE_PROVINCE:
				finish();
				break;
			case TYPE_CITY:// 返回上一级类型为省
				type = TYPE_PROVINCE;
				changeAdapter();
				break;
			}
			break;
		}
	}

	public void changeAdapter() {
		// Switching back to provinces reuses the already-loaded province list. Cities are fetched
		// again each time a province is entered.
		if (type == TYPE_PROVINCE) {
			middleText.setText(R.string.select_province);
			adapter.setType(type);
			adapter.notifyDataSetChanged();
		}
		if (type == TYPE_CITY) {
			citys = HaierCityDao.getCity(province.provinceId);
			middleText.setText(R.string.select_city);
			adapter.setType(type);
			adapter.setCitys(citys);
			adapter.notifyDataSetChanged();
		}
	}
}
