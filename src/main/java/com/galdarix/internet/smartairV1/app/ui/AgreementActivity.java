/*
 * Shows the usage agreement from a bundled HTML asset in a WebView, with a back button that
 * finishes the activity.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;

import com.galdarix.internet.smartairV1.R;

public class AgreementActivity extends BaseActivity implements OnClickListener {
	private Button backBtn;
	private WebView mAgreementInfo;

	@Override
	protected void processLogic() {
		backBtn.setOnClickListener(this);

		// 载入使用协议html文件
		mAgreementInfo.loadUrl("file:///android_asset/agreement.html");
		// Color value 0 is fully transparent ARGB, so the layout's background shows behind the
		// page.
		mAgreementInfo.setBackgroundColor(0); // 设置背景透明

	}

	@Override
	protected void findViewById() {
		backBtn = (Button) findViewById(R.id.title_child_left);
		mAgreementInfo = (WebView) findViewById(R.id.agreement_info);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_agreement);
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
}
