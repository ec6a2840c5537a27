/*
 * Lists every module in app.gloableModuleList as an inflated row showing its name and city, and
 * lets the user change a module's city. A row's button stores that module's mac and city label in
 * the mac and tv_city fields and opens SelectCityActivity. onActivityResult then sends the picked
 * province and city to the server and, on an OK reply, updates the module and that label. Because
 * the two fields hold only the last tapped row, one pending selection is tracked at a time.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.City;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.bean.Result;
import com.galdarix.internet.smartairV1.app.dao.HaierCityDao;
import com.galdarix.internet.smartairV1.app.utils.DimensionPixelUtil;

import java.io.InputStream;

/**
 * 设置空调的activity
 * 
 * 
 */
public class SetAirManagerActivity extends BaseActivity implements
		View.OnClickListener {

	private final static String TAG = "SetAirManagerActivity";

	private final static int REQUEST_CODE_EDIT_DEV = 5;

	private Button backBtn;
	
	private String mac;
	private LinearLayout content;
	/**
	 * Holds the most recently inflated row; each loop pass overwrites it.
	 */
	private RelativeLayout view;
	protected TextView tv_city;

	@Override
	protected void processLogic() {

		backBtn.setOnClickListener(this);

		inflateContentView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void inflateContentView() {
		// Clearing first keeps a repeated call from adding every row twice.
		content.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(SetAirManagerActivity.this);
		for (final Module module : app.gloableModuleList) {
			view = (RelativeLayout) inflater
					.inflate(R.layout.common_item1, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// 20 dp converted to pixels for this screen's density, giving the gap below each row.
			params.bottomMargin = (int) DimensionPixelUtil.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 20, this);
			((ImageView) view.findViewById(R.id.air_icon))
					.setImageResource(R.drawable.air_vertical);
			((TextView) view.findViewById(R.id.air_name)).setText(module.name);
			final TextView city = ((TextView) view.findViewById(R.id.air_city));
			city.setText(HaierCityDao.getCityNameById(module.city));
			ImageButton button = (ImageButton) view.findViewById(R.id.air_bg);
			// The mac travels on the button's tag and is read back with getTag().toString() when
			// the button is tapped.
			button.setTag(module.mac);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mac = v.getTag().toString();
					// Saved so the reply handler knows which row's label to update.
					tv_city = city;
					Intent intent = new Intent(context, SelectCityActivity.class);
					intent.putExtra("mac", mac);
					startActivityForResult(intent, REQUEST_CODE_EDIT_DEV);
				}
			});
			content.addView(view, params);

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Acts only when the returned result code is 5 and a City came back in the "city" extra.
		if (resultCode == 5) {
			City city = (City) data.getSerializableExtra("city");
			if(city != null) {
				final int provinceID = city.provinceId;
				final int cityID = city.cityId;
				
				// Only an OK reply updates the module's city and province and the label.
				ReqDataTask.RequestInterface reqInter = new ReqDataTask.RequestInterface() {
					
					@Override
					public void onReqSuccess(InputStream in) {
						try {
							Result rs = Result.parse(in);
							if (rs.OK()) {
								// The module is looked up by the stored mac and its ids are kept
								// as decimal strings. The label is re-read from HaierCityDao with
								// that same string, so cityID 101 becomes "101" in both places.
								app.getModuleByMac(mac).city = cityID +"";
								app.getModuleByMac(mac).province = provinceID +"";
								tv_city.setText(HaierCityDao.getCityNameById(cityID+""));
							}
						} catch (AppException e) {
							e.makeToast(context);
						}
					}
					
					@Override
					public void onReqError(AppException e) {
						// Network failures show a fixed short toast rather than the exception's
						// own message.
						Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_SHORT).show();
						
					}
				};
				
				RequestSender.sendChangeCity(this, app.loginInfo.getSession(), mac, provinceID, cityID, reqInter);
			}

		}

	}

	@Override
	protected void findViewById() {
		backBtn = (Button) findViewById(R.id.title_child_left);
		content = (LinearLayout) findViewById(R.id.content);

	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_air);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
}
