/*
 * Shows a help page bundled in the app's assets in a WebView, under a titled header whose left
 * button closes the screen. findViewById must run before processLogic, because processLogic uses
 * the views it stores. The WebView's client hides the progress bar once the page has loaded and
 * keeps followed links inside the same WebView.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;

public class SettingHelpActivity extends BaseActivity implements View.OnClickListener{

	private AppContext mAppContext;
	private WebView mAbout;
	private Button mBack;
	private TextView mTitle;
	private LinearLayout mViewLayoutParent;
	private ProgressBar pb;

	@Override
	protected void processLogic() {
		
		mAppContext=(AppContext) getApplicationContext();
		mBack.setOnClickListener(this);
		mTitle.setText(getString(R.string.string_use_help));
		mAbout.loadUrl("file:///android_asset/help1/help.html");
		// A colour of 0 is fully transparent, so the background drawable set on the parent layout
		// shows behind the page.
		mAbout.setBackgroundColor(0);
		mAbout.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// The progress bar stays visible until the first page finishes loading.
				pb.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Clicked links load in this WebView instead of another app, and returning true
				// marks the navigation as handled.
				view.loadUrl(url);
				return true;
			}

		});
	}

	@Override
	protected void findViewById() {
		mAbout = (WebView) findViewById(R.id.setting_about_web);
		mBack = (Button) findViewById(R.id.title_child_left);
		mTitle=(TextView) findViewById(R.id.title_child_text);
		pb=(ProgressBar) findViewById(R.id.pb);
		mViewLayoutParent=(LinearLayout) findViewById(R.id.setting_webview_parent);
		// The background is set in code on the parent layout that holds the WebView.
		mViewLayoutParent.setBackgroundResource(R.drawable.setting_background);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_webview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.title_child_left:
			finish();
			break;

		default:
			break;
		}
	}

}
