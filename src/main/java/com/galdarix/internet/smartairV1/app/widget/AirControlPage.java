/*
 * Displays and controls one air-conditioner sub-device as a page: its mode, its wind speed, and
 * its target temperature, which is drawn as two digit images with a seek bar for changing it.
 * Comma-separated status reports arrive through handleStatusMsg or initDev. These reorder the
 * fields, update cloud and sleep membership in the application object and shared preferences, then
 * pass the fields to CommandMapping, which calls back into the inner CommandExecutor to write
 * values onto the DevStInfo and redraw this page. Taps go through onClick, which opens the mode or
 * wind pickers, toggles the seek bar, and forwards chosen values to the owning AirControlPageGroup
 * instead of changing the display itself. One Handler runs the delayed tasks for all of these:
 * clearing the mode hint, hiding the seek bar and retrying the cloud dialog.
 */
package com.galdarix.internet.smartairV1.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.Constants;
import com.galdarix.internet.smartairV1.app.bean.AirPageBean;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Group;
import com.galdarix.internet.smartairV1.app.bean.WeatherInfo;
import com.galdarix.internet.smartairV1.app.ui.MainPopupActivity;
import com.galdarix.internet.smartairV1.app.ui.ModuleManagerActivity;
import com.galdarix.internet.smartairV1.app.ui.SelectCityActivity;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.StringUtils;
import com.galdarix.internet.smartairV1.jni.ComandInterface;
import com.galdarix.internet.smartairV1.jni.CommandMapping;
import com.itotem.loghandler.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AirControlPage extends RelativeLayout implements
		View.OnClickListener {
	private static final String TAG = "AirControlPage";
	/**
	 * Offset between seek bar progress and degrees: progress p shows p + 16. setTemperature only
	 * accepts 16 to 30, so the progress it sets runs from 0 to 14.
	 */
	private static final int BASE_TEMPERATURE = 16;
	/**
	 * What codes 3 to 5 do in mHander: 3 clears the mode hint image, 4 hides the seek bar and its
	 * mask, and 5 retries showCloudRemind.
	 */
	private static final int MSG_WHAT_CANCEL_MODE_IMG = 3;
	private static final int MSG_WHAT_CANCEL_SEEKBAR = 4;
	private static final int MSG_WHAT_WAIT_CLOUD_OPERATION = 5;
	// 页面上的模式

	private ModuleManagerActivity context;
	/**
	 * Owning page group. This page forwards user choices to it and asks it for background changes,
	 * fault state and snow state.
	 */
	private AirControlPageGroup acp;
	private LinearLayout llayoutMode;
	/**
	 * imgCurMode is the clickable current-mode button that opens the picker. ivCurMode is the
	 * transient mode hint image that message 3 clears.
	 */
	private ImageView imgCurMode;
	private ImageView ivCurMode;
	private ImageView imgClound;
	private ImageView imgZleng;
	private ImageView imgZRe;
	private ImageView imgCShi;
	// 页面的风速
	private LinearLayout llayoutWind;
	private ImageView imgCurWind;
	private ImageView imgWind3;
	private ImageView imgWind2;
	private ImageView imgWind1;
	private ImageView imgWindAuto;
	private ImageView imgSaveEnergy;  //节能图标
	// 页面上的温度
	private LinearLayout tempLayout;
	private SeekBar temperatureSeekBar;
	// 温度的十位和个位图像
	private ImageView ten, bit;
	// 十位和个位的动画，供GIF播放使用
	AnimationDrawable tenAnim;
	AnimationDrawable bitAnim;
	// 默认图
	private ImageView imgDefault;
	// 设备离线图
	private ImageView imgOffline;
	private TextView voiceWelcom;
	// 温度拖动条蒙版
	private ImageView imgSeekbarMask;
	// 语音层
	private ImageView imgVoice;
	// 设备名
	private TextView subDevName;
	// 当前页面的设备数据
	private final AirPageBean mPageBean;
    // sharedPrefrence Util
	protected SharedPreferencesUtil spUtil;
	// message处理Handler
	private Handler mHander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_CANCEL_MODE_IMG:
				ivCurMode.setImageBitmap(null);
				break;
			case MSG_WHAT_CANCEL_SEEKBAR:
				imgSeekbarMask.setVisibility(View.GONE);
				temperatureSeekBar.setVisibility(View.GONE);
				break;
			case MSG_WHAT_WAIT_CLOUD_OPERATION:

				showCloudRemind();

				break;
			default:
				break;
			}
		}

	};

	/**
	 * Counts the one-second retries showCloudRemind has made while waiting for weather data. It is
	 * reset to 0 once the dialog is shown or after 15 checks.
	 */
	private int reGetCloudStatusCount = 0;

	// 睡眠曲线的图片
	private ImageView imgSleepCurve;

	/**
	 * Maps a decimal digit 0 to 9 to its static digit drawable. getTenNumRes and getBitRes read
	 * from it.
	 */
	private Map<Integer, Integer> numMap = new HashMap<Integer, Integer>();

	/**
	 * Maps digits to animation resources. playGifAnim reads from it and casts the result to
	 * AnimationDrawable.
	 */
	private Map<Integer, Integer> numAnimMap = new HashMap<Integer, Integer>();
	
	/**
	 * Maps digits to the snow-style digit images. displaySnowNum reads from it, and the offline
	 * display reuses the entries for 1 and 6 to show "16".
	 */
	private Map<Integer, Integer> numOfflineMap = new HashMap<Integer, Integer>();
	// 模式数组
	private int[] _modeRes = { R.drawable.ic_cloud_tap, R.drawable.ic_zhileng_tap,
			R.drawable.ic_zhire_tap, R.drawable.ic_chushi_tap };
	/**
	 * Mode arrays are indexed 0 cloud, 1 cooling, 2 heating, 3 dehumidify, following the click
	 * handler. setViewGroupLight uses the child position as the index, so the children of
	 * llayoutMode must keep this order.
	 */
	private int[] _modeResBgTap = { R.drawable.bg_mode_cloud_tap,
			R.drawable.bg_mode_zhileng_tap, R.drawable.bg_mode_zhire_tap,
			R.drawable.bg_mode_chushi_tap };
	private int[] _modeResBgXml = { R.drawable.bg_mode_cloud_xml,
			R.drawable.bg_mode_zhileng_xml, R.drawable.bg_mode_zhire_xml,
			R.drawable.bg_mode_chushi_xml };
	/**
	 * Wind arrays are indexed 0 high, 1 medium, 2 low, 3 auto, following the click handler. The
	 * children of llayoutWind must keep the same order.
	 */
	private int[] _windResBgTap = { R.drawable.bg_wind3_tap, R.drawable.bg_wind2_tap,
			R.drawable.bg_wind1_tap, R.drawable.bg_wind_auto_tap };
	private int[] _windResBgXml = { R.drawable.bg_wind3_xml, R.drawable.bg_wind2_xml,
			R.drawable.bg_wind1_xml, R.drawable.bg_wind_auto_xml };
	/**
	 * Mode and wind last reported by the device, not last tapped. operMode and operWind compare
	 * against them to skip resending the same choice, and the pickers use them for highlighting.
	 */
	private int curModeIndex;
	private int curWindIndex;
	// 风速数组
	private int[] _windRes = { R.drawable.ic_wind3_tap, R.drawable.ic_wind2_tap,
			R.drawable.ic_wind1_tap, R.drawable.ic_wind_auto_tap };

	private AppContext mApp;
	// 模式指令执行者
	private CommandExecutor mExecutor;
	// 指令解析映射
	private CommandMapping mCmdMapping;

	/**
	 * The context must be a ModuleManagerActivity because it is cast to one. The bean is assigned
	 * before initView runs, because initView reads its mac and subDevId to label the page. The
	 * digit maps are filled before any temperature can be drawn.
	 */
	public AirControlPage(Context context, AirControlPageGroup acp,
			AirPageBean bean) {
		super(context);
		
		this.context = (ModuleManagerActivity) context;
		mApp = (AppContext) context.getApplicationContext();
		this.acp = acp;
		this.mPageBean = bean;
		mExecutor = new CommandExecutor();
		mCmdMapping = new CommandMapping(mExecutor);
		this.spUtil = SharedPreferencesUtil.getInstance(mApp);
		initNumMap();
		initSnowMap();
		initNumAnimMap();
		initView();
		
	}

	public AirPageBean getPageBean() {
		return mPageBean;
	}

	/**
	 * 处理状态消息
	 * 
	 * @param msg
	 * @param dev
	 */
	public void handleStatusMsg(String msg, DevStInfo dev) {
		// Fields used: [0] head word, [1] device mac, [2] sn, [3] sub-device id, and [6] onward
		// the state values. The group's command timeout is cancelled first because a report proves
		// the device answered.
		Log.i(TAG, "1handleStatusMsg method is called with param msg: " + msg + "dev: " + dev);
		// 必须确保不为空
		if (!StringUtils.isEmpty(msg) && dev != null) {
			// 反馈状态的情况下 必须先去掉超时取消命令
			acp.onCommandSuccess();
			dev.setHasReportedStatus();
			String[] cmdArray = msg.split(",");

			// The fields are normalized in place before getSNState reads them, so state strings
			// stored earlier and compared later always use the same order.
			swithCommand(cmdArray);             //调整指令顺序
			// Index 3 is the highest fixed index read here. Shorter reports skip parsing and
			// broadcasting entirely.
			if (cmdArray.length > 3) {
				int sn = 0;
				try {
					sn = Integer.parseInt(cmdArray[2]);
					Log.i(TAG, "sn: " + sn);
					String subId = cmdArray[3];
					String devMac = cmdArray[1];
					// 当前的sn号状态值的拼接
					String tempSNState = getSNState(cmdArray);
					// This sn marks cloud control. The sub-device joins the cloud set, and its
					// state string is saved so later reports can be compared with it. For the
					// current sub-device, the dialog shows immediately when weather data is
					// present; otherwise it is retried after one second.
					if (sn == 2129656763) {
						// 存入当前设备类集合
						mApp.addCloudSubId(devMac, subId);

						// 存储当前的sn状态值
						spUtil.putSNStateString(devMac, subId, tempSNState);

						// 如果是当前设备影响到了设备列表的设备的变更
						if (mApp.isCurrentSubDev(devMac, subId)) {
							// 云数据信息是否已经拿到
							WeatherInfo rs = mApp.cloudInfoResult;

							// 云数据是否已经拿到
							if (rs == null) {
								// 数据没有拿到 开始等待并且请求数据
								mHander.sendEmptyMessageDelayed(
										MSG_WHAT_WAIT_CLOUD_OPERATION, 1000);
							} else {
								// 直接由当前状态显示
								showCloudRemind();
							}
						}

					} else {
						// 如果不同 删除云集合
						if (!tempSNState.equals(spUtil.getSNStateString(
								devMac, subId))) {
							mApp.removeCloudSubId(devMac, subId);
							// 并且做处理 将老的sn存储删除
							spUtil.removeSNStateString(devMac, subId);
						}
					}

					// This sn marks sleep mode. When a report carries another sn, the sub-device
					// leaves the sleep set. For a group page, the sleep-curve icon is hidden only
					// when no device in the group is still sleeping with this subId.
					if (sn == 2129656490) {
						mApp.addSleepSubId(devMac, subId);
					} else {
						mApp.removeSleepSubId(devMac, subId);
						if (mPageBean.isDevFromGroup) {
							Group group = mApp.getModuleByMac(
									mPageBean.mac).findGroupById(
									mPageBean.groupId);
							boolean macIsAllRemoved = true;
							for (DevStInfo devStInfo : group.getDevList()) {
								if (mApp.isInSleep(devStInfo.mac, subId)) {
									macIsAllRemoved = false;
								}
							}
							if (macIsAllRemoved) {
								if (mApp.isCurrentSubDev(devMac, subId)) {
									hideSleepCurveIcon();
								}
							}
						} else {
							if (mApp.isCurrentSubDev(devMac, subId)) {
								hideSleepCurveIcon();
							}
						}
					}

				} catch (NumberFormatException e) {

					e.printStackTrace();
				}

				mCmdMapping.parseCommand(cmdArray, dev);
				sendAdditionFuncBroadcast(cmdArray[0], sn);
			}
		}

	}

	/**
	 * 状态上报命令中取得 sn对应的状态值拼接
	 * 
	 * @param stateArr
	 * @return
	 */
	private String getSNState(String[] stateArr) {
		// Joins fields 6 onward with no separator, so fields "a","b" give "ab". A report with 6 or
		// fewer fields gives "".
		StringBuilder stateString = new StringBuilder();
		for (int i = 6; i < stateArr.length; i++) {
			stateString.append(stateArr[i]);
		}
		return "" + stateString;
	}

	// 温度指令和模式指令位置颠倒时 重新组合
	private void swithCommand(String[] cmdArray) {
		// Runs only when there are at least 10 fields, field 6 holds the temperature marker and
		// field 9 holds the mode marker. It swaps them so the mode comes first. This order matters
		// to CommandMapping and to stored state strings.
		if (cmdArray != null && cmdArray.length >= 10) {
			String tempCmd = cmdArray[6];
			// 温度 和 运行模式 对调
			String modeCmd = cmdArray[9];
			if (tempCmd.contains(Constants.CMD_TEMP) && modeCmd.contains(Constants.CMD_MODE)) {
				cmdArray[6] = modeCmd;
				cmdArray[9] = tempCmd;
			}
		}
	}

	/**
	 * Passes a null bean. initView reads the bean's mac, so this form needs a bean-independent
	 * layout path to be usable.
	 */
	public AirControlPage(Context context, AirControlPageGroup acp) {
		this(context, acp, null);
	}

	/**
	 * 初始化雪花（离线）数字图片的map集合
	 */
	private void initSnowMap() {
		numOfflineMap.put(0, R.drawable.num009);
		numOfflineMap.put(1, R.drawable.num109);
		numOfflineMap.put(2, R.drawable.num209);
		numOfflineMap.put(3, R.drawable.num309);
		numOfflineMap.put(4, R.drawable.num409);
		numOfflineMap.put(5, R.drawable.num509);
		numOfflineMap.put(6, R.drawable.num609);
		numOfflineMap.put(7, R.drawable.num709);
		numOfflineMap.put(8, R.drawable.num809);
		numOfflineMap.put(9, R.drawable.num909);
	}

	/**
	 * 初始化温度为GIF动画情况下的map集合
	 */
	private void initNumAnimMap() {
		numAnimMap.put(0, R.anim.anim0);
		numAnimMap.put(1, R.anim.anim1);
		numAnimMap.put(2, R.anim.anim2);
		numAnimMap.put(3, R.anim.anim3);
		numAnimMap.put(4, R.anim.anim4);
		numAnimMap.put(5, R.anim.anim5);
		numAnimMap.put(6, R.anim.anim6);
		numAnimMap.put(7, R.anim.anim7);
		numAnimMap.put(8, R.anim.anim8);
		numAnimMap.put(9, R.anim.anim9);
	}

	/**
	 * 初始化温度非动画的情况
	 */
	private void initNumMap() {

		numMap.put(0, R.drawable.num000);
		numMap.put(1, R.drawable.num100);
		numMap.put(2, R.drawable.num200);
		numMap.put(3, R.drawable.num300);
		numMap.put(4, R.drawable.num400);
		numMap.put(5, R.drawable.num500);
		numMap.put(6, R.drawable.num600);
		numMap.put(7, R.drawable.num700);
		numMap.put(8, R.drawable.num800);
		numMap.put(9, R.drawable.num900);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch on the page collapses an open picker back to its current-value icon. It also
		// resets the highlight to the reported index, so a half-made choice is discarded.
		if (llayoutMode.isShown()) {
			// 设置隐藏
			llayoutMode.setVisibility(View.INVISIBLE);
			// 并且显示他
			imgCurMode.setVisibility(View.VISIBLE);
			// 同时设置选项
			setViewGroupLight(llayoutMode, 0, curModeIndex);
			
		}
		if (llayoutWind.isShown()) {
			// 设置隐藏
			llayoutWind.setVisibility(View.INVISIBLE);
			// 并且显示他
			imgCurWind.setVisibility(View.VISIBLE);
			// 同时设置选项

			setViewGroupLight(llayoutWind, 1, curWindIndex);

		}
		// Runs on every touch, even when nothing was open. The return value is super's, so the
		// touch itself is not consumed here.
		refreshLayout();
		return super.onTouchEvent(event);
	}

	/**
	 * 初始化设备
	 * 
	 * @param dev
	 * @param msg
	 */
	public void initDev(DevStInfo dev, String msg) {
		// With a message, the stored report is replayed and its sn, taken from field 2, is
		// broadcast. This assumes the report has at least 3 fields with a numeric sn. Without a
		// message, the page is drawn from the bean, and the mode hint is suppressed.
		if (msg != null) {
			handleStatusMsg(msg, dev);
			String[] cmdArray = msg.split(",");
			sendCommandExedBrocast(Integer.parseInt(cmdArray[2]) + "");
		} else {
			setMode(dev, false);
			setWind(dev);
			setTemperature(dev);
			// The page and the group are synchronized together into one of three states: on, off
			// or offline.
			if (mApp.isCurrentDevOnline()) {
				Log.i(TAG, "dev.isOn: " + dev.isOn);
				if (dev.isOn) {
					imgDefault.setVisibility(View.INVISIBLE);
					syncBootupUI(dev);
					acp.syncBootupUI(dev);
				} else {
					imgDefault.setVisibility(View.VISIBLE);
					acp.syncShutDownUI(dev);
					syncShutDownUI(dev);
				}
			} else {
				syncOfflineUI(dev);
				acp.syncOfflineUI();
			}
		}
	}

	private void sendCommandExedBrocast(String snStr) {
		int sn;
		Intent intent = new Intent(
				Constants.BROADCAST_ACTION_PROTOCAL_CMD_EXE_RESULT);
		// The literal "INVALID" maps to Constants.INVALID_SN; anything else must parse as an int.
		// initDev always passes a formatted int, so only the parse branch runs from there.
		if ("INVALID".equals(snStr)) {
			sn = Constants.INVALID_SN;
		} else {
			sn = Integer.parseInt(snStr);
		}
		intent.putExtra("pt_sn", sn);

		LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
	}

	/**
     * 初始化视图
     */
    private void initView() {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing attachToRoot true makes the inflated views children of this layout, which is
        // what lets findViewById below find them.
        inflater
                .inflate(R.layout.layout_air_control_page, this,
                        true);
        llayoutMode = (LinearLayout) findViewById(R.id.id_mode_container);
        imgCurMode = (ImageView) findViewById(R.id.id_cur_mode);
        imgClound = (ImageView) findViewById(R.id.id_mode_cloud);
        imgZleng = (ImageView) findViewById(R.id.id_mode_zhileng);
        imgZRe = (ImageView) findViewById(R.id.id_mode_zhire);
        imgCShi = (ImageView) findViewById(R.id.id_mode_chushi);

        llayoutWind = (LinearLayout) findViewById(R.id.id_wind_container);
        imgCurWind = (ImageView) findViewById(R.id.id_cur_wind);
        imgWind3 = (ImageView) findViewById(R.id.id_wind3);
        imgWind2 = (ImageView) findViewById(R.id.id_wind2);
        imgWind1 = (ImageView) findViewById(R.id.id_wind1);
        imgWindAuto = (ImageView) findViewById(R.id.id_wind_auto);
        imgVoice = (ImageView) findViewById(R.id.id_voice);
        imgSeekbarMask = (ImageView) findViewById(R.id.progress_mask);
        imgSleepCurve = (ImageView) findViewById(R.id.id_sleep_curve);
        imgSaveEnergy = (ImageView) findViewById(R.id.id_energy);
        temperatureSeekBar = (SeekBar) findViewById(android.R.id.progress);
        tempLayout = (LinearLayout) findViewById(R.id.id_layout_temperature);
        ten = (ImageView) findViewById(R.id.gif_ten);
        bit = (ImageView) findViewById(R.id.gif_bit);
        ivCurMode = (ImageView) findViewById(R.id.id_cur_mode_img);
        imgDefault = (ImageView) findViewById(R.id.iv_default);
        imgOffline = (ImageView) findViewById(R.id.iv_offline);
        voiceWelcom = (TextView) findViewById(R.id.tv_voice_welcom);
        subDevName = (TextView) findViewById(R.id.id_cur_subdev_name);
        subDevName.setText(mApp.getDevBySubId(mPageBean.mac,
                mPageBean.subDevId).nickName);

        imgCurMode.setOnClickListener(this);
        imgClound.setOnClickListener(this);
        imgZleng.setOnClickListener(this);
        imgZRe.setOnClickListener(this);
        imgCShi.setOnClickListener(this);

        imgCurWind.setOnClickListener(this);
        imgWind3.setOnClickListener(this);
        imgWind2.setOnClickListener(this);
        imgWind1.setOnClickListener(this);
        imgWindAuto.setOnClickListener(this);

        imgSleepCurve.setOnClickListener(this);

        /**
         * 调整温度的拖拽事件监听器
         */
        temperatureSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Progress captured when a drag starts. A drag that ends at the same position
                    // sends no command.
                    int progress;

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Only a changed value is sent to the group, as progress + 16. For
                        // example, ending at 9 sends 25.
                        if (seekBar.getProgress() != this.progress) {
                            acp.setTemperature(
                                    seekBar.getProgress() + BASE_TEMPERATURE,
                                    true);
                        }
                        // 调用定时取消调度
                        mHander.sendEmptyMessageDelayed(
                                MSG_WHAT_CANCEL_SEEKBAR, 3000);

                    }

                    // Cancels the pending auto-hide so the bar cannot disappear while the user is
                    // still dragging.
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        this.progress = seekBar.getProgress();
                        // 拖动时取消定时隐藏
                        mHander.removeMessages(MSG_WHAT_CANCEL_SEEKBAR);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {

                        // Only user drags redraw the digits live. Programmatic setProgress calls
                        // come with fromUser false, so they do not redraw twice.
                        if (fromUser) {
                            setTemperatureUi(progress + BASE_TEMPERATURE);
                        }
                    }
                });

        tempLayout.setOnClickListener(this);
        imgVoice.setOnClickListener(this);

        // Consumes every touch so that, while the mask is shown during cloud control, drags cannot
        // reach the seek bar underneath.
        imgSeekbarMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });
    }

	public Rect getSeekBarRect() {
		// Returns the seek bar's hit rectangle in the coordinates of its parent view.
		Rect outRect = new Rect();
		temperatureSeekBar.getHitRect(outRect);
		return outRect;
	}

	public boolean isSeekbarShown() {
		return temperatureSeekBar.isShown();
	}

	private void setMode(DevStInfo devStInfo, boolean isShowModeHint) {
		// Ignored unless this page's device is the current one. Changing mode also closes the seek
		// bar and cancels its hide timer.
		if (mApp.isCurrentSubDev(devStInfo.mac, devStInfo.subId)) {
			
			        // 模式变化时隐藏温度拖拽条
			if (temperatureSeekBar != null && temperatureSeekBar.isShown()) {
				mHander.removeMessages(MSG_WHAT_CANCEL_SEEKBAR);
				temperatureSeekBar.setVisibility(View.INVISIBLE);
				imgSeekbarMask.setVisibility(View.INVISIBLE);
			}
			curModeIndex = devStInfo.mode;
			Log.i(TAG, "changeSaveEnergyImg: curModeIndex" +curModeIndex);
			// 设置当前模式图标
			if (mApp.isCurrentDevOnline()) {
				imgCurMode.setImageResource(_modeRes[devStInfo.mode]);

				 // 当前温度，仅用于日志
				String curTemperature = mPageBean.getPageBean().temperature;
				Log.i(TAG, "i: " + curTemperature + "curModeIndex: " + curModeIndex);
			} else {
				// When offline, the icon is fixed to the cooling image whatever mode was reported.
				imgCurMode.setImageResource(_modeRes[1]);
			}

			 // 修改背景图片
			acp.changeBg(curModeIndex, mPageBean.getPageBean());
			// 显示当前的模式
			if (mApp.isCurrentDevOnline() && isShowModeHint) {
				ivCurMode.setImageResource(getResByCurModeIndex());
				mHander.sendEmptyMessageDelayed(MSG_WHAT_CANCEL_MODE_IMG, 4000);
			}
		

		}
	}
		
	
	
	
	
	void changeSaveEnergyImg(int temperature, int modeIndex) {
		 // 根据模式和温度显示节能等级
		Log.i(TAG, "changeSaveEnergyImg: i : " + temperature + "modeIndex: " + modeIndex);
		// The energy icon depends on mode and temperature. In cooling mode (1), 26 to 30 show
		// save5 down to save1, so 27 shows save4. In heating mode (2), 16 to 20 show save1 up to
		// save5. Every other pairing hides the icon, for example heating at 21.
		if (modeIndex == 1) {
			switch (temperature) {
			case 26:
				imgSaveEnergy.setVisibility(View.VISIBLE);
				imgSaveEnergy.setImageResource(R.drawable.save5);
				break;
			case 27:
				imgSaveEnergy.setVisibility(View.VISIBLE);
				imgSaveEnergy.setImageResource(R.drawable.save4);
				break;
			case 28:
				imgSaveEnergy.setVisibility(View.VISIBLE);
				imgSaveEnergy.setImageResource(R.drawable.save3);
				break;
			case 29:
				imgSaveEnergy.setVisibility(View.VISIBLE);
				imgSaveEnergy.setImageResource(R.drawable.save2);
				break;
			case 30:
				imgSaveEnergy.setVisibility(View.VISIBLE);
				imgSaveEnergy.setImageResource(R.drawable.save1);
				break;

			default:
				imgSaveEnergy.setVisibility(View.INVISIBLE);
				break;
			}
		} else if (modeIndex == 2) {
			switch (temperature) {
			case 16:
				imgSaveEnergy.setVisibility(View.VISIBLE);
				imgSaveEnergy.setImageResource(R.drawable.save1);
				break;
			case 17:
				imgSaveEnergy.setVisibility(View.VISIBLE);
				imgSaveEnergy.setImageResource(R.drawable.save2);
				break;
			case 18:
				imgSaveEnergy.setVisibility(View.VISIBLE);
				imgSaveEnergy.setImageResource(R.drawable.save3);
				break;
			case 19:
				imgSaveEnergy.setVisibility(View.VISIBLE);
				imgSaveEnergy.setImageResource(R.drawable.save4);
				break;
			case 20:
				imgSaveEnergy.setVisibility(View.VISIBLE);
				imgSaveEnergy.setImageResource(R.drawable.save5);
				break;
			default:
				imgSaveEnergy.setVisibility(View.INVISIBLE);
				break;
			}
		} else {
			imgSaveEnergy.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 弹出云温控提示
	 */
	private void showCloudRemind() {
		final WeatherInfo rs = mApp.cloudInfoResult;
		// Missing data includes a weather field holding the text "null". The counter allows 15
		// checks about one second apart. On the 15th failed check it resets and stops without
		// showing anything.
		if (rs == null || rs.weather == null || rs.weather.equals("null")) {
			reGetCloudStatusCount++;
			if (reGetCloudStatusCount < 15) {
				mHander.sendEmptyMessageDelayed(
						MSG_WHAT_WAIT_CLOUD_OPERATION, 1000);
			} else {
				reGetCloudStatusCount = 0;
				return;
			}
		} else {


			// The message is built from the city, weather text and temperature in the weather
			// data.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(
					context.getString(R.string.string_air_status_mode_auto))
					.setMessage(
							context.getString(R.string.current)
									+ rs.city
									+ context
											.getString(R.string.the_weather)
									+ rs.weather
									+ "，"
									+ rs.temp
									+ context
											.getString(R.string.ac_will_be_the_best_mode));

			builder.setNegativeButton(context.getString(R.string.confirm), null);
			builder.setPositiveButton(
					context.getString(R.string.change_city),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A virtual session cannot change city and only gets a notice.
							// Otherwise the city picker starts with request code 100, and the
							// hosting activity receives the result.
							if (mApp.isVirtual) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										context);
								builder.setMessage(context
										.getString(R.string.can_not_modify_the_city));
								builder.setPositiveButton(
										context.getString(R.string.confirm),
										null);
								builder.show();
							} else {
								Intent i = new Intent();
								i.setClass(context, SelectCityActivity.class);
								context.startActivityForResult(i, 100);
							}

						}
					});
			builder.show();
			// The weather data is consumed here. The next cloud report must wait for fresh data
			// before showing the dialog again.
			mApp.cloudInfoResult = null;
			reGetCloudStatusCount = 0;
		}
	}
	

	private int getResByCurModeIndex() {
		// Returns -1 for indexes outside 0 to 3.
		int resId = -1;
		switch (curModeIndex) {
		case 0:
			resId = R.drawable.fonts_cloud_suit;
			break;
		case 1:
			resId = R.drawable.fonts_cold;
			break;
		case 2:
			resId = R.drawable.fonts_hot;
			break;
		case 3:
			resId = R.drawable.fonts_arefaction;
			break;
		default:
			break;
		}
		return resId;
	}

	/**
	 * 设置风速
	 * 
	 * @param devStInfo
	 */
	void setWind(DevStInfo devStInfo) {

		// Reporting a wind value closes the wind picker and shows the icon for the reported speed,
		// indexed the same way as _windRes.
		if (mApp.isCurrentSubDev(devStInfo.mac, devStInfo.subId)) {

			curWindIndex = devStInfo.wind;

			// 设置风速隐藏
			llayoutWind.setVisibility(View.INVISIBLE);
			// 设置风速当前显示
			imgCurWind.setVisibility(View.VISIBLE);
			// 设置当前风速 背景
			imgCurWind.setBackgroundResource(_windRes[devStInfo.wind]);

		}

	}

	/**
	 * 设置温度
	 * 
	 * @param devStInfo
	 */
	private void setTemperature(DevStInfo devStInfo) {
		
		boolean isCurrent = mApp.isCurrentSubDev(devStInfo.mac,
				devStInfo.subId);
		// An unparsable value leaves 0. That fails the 16 to 30 check, so the display is left
		// unchanged. A reading of "25" shows digits 2 and 5 and sets progress 9.
		int temperature = 0;
		try {
			temperature = Integer.parseInt(devStInfo.temperature);
		} catch (NumberFormatException e) {
			Log.e(TAG, "温度格式错误:" + devStInfo.temperature);
		}
		if (isCurrent && temperature <= 30 && temperature >= 16) {

			setTemperatureUi(temperature);
			temperatureSeekBar.setProgress(temperature - BASE_TEMPERATURE);

		} else {
			Log.v(TAG, "Data uploaded is not for current dev");

		}
	}

	private void setTemperatureUi(int temperature) {
		// Uses the bean's mode, not the passed device. Snow digits are used only in cooling mode
		// (1) while the group reports snowing; otherwise static digits are shown. When offline,
		// the snow images for 1 and 6 are shown, so the display reads "16".
		if (mApp.isCurrentDevOnline()) {
			Log.i(TAG, "acp.isSnowing(): " + acp.isSnowing());
			if (mPageBean.getPageBean().mode != 1) {
				ten.setBackgroundResource(getTenNumRes(temperature));
				bit.setBackgroundResource(getBitRes(temperature));
			} else {
				if (acp.isSnowing()) {
					displaySnowNum(temperature);
				} else {
					ten.setBackgroundResource(getTenNumRes(temperature));
					bit.setBackgroundResource(getBitRes(temperature));

				}
			}
			changeSaveEnergyImg(temperature, curModeIndex); 
		} else {
			ten.setBackgroundResource(R.drawable.num109);
			bit.setBackgroundResource(R.drawable.num609);
		}
	}

	/**
	 * 画面设置成开机状态
	 * 
	 * @param devStInfo
	 */
	public void syncBootupUI(DevStInfo devStInfo) {
		// The boot, shutdown and offline sync methods act only for the current sub-device. Each
		// toggles the default image against the offline image.
		if (mApp.isCurrentSubDev(devStInfo.mac, devStInfo.subId)) {
		imgOffline.setVisibility(View.GONE);
		imgDefault.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 关机
	 * 
	 * @param devStInfo
	 */
	public void syncShutDownUI(DevStInfo devStInfo) {
		if (mApp.isCurrentSubDev(devStInfo.mac, devStInfo.subId)) {
		imgOffline.setVisibility(View.GONE);
		imgDefault.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 当前设备掉线
	 * 
	 * @param dev
	 */
	public void syncOfflineUI(DevStInfo dev) {
		// Checks the page bean's ids rather than the argument.
		if (mApp.isCurrentSubDev(mPageBean.mac, mPageBean.subDevId)) {
		// 显示离线图
		imgDefault.setVisibility(View.INVISIBLE);
		imgOffline.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {

		// Every tap is ignored while the current module cannot be operated. A fault also blocks
		// every button and shows a prompt instead.
		if (mApp.getCurrentModule().isCanOper()) {
			// 如果有故障，弹出故障提示
			if (acp.isGloableShown()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
				builder.setTitle(
						this.context
								.getString(R.string.string_prompt_title_air_fault))
						.setMessage(R.string.string_prompt_air_fault);
				builder.show();

				return;
			}
			switch (v.getId()) {

			case R.id.id_cur_mode:

				// Opening the mode picker closes the wind picker, so at most one picker is open at
				// a time.
				llayoutMode.setVisibility(View.VISIBLE);
				// 隐藏风速选择器
				llayoutWind.setVisibility(View.INVISIBLE);
				// 显示当前风速标志
				imgCurWind.setVisibility(View.VISIBLE);
				// 隐藏当前模式选择图
				v.setVisibility(View.INVISIBLE);
				// 切换标签背景到模式
				setViewGroupLight(llayoutMode, 0, curModeIndex);
				// 设置布局需要重读进行布局
				refreshLayout();
				break;
			case R.id.id_mode_cloud: // 云模式
				operMode(0);
				break;
			case R.id.id_mode_zhileng: // 制冷模式
				operMode(1);
				break;
			case R.id.id_mode_zhire: // 制热模式
				operMode(2);
				break;
			case R.id.id_mode_chushi: // 除湿模式
				operMode(3);
				break;

			case R.id.id_cur_wind:
				Log.i(TAG, "CUR DEV MAC:" + mPageBean.mac);
				// 如果是云控制中则不做响应
				if (!mApp.isInCloud(mPageBean.mac, mPageBean.subDevId)) {
					llayoutMode.setVisibility(View.INVISIBLE);
					imgCurMode.setVisibility(View.VISIBLE);
					llayoutWind.setVisibility(View.VISIBLE);
					v.setVisibility(View.INVISIBLE);
					setViewGroupLight(llayoutWind, 1, curWindIndex);
					refreshLayout();
				}
				break;
			case R.id.id_wind3: // 高风速
				operWind(0);
				break;
			case R.id.id_wind2: // 中风速
				operWind(1);
				break;
			case R.id.id_wind1: // 低风速
				operWind(2);
				break;
			case R.id.id_wind_auto: // 自动风速
				operWind(3);
				break;
			case R.id.id_voice: // 语音控制
				acp.showIatDialog();
				// The voice button stays unclickable until setVoiceBtnEnable is called.
				setVoiceBtnDisable();
				break;
			case R.id.id_layout_temperature:
				// 如果模式 风速 则  隐藏
				if (llayoutMode.isShown()) {
					// 设置隐藏
					llayoutMode.setVisibility(View.INVISIBLE);
					// 并且显示他
					imgCurMode.setVisibility(View.VISIBLE);
				}
				if (llayoutWind.isShown()) {
					// 设置隐藏
					llayoutWind.setVisibility(View.INVISIBLE);
					// 并且显示他
					imgCurWind.setVisibility(View.VISIBLE);
				}

				// Tapping the temperature area toggles the bar. When shown, it hides itself after
				// 3 seconds, or 3 seconds after a drag on it ends.
				if (temperatureSeekBar.isShown()) {

					temperatureSeekBar.setVisibility(View.INVISIBLE);
					imgSeekbarMask.setVisibility(View.GONE);
					mHander.removeMessages(MSG_WHAT_CANCEL_SEEKBAR);
				} else {
					// The 3-second auto-hide is always scheduled; the mask is added only during
					// cloud control, so the bar is visible but cannot be dragged.
					temperatureSeekBar.setVisibility(View.VISIBLE);
					// 云控制中用蒙版遮住拖动条

					if (mApp.isInCloud(mPageBean.mac, mPageBean.subDevId)) {
						imgSeekbarMask.setVisibility(View.VISIBLE);
					} else {
						imgSeekbarMask.setVisibility(View.GONE);
					}

					// 调用定时取消调度
					mHander.sendEmptyMessageDelayed(MSG_WHAT_CANCEL_SEEKBAR,
							3000);
				}
				break;
			case R.id.id_sleep_curve:
				Intent intent = new Intent(context, MainPopupActivity.class);
				context.startActivity(intent);

				break;
			default:
				break;
			}
		}

	}

	/**
	 * 操作风速
	 * 
	 * @param windIndex
	 */
	private void operWind(int windIndex) {

		// Only a different speed is sent. curWindIndex is not changed here; it updates when the
		// device reports back through setWind.
		if (windIndex != curWindIndex) {
			// 设置风速隐藏
			llayoutWind.setVisibility(View.INVISIBLE);
			// 设置风速当前显示
			imgCurWind.setVisibility(View.VISIBLE);

			acp.setWind(windIndex, true);
		}
	}

	private void operMode(int modeIndex) {

		// Same as operWind: only a different mode is sent, and curModeIndex changes only when
		// setMode receives the device's report.
		if (modeIndex != curModeIndex) {
			// 设置隐藏
			llayoutMode.setVisibility(View.INVISIBLE);
			// 并且显示他
			imgCurMode.setVisibility(View.VISIBLE);

			acp.setMode(modeIndex, true);
		}
	}

	/**
	 * 高亮容器中选中的子项 其他子项恢复普通背景
	 * 
	 * @param parent
	 *            父类
	 * @param whichEle
	 *            0:针对模式背景 其他:针对风速背景
	 * @param childIndex
	 */
	private void setViewGroupLight(LinearLayout parent, int whichEle,
			int childIndex) {
		View child;
		int len = parent.getChildCount();
		// Child i gets the highlighted background when it is selected and the plain one otherwise.
		// The arrays have 4 entries, so a container with more children would index past them.
		for (int i = 0; i < len; i++) {
			child = parent.getChildAt(i);
			if (childIndex == i) {
				switch (whichEle) {
				case 0:
					child.setBackgroundResource(_modeResBgTap[i]);
					break;
				default:
					child.setBackgroundResource(_windResBgTap[i]);
					break;
				}
			} else {
				switch (whichEle) {
				case 0:
					child.setBackgroundResource(_modeResBgXml[i]);
					break;
				default:
					child.setBackgroundResource(_windResBgXml[i]);
					break;
				}
			}
		}

	}

	/**
	 * 重新刷新布局结构
	 */
	private void refreshLayout() {
		// Redraws this page and asks the parent to lay out again, because the visibility of the
		// pickers and icons has changed.
		this.invalidate();
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestLayout();
		}
	}

	/**
	 * 获取个位的非动画图片资源
	 * 
	 * @param curTemperature
	 * @return
	 */
	private int getBitRes(int curTemperature) {

		// Units digit for this and the other bit helpers. For 25 the index is 5; for 30 it is 0.
		return numMap.get(curTemperature % 10);
	}

	/**
	 * 获取个位的动画图片资源
	 * 
	 * @param curTemperature
	 * @return
	 */
	private int getBitAnimRes(int curTemperature) {

		return numAnimMap.get(curTemperature % 10);
	}
	
	/**
	 * 获取个位的雪花（离线）图片资源
	 * 
	 * @param curTemperature
	 * @return
	 */
	private int getBitOfflineRes(int curTemperature) {

		return numOfflineMap.get(curTemperature % 10);
	}

	/**
	 * 获取十位的非动画图片资源
	 * 
	 * @param curTemperature
	 * @return
	 */
	private int getTenNumRes(int curTemperature) {

		// Tens digit for this and the other ten helpers. Within 16 to 30 it is 1, 2 or 3, so 30
		// gives 3.
		return numMap.get(curTemperature / 10);
	}

	/**
	 * 获取十位的动画图片资源
	 * 
	 * @param curTemperature
	 * @return
	 */
	private int getTenAnimNumRes(int curTemperature) {

		return numAnimMap.get(curTemperature / 10);
	}
	
	/**
	 * 获取十位的雪花（离线）图片资源
	 * 
	 * @param curTemperature
	 * @return
	 */
	private int getTenOfflineNumRes(int curTemperature) {

		return numOfflineMap.get(curTemperature / 10);
	}
	

	public void showTextPanel(String text) {
		voiceWelcom.setText(text);
		voiceWelcom.setVisibility(View.VISIBLE);
	}

	public void hideVoiceTextPanel() {
		voiceWelcom.setVisibility(View.GONE);
	}

	public boolean isVoiceTextPanelDisplay() {
		return voiceWelcom.isShown();
	}

	public void backTemperature() {
		// Redraws the digits, energy icon and seek bar from the stored bean. Unlike
		// setTemperature, this parse is not caught, so the bean's temperature must be numeric.
		DevStInfo devStInfo = mPageBean.getPageBean();
		setTemperature(devStInfo);
		int temperature = Integer.parseInt(devStInfo.temperature);
		changeSaveEnergyImg(temperature, curModeIndex);
		temperatureSeekBar.setProgress(temperature - BASE_TEMPERATURE);
	}

	public void sendAdditionFuncBroadcast(String head, int sn) {
		Intent intent = new Intent(
				Constants.BROADCAST_ACTION_PROTOCAL_CMD_EXE_RESULT);
		// Reports the sn, or Constants.INVALID_SN when the head is "INVALID". A "STATUS" head also
		// sends a second broadcast announcing changed status.
		intent.putExtra(
				"pt_sn",
				"INVALID".equals(head) ? Constants.INVALID_SN
						: sn);
		LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
		if ("STATUS".equals(head))
			LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(Constants.BROADCAST_ACTION_ADDITION_STATUS_CHANGED));
	}

	public void displaySleepCurveIcon() {
		imgSleepCurve.setVisibility(View.VISIBLE);
	}
	
	public void hideSleepCurveIcon() {
		imgSleepCurve.setVisibility(View.GONE);
	}

	public void playGifAnim(int temp) {
		try {
			// Stops any previous animations first, then sets animation backgrounds and starts
			// them. A resource that is not an AnimationDrawable fails the cast, and that failure
			// is only printed.
			stopSnowNumAnimation();
			ten.setBackgroundResource(getTenAnimNumRes(temp));
			bit.setBackgroundResource(getBitAnimRes(temp));
			
			tenAnim = (AnimationDrawable) ten.getBackground();
			bitAnim = (AnimationDrawable) bit.getBackground();
			tenAnim.start();
			bitAnim.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopSnowNumAnimation() {

		// tenAnim and bitAnim refer to the animations last started by playGifAnim. Both may be
		// null if nothing has played yet.
		if(tenAnim != null && tenAnim.isRunning()) {
			tenAnim.stop();
		}
		if(bitAnim != null && bitAnim.isRunning()) {
			bitAnim.stop();
		}
	}

	public void displaySnowNum(int temperature) {
		// Shows the given temperature with the snow digit images, for example 18 uses the snow
		// images for 1 and 8.
		ten.setBackgroundResource(getTenOfflineNumRes(temperature));
		bit.setBackgroundResource(getBitOfflineRes(temperature));
	}

	public void onDestroy() {
		// Drops references held by the page. Methods that read numMap or acp cannot run
		// afterwards, so this must be the last call on the page.
		numMap.clear();
		numMap = null;
		context = null;
		acp = null;
		_modeRes = null;
		_modeResBgTap = null;
		_modeResBgXml = null;
		_windResBgTap = null;
		_windResBgTap = null;
		_windResBgXml = null;

	}

	public void showVoiceIcon() {
		
		// 中文环境时显示语音图标
		if(getResources().getConfiguration().locale.getCountry().equals(Locale.CHINA.getCountry())) {
			imgVoice.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideVoiceIcon() {
		imgVoice.setVisibility(View.GONE);
	}
	
	public void setVoiceBtnEnable() {
		imgVoice.setClickable(true);
	}
	
	public void setVoiceBtnDisable() {
		imgVoice.setClickable(false);
	}

	public void hideModeHintMsg() {
		// Cancels the pending clear and clears the hint at once, so a queued message cannot act
		// later.
		if (mHander != null) {
			mHander.removeMessages(MSG_WHAT_CANCEL_MODE_IMG);
		}
		if (imgCurMode != null) {
			ivCurMode.setImageBitmap(null);
		}
	}
	
	/**
	 * 通过命令反向控制空调 的 具体方法
	 * 
	 */
	private class CommandExecutor implements ComandInterface {

		@Override
		public void operSwitch(boolean onOff, DevStInfo dev) {
			Log.i(TAG, "--------operSwitch");

			// Switching on also asks the group to update its sleep line. The page and the group
			// are then synced to the new on or off state.
			if (onOff) {
				dev.isOn = true;
				acp.syncBootupUI(dev);
				acp.mainUiForSleepLine();
				syncBootupUI(dev);

			} else {
				dev.isOn = false;
				acp.syncShutDownUI(dev);
				syncShutDownUI(dev);
			}
		}

		@Override
		public void setTemperature(String temp, DevStInfo dev) {
			Log.i(TAG, "setTemperature --");
			Log.i(TAG, "dev" + dev);
			dev.temperature = temp;
			// Routes through the outer setTemperature, so only values from 16 to 30 for the
			// current sub-device reach the display.
			AirControlPage.this.setTemperature(dev);
		}

		@Override
		public void setEnvTemperature(String temp, DevStInfo dev) {
			dev.envTemperature = temp;
		}

		@Override
		public void setWindV(int indexOfWindCmd, DevStInfo dev) {
			dev.wind = indexOfWindCmd;
			setWind(dev);
		}

		@Override
		public void operTBExhaust(boolean onOff, DevStInfo dev) {
			dev.tBExhaust = onOff;
		}

		@Override
		public void operLRExhaust(boolean onOff, DevStInfo dev) {
			dev.lRExhaust = onOff;
		}

		@Override
		public void setMode(int indexOfModeCmd, DevStInfo dev) {
			Log.i(TAG, "setMode --");
			Log.i(TAG, "--------setMode" + indexOfModeCmd);
			Log.i(TAG, "--------LastMode" + dev.lastMode);
			dev.mode = indexOfModeCmd;
			boolean isModeChange = false;
			// Redraws and shows the mode hint only when the mode differs from the last report.
			// Repeated reports of the same mode neither change the background nor show the hint
			// again.
			if (dev.mode != dev.lastMode) {
				isModeChange = true;
			} 
			dev.lastMode = dev.mode;
			if (isModeChange) {
				AirControlPage.this.setMode(dev, true);
			}
		}

		@Override
		public void operFormaldehyde(boolean onOff, DevStInfo dev) {
			dev.formaldehyde = onOff;
		}

		@Override
		public void operSelfClean(boolean onOff, DevStInfo dev) {
			dev.selfClean = onOff;
		}

		@Override
		public void operElecHeating(boolean onOff, DevStInfo dev) {
			dev.elecHeating = onOff;
		}

		@Override
		public void operHealth(boolean onOff, DevStInfo dev) {
			dev.health = onOff;
		}

		@Override
		public void operOxygen(boolean onOff, DevStInfo dev) {
			dev.oxygen = onOff;
		}

		@Override
		public void operHumidification(boolean onOff, DevStInfo dev) {
			dev.humidificationSwith = onOff;
		}

		@Override
		public void operSwingWind(boolean onOff, DevStInfo dev) {
			dev.swingWind = onOff;

		}

		@Override
		public void setHumidification(String humidification, DevStInfo dev) {
			dev.humidification = humidification;
		}

		@Override
		public void setStartupTime(String startUpTime, DevStInfo dev) {
			dev.startUpTime = startUpTime;
		}

		@Override
		public void setAirQuality(int indexOfAirQualityCmd, DevStInfo dev) {
			dev.airQuality = indexOfAirQualityCmd;
		}

		@Override
		public void operElecLock(boolean onOff, DevStInfo dev) {
			dev.elecLock = onOff;
		}

		@Override
		public void operMoving(boolean onOff, DevStInfo dev) {
			dev.moving = onOff;
			
		}

	}

}
