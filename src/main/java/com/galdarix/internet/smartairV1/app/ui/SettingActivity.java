/*
 * Settings screen that routes each button to its sub-screen, mirrors the message toggle into
 * shared preferences and runs logout. Logout goes through a confirm dialog and then a logout
 * request with the current session and token. On success it also clears the user's saved energy
 * selection and two serialized entries keyed by user name. On success or error, onLogout finishes
 * the parent activity, turns off auto login, opens the login screen and stops the socket service.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.service.RemoteSocketService;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;

import java.io.InputStream;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton mUserManager, mAirCity, mAbout, mHelp, mIntroduce;
	private ToggleButton mSetting_message;
	private AlertDialog.Builder dialog;
	private Button mLogout; // 注销
	private TextView username;
	private ImageView re_info_iv; // 昵称旁边的标识
	private SharedPreferencesUtil spUtil;

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, so the marker next to the nickname is reset
		// after returning from a sub-screen.
		re_info_iv.setBackgroundResource(R.drawable.entry_click);
	}

	@Override
	protected void processLogic() {
		setAllOnClickListener();
		dialog = new AlertDialog.Builder(this);

		// Any exception while reading the user name is printed, and the label keeps whatever text
		// it had.
		try {
			username.setText(app.user.getUserName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// spUtil must be set before setChecked below, because the toggle listener is already
		// attached and writes through spUtil.
		spUtil = SharedPreferencesUtil.getInstance(app);
		// A change here fires onCheckedChanged, which saves the same value back to preferences.
		mSetting_message.setChecked(spUtil.getMessageToggle());
	}

	@Override
	protected void findViewById() {
		mUserManager = (ImageButton) this.findViewById(R.id.setting_usermanage);
		mAirCity = (ImageButton) this.findViewById(R.id.setting_air_city);
		mAbout = (ImageButton) this.findViewById(R.id.setting_about);
		mSetting_message = (ToggleButton) this
				.findViewById(R.id.setting_message);
		username = (TextView) this.findViewById(R.id.setting_usermanage_name);
		mLogout = (Button) this.findViewById(R.id.title_child_right);
		mHelp = (ImageButton) this.findViewById(R.id.setting_help);
		mIntroduce = (ImageButton) this.findViewById(R.id.setting_introduce);
		re_info_iv = (ImageView) this.findViewById(R.id.re_info_iv);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_right:
			// A fresh builder is made on every logout click, so buttons from an earlier dialog
			// never carry over.
			dialog = new AlertDialog.Builder(context);
			dialog.setMessage(getString(R.string.string_confirm_quit_and_logout_system));
			dialog.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Session and token are read when the user confirms, not when the
							// screen opened.
							RequestSender.sendLogout(SettingActivity.this,
									app.loginInfo.getSession(),
									app.user.getToken(),
									new ReqDataTask.RequestInterface() {

										@Override
										public void onReqSuccess(InputStream in) {
											// onLogout runs first. The clearing below still reads
											// app.user to key the entries by the current user
											// name.
											onLogout();
											// 账号退出时清空Shared中选择的智地设备
											spUtil.saveEnergySelectAir(
													app.user.getUserName(), "");
											spUtil.saveSerializable(
													app.user.getUserName(),
													null);
											spUtil.saveSerializable4DevBind(
													app.user.getUserName(),
													null);

										}

										@Override
										public void onReqError(AppException e) {
											// On a failed request the user is still logged out
											// locally, but the saved selection and serialized
											// entries are left as they are.
											onLogout();
										}
									});

						}
					});
			// A null listener makes cancel simply dismiss the dialog.
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.show();
			break;
		case R.id.setting_usermanage:
			Intent intent = new Intent(this, SetUserManagerActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_air_city:

			Intent intent1 = new Intent(this, SetAirManagerActivity.class);
			startActivity(intent1);

			break;
		case R.id.setting_about:
			Intent intent2 = new Intent(this, SettingAboutActivity.class);
			startActivity(intent2);
			break;
		case R.id.setting_introduce:
			Intent intent3 = new Intent(this, SettingIntroduceActivity.class);
			startActivity(intent3);
			break;
		case R.id.setting_help:

			Intent intent4 = new Intent(this, SettingHelpActivity.class);
			startActivity(intent4);

			break;
		default:
			break;

		}
	}

	private void onLogout() {
		Intent logOutIntent = new Intent(this, LoginActivity.class);
		// Requires this activity to be hosted by a parent activity; the whole parent screen is
		// closed, not just this tab.
		getParent().finish();
		spUtil.saveAutoLogin(false);
		// The extra carries this class's simple name, "SettingActivity", so the login screen can
		// tell where it was opened from.
		logOutIntent.putExtra("from", SettingActivity.class.getSimpleName());
		startActivity(logOutIntent);
		Intent intent = new Intent(this, RemoteSocketService.class);
		// The socket service is stopped after the login screen has been started.
		stopService(intent);
	}

	public void setAllOnClickListener() {

		mIntroduce.setOnClickListener(this);
		mHelp.setOnClickListener(this);
		mLogout.setOnClickListener(this);
		mUserManager.setOnClickListener(this);
		mAirCity.setOnClickListener(this);
		mAbout.setOnClickListener(this);
		// Every toggle change is saved at once, so the stored flag always matches the switch.
		mSetting_message
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							// 如果选中，显示状态为开
							spUtil.saveMessageToggle(true);
						} else {
							// 显示状态为关
							spUtil.saveMessageToggle(false);
						}
					}
				});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super, so this activity handles no key
		// itself, back included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;

		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
