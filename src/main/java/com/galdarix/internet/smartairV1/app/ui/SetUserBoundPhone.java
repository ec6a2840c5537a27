/*
 * Shows the phone-binding settings layout. processLogic wires only the title's back button, which
 * finishes the activity, so the screen offers no other action.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.view.View;
import android.widget.Button;

import com.galdarix.internet.smartairV1.R;

/**
 * 设置用户绑定的手机号码
 * 
 *
 */
public class SetUserBoundPhone extends BaseActivity implements View.OnClickListener {

	private Button mLeftButton;// 标题栏的返回按钮

	@Override
	protected void processLogic() {
		mLeftButton.setOnClickListener(this);

	}

	@Override
	protected void findViewById() {
		// 标题
		mLeftButton = (Button) findViewById(R.id.title_child_left);

	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_user_boundphone);
	}

	/**
	 * Any other view id is ignored.
	 */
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
}
