/*
 * Binds a newly configured air conditioner once the user has named it and picked a city:
 * connectionAir sends a comma-separated settings string to the device through the native SDK on a
 * worker thread and arms a 60-second timeout. When the phone's network comes back,
 * afterSetAirOperation builds a Dev4Bind and posts it to the handler, which logs in first if there
 * is no session, appends the record to a per-user queue in shared preferences and uploads the
 * queue one entry at a time. When the queue is empty the device list is fetched; a non-empty list
 * is stored and the activity finishes with RESULT_OK. The flags setAirSuccess, setAirFail,
 * onlyAfterSet and boundInfoUploaded are shared by the UI thread and the worker thread, gate each
 * step and choose the progress bar stage.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.Constants;
import com.galdarix.internet.smartairV1.app.api.LoginReqDataTask;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.City;
import com.galdarix.internet.smartairV1.app.bean.Dev4Bind;
import com.galdarix.internet.smartairV1.app.bean.User;
import com.galdarix.internet.smartairV1.app.service.MessageService;
import com.galdarix.internet.smartairV1.app.utils.NetworkConnectChangedReceiver;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.StringUtils;
import com.galdarix.internet.smartairV1.app.utils.WifiAdmin;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.galdarix.internet.smartairV1.app.widget.SaundProgressBar;
import com.galdarix.internet.smartairV1.jni.uwtSdk;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * 注释：绑定空调
 */
public class BoundAirActivity extends BaseActivity implements View.OnClickListener {

    private EditText mAirNameEt;// 用户设置空调命名输入框
    private Button mConfirm;// 绑定空调-确认
    private Button mBack;// 绑定空调-回退
    private ImageButton mSelectCity;// 选择地址
    private TextView mCityAddress;// 绑定空调显示地址
    private SaundProgressBar progress;// 上传空调配置信息进度条
    private RelativeLayout mWaitingPage;// 空调信息配置进度/结果界面
    private NetChangeReceiver mNetReceiver;// 网络变化广播接收
    private SharedPreferencesUtil spUtil;
    private WifiAdmin mWifiAdmin;
    /**
     * Set to true the first time afterSetAirOperation proceeds after a successful device setup, so
     * later network broadcasts cannot queue and upload the same binding again; no shown code
     * resets it.
     */
    private boolean onlyAfterSet = false;// 该操作应该执行一次
    /**
     * Becomes true only when sendBoundDevice finds the queue empty; dismissProgress then shows
     * stage 3, and the device-list retry dialog refetches only while it is true.
     */
    private boolean boundInfoUploaded = false;
    /**
     * Only the value "onStop" is ever tested, in showTimeoutDialog, to put off showing a dialog
     * while the activity is not visible.
     */
    private String STATE = "onCreate";
    /**
     * Records that a timeout dialog was put off while the activity was stopped, so onStart can
     * show it.
     */
    private boolean isShowTimeoutDialog = false;
    private View mask;

    private static final int MSG_WHAT_SET_AIR_OK = 0;
    private static final int MSG_WHAT_SET_AIR_TIMEOUT = 1;
    // 上传绑定信息
    private static final int MSG_WHAT_UPLOAD_BOUND_INFO = 3;
    private static final int MSG_WHAT_NET_CHANGE = 4;

    /**
     * Passed as the request code, but onActivityResult compares it with the result code, so the
     * city picker must finish with result code 5 for its choice to be used.
     */
    private static final int SELECTCITYACTIVITY_RESULTCODE = 5;

