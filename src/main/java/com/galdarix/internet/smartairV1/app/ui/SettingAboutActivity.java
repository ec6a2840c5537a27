/*
 * Shows an about page in a WebView, picking the Chinese or English page by the country of the
 * current resource configuration. processLogic installs a WebViewClient and then loads the page
 * once. The client hides the progress bar when a page finishes and sends every link the page
 * follows back to the same locale page. onDestroy tears the WebView down.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.galdarix.internet.smartairV1.R;

import java.util.Locale;

public class SettingAboutActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = SettingAboutActivity.class.getSimpleName();

	private Configuration config;
	private WebView mAbout;
	private ProgressBar pb;
	private Button mBack;
	private LinearLayout mViewLayoutParent;
	private String url_ch, url_en;

	/**
	 * Relies on mBack, mAbout and pb already being set by findViewById; otherwise the first call
	 * on them throws.
	 */
	@Override
	protected void processLogic() {
		Log.i(TAG, "正式服务器" );
		url_ch = "http://iot.vendor.example/public/bs_about_cn.htm";
		url_en = "http://iot.vendor.example/public/about_en.htm";
		mBack.setOnClickListener(this);

		// 将背景设为透明
		mAbout.setBackgroundColor(0);

		// 设置覆盖
		mAbout.setWebViewClient(new WebViewClient() {
			// 数据加载完毕
			@Override
			public void onPageFinished(WebView view, String url) {
				pb.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			// 重写跳转
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// config is assigned only in loadUrl. That runs at the end of processLogic, before
				// any loaded page can ask to navigate.
				if (config.locale.getCountry()
						.equals(Locale.CHINA.getCountry())) {
					mAbout.loadUrl(url_ch);
				} else {
					mAbout.loadUrl(url_en);
				}
				return true;
			}
		});

		loadUrl();

	}

	private void loadUrl() {
		config = getResources().getConfiguration();
		// Only the country code is compared: zh_CN gives "CN" and the Chinese page, while zh_TW
		// gives "TW" and the English page.
		if (config.locale.getCountry().equals(Locale.CHINA.getCountry())) {
			mAbout.loadUrl(url_ch);
		} else {
			mAbout.loadUrl(url_en);
		}

	}

	@Override
	protected void findViewById() {
		mAbout = (WebView) this.findViewById(R.id.setting_about_web);
		mBack = (Button) this.findViewById(R.id.title_child_left);
		pb = (ProgressBar) this.findViewById(R.id.pb);
		mViewLayoutParent = (LinearLayout) this
				.findViewById(R.id.setting_webview_parent);
		mViewLayoutParent.setBackgroundResource(android.R.color.white);

	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_webview);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.title_child_left:
			finish();
			break;

		}

	}

	@Override
	protected void onDestroy() {
		// Child views are removed and the WebView is destroyed before super.onDestroy, while the
		// view is still usable.
		mAbout.removeAllViews();
		mAbout.destroy();
		super.onDestroy();
	}
}
