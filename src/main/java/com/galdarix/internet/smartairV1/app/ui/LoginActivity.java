/*
 * Runs the sign-in screen. It restores the last remembered account from preferences and the user
 * content provider, fills the form, and can submit it automatically. The login request's timeout
 * depends on whether the account is already known on the device. A successful reply is parsed on a
 * worker thread and posted back through mHandler; stored device bindings are then uploaded one by
 * one before the device list is fetched and MainTabHostActivity opens. A failed request falls back
 * to checking the typed password against the locally stored one. A fast upward swipe starts a demo
 * session built from in-memory sample devices. isTaskCancelled and threadStatusMap decide whether
 * a late callback may still act.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.Constants;
import com.galdarix.internet.smartairV1.app.api.LoginReqDataTask;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.Dev4Bind;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.LoginResult;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.bean.User;
import com.galdarix.internet.smartairV1.app.dao.HaierProvider;
import com.galdarix.internet.smartairV1.app.service.MessageService;
import com.galdarix.internet.smartairV1.app.utils.ResourceUtil;
import com.galdarix.internet.smartairV1.app.utils.SettingHandle;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.StringUtils;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.galdarix.internet.smartairV1.app.widget.ProgressDialog;
import com.itotem.loghandler.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

public class LoginActivity extends Activity implements View.OnClickListener{

	private EditText login_user, login_pass;
	private Button btn_login;
	private CheckBox autoLogin_box,rem_pass_box;
	private TextView tv_regist,autoLogin_Text,rem_pass_Text,tv0, tv1, tv2;
	private ImageView arrow4moreUser,iv0,iv1,iv2;
	private boolean autoLogin;
	private LinearLayout layout4lastUser, virtualView;

	private ProgressDialog mDialog;
	/**
	 * showProgress sets this false when it opens the dialog; dismissProgress and the dialog's
	 * cancel listener set it true. Most login steps check it first and do nothing once it is true.
	 */
	private boolean isTaskCancelled = false;
	private SharedPreferencesUtil spUtil;

	private AlertDialog.Builder alert;
	private AppContext app;
	private RelativeLayout rl0,rl1,rl2;
	private ImageView loginIcon;
	private LoginResult loginResult;
	private View rootView, mask;

	/**
	 * Created on the main thread; worker threads post parsed results through it so that dialogs
	 * and views are only touched on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set after returning from registration with the new account's credentials. It is read only by
	 * loginLocal, which then shows the no-network dialog once and clears it.
	 */
	private boolean isRegisterBack = false;
	/**
	 * Maps each request callback to whether it is still the current one. clearAndPutThreadStatus
	 * marks every earlier callback false before a new request is sent, so a superseded callback
	 * finds false and returns early.
	 */
	private Hashtable<Object, Boolean> threadStatusMap = new Hashtable<Object, Boolean>();

	/**
	 * 虚拟空调相关常量
	 */
	private static final String CONSTANTS_VIRTUAL_NAME = "HaierVirtual";
	/**
	 * The sample-device loop in virtualLogin runs from 1 while below this value, so 5 gives four
	 * devices numbered 1 to 4.
	 */
	private static final int VIRTUAL_SUB_SUM = 5;
	private VelocityTracker mVelocityTracker;
	private float mMotionY;
	/**
	 * Compared with the Y velocity from computeCurrentVelocity(500), so the unit is pixels per 500
	 * ms. Upward motion is negative, so the swipe must be faster than 600 px per half second going
	 * up.
	 */
	private static final int SNAP_VELOCITY = -600;
	/**
	 * The finger must also end more than 100 px above where it went down.
	 */
	private static final int SNAP_MINY = 100;

	/**
	 * Parsed status codes are matched against this: doBound requires an exact match, while
	 * doLoginOnInternet only needs the error string to end with it.
	 */
	private static final String ERROR_OK = "ERROR_OK";

	/**
	 * A normal account login needs a connection; loginWay skips the network check only for
	 * LOGIN_TYPE_VIRTUAL.
	 */
	private static final int LOGIN_TYPE_NAT = 0;
	private static final int LOGIN_TYPE_VIRTUAL = 1;
	
	private static final String TAG = "LoginActivity";
	private static final String LOG = "LoginActivity";

	/**
	 * Uptime stamps of the last three logo taps, oldest first, shifted along by getBusURL.
	 */
	long[] mHits = new long[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById runs, and the views must be bound before
		// processLogic wires and fills them.
		loadViewLayout();

		// app must be assigned before processLogic, which builds spUtil from it and may start an
		// automatic login.
		app = (AppContext) getApplication();
		// Registering here lets app.finishAllActivity in onKeyDown close this screen along with
		// the others.
		app.mAllActivity.add(this);

		findViewById();

		processLogic();

		app.startLocalCheckTimer(); // 启动后启动定时检查
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.storeGloableInfo();
	}

	/**
	 * Login request timeout in milliseconds, set by loginWay: 20 000 for an account already known
	 * on the device, 120 000 otherwise.
	 */
	private int timeOut;

	/**
	 * Uploads the stored pending bindings of the current user one at a time. Only the first entry
	 * is sent; on an ERROR_OK reply doBound removes it, saves the shorter list and calls this
	 * again. When the list is empty, getDeviceList takes over using the session in app.loginInfo.
	 */
	private void sendBoundDevice(final String session) {
		Log.i(LOG, "sendBoundDevice method is called");
		final ArrayList<Dev4Bind> devbinds = spUtil
				.restoreSerializable4DevBind(app.user.getUserName());
		if (devbinds == null || devbinds.isEmpty()) {
			getDeviceList(app.user, app.loginInfo.getSession());
		} else {
			final Dev4Bind dev4Bind = devbinds.get(0);
			if (dev4Bind != null) {
				RequestSender.sendBoundDevice(this, session, dev4Bind,
						new ReqDataTask.RequestInterface() {

							@Override
							public void onReqSuccess(final InputStream in) {
								// The reply stream is parsed on a new thread, and the result is
								// posted back because doBound shows dialogs.
								new Thread(new Runnable() {

									@Override
									public void run() {
										try {
											final ArrayList<String> result = XMLParserUtil
													.parseBoundAirInfo(in);
											mHandler.post(new Runnable() {

												@Override
												public void run() {
													doBound(result, dev4Bind,
															devbinds, session);
												}
											});
										} catch (AppException e) {
											e.printStackTrace();
										}
									}
								}).start();
							}

							@Override
							public void onReqError(AppException e) {
								dismissProgress();
								alert = new AlertDialog.Builder(LoginActivity.this);
								alert.setTitle(R.string.prompt);
								alert.setMessage(getString(R.string.prompt_msg_upload_bound_info_fail));
								alert.setNegativeButton(R.string.try_later,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// showProgress must come first: dismissProgress
												// above left isTaskCancelled true, and getDeviceList
												// would otherwise do nothing.
												showProgress();
												getDeviceList(app.user, session);
											}
										});
								alert.setPositiveButton(R.string.retry,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												showProgress();
												sendBoundDevice(session);

											}
										});
								// Showing a dialog after the activity's window is gone throws, so
								// the error is caught and printed instead of crashing.
								try {
									alert.show();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						});
			}
		}
	}
	
	/**
	 * Expects result to hold at least one element, with the status code first. Each success
	 * removes one entry and recurses; with three pending bindings, for example, three round trips
	 * happen before getDeviceList runs.
	 */
	private void doBound(ArrayList<String> result, Dev4Bind dev4Bind, ArrayList<Dev4Bind> devbinds, final String session){
		if(result.get(0).equals(ERROR_OK)){
			// The shortened list is saved before the next upload, so a later login restores only
			// entries that have not yet been accepted.
			devbinds.remove(dev4Bind);
			spUtil.saveSerializable4DevBind(app.user.getUserName(),devbinds);
			sendBoundDevice(session);	
		}else{
			// Same choice dialog as a transport error. Both buttons call showProgress again
			// because dismissProgress sets isTaskCancelled.
			dismissProgress();
			alert = new AlertDialog.Builder(LoginActivity.this);
			alert.setTitle(R.string.prompt);
			alert.setMessage(R.string.prompt_msg_upload_bound_info_fail);
			alert.setNegativeButton(R.string.try_later,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							showProgress();
							getDeviceList(app.user, session);
						}
					});
			alert.setPositiveButton(R.string.retry,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							showProgress();
							sendBoundDevice(session);

						}
					});
			try {
				alert.show();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// 564 is the request code used when onClick starts RegistActivity. The returned extras
		// fill the form and a login starts immediately. Checking the auto-login box also checks
		// remember-password through its listener.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 564) {
			Intent comingIntent = data;// 获取注册界面返回的intent
			if (comingIntent != null) {
				autoLogin_box.setChecked(true);
				String username = comingIntent.getStringExtra("username");
				login_user.setText(username);
				String pwd = comingIntent.getStringExtra("password");
				login_pass.setText(pwd);
				login_pass.requestFocus();
				// pwd.length() requires the "password" extra to be present; the caret goes to the
				// end of the field.
				login_pass.setSelection(pwd.length());						
				loginWay(genUserInfo(username,pwd),LOGIN_TYPE_NAT);
				// Set after loginWay returns; only loginLocal reads it, to tell an unknown,
				// never-synced new account apart from a wrong password.
				isRegisterBack = true;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent comingIntent) {
		super.onNewIntent(comingIntent);
		if (comingIntent != null) {
			String originalActivityName = comingIntent.getStringExtra("from");
			// Coming back from SettingActivity, identified by the "from" extra, is handled as a
			// logout. The form is cleared, both options are unchecked and stored false, and the
			// saved true user name is blanked so the next launch prefills nothing.
			if (originalActivityName != null
					&& SettingActivity.class.getSimpleName().equals(
							originalActivityName)) {

				Log.i(TAG, "intent from SettingActivity");
				// 清理编辑框里信息
				login_user.setText("");
				login_pass.setText("");
				app.startLocalCheckTimer(); // 设置界面返回启动本地定时检查
				spUtil.saveAutoLogin(false);

				// Unchecking the boxes also fires their listeners, which save the auto-login flag
				// as false again.
				autoLogin_box.setChecked(false);
				rem_pass_box.setChecked(false);
				login_user.requestFocus();
				spUtil.saveLoginTrueUserName("");
			}
		}

	}

	protected void processLogic() {
		/*
		 * 软键盘控制logo图标与虚拟用户布局的现实
		 */
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						/*
						 * 根视图与当前布局的高度差超过100时认为被键盘盖住了
						 */
						if ((rootView.getRootView().getHeight() - rootView
								.getHeight()) > 100) {
							// / 证明 软键盘已弹出
							Log.i(LOG, "soft +++");
							// While the keyboard is up, the logo and demo area are hidden, and the
							// recent-user dropdown and its mask are closed.
							virtualView.setVisibility(View.GONE);
							loginIcon.setVisibility(View.GONE);
							if (layout4lastUser != null
									&& layout4lastUser.isShown()) {
								layout4lastUser.setVisibility(View.GONE);
								arrow4moreUser
										.setImageResource(R.drawable.arrow_down);
								mask.setVisibility(View.GONE);
							}
						} else {
							// / 证明 软键盘已隐藏
							Log.i(LOG, "soft ---");
							// Showing the logo and demo area again is posted 10 ms later instead
							// of being done inside the layout callback.
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									virtualView.setVisibility(View.VISIBLE);
									loginIcon.setVisibility(View.VISIBLE);
								}
							}, 10);
						}
					}
				});

		Log.i(TAG, "LoginActivity processLogic");
		// spUtil is first assigned here and is used by nearly every later method, so processLogic
		// must run before any click or login handling.
		spUtil = SharedPreferencesUtil.getInstance(app);
		alert = new AlertDialog.Builder(this);
		mDialog = new ProgressDialog(this);
		
		// setAllOnClick registers a cancel listener on mDialog, so the dialog must already exist.
		setAllOnClick();
		
		getSystemInfo();
	
		autoLogin = spUtil.getAutoLogin();
		// Setting the box fires its change listener; when true, that listener also checks
		// remember-password and saves the flag again.
		autoLogin_box.setChecked(autoLogin);

		// The case-sensitive name is shown and sent to the server. Provider lookups compare it
		// lowercased.
		String userName = spUtil.getLoginTrueUserName(); // 要使用区分大小写的用户名来登录服务器

		/*
		 * 显示最近一次登陆用户的资料
		 */
		login_user.setText(userName);
		// The row is matched case-insensitively and its password is stored Base64-encoded. Without
		// remember-password the stored value encodes an empty string, which decodes to "", so
		// focus goes to the user-name field instead.
		Cursor c = getContentResolver().query(HaierProvider.User.CONTENT_URI,
				new String[] { "password" }, "lower(username)=?",
				new String[] { userName.toLowerCase() }, null);
		if (c != null && c.moveToFirst()) {
			String password = c.getString(c.getColumnIndex("password"));
			if(password!=null){
				password = new String(Base64.decodeBase64(password.getBytes()));
			}
			if (!StringUtils.isEmpty(password) ) {						
				login_pass.setText(password);
				login_pass.requestFocus();
				login_pass.setSelection(password.length());	
				rem_pass_box.setChecked(true);
			} else {
				login_user.requestFocus();
				login_user.setSelection(userName.length());
			}	
			c.close();
		}

		// Auto-login goes through onClick, so it passes the same empty-field check as a tap on the
		// button.
		if(autoLogin && !editTextViewIsEmpty(login_user) && !editTextViewIsEmpty(login_pass)){
			onClick(btn_login);
		}
	}

	/**
	 * True only for a non-null field of zero length; a null field counts as not empty.
	 */
	private boolean editTextViewIsEmpty(EditText editText) {
		if(editText!=null&&editText.length()==0){
			return true;
		}
		return false;
	}

	protected void findViewById() {

		login_user = (EditText) this.findViewById(R.id.login_user);
		login_user.requestFocus();

		login_pass = (EditText) this.findViewById(R.id.login_pass);
		btn_login = (Button) this.findViewById(R.id.btn_login);
		tv_regist = (TextView) this.findViewById(R.id.tv_regist);
		autoLogin_Text = (TextView) this.findViewById(R.id.login_auto);
		autoLogin_box = (CheckBox) this.findViewById(R.id.login_checked);
		rem_pass_Text = (TextView) this.findViewById(R.id.rem_pass_txt);
		rem_pass_box = (CheckBox) this.findViewById(R.id.rem_pass_checked);
		arrow4moreUser = (ImageView) this.findViewById(R.id.login_user_more);
		layout4lastUser = (LinearLayout) this
				.findViewById(R.id.layout_last_users);
		virtualView = (LinearLayout) this.findViewById(R.id.virtualView);
		rootView = this.findViewById(R.id.login_linerlayout);
		loginIcon = (ImageView) this.findViewById(R.id.login_icon_iv);

		rl0 = (RelativeLayout) this.findViewById(R.id.layout_top);
		rl1 = (RelativeLayout) this.findViewById(R.id.layout_middle);
		rl2 = (RelativeLayout) this.findViewById(R.id.layout_bottom);

		tv0 = (TextView) this.findViewById(R.id.tv_top);
		tv1 = (TextView) this.findViewById(R.id.tv_middle);
		tv2 = (TextView) this.findViewById(R.id.tv_bottom);

		iv0 = (ImageView) this.findViewById(R.id.iv_top);
		iv1 = (ImageView) this.findViewById(R.id.iv_middle);
		iv2 = (ImageView) this.findViewById(R.id.iv_bottom);

		mask = this.findViewById(R.id.mask);
		// The mask consumes every touch while the recent-user dropdown is open, so taps behind it
		// never reach the form.
		mask.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Logo taps go to onClick, which feeds getBusURL's triple-tap detector.
		loginIcon.setOnClickListener(this);
	}

	protected void loadViewLayout() {
		setContentView(R.layout.layout_login);

	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The three dropdown rows map to indices 0 to 2, which onItemClick resolves to their name
		// texts.
		case R.id.layout_top:
			onItemClick(0);
			break;
		case R.id.layout_middle:
			onItemClick(1);
			break;
		case R.id.layout_bottom:
			onItemClick(2);
			break;
		case R.id.login_icon_iv:
			getBusURL();
			break;
		case R.id.tv_regist:
			Intent intent = new Intent(this, RegistActivity.class);
			String userName = login_user.getText().toString();
			intent.putExtra("userName", userName);
			// 564 must match the request code checked in onActivityResult.
			startActivityForResult(intent, 564);
			break;
		case R.id.btn_login:
			String username = login_user.getText().toString();
			String password = login_pass.getText().toString();
			// The fields are checked untrimmed here; genUserInfo trims both values afterwards.
			if (username == null || username.equals("")
					|| password == null
					|| password.equals("")) {
				alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.prompt);
				alert.setMessage(getString(R.string.prompt_msg_user_or_pass_is_empty));
				alert.setNegativeButton(R.string.confirm, null);
				try {
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {					
				loginWay(genUserInfo(username,password),LOGIN_TYPE_NAT);
			}
			break;
		case R.id.rem_pass_txt:
			// Toggling the box fires its listener; unchecking remember-password also unchecks
			// auto-login.
			if (rem_pass_box.isChecked()) {
				rem_pass_box.setChecked(false);
			} else {
				rem_pass_box.setChecked(true);
			}
			break;
		case R.id.login_auto:
			// The box's own listener saves the same flag again, so the value stored is always the
			// new checked state.
			if (autoLogin_box.isChecked()) {
				autoLogin_box.setChecked(false);
				spUtil.saveAutoLogin(false);
			} else {
				autoLogin_box.setChecked(true);
				spUtil.saveAutoLogin(true);
			}
			break;

		}
	}

	/**
	 * The token is the phone id from SettingHandle and is attached to both real and demo logins.
	 */
	private User genUserInfo(String username, String password){		
		String token = SettingHandle.getPhoneId(this);
		User user = new User();
		user.setUser(username.trim());
		user.setPass(password.trim());
		user.setToken(token);
		
		return user;
	}
	
	/**
	 * Only updates an existing row, found by the exact lowercase name that saveUserInfo inserts,
	 * so saveUserInfo must create the row first. With no row, nothing is written.
	 */
	private void saveRemPassToDb(User user) {
		String pass = user.getPass();
		String userName = user.getUserName();
		if (pass != null) {
			String passTxt = pass.toString().trim();
			Cursor c = getContentResolver().query(HaierProvider.User.CONTENT_URI,
					new String[] { "username" }, "username=?",
					new String[] { userName.toString().trim().toLowerCase() }, null);
			if(c!=null&&c.getCount()>0){
				ContentValues values = new ContentValues();
				String s = "";
				// With remember-password unchecked, the encoded empty string replaces any
				// previously stored password, for example turning a stored "abc" into "".
				s = rem_pass_box.isChecked() ? passTxt : "" ;
				values.put("password", new String(Base64.encodeBase64(s.getBytes())));
				// lastlogintime orders the recent-user dropdown, newest first.
				values.put("lastlogintime", System.currentTimeMillis());
				getContentResolver().update(HaierProvider.User.CONTENT_URI, values,"username=?",	new String[] { userName.toString().trim().toLowerCase() });
				c.close();
			}
		}
	}
	
	
	private void loginWay(final User user, int type){
		Log.i(TAG, "user:" + user + "type: "+type);
		// Only normal logins need a connection; the demo login continues offline.
		if(!app.isNetworkConnected() && type == LoginActivity.LOGIN_TYPE_NAT){
			Log.i(TAG, "Login with no network");
			netWorkNotAvailable();
		}else{
			if(app.gloableModuleList != null){
				// The shared module list is cleared so devices from an earlier session are not
				// shown for the new one.
				app.gloableModuleList.clear();
			}			
			if(type == LoginActivity.LOGIN_TYPE_VIRTUAL){
				app.isVirtual = true;
			}else{
				app.isVirtual = false;
			}
			
			// showProgress clears isTaskCancelled when it opens the dialog, which lets the check
			// below pass.
			showProgress();	
			if(!isTaskCancelled ){
				if( isHasUser(user)){
					// A device-known account gets 20 s; an unknown one gets 120 s.
					timeOut = 20 * 1000;
				}else{
					timeOut = 120 * 1000;
				}
				LoginReqDataTask.LoginRequestInterface req = new LoginReqDataTask.LoginRequestInterface() {

					@Override
					public void onReqSuccess(final InputStream result) {
						// A callback for a superseded request returns without doing anything.
						if(isNotNecessary(this)){
							return;
						}
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									// loginResult is written on this worker thread and read by
									// doLoginOnInternet after the post to the main thread.
									loginResult = XMLParserUtil.getLoginResult(result);
									Log.i(TAG, "loginResult:" + loginResult);
									mHandler.post(new Runnable() {
										
										@Override
										public void run() {
											doLoginOnInternet(user);
										}
									});
								}catch(Exception e){
									// Nothing is posted after a parse failure, so no further login
									// step runs.
									e.printStackTrace();
									Log.e(TAG,"login error");
								}										
							}
						}).start();
					}
					
					@Override
					public void onReqError(AppException e) {
						e.printStackTrace();
						if(isNotNecessary(this)){
							return;
						}
						// Any request error falls back to the offline password check.
						loginLocal(user,"onReqError");
					}
				};
				// The new callback becomes the only current one before the request is sent.
				clearAndPutThreadStatus(req);	
				RequestSender.sendLogin(this,user,timeOut,req);
			}
		}
	}

	private boolean isNotNecessary(Object req){
		// True when req has been marked stale by a later clearAndPutThreadStatus call. req must
		// already be in the map, because a missing key would unbox null.
		boolean result = !threadStatusMap.get(req);
		threadStatusMap.remove(this);
		return result;
	}
	
	/**
	 * Marks every registered callback false, then adds req as true. For example, if login callback
	 * A is current and getDeviceList registers B, A becomes false and B true. Replacing values of
	 * existing keys does not change the map's structure during the loop.
	 */
	private void clearAndPutThreadStatus(Object req){
		
		Set<Map.Entry<Object, Boolean>> entrySet = threadStatusMap.entrySet();
		for(Map.Entry<Object, Boolean> entry: entrySet){
			Log.w(TAG, "entry.getKey(): " + entry.getKey());
			threadStatusMap.put(entry.getKey(), false);
		}
		
		threadStatusMap.put(req, true);
	}

	/**
	 * An account is known if it matches the last used name ignoring case, or if a provider row
	 * exists for its lowercased name.
	 */
	private boolean isHasUser(User user) {
		boolean hasUser = false;
		String lastUserName = spUtil.getLastUserName();
		if (!StringUtils.isEmpty(lastUserName)
				&& lastUserName.equalsIgnoreCase(user.getUserName())) {
			hasUser = true;
		} else {
			Cursor c = getContentResolver().query(HaierProvider.User.CONTENT_URI,
					new String[] { "password" }, "lower(username)=?",
					new String[] { user.getUserName().toLowerCase() },
					null);
			hasUser = c.moveToFirst();
			c.close();
		}

		Log.i("hasUser", hasUser + "");
		return hasUser;
	}
	
	private void doLoginOnInternet(User user){
		Log.i(TAG, "doLoginOnInternet method is called");
		if (!isTaskCancelled) {
			// On success for a real account, app.user, app.loginInfo, the provider row and the
			// last name and password in preferences are all stored. loginLocal later relies on
			// these for offline entry. Stored bindings are then uploaded first, or the device list
			// is fetched directly.
			if (loginResult.getError().endsWith(ERROR_OK)) {
				// 本地保存上次用户名和密码
				app.user = user;
				app.loginInfo = loginResult;
				saveUserInfo(user);

				ArrayList<Dev4Bind> devbinds = spUtil
						.restoreSerializable4DevBind(app.user.getUserName());
				if (devbinds != null && !devbinds.isEmpty() && !app.isVirtual) {
					spUtil.saveLastUserName(user.getUserName());
					spUtil.saveLastPassWord(user.getPass());
					sendBoundDevice(loginResult.getSession());
				} else {
					if (!app.isVirtual) {
						spUtil.saveLastUserName(user.getUserName());
						spUtil.saveLastPassWord(user.getPass());
						getDeviceList(user, loginResult.getSession());
					} else {
						// A demo login that the server accepts keeps the server session.
						virtualLogin(user, loginResult.getSession());
					}
				}
			} else {
				if (app.isVirtual) {
					// A demo login proceeds even when the server rejects it, using a fixed session
					// string.
					virtualLogin(user, "0011");
				} else {
					dismissProgress();
					alert = new AlertDialog.Builder(LoginActivity.this);
					alert.setTitle(R.string.prompt);
					// The lowercased error code is used as a string resource name, so a code like
					// "ABC_DEF" looks up "abc_def". An id of 0 means no such resource exists, and
					// the generic "error_other" text is used instead.
					int id = ResourceUtil.getStringId(this, loginResult.getError().toLowerCase());
					alert.setMessage(new StringBuilder(getString(R.string.warn_login_error)).append(getString((id==0)?ResourceUtil.getStringId(this, "error_other"):id)).toString());
					alert.setNegativeButton(R.string.confirm, null);
					
					try {
						alert.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}



	/**
	 * Real accounts only. The lowercase name is inserted if missing, and the insert must come
	 * before saveRemPassToDb, which only updates existing rows. Finally the case-sensitive name is
	 * saved so the next launch can prefill it.
	 */
	private void saveUserInfo(User user) {
		if (!app.isVirtual) {
			Uri userUri = HaierProvider.User.CONTENT_URI;
			// 检查数据库中是否存在此用户名,如无则插入
			Cursor c = getContentResolver().query(userUri,
					new String[] { "username" }, "lower(username)=?",
					new String[] { user.getUserName().toLowerCase() },
					"lastlogintime DESC");

			if (c != null && c.getCount() == 0) {
				ContentValues values = new ContentValues();
				values.put("username", user.getUserName().toLowerCase());
				getContentResolver().insert(userUri, values);
				c.close();
			}
			Log.i("user.getUserName().toLowerCase():",
					user.getUserName().toLowerCase());

			saveRemPassToDb(user);
			spUtil.saveLoginTrueUserName(user.getUserName());
		}
	}

	public void setAllOnClick() {
		tv_regist.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		autoLogin_Text.setOnClickListener(this);
		rem_pass_Text.setOnClickListener(this);
		autoLogin_box
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The two listeners keep the rule that auto-login implies
						// remember-password. Checking auto-login checks remember; unchecking
						// remember unchecks auto-login. Neither change leads back into a loop.
						if (isChecked) {
							// 如果"自动登录"选中，则"记住密码"也自动保存上
							if (!rem_pass_box.isChecked()) {
								rem_pass_box.setChecked(true);
							}
							spUtil.saveAutoLogin(true);
						} else {
							spUtil.saveAutoLogin(false);
						}

					}
				});

		rem_pass_box
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton compoundButton,
							boolean isChecked) {
						if (!isChecked) {
							spUtil.saveAutoLogin(false);
							autoLogin_box.setChecked(false);
						}
					}
				});
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Log.i(LOG, "Dialog onCancel");
				// Once set, pending callbacks stop at their isTaskCancelled checks and never open
				// the main screen.
				isTaskCancelled = true;
			}
		});
		arrow4moreUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) getSystemService(
						LoginActivity.this.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				if (layout4lastUser.isShown()) {
					layout4lastUser.setVisibility(View.GONE);
					arrow4moreUser.setImageResource(R.drawable.arrow_down);
					mask.setVisibility(View.GONE);
				} else {

					Uri uri = HaierProvider.User.CONTENT_URI;
					// All users are read newest first, and up to three names fill the rows. With
					// one user only the top row stays; with two, the middle row is hidden and the
					// second name goes to the bottom row; with three or more, top, middle and
					// bottom get the first three.
					Cursor c = managedQuery(uri, null, null, null,
							"lastlogintime DESC");					
					int count = c.getCount();
					if (count > 0) {
						String inputUserName = login_user.getText()
								.toString();
						if (c.moveToFirst()) {
							if (count == 1) {
								rl1.setVisibility(View.GONE);
								rl2.setVisibility(View.GONE);
							}
							String userName = c.getString(c
									.getColumnIndex("username"));
							tv0.setText(userName);
							handleHook(iv0, userName, inputUserName);
						}

						if (c.moveToNext()) {
							if (count == 2) {
								rl1.setVisibility(View.GONE);
								String userName = c.getString(c
										.getColumnIndex("username"));
								tv2.setText(userName);
								handleHook(iv2, userName, inputUserName);
							} else {
								rl1.setVisibility(View.VISIBLE);
								String userName = c.getString(c
										.getColumnIndex("username"));
								tv1.setText(userName);
								handleHook(iv1, userName, inputUserName);
							}
						}

						if (c.moveToNext()) {
							String userName = c.getString(c
									.getColumnIndex("username"));
							tv2.setText(userName);
							handleHook(iv2, userName, inputUserName);
						}
						c.close();
						layout4lastUser.setVisibility(View.VISIBLE);
						mask.setVisibility(View.VISIBLE);
						arrow4moreUser
								.setImageResource(R.drawable.arrow_up);
					}

				}
			}
		});

		rl0.setOnClickListener(this);
		rl1.setOnClickListener(this);
		rl2.setOnClickListener(this);
	}

	/**
	 * The name is looked up exactly as displayed; rows store lowercase names. The
	 * remember-password box follows whether a password was stored, and unchecking it also turns
	 * auto-login off through its listener.
	 */
	private void onItemClick(int index) {
		TextView tv = null;
		switch (index) {
		case 0:
			tv = tv0;
			break;
		case 1:
			tv = tv1;
			break;
		case 2:
			tv = tv2;
			break;
		}
		Cursor c = getContentResolver().query(HaierProvider.User.CONTENT_URI,
				new String[] { "username", "password" },
				"username=?",
				new String[] { tv.getText().toString().trim() }, null);
		if (c != null && c.moveToFirst()) {
			String userName = c.getString(c.getColumnIndex("username"));
			String password = new String(Base64.decodeBase64(c.getString(c
					.getColumnIndex("password")).getBytes()));
			login_user.setText(userName);
			login_pass.setText(password);
			if (!"".equals(password)) {
				rem_pass_box.setChecked(true);
			} else {
				rem_pass_box.setChecked(false);
			}
			c.close();
		}
		layout4lastUser.setVisibility(View.GONE);
		arrow4moreUser.setImageResource(R.drawable.arrow_down);
		mask.setVisibility(View.GONE);
		login_user.requestFocus();
		login_user.setSelection(login_user.getText().length());
	}
	
	/**
	 * The check mark shows only when the row name equals the typed name exactly, including case. A
	 * typed "Bob" does not match a stored "bob". With either name null, visibility is left
	 * unchanged.
	 */
	private void handleHook(ImageView iv, String userName, String inputUserName ){
		if(userName == null || inputUserName == null){
			return ;
		}
		if(userName.equals(inputUserName)){
			iv.setVisibility(View.VISIBLE);
		}else{
			iv.setVisibility(View.GONE);
		}
	}

	private void getSystemInfo(){
		// Only logs the values; nothing else uses them.
		Log.i("SYSINFO", Arrays.toString(getVersion()));
		Log.i("SYSINFO", Arrays.toString(getCpuInfo()));
	}
	
	/**
	 * 取出ROM版本、方法
	 */
	public String[] getVersion() {
		// The first slot takes the third whitespace-separated token of /proc/version's first line.
		// The rest are the release, model and display build strings. If the file cannot be read,
		// the first slot keeps the text "null".
		String[] version = { "null", "null", "null", "null" };
		String path = "/proc/version";
		try {
			FileReader fr = new FileReader(path);
			BufferedReader reader = new BufferedReader(fr, 8192);
			version[0] = reader.readLine().split("\\s+")[2];
			reader.close();
		} catch (IOException e) {
		}
		version[1] = Build.VERSION.RELEASE;
		version[2] = Build.MODEL;
		version[3] = Build.DISPLAY;
		return version;
	}
	
	/**
	 * 得到cpu信息
	 */
	public String[] getCpuInfo() {
		String path = "/proc/cpuinfo";
		String line = "";
		String[] cpuInfo = { "", "" }; // 1-cpu型号 //2-cpu频率
		String[] fields;
		try {
			FileReader fr = new FileReader(path);
			BufferedReader reader = new BufferedReader(fr, 8192);
			line = reader.readLine();
			fields = line.split("\\s+");
			// Tokens from index 2 onward are joined, each followed by a space. A first line
			// "Processor : ARMv7 rev 2" gives "ARMv7 rev 2 ".
			for (int i = 2; i < fields.length; i++) {
				cpuInfo[0] = cpuInfo[0] + fields[i] + " ";
			}
			line = reader.readLine();
			fields = line.split("\\s+");
			// The second line's third token is appended to the second slot.
			cpuInfo[1] += fields[2];
			reader.close();
		} catch (IOException e) {
		}

		return cpuInfo;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The tracker is created only when none exists, and the start Y is recorded for the
			// distance check on release.
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(event);
			}
			mMotionY = event.getY();
			System.out.println(mMotionY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker != null) {
				mVelocityTracker.addMovement(event);
			}

			break;
		case MotionEvent.ACTION_UP:
			// Without a tracker the velocity stays 1, which is never below SNAP_VELOCITY, so no
			// swipe is recognised.
			int velocityY = 1;
			if (mVelocityTracker != null) {
				mVelocityTracker.addMovement(event);
				mVelocityTracker.computeCurrentVelocity(500);
				velocityY = (int) mVelocityTracker.getYVelocity();
			}

			// 快速上滑进入虚拟空调体验
			if (velocityY < SNAP_VELOCITY
					&& mMotionY - event.getY() > SNAP_MINY) {
				User user = new User();
				String token = SettingHandle.getPhoneId(this);
				// The demo account uses fixed credentials but still carries the real phone id
				// token.
				user.setUser(CONSTANTS_VIRTUAL_NAME);
				user.setPass("123456");
				user.setToken(token);
				loginWay(user, LoginActivity.LOGIN_TYPE_VIRTUAL);
			}

			if (mVelocityTracker != null) {
				// The tracker is recycled after each release, so the next ACTION_DOWN obtains a
				// fresh one.
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;

		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The first Back press, not a key repeat, closes every registered activity and ends the
		// process. System.exit means the return below is not reached in that case.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			Log.i(TAG, "on key down");
			// / 如果是退出系统
			app.finishAllActivity();
			onDestroy();
			System.exit(0);
		}

		return super.onKeyDown(keyCode, event);
	}

	private void getDeviceList(final User user, final String session) {
		Log.i(LOG, "getDeviceList method is called");
		if (!isTaskCancelled) {
			// This callback replaces the login callback as the current one. A success is parsed on
			// a worker thread and posted to doGetDevList; an error shows a toast and then tries
			// the offline check.
			ReqDataTask.RequestInterface req = new ReqDataTask.RequestInterface() {

				@Override
				public void onReqSuccess(final InputStream result) {
					if(isNotNecessary(this)){
						return;
					}
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								ArrayList<Module> groupDevice = XMLParserUtil
										.getModuleInfo(result,
												LoginActivity.this);
								Log.i(LOG, "groupDevice: " + groupDevice);
								final ArrayList<Module> finalGroupDevice = groupDevice;
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										doGetDevList(user, finalGroupDevice);										
									}
								});

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();

				}

				@Override
				public void onReqError(AppException e) {
					// The toast appears even for a stale callback, because it comes before the
					// staleness check.
					e.makeToast(LoginActivity.this);
					if(isNotNecessary(this)){
						return;
					}

					loginLocal(user,"doGetDevList error");	
				}
			};
			clearAndPutThreadStatus(req);
			RequestSender.getDeviceList(LoginActivity.this, session,
					Constants.CURRENT_APP_4_DEV_TYPE,req);
		}
	}

	private void doGetDevList(User user,ArrayList<Module> groupDevice) {
		// 如果有网络
		app.isNetLogin = true;

		if (!isTaskCancelled) {
			// With no modules the main screen opens without setting the shared list or starting
			// the socket service.
			if (groupDevice == null || groupDevice.size() <= 0) {
				dismissProgress();
				Intent mainActivity = new Intent(LoginActivity.this,
						MainTabHostActivity.class);
				startActivity(mainActivity);
			} else {

				app.setGloableList(groupDevice);

				app.startRemoteSocketService("LoginActivity");
				stopService(new Intent(LoginActivity.this, MessageService.class)); // 防止两个消息接收服务

				// Cached under the user name; loginLocal restores this list for an offline login.
				spUtil.saveSerializable(user.getUserName(), groupDevice);

				// 跳转到空调模式页面
				Intent loginIntent = new Intent(LoginActivity.this,
						MainTabHostActivity.class);
				startActivity(loginIntent);
				dismissProgress();
				if (app.isVirtual) {
					overridePendingTransition(R.anim.push_up_in,
							R.anim.push_up_out);
				}
			}
			// Runs on both branches, so after each login the weather lookup counts as not yet
			// done.
			SharedPreferencesUtil.getInstance(LoginActivity.this)
					.saveWeatherLookupedInfo(false); // 是否已完成一次查询aqi
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(LOG, "LoginActivity onDestroy");
	}

	private void showProgress() {
		// Acts only when the dialog is hidden, so a second call neither reopens it nor clears
		// isTaskCancelled.
		if (mDialog != null && !mDialog.isShowing()) {
			Log.i(TAG, "showProgress");
			mDialog.show();
			mDialog.setMessage(getString(R.string.msg_login_server));
			isTaskCancelled = false;
		}
	}

	private void dismissProgress() {
		if (mDialog != null && mDialog.isShowing()) {
			Log.i(TAG, "dismissProgress");
			// Dismissing also marks the task cancelled. Any later step needs showProgress again
			// before it will run.
			isTaskCancelled = true;
			mDialog.dismiss();
		}
	}

	private void virtualLogin(User user, String session) {
		Log.i(TAG, "Login virtual with user" + user);

		// Installs a blank loginInfo holding only the session and user name, and sets isNetLogin
		// false.
		inflateVirtualLoginInfo(user, session);

		ArrayList<Module> modules = new ArrayList<Module>();
		Module module = new Module();
		module.mac = getString(R.string.virtual_mac);
		module.tname = "00000005";
		module.name = app.getString(R.string.virtual_air_name);
		module.province = "10101";
		module.city = "101010100";
		module.setOnline(true);
		// The demo module is marked online with a local connection, so no server is needed.
		module.clientConnectedStatus = Module.ClientConnectedStatus.LOCAL;

		// 组织假数据 4台开机的空调
		for (int i = 1; i < VIRTUAL_SUB_SUM; i++) {
			DevStInfo dev = new DevStInfo();
			dev.setHasReportedStatus();
			dev.typeID = "00000000000000008080000000041410";
			dev.nickName = String.valueOf(i);
			dev.isOn = true;
			dev.mac = module.mac;
			dev.subId = dev.nickName;
			dev.mode = 2;
			dev.lastMode = 2;
			dev.wind = 1;
			dev.temperature = "24";
			module.addDev(dev);
		}
		// countGroup runs after all devices are added so its totals include them.
		module.countGroup();
		modules.add(module);
		// The shared list is replaced even when the task was cancelled; only the navigation
		// depends on the flag.
		app.setGloableList(modules);

		if (!isTaskCancelled) {
			dismissProgress();
			// 跳转到空调模式页面
			Intent loginIntent = new Intent(LoginActivity.this,
					MainTabHostActivity.class);
			startActivity(loginIntent);
			overridePendingTransition(R.anim.push_up_in,
					R.anim.push_up_out);
		}
	}

	private void inflateVirtualLoginInfo(User user, String session) {
		app.isNetLogin = false;
		app.loginInfo = new LoginResult();

		app.loginInfo.setError("");
		app.loginInfo.setError_info("");
		app.loginInfo.setSession(session);
		app.loginInfo.setNum("");
		app.loginInfo.setProvince("");
		app.loginInfo.setCity("");
		app.loginInfo.setServer("");
		app.loginInfo.setIp("");
		app.loginInfo.setPort("");
		app.loginInfo.setUrl("");
		app.loginInfo.setName(user.getUserName());
		app.loginInfo.setFamilyId("");

		app.user = user;

	}

	/**
	 * Offline fallback. The trimmed text in the password field is compared with the stored
	 * password. If the name matches the last user ignoring case, the password comes from
	 * preferences; otherwise the decoded provider row is used. For example, last user "Bob" and
	 * input name "bob" use the preferences password.
	 */
	private void loginLocal(final User user,String msg) {
		if(!isTaskCancelled){
			Log.i(TAG, "Login local with user" + user+ "msg: "+msg);
			if(app.isVirtual){
				virtualLogin(user,"");
			}else{
			
				dismissProgress();
				ArrayList<Module> groups = (ArrayList<Module>) spUtil
						.restoreSerializable(user.getUserName());
				// The cached module list may be null or empty, and then the shared list is left as
				// it is.
				dismissProgress();
				
				ArrayList<Module> finalGroups = groups;
				String inputPass = login_pass.getText().toString().trim();
				boolean hasUser = false;
				String password = "";
				
				String lastUserName = spUtil.getLastUserName();
				if (!StringUtils.isEmpty(lastUserName) && lastUserName.equalsIgnoreCase(user.getUserName())) {
					password = spUtil.getLastPassWord();
					hasUser = true;
				} else {				
						Cursor c = getContentResolver().query(HaierProvider.User.CONTENT_URI,
								new String[] { "password" },"lower(username)=?",
								new String[] { user.getUserName().toLowerCase() }, null);
						
						if (c != null) {
							if(c.moveToFirst()){
								password = new String(Base64.decodeBase64(c.getString(c.getColumnIndex("password")).getBytes()));
							}
							hasUser = (c.getCount() != 0);
							c.close();
						}											
				}
								
				if (!StringUtils.isEmpty(inputPass)
						&& inputPass.equals(password)) {
					
					spUtil.saveLastUserName(user.getUserName());
					spUtil.saveLastPassWord(password);
					app.isNetLogin = false;
					// Marks the session as offline and not yet synced, with a blank loginInfo
					// carrying only the user name.
					app.hasSynced = false;
	
					app.loginInfo = new LoginResult();
					app.loginInfo.setError("");
					app.loginInfo.setError_info("");
					app.loginInfo.setSession("");
					app.loginInfo.setNum("");
					app.loginInfo.setProvince("");
					app.loginInfo.setCity("");
					app.loginInfo.setServer("");
					app.loginInfo.setIp("");
					app.loginInfo.setPort("");
					app.loginInfo.setUrl("");
					app.loginInfo.setName(user.getUserName());
					app.loginInfo.setFamilyId("");
	
					app.user = user;
					saveUserInfo(user);
					
					if (!(finalGroups == null || finalGroups.isEmpty())) {
						app.setGloableList(finalGroups);
					}
					// 重置状态
					app.resetAirStatus(true);
	
					Intent loginIntent = new Intent(LoginActivity.this,
							MainTabHostActivity.class);
					startActivity(loginIntent);
				}else if(StringUtils.isEmpty(password) && !hasUser && isRegisterBack){
					netWorkNotAvailable();
					isRegisterBack = false;
				} else {
					alert = new AlertDialog.Builder(LoginActivity.this);
					alert.setTitle(R.string.prompt);
					alert.setMessage(getString(R.string.prompt_login_fail));
					alert.setNegativeButton(R.string.confirm, null);
					try {
						alert.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}		
	}
	
	private void netWorkNotAvailable() {
		// Reuses the shared builder and sets both buttons so earlier handlers are replaced. On SDK
		// versions above 10 the main settings screen opens; otherwise the wireless settings screen
		// opens.
		alert.setTitle(R.string.prompt_no_network);
		alert.setMessage(getString(R.string.prompt_msg_no_network));
		alert.setNegativeButton(R.string.cancel, null);
		alert.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						if (Build.VERSION.SDK_INT > 10) {
							intent.setClassName("com.android.settings",
									"com.android.settings.Settings");
						} else {
							intent.setClassName("com.android.settings",
									"com.android.settings.WirelessSettings");
						}
						startActivity(intent);
					}

				});
		try {
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	// 快速连续点击三次logo后可设置服务器地址
	private void getBusURL() {
		// Drops the oldest stamp and appends the current one. Taps at 1000, 1200 and 1400 ms leave
		// 1000 in the first slot, and 1000 ≥ 1400 − 500, so the dialog opens.
		System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
		mHits[mHits.length - 1] = SystemClock.uptimeMillis();
		if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
			View view = View.inflate(this, R.layout.dialog_get_url, null);
			final EditText et_ip = (EditText) view.findViewById(R.id.editText1);
			final EditText et_port = (EditText) view.findViewById(R.id.editText2);
			new AlertDialog.Builder(this).setView(view)
					.setNegativeButton("Cancel", null)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String ip = et_ip.getText().toString();
							String port = et_port.getText().toString();
							if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(port)) {
								String url = "http://" + ip + ":" + port;
								Toast.makeText(LoginActivity.this, url, Toast.LENGTH_SHORT).show();
								spUtil.setUrl(url);
							} else {
								Toast.makeText(LoginActivity.this, "ip 或者 port不能为空", Toast.LENGTH_SHORT).show();
							}
						}
					}).show();
		}
		
	}

}