    /**
     * Created during construction on the main thread, so messages posted from the worker thread
     * and from the login parsing thread are handled on the UI thread, where views may be touched.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_SET_AIR_OK:
                    // The progress stages are 0 for nothing done, 1 when the device accepted its
                    // settings, 2 when the network is back and upload has started, and 3 when
                    // every queued binding is uploaded (see dismissProgress).
                    progress.setProgress(1);
                    break;
                case MSG_WHAT_SET_AIR_TIMEOUT:
                    Log.e(TAG, "bound process time out");
                    showTimeoutDialog();
                    break;
                case MSG_WHAT_UPLOAD_BOUND_INFO:
                    // With no session, doLogin runs first and posts this same message again, so
                    // the session check is repeated after login.
                    String session = app.loginInfo.getSession();
                    if (StringUtils.isEmpty(session)) {
                        Dev4Bind dev4Bind = (Dev4Bind) msg.obj;
                        doLogin(dev4Bind);
                    } else {
                        Dev4Bind dev4Bind = (Dev4Bind) msg.obj;
                        prepareSendBoundDevice(session, dev4Bind);
                    }
                    break;
                case MSG_WHAT_NET_CHANGE:
                    afterSetAirOperation();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 60 × 1000 = 60000 ms allowed from connectionAir until the device setup must have finished.
     */
    private static final long SET_INFO_TIME_OUT_INTERNAL = 60 * 1000;
    /**
     * Set in onDestroy and read by setDevInfo on the worker thread, so a worker that starts after
     * destruction sends nothing to the device.
     */
    private transient boolean hasDestory = false;
    /**
     * Written on the worker thread in setDevInfo and read on the UI thread by
     * afterSetAirOperation, dismissProgress and the dialogs.
     */
    private boolean setAirSuccess = false;
    /**
     * Set when the timeout dialog is shown and cleared when the user retries; while it is true
     * setDevInfo returns without contacting the device.
     */
    private boolean setAirFail;
    private NetworkConnectChangedReceiver wifiStatusReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        STATE = "onStart";
        // Shows a timeout dialog that fired while the activity was stopped.
        if (isShowTimeoutDialog) {
            showTimeoutDialog();
        }
    }

    private void showTimeoutDialog() {
        // When stopped, only the flag is set and the method returns; onStart calls it again once
        // the activity is visible.
        if (STATE != null && STATE.equals("onStop")) {
            isShowTimeoutDialog = true;
            return;
        }
        // The hint depends on how far things got: if the device never accepted its settings, the
        // device-timeout hint is shown; otherwise the general connect-to-internet hint, since the
        // device step finished but the later steps did not.
        int hintId = R.string.prompt_message_connect_internet_normal;
        // Marking failure makes any setDevInfo call that has not yet started return without
        // sending.
        setAirFail = true;
        if (!setAirSuccess) {
            hintId = R.string.prompt_message_connect_haieruac_timeout;
        }

        isShowTimeoutDialog = false;
        showMessage(R.string.prompt_connect_time_out, hintId, R.string.retry,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before connectionAir so the new worker's setDevInfo is not
                        // blocked; if setAirSuccess is already true, that call returns at once and
                        // only the Wi-Fi switch and the fresh 60-second timeout take effect.
                        setAirFail = false;
                        dismissProgress();
                        connectionAir();
                    }
                }, R.string.try_later, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // CLEAR_TOP brings back an existing LoginActivity in the task and finishes
                        // every activity above it, this one included.
                        Intent intent = new Intent(BoundAirActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Reached in three ways: straight from NetChangeReceiver, 5 s after a debounced
     * MSG_WHAT_NET_CHANGE, or from the local last-Wi-Fi-connected broadcast. It does nothing until
     * the device setup has succeeded, and it proceeds only once.
     */
    private void afterSetAirOperation() {
        Log.i(TAG, "afterSetAirOperation method is called a");
        if (setAirSuccess && !onlyAfterSet) {
            Log.i(TAG, "afterSetAirOperation method is called b");

            onlyAfterSet = true;
            progress.setProgress(2);
            // The device step is done, so the pending timeout is cancelled; failures from here on
            // are shown by the upload and device-list dialogs.
            handler.removeMessages(MSG_WHAT_SET_AIR_TIMEOUT);

            //上传绑定信息
            Dev4Bind dev4Bind = new Dev4Bind();
            // Province and city ids come from the city field, filled from app.city in processLogic
            // or from the picker result, and are turned into strings by concatenation.
            dev4Bind.city = city.cityId + "";
            dev4Bind.province = city.provinceId + "";
            dev4Bind.name = app.dev4BindInfo.name;
            dev4Bind.type = Constants.CURRENT_APP_4_DEV_TYPE;
            dev4Bind.mac = app.dev4BindInfo.mac;
            dev4Bind.mname = app.dev4BindInfo.mname;
            Message msg = handler.obtainMessage();
            msg.obj = dev4Bind;
            msg.what = MSG_WHAT_UPLOAD_BOUND_INFO;
            // Sent 1 s later through the handler, which checks the session and then logs in or
            // uploads.
            handler.sendMessageDelayed(msg, 1000);
        }
    }

    private static final String TAG = "BoundAirActivity";

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the activity as stopped so a timeout that fires now is shown on the next onStart.
        STATE = "onStop";
    }

    @Override
    protected void processLogic() {
        // Registers three receivers: two system ones for connectivity and Wi-Fi changes and one
        // local one; onDestroy unregisters all three.
        spUtil = SharedPreferencesUtil.getInstance(BoundAirActivity.this);
        city = app.city;
        mConfirm.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mSelectCity.setOnClickListener(this);

        mNetReceiver = new NetChangeReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mFilter.setPriority(1000);
        registerReceiver(mNetReceiver, mFilter);

        // NetworkConnectChangedReceiver listens for connectivity, Wi-Fi state and network state
        // changes; it is unregistered in onDestroy.
        wifiStatusReceiver = new NetworkConnectChangedReceiver();
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        connectivityFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiStatusReceiver, connectivityFilter);

        IntentFilter lastWifiFilter = new IntentFilter();
        lastWifiFilter.addAction(Constants.BROADCAST_ACTION_LAST_WIFI_CONNECTED);
        // Registered with LocalBroadcastManager, so only senders inside this process reach it;
        // each such broadcast tries the post-setup step.
        lastWifiConnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Constants.BROADCAST_ACTION_LAST_WIFI_CONNECTED.equals(intent.getAction())) {
                    Log.i(TAG, "BROADCAST_ACTION_LAST_WIFI_CONNECTED");
                    afterSetAirOperation();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(lastWifiConnectReceiver, lastWifiFilter);
    }

    private BroadcastReceiver lastWifiConnectReceiver;

    @Override
    protected void findViewById() {

        mConfirm = (Button) findViewById(R.id.title_child_right);
        mBack = (Button) findViewById(R.id.title_child_left);
        mAirNameEt = (EditText) findViewById(R.id.bound_air_name);
        // Limits the name length: when StringUtils.getWordCount of the text held in temp is over
        // 10, the range from one before the selection start to the selection end is deleted and
        // the cursor is put back. For example, with no selection and the cursor at 5, delete(4, 5)
        // removes the character just typed.
        mAirNameEt.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;
            private int editStart;
            private int editEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                editStart = mAirNameEt.getSelectionStart();
                editEnd = mAirNameEt.getSelectionEnd();
                int wordCount =StringUtils.getWordCount(temp.toString());
                if (wordCount > 10) {
                    s.delete(editStart - 1, editEnd);
                    int tempSelection = editStart;
                    mAirNameEt.setText(s);
                    mAirNameEt.setSelection(tempSelection);
                    mAirNameEt.setTextKeepState(s);
                }
            }
        });
        mSelectCity = (ImageButton) findViewById(R.id.bound_airbound_selectcity);
        mCityAddress = (TextView) findViewById(R.id.bound_cityaddress);
        // Without a preselected city the placeholder text is shown; onClick treats that exact text
        // as meaning no city has been chosen.
        if (app.city != null && app.city.cityName != null) {
            mCityAddress.setText(app.city.cityName);
        } else {
            mCityAddress.setText(getString(R.string.hint_please_select));
        }
        mWaitingPage = (RelativeLayout) findViewById(R.id.layout_upload_waiting);
        progress = (SaundProgressBar) findViewById(R.id.miniprogressbar);
        mask = findViewById(R.id.mask);
        // Returning true consumes every touch that reaches the mask, so views beneath it get no
        // touch events.
        mask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Puts the cursor after any name already in the field; trim() never returns null, so the
        // check always passes.
        String airName = mAirNameEt.getText().toString().trim();
        if (airName != null) {
            mAirNameEt.setSelection(airName.length());
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.layout_bound_airbound);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes BACK by returning true and returns false for every other key without calling
        // super, so the hardware back key never leaves; only the title bar's left button calls
        // finish().
        return keyCode == KeyEvent.KEYCODE_BACK ? true : false;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.title_child_left:
                finish();
                break;
            case R.id.title_child_right:
                // The checks run in order (empty name, characters not valid in XML, no city
                // chosen), and each failure shows a prompt and returns before any device setup
                // starts.
                String airName = mAirNameEt.getText().toString().trim();
                
                if (StringUtils.isEmpty(airName)) {
                    showMessage(getString(R.string.prompt), R.string.warn_air_name_empty);
                    return;
                }

                if (!StringUtils.isValidXmlContent(airName)) {
                    showMessage(getString(R.string.prompt), R.string.warn_air_name_contains_Illegal_character);
                    return;
                }

                if (getString(R.string.hint_please_select).equals(mCityAddress.getText().toString())) {
                    showMessage(getString(R.string.prompt), R.string.warn_air_city_empty);
                    return;
                }
                // The name is stored in the shared app.dev4BindInfo, which both connectionAir and
                // afterSetAirOperation read.
                app.dev4BindInfo.name = airName;
                connectionAir();
                break;
            case R.id.bound_airbound_selectcity:
                intent = new Intent(BoundAirActivity.this, SelectCityActivity.class);
                startActivityForResult(intent, SELECTCITYACTIVITY_RESULTCODE);
                break;
            default:
                break;
        }
    }

    private City city;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is ignored; only result code 5 is accepted, and the chosen City comes
        // from the "city" extra.
        if (resultCode == SELECTCITYACTIVITY_RESULTCODE) {
            city = (City) data.getSerializableExtra("city");
            mCityAddress.setText(city.cityName);
            // The ids are also copied into app.dev4BindInfo as strings, while afterSetAirOperation
            // builds the upload from the city field set above.
            app.dev4BindInfo.city = String.valueOf(city.cityId);
            app.dev4BindInfo.province = String.valueOf(city.provinceId);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "BoundAirActivityonDestory");
        super.onDestroy();
        // Pending timeout and debounced network messages are removed so they do not open dialogs
        // or run the upload step after the activity is gone.
        handler.removeMessages(MSG_WHAT_SET_AIR_TIMEOUT);
        handler.removeMessages(MSG_WHAT_NET_CHANGE);
        unregisterReceiver(mNetReceiver);
        unregisterReceiver(wifiStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lastWifiConnectReceiver);

        mNetReceiver = null;
        wifiStatusReceiver = null;
        hasDestory = true;
    }

    /**
     * 类说明：监听网络变化
     */
    class NetChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "app.getNetworkType(): " + app.getNetworkType());
            // Acts only when the app reports a connection and getNetworkType() returns more than
            // 1.
            if (app.isNetworkConnected() && app.getNetworkType() > 1) {
                // With a last configured SSID, each broadcast removes and reposts
                // MSG_WHAT_NET_CHANGE, so afterSetAirOperation runs 5 s after the last of a burst
                // of network events; without one it runs at once.
                if (!StringUtils.isEmpty(app.lastConfiguredWifiSsid)) {
                    handler.removeMessages(MSG_WHAT_NET_CHANGE);
                    handler.sendEmptyMessageDelayed(MSG_WHAT_NET_CHANGE, 5 * 1000);
                } else {
                    afterSetAirOperation();
                }
            }

        }
    }

    /**
     * 建立连接
     */
    private void connectionAir() {

        // Removing before posting keeps a single pending timeout, so a retry restarts the full
        // 60-second window.
        handler.removeMessages(MSG_WHAT_SET_AIR_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_WHAT_SET_AIR_TIMEOUT, SET_INFO_TIME_OUT_INTERNAL);// 连接时长

        showProgress();
        // Builds thirteen comma-separated fields: model name, DHCP flag 1, IP, mask, gateway and
        // DNS as 0, nickname, empty room, empty password, Wi-Fi SSID, Wi-Fi password, server
        // address from the login info, and the fixed port, which is the only field with no
        // trailing comma.
        final StringBuffer sb = new StringBuffer();
        String typeId = app.dev4BindInfo.mname + ",";
        String useDhcp = "1,";
        String ip = "0,";
        String mask = "0,";
        String gw = "0,";
        String dns = "0,";
        String nickName =app.dev4BindInfo.name + ",";
        String roomName = ",";
        String password = ",";
        String ap_sid = app.wifiName + ",";// WiFi名称
        String dap_passns = app.wifiPassword + ",";
        String server_domain = app.loginInfo.getIp() + ",";
        String server_port = "56805";
        sb.append(typeId);
        sb.append(useDhcp);
        sb.append(ip);
        sb.append(mask);
        sb.append(gw);
        sb.append(dns);
        sb.append(nickName);
        sb.append(roomName);
        sb.append(password);
        sb.append(ap_sid);
        sb.append(dap_passns);
        sb.append(server_domain);
        sb.append(server_port);
        // The native call and the Wi-Fi switch run off the UI thread. After the settings are sent,
        // whatever the result, the phone either reconnects to the last configured SSID or
        // disconnects, and the network broadcasts that follow drive afterSetAirOperation.
        new Thread() {
            @Override
            public void run() {
                mWifiAdmin = new WifiAdmin(BoundAirActivity.this);
                setDevInfo(sb.toString());
                if (!StringUtils.isEmpty(app.lastConfiguredWifiSsid))
                    mWifiAdmin.connetionConfiguration(app.lastConfiguredWifiSsid);
                else
                    mWifiAdmin.disconnect(false);
            }
        }.start();
    }

    /**
     * Runs on the worker thread. It returns at once if the activity is destroyed, setup already
     * succeeded or the timeout was already shown. Only the exact reply "ERROR_OK" counts as
     * success; anything else is just logged, and the pending timeout later opens the dialog.
     */
    private void setDevInfo(String s) {
        Log.i(TAG, "setDevInfo method is called");
        if (hasDestory || setAirSuccess || setAirFail) {
            return;
        }
        String set_devInfo = uwtSdk.getInstance().set_devInfo(s);
        Log.i(TAG, "set_devInfo result:" + set_devInfo);
        if ("ERROR_OK".equals(set_devInfo)) {
            Log.i(TAG, "app.lastConfiguredWifiSsid:" + app.lastConfiguredWifiSsid);
            Log.i(TAG, "Config-Success!");
            setAirSuccess = true;
            // The flag is set before the message is posted, so by the time the network returns,
            // afterSetAirOperation can already see the success.
            handler.sendEmptyMessage(MSG_WHAT_SET_AIR_OK);
        } else {
            Log.e(TAG, "setDevInfo fail!");

        }
    }

    /**
     * Empties the user's queue of saved bindings one request at a time: it uploads entry 0, and on
     * "ERROR_OK" removes it, saves the shorter list and calls itself again. With two queued
     * entries that makes two uploads and then getDeviceList with the current session; a failed
     * upload leaves its entry queued for the retry.
     */
    private void sendBoundDevice(final String session) {

        final ArrayList<Dev4Bind> devbinds = spUtil.restoreSerializable4DevBind(app.user.getUserName());
        Log.i(TAG, "devbinds: " + devbinds);
        if (devbinds == null || devbinds.isEmpty()) {
            progress.setProgress(3);
            boundInfoUploaded = true;
            Log.i(TAG, "bound info has uploaded");
            getDeviceList(app.user, app.loginInfo.getSession());
            return;
        }
        final Dev4Bind dev4Bind = devbinds.get(0);
        // A null first entry stops the upload with no request and no dialog.
        if (dev4Bind == null) {
            return;
        }

        RequestSender.sendBoundDevice(BoundAirActivity.this, session, dev4Bind, new ReqDataTask.RequestInterface() {

            @Override
            public void onReqSuccess(InputStream in) {
                try {
                    ArrayList<String> result = XMLParserUtil.parseBoundAirInfo(in);
                    // The first parsed value is the status; any value other than "ERROR_OK" goes
                    // to the retry dialog.
                    if ("ERROR_OK".equals(result.get(0))) {

                        devbinds.remove(dev4Bind);
                        spUtil.saveSerializable4DevBind(app.user.getUserName(), devbinds);
                        sendBoundDevice(session);
                    } else {
                        handleUploadFail(session, "绑定-协议错误 result.get(0):" + result.get(0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissProgress();
                    handleUploadFail(session, "绑定-网络IO异常");
                }
            }

            @Override
            public void onReqError(AppException e) {
                handleUploadFail(session, "绑定-异常" + e.getMessage());
            }
        });
    }

    /**
     * Retry refetches the device list only when every binding is uploaded; otherwise it shows the
     * waiting page and only logs.
     */
    private void handleGetDevListFail(final String session) {
        dismissProgress();
        showMessage(R.string.prompt, R.string.warn_get_dev_list_msg_fail,
                R.string.retry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress();
                        if (boundInfoUploaded) {
                            getDeviceList(app.user, session);
                        } else {
                            Log.e(TAG, "boundInfo has not uploaded");
                        }
                    }
                }, R.string.try_later, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(BoundAirActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Picks the most advanced stage reached, checked from highest to lowest, then hides the
     * waiting page; for example, a setup success followed by an upload failure shows stage 1.
     */
    private void dismissProgress() {
        if (boundInfoUploaded) {
            progress.setProgress(3);
        } else if (setAirSuccess) {
            progress.setProgress(1);
        } else {
            progress.setProgress(0);
        }
        mWaitingPage.setVisibility(View.GONE);
    }

    private void showProgress() {
        mWaitingPage.setVisibility(View.VISIBLE);
    }

    /**
     * On retry, a configured device uploads the queue again with the session given here; otherwise
     * a timeout message is posted so the timeout dialog opens. After a login failure that session
     * is an empty string.
     */
    private void handleUploadFail(final String session, String msg) {
        Log.e(TAG, "Net Operation Error with msg" + msg);
        dismissProgress();
        showMessage(R.string.prompt, R.string.warn_upload_msg_fail, R.string.retry,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress();
                        if (setAirSuccess) {
                            sendBoundDevice(session);
                        } else {
                            Log.i(TAG, "air set time out");
                            handler.sendEmptyMessage(MSG_WHAT_SET_AIR_TIMEOUT);
                        }
                    }
                }, R.string.try_later, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(BoundAirActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
    }

    /**
     * The login timeout is 2 × 60 × 1000 = 120000 ms. The reply is parsed on a new thread. It then
     * reposts MSG_WHAT_UPLOAD_BOUND_INFO, which checks the session again. If the session is still
     * empty, login runs again.
     */
    private void doLogin(final Dev4Bind dev4Bind) {
        int timeOut = 60 * 2 * 1000;
        RequestSender.sendLogin(BoundAirActivity.this, app.user, timeOut, new LoginReqDataTask.LoginRequestInterface() {

            @Override
            public void onReqSuccess(final InputStream result) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The reply is parsed on this new thread; the handler message brings
                            // the flow back to the UI thread, and the failure path uses
                            // runOnUiThread because handleUploadFail touches views.
                            app.loginInfo = XMLParserUtil.getLoginResult(result);
                            app.isNetLogin = true;
                            Message msg = handler.obtainMessage();
                            msg.obj = dev4Bind;
                            msg.what = MSG_WHAT_UPLOAD_BOUND_INFO;
                            handler.sendMessageDelayed(msg, 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleUploadFail("", "login fail");
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void onReqError(AppException e) {
                e.printStackTrace();
                handleUploadFail("", "login fail");
            }
        });
    }

    /**
     * The binding is saved to the queue before the upload, so it survives a failed request and is
     * retried, and bindings queued earlier are sent first because new records go at the end and
     * uploads take entry 0.
     */
    private void prepareSendBoundDevice(String session, Dev4Bind dev4Bind) {
        Log.i(TAG, "prepareSendBoundDevice method is called");
        Log.i(TAG, "Dev4Bind : " + dev4Bind);
        saveUserGroupInfo(dev4Bind);
        sendBoundDevice(session);
    }

    /**
     * A missing saved list starts a new one; nothing checks for duplicates, so each call adds one
     * more entry.
     */
    private void saveUserGroupInfo(Dev4Bind dev4Bind) {
        ArrayList<Dev4Bind> devBinds = spUtil.restoreSerializable4DevBind(app.user.getUserName());
        if (devBinds == null) {
            devBinds = new ArrayList<Dev4Bind>();
        }
        devBinds.add(dev4Bind);
        spUtil.saveSerializable4DevBind(app.user.getUserName(), devBinds);
    }

    /**
     * Success means a non-empty module list: it is stored in the app and in preferences, the
     * socket service is started and MessageService stopped, the local check timer starts, the bind
     * queue is cleared, a finish broadcast is sent locally, and the activity finishes with
     * RESULT_OK. An empty list, a parse error or a request error opens the retry dialog.
     */
    private void getDeviceList(final User user, final String session) {
        RequestSender.getDeviceList(BoundAirActivity.this, session, Constants.CURRENT_APP_4_DEV_TYPE, new ReqDataTask.RequestInterface() {

            @Override
            public void onReqSuccess(InputStream result) {
                try {
                    // The waiting page is hidden before parsing, so it is gone whichever branch
                    // follows.
                    dismissProgress();
                    ArrayList<com.galdarix.internet.smartairV1.app.bean.Module> modules = XMLParserUtil.getModuleInfo(result, BoundAirActivity.this);
                    if (modules != null && modules.size() > 0) {
                        Log.i(TAG, "get dev list success");
                        Log.i(TAG, "Dev4Bind list is:" + modules);

                        app.isNetLogin = true;
                        app.setGloableList(modules);// 保存数据
                        app.startRemoteSocketService("BoundAirActivity");
                        stopService(new Intent(BoundAirActivity.this, MessageService.class));
                        spUtil.saveSerializable(user.getUserName(), modules);
                        // Saving null clears this user's bind queue; sendBoundDevice and
                        // saveUserGroupInfo both handle a null list when they read it back.
                        spUtil.saveSerializable4DevBind(user.getUserName(), null);
                        Intent intent = new Intent(BoundAirActivity.this, MainTabHostActivity.class);
                        Log.i(TAG, "start local cheeck timer");
                        intent.setAction(Constants.ACTION_FRESH_AIR);
                        app.startLocalCheckTimer();
                        app.boundSuccess = true;
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                                new Intent(Constants.BROADCAST_ACTION_ACTIVITY_FINISH));
                        BoundAirActivity.this.setResult(RESULT_OK);
                        finish();
                    } else {
                        Log.e(TAG, "Dev4Bind list is empty!!");
                        handleGetDevListFail(session);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Get dev list Fail with exception: " + e.getMessage());
                    handleGetDevListFail(session);
                }
            }

            @Override
            public void onReqError(AppException e) {
                handleGetDevListFail(session);
                Log.e(TAG, "Get dev list Fail with exception: " + e.getMessage());
            }
        });
    }
}
