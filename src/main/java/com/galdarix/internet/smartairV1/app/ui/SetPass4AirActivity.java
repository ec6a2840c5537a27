/*
 * Asks for the password of the Wi-Fi network named in the "wifiName" extra. processLogic shows
 * that name in the prompt and stores it in app.wifiName. The title's right button stores the
 * trimmed password in app.wifiPassword, opens BoundAirActivity and finishes. A local broadcast
 * receiver also finishes the screen when the finish action arrives.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.Constants;

/**
 * 输入设备所要连接到的wifi的密码
 * 
 * 
 */
public class SetPass4AirActivity extends BaseActivity implements View.OnClickListener {
	private static final String LOG = "SetPass4AirActivity";
	private TextView mWarn;
	private EditText wifiPwd;
	private Button insertNetwork;
	private Button backButton;
	private String wifiName;

	private AlertDialog.Builder alert;
	private BroadcastReceiver mFinishReceiver;

	@Override
	protected void processLogic() {

		alert = new AlertDialog.Builder(context);
		Intent intent = getIntent();
		wifiName = intent.getStringExtra("wifiName");
		if (wifiName != null) {
			// With wifiName "HomeNet" the prompt reads the please_input text, then “HomeNet” in
			// quotes, then the dpaswd text. A null name leaves both the prompt and app.wifiName
			// unchanged.
			mWarn.setText(getString(R.string.please_input) + "“" + wifiName
					+ "”" + getString(R.string.dpaswd));
			app.wifiName = wifiName;
		}

		insertNetwork.setOnClickListener(this);
		backButton.setOnClickListener(this);

		mFinishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null)
					return;
				String action = intent.getAction();
				if (Constants.BROADCAST_ACTION_ACTIVITY_FINISH.equals(action)) {
					// The receiver removes itself before finishing, so it is no longer registered
					// by the time onDestroy runs.
					LocalBroadcastManager.getInstance(
							SetPass4AirActivity.this).unregisterReceiver(
							mFinishReceiver);
					finish();
				}
			}
		};

		// Registered here and unregistered when the finish broadcast arrives or at onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mFinishReceiver,
				new IntentFilter(Constants.BROADCAST_ACTION_ACTIVITY_FINISH));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mFinishReceiver);
	}

	@Override
	protected void findViewById() {
		mWarn = (TextView) findViewById(R.id.bound_sendpwd_warn);
		wifiPwd = (EditText) findViewById(R.id.bound_sendpwd_password);
		wifiPwd.requestFocus();
		// 完成
		insertNetwork = (Button) findViewById(R.id.title_child_right);
		backButton = (Button) findViewById(R.id.title_child_left);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_bound_sendpwd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.title_child_right:
			// Only leading and trailing spaces are removed; no length or empty check is made
			// before the value is stored.
			String pwd = wifiPwd.getText().toString().trim();
			app.wifiPassword = pwd;
			Intent intent = new Intent(SetPass4AirActivity.this,
					BoundAirActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}

	}
}
