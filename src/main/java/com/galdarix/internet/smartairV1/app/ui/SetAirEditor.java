/*
 * Edits one air conditioner's settings. processLogic looks the device up from the "mac" and
 * "subIds" intent extras and fills the name, group and city views, showing one of two hook icons
 * by device type. Tapping the address button opens SelectCityActivity, and onActivityResult sends
 * the returned city to the server. The unbind button asks for confirmation and then sends an
 * unbind request. On finish the edited name goes back to the caller through the activity result,
 * and the dev field, set once in processLogic, is shared by all these paths.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.City;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Result;
import com.galdarix.internet.smartairV1.app.dao.HaierCityDao;

import java.io.InputStream;

/**
 * 空调设置编需要设备的基本信息
 * 
 *
 */
public class SetAirEditor extends BaseActivity implements View.OnClickListener {

	private static final int RESULTCODE_BOUND_AIRGROUP = 6;
	private static final int SELECTCITYACTIVITY_RESULTCODE = 5;

	private Button mLeftButton;// 标题栏的返回按钮
	private ImageButton mSelectAddress;// 空调的地址
	private ImageButton mBoundAirGroup;// 空调的分组
	private ImageButton mUpSelectAir;// 空调的界面还是首页的界面
	private ImageButton mDownSelectAir;// 空调的界面在首页还是在其他的group中
	private Button unBind;// 与账号的解绑
	private TextView mAddress;// 空调的地址
	private EditText mAirName;// 空调的用户名
	private TextView mAirGroup;
	private ImageView mTransHook;
	private ImageView mVerticalHook;

	/**
	 * Device found by the two intent extras; null when the lookup fails, in which case the views
	 * keep their layout values and finish returns no result.
	 */
	private DevStInfo dev;
	private AlertDialog.Builder builder;

	@Override
	protected void processLogic() {

		// Kept as a field so onClick can fill and show it; it is built here because it needs this
		// activity as its context.
		builder = new AlertDialog.Builder(SetAirEditor.this);

		// Relies on findViewById having already assigned these views.
		mLeftButton.setOnClickListener(this);
		mSelectAddress.setOnClickListener(this);
		unBind.setOnClickListener(this);

		mBoundAirGroup.setOnClickListener(this);

		mUpSelectAir.setBackgroundResource(R.drawable.entry_up_tag);
		mDownSelectAir.setBackgroundResource(R.drawable.entry_down_tag);

		Intent intent = getIntent();
		String hostMac = intent.getStringExtra("mac");
		String subMac = intent.getStringExtra("subIds");

		dev = app.getDevBySubId(hostMac, subMac);
		if (null != dev) {
			mAirName.setText(dev.nickName);
			mAirGroup.setText(dev.groupName);
			try {
				// A failing city lookup is only printed, so the address label keeps its layout
				// text while the name and group are already set.
				String cityName = HaierCityDao.getCityNameById(dev.city);
				mAddress.setText(cityName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Exactly one hook becomes visible here: the transverse one when isGuaType is true,
			// the vertical one otherwise.
			if (dev.isGuaType()) {
				mTransHook.setVisibility(View.VISIBLE);
			} else {
				mVerticalHook.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void findViewById() {
		// 标题
		mLeftButton = (Button) findViewById(R.id.title_child_left);

		// 空调的解绑
		unBind = (Button) findViewById(R.id.air_unbind);
		// 空调的地址
		mSelectAddress = (ImageButton) findViewById(R.id.set_air_selectaddress);
		// 绑定首页空调分组
		mBoundAirGroup = (ImageButton) findViewById(R.id.bound_air_group);

		// 场景选择
		mUpSelectAir = (ImageButton) findViewById(R.id.air_editor_up);
		mDownSelectAir = (ImageButton) findViewById(R.id.air_editor_down);

		mAddress = (TextView) findViewById(R.id.air_address);
		mAirName = (EditText) findViewById(R.id.air_name);
		mAirGroup = (TextView) findViewById(R.id.air_group_name);
		mTransHook = (ImageView)findViewById(R.id.air_trans_hook);
		mVerticalHook = (ImageView)findViewById(R.id.air_vertical_hook);

	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_air_editor);
	}

	@Override
	public void finish() {
		// The result is set before super.finish because a result is delivered only when the
		// activity finishes. For example, nickName "Bedroom" edited to "Study" returns uname
		// "Study" with the device mac, while an unchanged name or a null dev sets no result at
		// all.
		String uname = mAirName.getText().toString();
		if (dev != null && !uname.equals(dev.nickName)) {
			Intent i = new Intent();
			i.putExtra("uname", uname);
			i.putExtra("mac", dev.mac);
			this.setResult(RESULT_OK, i);
		}
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.set_air_selectaddress:
			Intent intent = new Intent(this, SelectCityActivity.class);
			startActivityForResult(intent, SELECTCITYACTIVITY_RESULTCODE);
			break;
		case R.id.air_unbind:
			builder.setMessage(getString(R.string.string_confirm_rebound_air));
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			});
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Sends the session from app.loginInfo with the device mac, so dev must be
					// non-null by the time the dialog is confirmed.
					RequestSender.sendUnBindDevice(context, app.loginInfo.getSession(), dev.mac,
							new ReqDataTask.RequestInterface() {

								@Override
								public void onReqSuccess(InputStream result) {
									Result rs;
									try {
										rs = Result.parse(result);
										
										// Only an OK reply ends the screen. When no child devices
										// remain, the app first opens LoginActivity with CLEAR_TOP
										// and releases app state. A parse failure shows a toast
										// and keeps the screen open.
										if (rs.OK()) {
											if(app.getChildCount() == 0) {
												//跳转到登录页面
												Intent i = new Intent(SetAirEditor.this, LoginActivity.class);
												i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(i);
												app.release();
											}
											finish();
										}
									} catch (AppException e) {
										e.printStackTrace();
										e.makeToast(context);
									}
								}

								@Override
								public void onReqError(AppException e) {
									e.makeToast(context);
								}
							});

				}

			});
			builder.show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only when the returned result code is 5, and data must then carry a City under
		// "city"; every code still reaches super.
		if (resultCode == SELECTCITYACTIVITY_RESULTCODE) {
			final City city = (City) data.getSerializableExtra("city");
			// The label and dev change only after an OK reply.
			
			RequestSender.sendChangeCity(context, app.loginInfo.getSession(), 
					dev.mac, city.provinceId, city.cityId, new ReqDataTask.RequestInterface() {
						
						@Override
						public void onReqSuccess(InputStream in) {
							try {
								Result rs = Result.parse(in);
								if(rs.OK()) {
									mAddress.setText(city.cityName);
									// Stored as decimal strings, so cityId 101 and provinceId 10
									// become "101" and "10", the same string form passed to
									// HaierCityDao in processLogic.
									dev.city = "" + city.cityId;
									dev.province = "" + city.provinceId;
								}
							} catch (AppException e) {
								e.printStackTrace();
								e.makeToast(context);
							}
						}
						
						@Override
						public void onReqError(AppException e) {
							e.makeToast(context);
						}
					});
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
