/*
 * Shows the user's name at once from app.user, then asks the server for the user's details and
 * fills the email and mobile fields from the parsed reply. The title's back button finishes the
 * activity, and the two image buttons open SetUserBoundPhone and SetUserChangeMail.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.User;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;

import java.io.InputStream;

/**
 * 用户管理activity
 * 
 *
 */
public class SetUserManagerActivity extends BaseActivity implements View.OnClickListener {
	
	private Button mLeftButton;// 标题栏的返回按钮
	private ImageButton mBoundPhone;// 绑定手机号码
	private ImageButton mSetEmail;// 用户邮箱

	private TextView mUsername;// 用户名
	private TextView mUserTel_tv;// 用户绑定的手机
	private TextView mUserEmail_tv;// 用户邮箱
	
	
	@Override
	protected void processLogic() {
		// Listeners are set before the request, so the buttons work while the reply is pending.
		setAllOnClick();
		
		mUsername.setText(app.user.getUserName());
		RequestSender.sendGetUserInfo(this, app.loginInfo.getSession(), true, new ReqDataTask.RequestInterface() {
			
			@Override
			public void onReqSuccess(InputStream result) {
				
				User user;
				try {
					user = XMLParserUtil.parseUserInfo(result);
					// Each field is filled only when its parsed value is non-null, so a missing
					// value leaves the layout text in place; a parse failure is only printed.
					if(user.getEmail() != null) {
						mUserEmail_tv.setText(user.getEmail());
					}
					if(user.getMobile() != null) {
						mUserTel_tv.setText(user.getMobile());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onReqError(AppException e) {
				e.makeToast(context);
			}
		});

	}

	@Override
	protected void findViewById() {
		mBoundPhone = (ImageButton) findViewById(R.id.bound_phone);
		mSetEmail = (ImageButton) findViewById(R.id.set_email);
		mLeftButton = (Button) findViewById(R.id.title_child_left);
		
		mUsername = (TextView) findViewById(R.id.username_default);
		mUserTel_tv = (TextView) findViewById(R.id.usertel_default);
		mUserEmail_tv = (TextView) findViewById(R.id.useremail_default);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_user);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.bound_phone:
			Intent intent = new Intent(this, SetUserBoundPhone.class);
			startActivity(intent);
			break;
		case R.id.set_email:
			intent = new Intent(this, SetUserChangeMail.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}


	/**
	 * Points the back, phone and email buttons at this activity's onClick, and needs findViewById
	 * to have run first.
	 */
	public void setAllOnClick() {
		mLeftButton.setOnClickListener(this);
		mBoundPhone.setOnClickListener(this);
		mSetEmail.setOnClickListener(this);
	}
}
