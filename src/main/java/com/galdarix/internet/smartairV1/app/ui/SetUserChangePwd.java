/*
 * Changes the user's password. onClick checks that the three trimmed fields are filled and that
 * both new entries match, and otherwise shows a dialog and stops. When both checks pass it sends
 * the old and new password with the session and app.user, then parses the reply into a list of
 * strings. It shows either a success dialog whose button finishes the activity or a dialog
 * carrying the server's message. One builder, created in processLogic, serves every dialog.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * 用户修改密码的activity
 * 
 * 
 */
public class SetUserChangePwd extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "SetUserChangePwd";

	private Button mLeftButton;// 标题栏的返回按钮
	private Button mConfirm;// 确定

	private EditText mOldPwd;// 旧的密码
	private EditText mNewPwd;// 新的密码
	private EditText mNewPwd_Again;// 新密码再次确认

	/**
	 * Reused for every dialog, so each path sets the title, message and button again before show.
	 */
	private AlertDialog.Builder alert;

	@Override
	protected void processLogic() {
		mLeftButton.setOnClickListener(this);
		mConfirm.setOnClickListener(this);

		alert = new AlertDialog.Builder(this);
	}

	@Override
	protected void findViewById() {
		// 标题
		mLeftButton = (Button) findViewById(R.id.title_child_left);
		mConfirm = (Button) findViewById(R.id.title_child_right);

		mOldPwd = (EditText) findViewById(R.id.change_pwd_oldpwd);
		mNewPwd = (EditText) findViewById(R.id.change_pwd_newpwd);
		mNewPwd_Again = (EditText) findViewById(R.id.change_pwd_newpwd_again);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_user_changepwd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.title_child_right:
			String old_pwd = mOldPwd.getText().toString().trim();
			String new_pwd = mNewPwd.getText().toString().trim();
			String new_pwd_again = mNewPwd_Again.getText().toString().trim();
			Log.i(TAG, "change password requested");
			// Any field that is empty after trimming shows the error dialog, so a field holding
			// only spaces counts as empty.
			if (old_pwd == null || old_pwd.equals("") || new_pwd == null
					|| new_pwd.equals("") || new_pwd_again == null
					|| new_pwd_again.equals(""))

			{
				alert.setTitle(getString(R.string.error));
				alert.setMessage(getString(R.string.please_enter_information));
				alert.setNegativeButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}

						});
				alert.show();
				break;
			}

			// Compared after trimming, so "abc123" and "abc123 " count as equal and pass.
			if (!new_pwd.equals(new_pwd_again)) {
				alert.setTitle(getString(R.string.prompt));
				alert.setMessage(getString(R.string.entered_passwords_differ));
				alert.setNegativeButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}

						});
				alert.show();
				break;
			}

			RequestSender.sendChangePassword(this, app.loginInfo.getSession(),
					app.user, old_pwd, new_pwd, new ReqDataTask.RequestInterface() {

						@Override
						public void onReqSuccess(InputStream result) {
							try {
								ArrayList<String> changeBackInfo = XMLParserUtil
										.parseChangePassword(result);
								// Only the exact status "ERROR_OK" counts as success. Any other
								// first element shows element 1 as the message, so on failure the
								// parsed list needs at least two entries.
								if (changeBackInfo.get(0).equals("ERROR_OK")) {

									alert.setTitle(getString(R.string.prompt));
									alert.setMessage(getString(R.string.password_has_been_successfully_changed));
									alert.setNegativeButton(
											getString(R.string.confirm),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}

											});
									alert.show();
								} else {
									alert.setTitle(getString(R.string.prompt));
									alert.setMessage(changeBackInfo.get(1));
									alert.setNegativeButton(
											getString(R.string.confirm),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}

											});
									alert.show();
								}
							} catch (Exception e) {
								// Any parse or list failure, including a list that is too short,
								// is only printed and no dialog appears.
								e.printStackTrace();
							}

						}

						@Override
						public void onReqError(AppException e) {

						}
					});

			break;
		default:
			break;
		}

	}
}
