/*
 * Collects a username, password and confirmation, checks them locally, and sends a registration
 * request whose XML reply is parsed on a worker thread. The parsed result is then handled on the
 * main thread by doRegister, which shows a success or failure dialog. registName is read from the
 * intent in loadViewLayout and prefilled in findViewById, so loadViewLayout must run first. On
 * success, the dialog's confirm button sends REGIST_OK to the handler. The handler returns the
 * entered username and password to the caller and finishes.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.RegistResult;
import com.galdarix.internet.smartairV1.app.bean.User;
import com.galdarix.internet.smartairV1.app.utils.ResourceUtil;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "RegistActivity";
	private EditText regist_user;// 注册用户名
	private EditText regist_pwd;// 密码
	private EditText regist_verify_pass;// 确认密码
	private CheckBox regist_checked;// 着重阅读
	private Button regist_agreement;// 免费条款协议
	private Button btn_regist;// 注册
	private TextView tv_login;
	private TextView tv_agreement;
	/**
	 * These three hold the values read from the fields at the moment register is pressed.
	 * registName also carries the prefill from the intent.
	 */
	private String registName;// 用户名
	private String registPwd;// 用户密码
	private String registVerifyPwd;// 确认密码
	/**
	 * Written by the parsing thread and read by doRegister only after the handler post, so
	 * doRegister never runs before it is set.
	 */
	private RegistResult registResult = null;
	private AlertDialog.Builder alert;
	/**
	 * The only message code the handler acts on. Any other what value is ignored.
	 */
	protected static final int REGIST_OK = 10;
	
	/**
	 * 邮件正则
	 * */
	private static String EMAIL_REGEX = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
	/**
	 * 手机号正则
	 * */
	private static String PHONE_REGEX = "1[3|4|5|8|9][0-9]{9}";
	
	private static String  NUM_MATCH = "[0-9]+";
	
	/**
	 * A character class of ASCII and full-width punctuation, including a space. find() rejects a
	 * name if even one such character appears anywhere in it. The password pattern below is
	 * identical.
	 */
	private static final String VALID_USERNAME_REGEX = "[`~!@#$%^&*()+ =|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？-]";
	private static final String VALID_PASSWORD_REGEX = "[`~!@#$%^&*()+ =|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？-]";
	
	/**
	 * Runs on the main thread. It puts the credentials from the last register attempt into the
	 * result intent as "username" and "password", then closes with RESULT_OK.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REGIST_OK:
				Intent intentRes = new Intent();
				intentRes.putExtra("username", registName);
				intentRes.putExtra("password", registPwd);
				setResult(RESULT_OK, intentRes);
				finish();
				break;
			}
		};
	};

	protected void processLogic() {
		setAllOnClick();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "RegistActivity onDestory");
	};

	protected void findViewById() {
		regist_user = (EditText) findViewById(R.id.regist_user);
		regist_pwd = (EditText) findViewById(R.id.regist_pwd);
		regist_verify_pass = (EditText) findViewById(R.id.regist_verify_pass);
		regist_checked = (CheckBox) findViewById(R.id.regist_checked);
		regist_agreement = (Button) findViewById(R.id.regist_agreement);
		btn_regist = (Button) findViewById(R.id.btn_regist);
		tv_login = (TextView) findViewById(R.id.tv_login);
		tv_agreement = (TextView) findViewById(R.id.tv_agreement);
		// The cursor is placed at the end of the prefilled name, for example at index 5 for a
		// five-character name.
		if (!TextUtils.isEmpty(registName)) {
			regist_user.setText(registName);
			regist_user.setSelection(registName.length());
		}

	};

	protected void loadViewLayout() {
		setContentView(R.layout.layout_regist);
		registName = getIntent().getStringExtra("userName");
	};

	/**
	 * 注册事件
	 * */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_login:
			// 登录
			Intent intent = new Intent(RegistActivity.this,
					LoginActivity.class);
			// CLEAR_TOP reuses a LoginActivity already in the task and removes the activities
			// above it instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.regist_agreement:
		case R.id.tv_agreement:
			Intent intent1 = new Intent(this, AgreementActivity.class);
			startActivity(intent1);
			break;
		case R.id.btn_regist:
			// The checks run in order, and each failure shows one message and breaks. Only the
			// first problem found is reported, and nothing is sent.
			if (!regist_checked.isChecked()) {
				showMessage(getString(R.string.regist), getString(R.string.string_prompt_read_disclaimer));
				break;
			}
			registName = regist_user.getText().toString();// 注册用户名
			registPwd = regist_pwd.getText().toString();// 注册密码
			registVerifyPwd = regist_verify_pass.getText().toString();// 确认密码
			// Only an empty name reaches the else branch. A non-empty name falls through to the
			// length check.
			if (registName != null && !"".equals(registName)) {
			} else {
				showMessage(getString(R.string.prompt), getString(R.string.string_prompt_register_username_must_not_be_empty));
				break;
			}
			// The trimmed length must be 3 to 15. For example, "  ab " trims to 2 characters and
			// is rejected.
			if (registName.trim().length() < 3
					|| registName.trim().length() > 15) {
				showMessage(getString(R.string.prompt), getString(R.string.string_prompt_register_length_3_to_5));
				break;
			}
			 Pattern USERNAME_PATTERN = Pattern.compile(VALID_USERNAME_REGEX);
			 Matcher m = USERNAME_PATTERN.matcher(registName);
			if (m.find()) {
				showMessage(getString(R.string.prompt), getString(R.string.string_prompt_register_can_not_include_special_characters));
				break;
			}
		    Pattern PASSWORD_PATTERN = Pattern.compile(VALID_PASSWORD_REGEX);
			// Password checks go in this order: not empty, no special characters, trimmed length 6
			// to 255, then exact match with the confirmation.
			if (registPwd == null || registPwd.equals("")) {
				showMessage(getString(R.string.prompt), getString(R.string.string_prompt_register_password_is_null));
				break;
			} else {
				m = PASSWORD_PATTERN.matcher(registPwd);
				if (m.find()) {
					showMessage(getString(R.string.prompt), getString(R.string.string_prompt_register_password_can_not_include_special_characters));
					break;
				}
			}
			if (registPwd.trim().length() < 6
					|| registPwd.trim().length() > 255) {
				showMessage(getString(R.string.prompt), getString(R.string.string_prompt_register_password_length_6_to_255));
				break;
			}
			// The comparison is exact and case-sensitive, with no trimming.
			if (!registPwd.equals(registVerifyPwd)) {
				showMessage(getString(R.string.prompt), getString(R.string.string_prompt_register_password_inconsistent));
				break;
			}
			User param = new User();
			param.setUser(registName);
			param.setPass(registPwd);
			// Every registration from this screen sends user type "1".
			param.setUsertype("1");
			sendRegist(param);
			break;
		default:
			break;
		}
	}

	/**
	 * 发起用户注册请求
	 * */
	private void sendRegist(User user) {
		RequestSender.sendRegister(this, user, new ReqDataTask.RequestInterface() {

			// The XML is parsed off the main thread. doRegister is then posted back through the
			// handler because it touches views and dialogs. If parsing throws, the parse failure is
			// shown as a toast, as request failures are.
			public void onReqSuccess(final InputStream result) {
				new Thread(new Runnable() {

					public void run() {
						try {
							registResult = XMLParserUtil
									.getRegistResult(result);
							handler.post(new Runnable() {
								public void run() {
									doRegister();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							AppException.xml(e).makeToast(RegistActivity.this);
						}
					}
				}).start();
			}

			// Request-level failures surface only as a toast. The screen stays open for another
			// attempt.
			public void onReqError(AppException e) {
				e.makeToast(RegistActivity.this);
			}
		});
	}

	/**
	 * 做用户注册任务
	 * */
	@SuppressLint("DefaultLocale")
	private void doRegister() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The soft keyboard is hidden before a dialog is shown.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		// The app's module list is cleared on every reply, whether registration succeeded or
		// failed.
		app.gloableModuleList.clear();
		String error = registResult.getError();
		registResult.getError_info();
		int stringId;
		// Only the exact code "ERROR_OK" counts as success. Any other code, or null, takes the
		// failure branch.
		if ("ERROR_OK".equals(error)) {
			// 注册成功后弹出对话框提示用户
			alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.prompt_title_rigister_success));
			alert.setMessage(getString(R.string.prompt_msg_register_success));
			alert.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							Message msg = Message.obtain();
							msg.what = REGIST_OK;
							// Finishing goes through the handler, so closing happens only after
							// the user confirms the dialog.
							handler.sendMessage(msg);
						}
					});
			alert.show();
		} else {
			alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.prompt);
			// The error code is lowercased and looked up as a string resource name, so "ERROR_X"
			// looks for "error_x". A result of 0 means no such resource, and the message then
			// falls back to "error_other" after the failure header.
			stringId = ResourceUtil.getStringId(this, error.toLowerCase());
			alert.setMessage(new StringBuilder().append(getString(R.string.warn_register_fail_head)).append(getString(stringId != 0 ? stringId: ResourceUtil.getStringId(this, "error_other"))).toString());
			alert.setNegativeButton(R.string.confirm, null);
			alert.show();

		}
	}

	/**
	 * Only these four views get this listener. The checkbox is read directly when register is
	 * pressed.
	 */
	public void setAllOnClick() {
		btn_regist.setOnClickListener(this);
		tv_agreement.setOnClickListener(this);
		tv_login.setOnClickListener(this);
		regist_agreement.setOnClickListener(this);
	}
}
