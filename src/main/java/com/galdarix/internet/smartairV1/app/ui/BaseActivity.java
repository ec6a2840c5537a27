/*
 * Base for activities. onCreate stores the AppContext, keeps the screen on, then calls the
 * subclass hooks loadViewLayout, findViewById and processLogic in that order, so processLogic can
 * use the views. onPause and onResume save and restore the application's global info and report to
 * MobclickAgent. The showMessage overloads build a non-cancelable AlertDialog held in
 * myAlertDialog, which dissmissDialog closes.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity {
	protected Context context;
	private AlertDialog.Builder builder;
	public AlertDialog myAlertDialog;
	private static final String TAG = "BaseActivity";
    public AppContext app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Set before initView, so the abstract hooks can already use context.
		context = this;
		initView();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		app.storeGloableInfo();
		MobclickAgent.onPause(this);
	}

	/**
	 * 加载布局文件
	 */
	protected abstract void loadViewLayout();

	/**
	 * 加载界面空间并对控件进行监听事件处理
	 */
	protected abstract void findViewById();

	/**
	 * 加载完成后一般化处理，操作逻辑
	 */
	protected abstract void processLogic();

	/**
	 * 初始化界面
	 */
	private void initView() {
		loadViewLayout();
		findViewById();
		processLogic();
	}
	
	public void showMessage(String title, int resId) {
		String msg = getResources().getString(resId);
		showMessage(title, msg);
	}
	
	public void showMessage(String title, String msg) {
		// While a dialog is showing, a new message is dropped, not queued.
		if(myAlertDialog == null || !myAlertDialog.isShowing()) {
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			if (!TextUtils.isEmpty(title)) {
				builder.setTitle(title);
			}
			builder.setMessage(msg);
			// A single confirm button with no listener, so pressing it just dismisses the dialog.
			builder.setNegativeButton(R.string.confirm,null);
			myAlertDialog = builder.create();
			// A failing show is swallowed; myAlertDialog then is not showing, so the next call
			// builds a new dialog.
			try {
				myAlertDialog.show();
			} catch (Exception e) {
			}
		}
	}
	
	public void dissmissDialog() {
		if(myAlertDialog != null && myAlertDialog.isShowing()){
			myAlertDialog.dismiss();
		}
	}
	
	public void showMessage(String msg) {
		showMessage("", msg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.restoreGloableInfo();
		MobclickAgent.onResume(this);
	}

	public void showMessage(String title, String msg,
			String positiveBtnMsg,
			DialogInterface.OnClickListener positiveListener, String negativeBtnMsg,
			DialogInterface.OnClickListener negativeListener) {
		if(myAlertDialog == null || !myAlertDialog.isShowing()) {
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			if (!TextUtils.isEmpty(title)) {
				builder.setTitle(title);
			}
			builder.setMessage(msg);
			// Buttons are added only for non-empty labels; with both empty, the non-cancelable
			// dialog can only be closed through dissmissDialog.
			if (!StringUtils.isEmpty(positiveBtnMsg)) {
				builder.setPositiveButton(positiveBtnMsg, positiveListener);
			}
			if (!StringUtils.isEmpty(negativeBtnMsg)) {
				builder.setNegativeButton(negativeBtnMsg, negativeListener);
			}
			myAlertDialog = builder.create();
			try {
				myAlertDialog.show();
			} catch (Exception e) {
			}
		}
	}

	public void showMessage(Integer titleRes, int msgRes,
			Integer positiveBtnMsgRes, DialogInterface.OnClickListener positiveListener,
			Integer negativeBtnMsgRes, DialogInterface.OnClickListener negativeListener) {
		// A null resource id becomes a null string, which the String overload treats as no title
		// or no button.
		showMessage(titleRes == null ? null : getResources().getString(
				titleRes),
				getResources().getString(msgRes),
				positiveBtnMsgRes == null ? null : getResources().getString(
						positiveBtnMsgRes), positiveListener,
				negativeBtnMsgRes == null ? null : getResources().getString(
						negativeBtnMsgRes), negativeListener);
	}

	/**
	 * An empty title makes the dialog show no title.
	 */
	public void showMessage(int resId) {
		String msg = getResources().getString(resId);
		showMessage("", msg);
	}

}
