/*
 * Builds a full-screen air-conditioner control surface: a looping background video on a
 * SurfaceView, a ViewPager of AirControlPage views (one per device of a group or of a module's
 * ungrouped list), a row of page dots and a dimming mask, plus title-bar buttons bound from the
 * parent layout. init builds the pages. After that, each page selection sets mPageBean and the
 * app's current device id, and the command methods turn touch or voice input into command strings
 * sent through CommandTask. The video is cut into four equal segments chosen by mode index, and a
 * main-thread Handler loops the current segment by seeking again each time a seek completes. Voice
 * text from RecognizerDialog goes to a server, comes back as a command that handleResult turns
 * into device commands, and replies are spoken by SynthesizerPlayer. Many methods read mItems at
 * mCurPageNo and use mApp, so setAirControlFragment and init must run first.
 */
package com.galdarix.internet.smartairV1.app.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Region;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.CommandTask;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.AirPageBean;
import com.galdarix.internet.smartairV1.app.bean.AutoSetResult;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Devinfo;
import com.galdarix.internet.smartairV1.app.bean.Group;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.bean.SleepLine;
import com.galdarix.internet.smartairV1.app.bean.WeatherInfo;
import com.galdarix.internet.smartairV1.app.ui.AdditionalActivity;
import com.galdarix.internet.smartairV1.app.ui.AirControlFragment;
import com.galdarix.internet.smartairV1.app.utils.BitmapUtil;
import com.galdarix.internet.smartairV1.app.utils.DimensionPixelUtil;
import com.galdarix.internet.smartairV1.app.utils.SNGenerator;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayer;
import com.iflytek.speech.SynthesizerPlayerListener;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.iflytek.ui.UploadDialog;
import com.itotem.loghandler.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 空调控制界面模板类 A template class to present the view instance of air
 * conditioner status. The template includes three parts: 1.title bar. 2.middle
 * part, the pages of the air conditioners. 3.nav group, the page indicator.
 */
public class AirControlPageGroup extends RelativeLayout implements
		SurfaceHolder.Callback, View.OnClickListener, RecognizerDialogListener {
	private static final String TAG = "AirControlPageGroup";
	/**
	 * Starts the current page's gif animation; sent 2000 ms after the first seek in mode 1, and
	 * cleared on page change and mode change.
	 */
	public static final int HANDLER_MSG_WHAT_PLAY_GIF_ANIM = 300;
	/**
	 * Sent 1500 ms after the first seek completes; if onError has not cleared isVideoSuppport by
	 * then, the still-image mask is hidden to reveal the video.
	 */
	private static final int HANDLER_MSG_WHAT_CHECK_VIDEO_ERROR = 100;
	/**
	 * Seeks back into the current mode's segment so the video loops; its delay depends on the mode
	 * and on whether this is the first play.
	 */
	public static final int HANDLER_MSG_WHAT_VIDEO_REPLAY = 200;
	/**
	 * inflateNavGroup gives no left margin to dots from index 16 on, and setNavPointRes assigns a
	 * drawable to a dot at index 15 or more only when it is index 15 and also the last dot.
	 */
	private static final int MAX_GROUP_SIZE = 16;// 导航点的最大个数

	/**
	 * The title-bar views are looked up in the parent by initParentView and stay null until it
	 * runs.
	 */
	private Button pBack;
	private ImageView pAdditionalMask;
	private Button pAirWarn;
	private ImageView pTitleBtnMain;
	private ImageView titleMask;
	/**
	 * Bottom layer: the surface the MediaPlayer draws the background video onto.
	 */
	private SurfaceView mBg;
	/**
	 * Still image laid over the video; it is shown while the video is not ready or the device is
	 * offline, and hidden once playback is confirmed.
	 */
	private ImageView mBgMask;
	private CustomViewPager mPager;// 空调控制页面
	private LinearLayout mNavGroup;// 导航点
	private ImageView mGloableMask;// 蒙版
	/**
	 * Prefix for a raw-resource Uri, built as prefix + package name + separator + resource id.
	 */
	private static final String URI_RESOURCE_PROTOCAL = "android.resource://";
	/**
	 * Length in ms of the background video. Split into four equal segments of 9850 ms each, one
	 * per mode index 0 to 3.
	 */
	private int videoDuration = 39400;
	/**
	 * Created in surfaceCreated and released in surfaceDestroyed and onDestroy, so each new
	 * surface gets a new player.
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * Set by setAirControlFragment; supplies warning counts, the hosting activity and warning
	 * refreshes.
	 */
	private AirControlFragment airControlFragment;
	/**
	 * Shared app state read everywhere here: current module and device ids, online state, and the
	 * cloud and sleep sets.
	 */
	private AppContext mApp;
	/**
	 * Becomes true the first time local auto mode is chosen in setMode, so the bean's temperature
	 * is forced to 24 only once for this view.
	 */
	private boolean isFirstControlLocalCloud = false;

	/** 记录第几个空调控制界面 */
	private int mCurPageNo;
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * Replaced each time addPages builds pages; it reads mItems directly.
	 */
	private AirPageAdapter adapter;
	/**
	 * Device list the current pages were built from, used with indexOf to find the starting page.
	 */
	private ArrayList<DevStInfo> devs;
	private DevStInfo currentPageBean;
	/**
	 * Holder of mBg, taken once in initSelfView; this view stays its callback until onDestroy.
	 */
	private SurfaceHolder surfaceHolder;
	/**
	 * 在主线程中处理：检查video是否播放出错、video重播、播放动画
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// After the 1500 ms check delay, a still-true isVideoSuppport means no playback error
			// arrived, so the mask can be lifted.
			if (msg.what == HANDLER_MSG_WHAT_CHECK_VIDEO_ERROR) {
				if (isVideoSuppport) {
					mBgMask.setVisibility(View.INVISIBLE);
				}
			}

			else if (msg.what == HANDLER_MSG_WHAT_VIDEO_REPLAY) {
				Log.i(TAG, "Handler_msg.what_HANDLER_MSG_WHAT_VIDEO_REPLAY");
				Log.i(TAG,
						"Handler_msg.what_HANDLER_MSG_WHAT_VIDEO_REPLAY  with  isVideoSuppport < "
								+ isVideoSuppport + ">");

				// Counts warnings across all operating sub-devices of the current module; with
				// none, each replay tick drops the dim mask.
				int gloableWarnCount = airControlFragment.getWarnSize(
						mApp.curOpMdMac, mApp.getOperatingSubIds(), true);

				if (gloableWarnCount == 0) {
					if (mGloableMask.isShown()) {
						mGloableMask.setVisibility(View.INVISIBLE);
					}
				}

				// Each replay tick seeks back into the mode's segment, and onSeekComplete then
				// schedules the next tick, which forms the loop. The mask is lifted only while the
				// device is online.
				if (isVideoSuppport) {
					if (mApp.isCurrentDevOnline()) {
						mBgMask.setVisibility(View.INVISIBLE);
					}
					playLastBgVideo();
				}
			} else if (msg.what == HANDLER_MSG_WHAT_PLAY_GIF_ANIM) {
				playGifAnim();
			}

		};
	};
	/**
	 * When true, the last item in mItems counts as a tail page with no device, and isLastAirPage
	 * returns true for it.
	 */
	private boolean mHasTailPage = false;
	/**
	 * Still images per mode index, in the same order as mCurModeIndex; showVideoBgMask indexes
	 * this array directly, so only 0 to 3 are valid there.
	 */
	private int[] _videoAnimBgRes = { R.drawable.bg_video_mode_cloud,
			R.drawable.bg_video_mode_zhileng, R.drawable.bg_video_mode_zhire,
			R.drawable.bg_video_mode_chushi, };
	private final int videoBgRes = R.raw.videobg;
	/**
	 * -1 means no mode image. changeBg sets -1 while the device is offline, so coming back online
	 * always counts as a change.
	 */
	private int mCurModeIndex = -1;// 0:cloud, 1:zhileng, 2:zhire, 3:chushi

	/**
	 * Set by onPrepared and cleared when the surface is destroyed; playBgVideo does not seek until
	 * it is true.
	 */
	protected boolean vpPrepared = false;

	/**
	 * Cleared by the player's error listener; no code here sets it back to true, so the mask stays
	 * on from then on.
	 */
	protected boolean isVideoSuppport = true;

	/**
	 * False until the first seek completes. That first completion schedules the delayed error
	 * check; later first plays hide the mask at once.
	 */
	boolean hasVpSeek = false;

	/**
	 * Page views in pager order, one AirControlPage per device; a list index equals the pager
	 * position and mCurPageNo.
	 */
	private List mItems = new ArrayList();
	/**
	 * These two hold 110 dp and 100 dp converted to pixels in the constructor.
	 */
	private int mScrollDis;
	private int mTabDis;

	// ---科大讯飞--
	private SynthesizerPlayer player;
	/**
	 * Speech recognizer dialog; this view is its result listener, and its dismiss and cancel
	 * listeners re-enable the voice button.
	 */
	RecognizerDialog iatDialog;
	/**
	 * True while a recognized voice command is being executed, so onVoiceCommandSuccess speaks its
	 * result; cleared on refusal, on cancel and after speaking.
	 */
	private boolean isVocieCommand;
	/**
	 * Recognized text collected across onResults calls and emptied in onEnd.
	 */
	private StringBuilder command = new StringBuilder();
	/**
	 * Spoken confirmation that handleResult builds from the success string of each matched
	 * keyword.
	 */
	private StringBuilder curExeCmd = new StringBuilder();
	/**
	 * Key/value pairs that handleResult gathers for one voice command; a later keyword for the
	 * same key replaces an earlier one.
	 */
	HashMap<String, String> cmdMap = new HashMap<String, String>();
	UploadDialog uploadDialog;
	private Context context;
	/**
	 * Last posted voice-result runnable, held so cancelVoicePlay can remove it from mHandler.
	 */
	Runnable pendingVoiceResult;
	SynthesizerPlayerListener ttsPlayListener;
	/**
	 * Set before each playBgVideo seek; tells onSeekComplete to use the first-play delays and mask
	 * handling.
	 */
	boolean isFirstPlay;
	/**
	 * Bean of the page now shown; set by init and onPageSelected, and read by every command and
	 * refresh method.
	 */
	private AirPageBean mPageBean;
	private SynthesizerPlayer mSynthesizerPlayer;
	/**
	 * Text shown in the voice panel when speech starts. While it is non-null, the recognizer's
	 * dismiss handler leaves the voice button disabled.
	 */
	private String resultVoiceText;
	/**
	 * Loading dialog shown while text is being synthesized; cancelling it cancels the player.
	 */
	private ProgressDialog progressDialog;
	private SynthesizerPlayerListener ttsPlayerListener;
	RecognizerDialogListener iatListener;
	/**
	 * Preference helper bound in setAirControlFragment; reads the first-click flag and the
	 * per-group control setting.
	 */
	private SharedPreferencesUtil spUtil;

	public ViewPager getPager() {
		return mPager;
	}

	public AirControlPageGroup(Context context) {
		this(context, null);
	}

	/**
	 * Order matters: context is stored before initSelfView and initKdaVoiceComponent, because both
	 * build their views and components from that field.
	 */
	@SuppressWarnings("deprecation")
	public AirControlPageGroup(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		// Cancelling the loading dialog hides the voice panel, clears the pending reply text,
		// re-enables the voice button and stops speech.
		progressDialog = new ProgressDialog(context, true,
				new ProgressDialog.OnCancelListener() {

					@Override
					public void onCancel() {
						Log.i(TAG, "player cancel!");
						hideVoiceTextPannel();
						resultVoiceText = null;
						setVoiceBtnEnable("ttsPlayerListener>onCancel");
						player.cancel();
					}
				});
		mScrollDis = (int) DimensionPixelUtil.getDimensionPixelSize(
				TypedValue.COMPLEX_UNIT_DIP, 110, context);
		mTabDis = (int) DimensionPixelUtil.getDimensionPixelSize(
				TypedValue.COMPLEX_UNIT_DIP, 100, context);

		initSelfView();
		initKdaVoiceComponent();

	}

	public AirControlFragment getAirControlFragment() {
		return airControlFragment;
	}

	/**
	 * Must be called before pages are built or any message is handled: mApp and spUtil are bound
	 * here from the fragment's activity.
	 */
	public void setAirControlFragment(AirControlFragment airControlFragment) {
		this.airControlFragment = airControlFragment;
		mApp = (AppContext) airControlFragment.getActivity().getApplication();
		spUtil = SharedPreferencesUtil.getInstance(mApp);
	}

	public boolean isGloableShown() {
		return mGloableMask.isShown();
	}

	/**
	 * The recognizer dialog and the synthesizer are both created with the app id string resource;
	 * ttsPlayerListener ties speech playback to the voice panel.
	 */
	private void initKdaVoiceComponent() {
		iatDialog = new RecognizerDialog(context,
				"appid=" + context.getString(R.string.app_id_KDXF));

		player = SynthesizerPlayer.createSynthesizerPlayer(context,
				"appid=" + context.getString(R.string.app_id_KDXF));
		player.setVoiceName("vivivils");

		ttsPlayerListener = new SynthesizerPlayerListener() {

			@Override
			public void onPlayPercent(int percent, int beginPos, int endPos) {

			}

			@Override
			public void onPlayPaused() {

			}

			@Override
			public void onPlayBegin() {
				// The welcome line also sets resultVoiceText, so it shows in the panel too;
				// closing a progress dialog that is not showing does nothing.
				if (resultVoiceText != null && !"".equals(resultVoiceText)) {
					dismissVoiceSynthesizerProgressDialog();
					showTextPannel(resultVoiceText);
				}

			}

			@Override
			public void onPlayResumed() {

			}

			@Override
			public void onBufferPercent(int percent, int beginPos, int endPos) {

			}

			@Override
			public void onEnd(SpeechError error) {
				// When speech ends, with or without an error, the panel closes and the button
				// becomes usable again.
				hideVoiceTextPannel();
				resultVoiceText = null;
				setVoiceBtnEnable("ttsPlayerListener>onEnd");
			}
		};

		iatDialog.setListener(this);

		iatDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.i(TAG, "onDismiss - itaDialog");
				// A set resultVoiceText means a spoken reply is still to come, and that reply's
				// end re-enables the button instead.
				if (resultVoiceText == null) {
					setVoiceBtnEnable("iatDialog>dismiss");
				}

			}
		});
		iatDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				setVoiceBtnEnable("iatDialog>onCancel");
			}
		});
	}

	/**
	 * Any exception thrown by dismiss is swallowed, so callers need not guard it.
	 */
	@SuppressWarnings("deprecation")
	private void dismissVoiceSynthesizerProgressDialog() {
		if (null != progressDialog && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Like the other current-page helpers, this needs an item at mCurPageNo, because get throws on
	 * an empty mItems. Items that are not an AirControlPage are skipped.
	 */
	private void hideVoiceTextPannel() {
		View child = (View) mItems.get(mCurPageNo);
		if (child instanceof AirControlPage) {
			((AirControlPage) child).hideVoiceTextPanel();
		}
	}

	/**
	 * Returns false for an item that is not an AirControlPage.
	 */
	public boolean isVoiceTextPannelDisplay() {
		View child = (View) mItems.get(mCurPageNo);
		if (child instanceof AirControlPage) {
			return ((AirControlPage) child).isVoiceTextPanelDisplay();
		}
		return false;
	}

	public void showTextPannel(String voiceContent) {
		View child = (View) mItems.get(mCurPageNo);
		if (child instanceof AirControlPage) {
			((AirControlPage) child).showTextPanel(voiceContent);
		}
	}

	/**
	 * Re-enables the current page's voice button and also closes any loading dialog; every end
	 * path of a voice exchange goes through here.
	 */
	public void setVoiceBtnEnable(String msg) {
		View child = (View) mItems.get(mCurPageNo);
		if (child instanceof AirControlPage) {
			((AirControlPage) child).setVoiceBtnEnable();
		}
		dismissVoiceSynthesizerProgressDialog();
	}

	/**
	 * Builds the layered children. The order of addView sets the drawing order, bottom to top:
	 * video surface, still mask, pager, dot row, dim mask.
	 */
	@SuppressLint("ResourceAsColor")
	private void initSelfView() {
		setBackgroundDrawable(null);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mBg = new SurfaceView(context);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mBg.setLayoutParams(params);
		addView(mBg);
		surfaceHolder = mBg.getHolder();
		// Push buffers is the deprecated surface type that older Android versions need for
		// MediaPlayer output; newer versions set it on their own.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registers this view for surfaceCreated and surfaceDestroyed, which create and release
		// the player.
		surfaceHolder.addCallback(this);

		LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mBgMask = new ImageView(context);
		mBgMask.setLayoutParams(params1);
		mBgMask.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mBgMask);

		mPager = new CustomViewPager(context, null);
		// params1 is reused for the pager, so the pager fills the view just as the mask does.
		addView(mPager, params1);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			int mPosition = 0;
			boolean isRealPageChange = false;

			// Updates the current page and bean together, so commands go to the device now shown;
			// a tail page only refreshes warnings.
			@Override
			public void onPageSelected(int position) {
				hideVoiceTextPannel();
				mCurPageNo = position;
				// This cast needs every selectable item to be an AirControlPage.
				setCurrentPageBean(((AirControlPage) mItems.get(position))
						.getPageBean());

				Log.i(TAG,
						"OnPageChangeListener_onPageSelected with mCurPageNo <  "
								+ mCurPageNo + ">");

				// A gif queued for the previous page would otherwise play on the new one, since
				// playGifAnim reads mCurPageNo.
				mHandler.removeMessages(HANDLER_MSG_WHAT_PLAY_GIF_ANIM);
				displayTitleView(position);
				if (!isLastAirPage(position)) {
					refreshCurDisplayDev("onPageSelected", mPageBean.subDevId);
				} else {
					airControlFragment.refreshWarnDisplay();
				}
				isRealPageChange = true;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int arg) {
				// Network work waits for the swipe to settle. isRealPageChange makes it run once
				// per actual selection, not on each idle after a drag that ended on the same page.
				if (arg == ViewPager.SCROLL_STATE_IDLE && isRealPageChange) { // 当前-->未滑动状态
					isRealPageChange = false;
					onPageChange(mPosition);
				}
			}
		});

		mNavGroup = new LinearLayout(context);
		// The dot row is a fixed 30 px tall and pinned to the bottom.
		LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, 30);
		mNavGroup.setGravity(Gravity.CENTER);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(mNavGroup, params2);

		mGloableMask = new ImageView(context);
		LayoutParams params3 = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mGloableMask.setBackgroundResource(R.drawable.main_focus_down);
		mGloableMask.setScaleType(ImageView.ScaleType.FIT_XY);
		// Hidden before being added, so the mask starts invisible.
		hideGloableMask("initSelfView");
		addView(mGloableMask, params3);

		DisplayMetrics dm = getResources().getDisplayMetrics();

		Rect re = new Rect(0, 0, dm.widthPixels, dm.heightPixels);

		Region rgn = new Region();
		rgn.set(re);
		gatherTransparentRegion(rgn);
	}

	/**
	 * Runs the sleep-curve and cloud/sleep lookups only for a device page, and only while the
	 * current device is online.
	 */
	public void onPageChange(int position) {
		if (!isLastAirPage(position) && mApp.isCurrentDevOnline()) {
			networkOpera();
		}
	}

	/**
	 * An index past the end of mItems is ignored.
	 */
	public void hideVoiceIcon(int CommonAirPageIndex) {
		if (mItems.size() > CommonAirPageIndex) {
			View child = (View) mItems.get(CommonAirPageIndex);
			if (child instanceof AirControlPage) {
				((AirControlPage) child).hideVoiceIcon();
			}
		}
	}

	public void showVoiceIcon(int CommonAirPageIndex) {
		View child = (View) mItems.get(CommonAirPageIndex);
		if (child instanceof AirControlPage) {
			((AirControlPage) child).showVoiceIcon();
		}
	}

	/**
	 * Shows the right title button only if it exists and is not on screen; isShown also returns
	 * false when an ancestor is hidden.
	 */
	public void displayAirWarnButton() {
		if (pAirWarn != null && !pAirWarn.isShown()) {
			pAirWarn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the power button to its off image and makes it clickable, lifts the title mask, then
	 * highlights the dot at position; syncTitleUI sets the real on or off image later.
	 */
	public void displayTitleView(int position) {
		pTitleBtnMain.setImageResource(R.drawable.off);
		pTitleBtnMain.setClickable(true);
		hideTitleMask();

		navChange(position, false);
	}

	/**
	 * Example: "abcdef" gives "abc...", and so does any name of 5 or more characters; names of 4
	 * characters or fewer are returned unchanged.
	 */
	@SuppressWarnings("unused")
	private String getTextWithEllipsis(String groupName) {
		if (groupName.length() > 4) {
			groupName = groupName.substring(0, 3).concat("...");
		}
		return groupName;
	}

	/**
	 * True only when a tail page is configured and index is the last slot; with 3 items, that is
	 * index 2.
	 */
	public boolean isLastAirPage(int index) {
		return mHasTailPage && index == mItems.size() - 1;
	}

	public boolean isLastAirPage() {
		return isLastAirPage(mCurPageNo);
	}

	/**
	 * Must run before any title sync or click: it binds the title views from the parent layout and
	 * makes this view their click listener.
	 */
	public void initParentView(ViewGroup parent) {
		pBack = (Button) parent.findViewById(R.id.title_main_left);
		pAdditionalMask = (ImageView) parent
				.findViewById(R.id.title_main_left_mask);
		pAirWarn = (Button) parent.findViewById(R.id.title_main_right);
		pTitleBtnMain = (ImageView) parent.findViewById(R.id.title_main_middle);
		titleMask = (ImageView) parent.findViewById(R.id.mask);

		pBack.setOnClickListener(this);
		pAirWarn.setOnClickListener(this);

		pTitleBtnMain.setOnClickListener(this);

		// The mask consumes every touch, so the title controls beneath it cannot be used while it
		// is shown.
		titleMask.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	public void showTitleMask() {
		titleMask.setVisibility(View.VISIBLE);
	}

	public void hideTitleMask() {
		titleMask.setVisibility(View.GONE);
	}

	public void addAirPage(AirControlPage view) {
		mPager.addView(view);
	}

	/**
	 * Adds one 4 dp dot per item in mItems, so call it after mItems is filled, as init does.
	 * Example: 3 items give dots with left margins of 0, 8 dp and 8 dp.
	 */
	public void inflateNavGroup() {
		int childCount = mItems.size();
		for (int i = 0; i < childCount; i++) {
			ImageView child = new ImageView(context);
			int imgPointSize = (int) DimensionPixelUtil.getDimensionPixelSize(
					TypedValue.COMPLEX_UNIT_DIP, 4, context);
			int imgPointMarginValue = (int) DimensionPixelUtil
					.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 8,
							context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					imgPointSize, imgPointSize);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			// Dot 0 gets no margin, and neither do dots from index 16 on.
			if (i != 0 && i <= MAX_GROUP_SIZE - 1) {
				params.leftMargin = imgPointMarginValue;
			}
			setNavPointRes(i, child, childCount);
			mNavGroup.addView(child, params);
		}
	}

	/**
	 * When online, shows the voice icon; when offline, hides the voice and sleep icons and the
	 * mode hint. An online device that has not reported its status gets a fixed status command;
	 * otherwise its cached status is pushed to the pages. Nothing happens when the bean has no
	 * device.
	 */
	public void refreshCurDisplayDev(String msg, String subDevId) {
		Log.i(TAG, "refreshCurDisplay_with param msg   < " + msg + ">");

		DevStInfo currentDev = mPageBean.getPageBean();
		Log.i(TAG, "currentDev is : " + currentDev);

		if (currentDev != null) {
			Log.i(TAG, "refreshCurDisplay_currentDev.hasReportedStatus() < "
					+ currentDev.hasReportedStatus() + ">");

			if (mApp.isCurrentDevOnline()) {
				showVoiceIcon(mCurPageNo);
			} else {
				handleOfflineUi();
			}

			if (!currentDev.hasReportedStatus() && mApp.isCurrentDevOnline()) {
				exe("60e0ZZ,END");
			} else {
				notifyDevStatusChange(currentDev, null);
			}

			airControlFragment.refreshWarnDisplay();
		}

	}

	/**
	 * In virtual mode no server lookups are made.
	 */
	public void networkOpera() {
		Log.i(TAG, "networkOpera method is called");
		if (!mApp.isVirtual) {
			mainUiForSleepLine();
			lookUpCloudSleepMacs();
		}
	}

	/**
	 * Asks for the module's extra data for all sub-devices. The response is parsed off the main
	 * thread and applied on it through mHandler.
	 */
	private void lookUpCloudSleepMacs() {
		Log.i(TAG, "lookUpCloudSleepMacs");

		final Module module = mApp.getCurrentModule();
		if (module != null) {
			RequestSender.sendGetExtra(context, mApp.loginInfo.getSession(),
					module.mac, "ALL", new ReqDataTask.RequestInterface() {

						@Override
						public void onReqSuccess(final InputStream in) {
							new Thread(new Runnable() {
								AutoSetResult result;

								@Override
								public void run() {
									try {
										// A parse failure leaves result null, so the posted step
										// does nothing; a toast appears only for a remote
										// connection.
										result = XMLParserUtil.parseExtra(in);
									} catch (final AppException e) {
										if (module.clientConnectedStatus == Module.ClientConnectedStatus.REMOTE) {
											mHandler.post(new Runnable() {

												@Override
												public void run() {
													e.makeToast(context);
												}
											});
										}
									}

									mHandler.post(new Runnable() {

										@Override
										public void run() {
											// Only the first Devinfo of each list is read. Its
											// comma-separated ids become a set stored under
											// mApp.curOpMdMac as read when this runs; for example,
											// "3,5,3" stores {"3","5"}.
											if (result != null && result.OK()) {
												if (result.cloudDevinfo != null
														&& !result.cloudDevinfo
																.isEmpty()) {
													Devinfo devinfo = result.cloudDevinfo
															.get(0);
													if (devinfo != null
															&& devinfo.subdevids != null) {
														String[] split = devinfo.subdevids
																.split(",");
														mApp.gCloudSubIds
																.put(mApp.curOpMdMac,
																		new HashSet<String>(
																				Arrays.asList(split)));
													}

												}

												Log.i(TAG,
														"lookUpCloudSleepMacs_gloudMac < "
																+ mApp.gCloudSubIds
																+ ">");

												// The sleep list is handled the same way, into
												// gSleepSubIds.
												if (result.sleeplineDevinfo != null
														&& !result.sleeplineDevinfo
																.isEmpty()) {
													Devinfo devinfo = result.sleeplineDevinfo
															.get(0);
													if (devinfo != null
															&& devinfo.subdevids != null) {
														String[] split = devinfo.subdevids
																.split(",");
														mApp.gSleepSubIds
																.put(mApp.curOpMdMac,
																		new HashSet<String>(
																				Arrays.asList(split)));
													}
												}

												Log.i(TAG,
														"lookUpCloudSleepMacs_gSleepMac <"
																+ mApp.gSleepSubIds
																+ ">");

											}
										}

									});
								}
							}).start();
						}

						@Override
						public void onReqError(AppException e) {
						}
					});
		}

	}

	/**
	 * An index past the end of mItems is ignored, as in hideSleepCurveIcon.
	 */
	private void displaySleepCurveIcon(int CommonAirPageIndex) {
		if (mItems.size() > CommonAirPageIndex) {
			View child = (View) mItems.get(CommonAirPageIndex);
			if (child instanceof AirControlPage) {
				((AirControlPage) child).displaySleepCurveIcon();
			}
		}
	}

	private void hideSleepCurveIcon(int CommonAirPageIndex) {
		if (mItems.size() > CommonAirPageIndex) {
			View child = (View) mItems.get(CommonAirPageIndex);
			if (child instanceof AirControlPage) {
				((AirControlPage) child).hideSleepCurveIcon();
			}
		}
	}

	/**
	 * First resets every dot through setNavPointRes, then marks the given index with the selected
	 * drawable, or the add drawable when isAdd is true; the null check skips an index that has no
	 * dot.
	 */
	private void navChange(int CommonAirPageIndex, boolean isAdd) {
		int chlidCount = mNavGroup.getChildCount();
		for (int i = 0; i < chlidCount; i++) {
			ImageView child = (ImageView) mNavGroup.getChildAt(i);
			setNavPointRes(i, child, chlidCount);
		}
		ImageView curChild = (ImageView) mNavGroup
				.getChildAt(CommonAirPageIndex);
		if (curChild != null) {
			if (!isAdd) {
				curChild.setBackgroundResource(R.drawable.ic_group_point_tap);
			} else {
				curChild.setBackgroundResource(R.drawable.ic_group_add2);
			}
		}
	}

	/**
	 * All three branches set the same plain drawable; together they cover any dot below index 15,
	 * and a dot at 15 that is also the last. Example with 20 dots: indices 15 to 19 get nothing
	 * here.
	 */
	@SuppressWarnings("deprecation")
	private void setNavPointRes(int curIndex, ImageView child, int childCount) {
		if (curIndex == (childCount - 1)
				&& curIndex == (MAX_GROUP_SIZE - 1)) {
			child.setBackgroundResource(R.drawable.ic_group_point);
		}

		if (curIndex == (childCount - 1)
				&& curIndex < (MAX_GROUP_SIZE - 1)) {
			child.setBackgroundResource(R.drawable.ic_group_point);
		}

		if (curIndex < (childCount - 1)
				&& curIndex < (MAX_GROUP_SIZE - 1)) {
			child.setBackgroundResource(R.drawable.ic_group_point);
		}
	}

	private void stopSnowNumAnimation() {
		View child = (View) mItems.get(mCurPageNo);
		if (child instanceof AirControlPage) {
			((AirControlPage) child).stopSnowNumAnimation();
		}
	}

	/**
	 * Each new surface gets a new player bound to it. Preparation then runs asynchronously, and
	 * onPrepared starts the first seek.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");
		initPlayer();

		mMediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG, "surfaceChanged");
	}

	/**
	 * After release, mMediaPlayer still refers to the released player until the next
	 * surfaceCreated replaces it; with vpPrepared false, playBgVideo will not seek it.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");

		// No replay may reach the player after it has been released.
		mHandler.removeMessages(HANDLER_MSG_WHAT_VIDEO_REPLAY);

		mMediaPlayer.release();
		vpPrepared = false;

		cleanSnow();
	}

	private void cleanSnow() {
	}

	/**
	 * Cancels any pending gif, then reloads only on a real change: a different mode, or any call
	 * while offline. Example: online, calling with mode 1 twice does nothing the second time;
	 * offline always shows the snow image and sets the index to -1.
	 */
	public void changeBg(int modeIndex, DevStInfo dev) {

		Log.i(TAG, "changeBg_with param modeIndex < " + modeIndex
				+ ">                                   mCurModeIndex <"
				+ mCurModeIndex + ">");

		if (mHandler != null) {
			mHandler.removeMessages(HANDLER_MSG_WHAT_PLAY_GIF_ANIM);
		}

		Log.i(TAG, "mCurModeIndex: " + mCurModeIndex);
		Log.i(TAG, "modeIndex: " + modeIndex);

		if (mCurModeIndex != modeIndex || !mApp.isCurrentDevOnline()) {

			mCurModeIndex = mApp.isCurrentDevOnline() ? modeIndex : -1;
			showVideoBgMask();

			if (mMediaPlayer != null) {
				playBgVideo();
			}

		}
	}

	/**
	 * Seeks to the start of the mode's segment plus a per-mode offset; onSeekComplete then starts
	 * playback and the replay loop. Examples: mode 0 seeks to 0 ms, mode 1 to 9850 + 600 = 10450,
	 * mode 2 to 19700 + 1400 = 21100, and mode 3 to 29550.
	 */
	private void playBgVideo() {
		Log.i(TAG, "mApp.getModuleByMac(mPageBean.mac):"
				+ mApp.getModuleByMac(mPageBean.mac));
		if (mApp.isCurrentDevOnline() && mMediaPlayer != null && vpPrepared
				&& isVideoSuppport) {
			// Marks a fresh start, so onSeekComplete uses the longer first-play delays.
			isVideoRepeating = false;
			isFirstPlay = true;

			int delta = 0;

			if (mCurModeIndex == 1) { // 制冷
				delta = 600;
				if (!mApp.isCurrentDevOnline()) {
					delta += 3000;
				}
			}

			if (mCurModeIndex == 2) { // 制热
				delta = 1400;
			}

			Log.i(TAG, "playBgVideo_with param delta < " + delta + ">");

			mMediaPlayer.seekTo(mCurModeIndex * videoDuration / 4 + delta);
		}
	}

	/**
	 * True only in the repeat phase of a mode-1 video loop, once onSeekComplete has set
	 * isVideoRepeating after the first play; the device's own mode field must also be 1.
	 */
	public boolean isSnowing() {
		Log.w(TAG, "isFirstPlay: " + isFirstPlay);
		Log.w(TAG, "isVideoRepeating: " + isVideoRepeating);
		return mPageBean.getPageBean() != null
				&& mPageBean.getPageBean().mode == 1 && !isFirstPlay
				&& isVideoRepeating;
	}

	/**
	 * Seeks back on each replay tick, to a later point in the segment than the first play.
	 * Examples: mode 1 gives 9850 + 4850 + 1900 = 16600 ms; mode 2 gives 19700 + 4850 + 1600 =
	 * 26150; modes 0 and 3 restart their segments at 0 and 29550.
	 */
	private void playLastBgVideo() {
		int delta = 4850;
		if (mCurModeIndex == 1) { // 制冷
			delta += 1900;
		}

		if (mCurModeIndex == 2) { // 制热
			delta += 1600;
		}

		if (mCurModeIndex == 3 || mCurModeIndex == 0) {
			delta = 0;
		}

		Log.i(TAG, "playLastBgVideo_with param delta < " + delta + ">");

		mMediaPlayer.seekTo(mCurModeIndex * videoDuration / 4 + delta);
	}

	/**
	 * The listeners are attached before prepareAsync so that onPrepared is not missed. The raw
	 * video is addressed by resource id through an android.resource Uri.
	 */
	private void initPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.i(TAG, "mMediaPlayer_onPrepared");
				vpPrepared = true;
				playBgVideo();
			}
		});

		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "mMediaPlayer_VideoError what <" + what
						+ " > extra < " + extra + " > ");
				// Returning true marks the error as handled, so the player does not also call an
				// OnCompletionListener.
				isVideoSuppport = false;
				return true;
			}
		});

		mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				Log.i(TAG, "mMediaPlayer_onSeekComplete");
				// A replay still queued from an earlier seek is dropped, so only one loop timer
				// runs at a time.
				mHandler.removeMessages(HANDLER_MSG_WHAT_VIDEO_REPLAY);

				mp.start();

				if (mApp.isCurrentDevOnline()) {
					int delayMills = 0;
					// First play: the first replay comes after 9850 ms, or 7500 in mode 2; mode 1
					// also queues the gif two seconds in.
					if (isFirstPlay) {// 首次播放
						isFirstPlay = false;
						if (isVideoSuppport) {
							if (!hasVpSeek) {
								mHandler.sendEmptyMessageDelayed(
										HANDLER_MSG_WHAT_CHECK_VIDEO_ERROR,
										1500);
							} else {
								mBgMask.setVisibility(View.INVISIBLE);
							}
						}

						delayMills = 9850;
						if (mCurModeIndex == 2) {
							delayMills = 7500;
						}
						if (mCurModeIndex == 1) {
							Log.i(TAG, "isFirstPlay");
							mHandler.sendEmptyMessageDelayed(
									HANDLER_MSG_WHAT_PLAY_GIF_ANIM, 2000);
						}
					} else {
						// Repeat plays wait 9850 ms in modes 0 and 3, 3700 in mode 1 and 2500 in
						// mode 2; mode 1 also shows the snow number on each loop.
						if (mCurModeIndex == 0) {
							delayMills = 9850;
						}

						if (mCurModeIndex == 1) {
							isVideoRepeating = true;
							delayMills = 3700;
							displaySnowNum();
						}

						if (mCurModeIndex == 2) {
							delayMills = 2500;
						}

						if (mCurModeIndex == 3) { // 除湿
							delayMills = 9850;
						}
					}

					mHandler.sendEmptyMessageDelayed(
							HANDLER_MSG_WHAT_VIDEO_REPLAY, delayMills);
				} else {
					Log.e(TAG,
							"mMediaplayer_onSeekComplete_Dev can not operate!");
					// Offline: no loop is scheduled, and the page is refreshed to its offline look
					// instead.
					refreshCurDisplayDev("onSeekComplete", mPageBean.subDevId);
				}

				hasVpSeek = true;
			}
		});

		try {

			mMediaPlayer.setDataSource(
					context,
					Uri.parse(URI_RESOURCE_PROTOCAL + context.getPackageName()
							+ File.separator + videoBgRes));
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set by the first mode-1 repeat in onSeekComplete, reset by playBgVideo, and read by
	 * isSnowing.
	 */
	private boolean isVideoRepeating;

	/**
	 * Needs the current bean's temperature to be an integer string, because Integer.parseInt
	 * throws otherwise.
	 */
	private void displaySnowNum() {
		View child = (View) mItems.get(mCurPageNo);
		if (child instanceof AirControlPage) {
			((AirControlPage) child).displaySnowNum(Integer
					.parseInt(mPageBean.getPageBean().temperature));
		}
	}

	/**
	 * Sent from the gif message; needs an integer temperature string, as displaySnowNum does.
	 */
	protected void playGifAnim() {
		View child = (View) mItems.get(mCurPageNo);
		if (child instanceof AirControlPage) {
			((AirControlPage) child).playGifAnim(Integer
					.parseInt(mPageBean.getPageBean().temperature));
		}
	}

	/**
	 * Returns at once when there are no pages, so the index-based helpers below are never reached
	 * with an empty list.
	 */
	private void handleOfflineUi() {
		if (mItems.isEmpty()) {
			return;
		} else {
			hideVoiceIcon(mCurPageNo);
			hideSleepCurveIcon(mCurPageNo);

			hideModeHintMsg();
		}

	}

	protected void hideModeHintMsg() {
		View child = (View) mItems.get(mCurPageNo);
		if (child instanceof AirControlPage) {
			((AirControlPage) child).hideModeHintMsg();
		}
	}

	/**
	 * Ignored while the current device is in cloud mode. During a sleep curve with isCheckSleep
	 * true, the user is asked first: yes repeats the call with the check off, and no restores the
	 * shown temperature. A failed command also restores it, after a notice if it was invalid.
	 */
	public void setTemperature(final int temperature, boolean isCheckSleep) {
		if (!mApp.isInCloud(mApp.curOpMdMac, mApp.curOpDevId)) {
			cancelVoicePlay();
			// The command is built before the sleep check but sent only in the else branch; the
			// retry builds it again.
			String cmd = mPageBean
					.getPageBean()
					.genCmdString("20e002",
							new StringBuilder().append(temperature).toString());

			if (mApp.isInSleep(mPageBean.mac, mPageBean.subDevId)
					&& isCheckSleep) {
				showMsg(
						R.string.prompt,
						R.string.prompt_msg_whether_cancel_cur_sleepcurv_or_not,
						R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								dialogInterface.dismiss();
								setTemperature(temperature, false);
							}
						}, R.string.no, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								dialogInterface.dismiss();
								backTemperature();
							}
						});
			} else {
				exe(cmd, true, new CommandTask.CommandExeCallback() {

					@Override
					public void onExeSuccess() {
					}

					@Override
					public void onExeError(CommandTask.CommandExeCallback.ErrorCode code) {
						if (code == CommandTask.CommandExeCallback.ErrorCode.INVALID) {
							showMsg(null, R.string.warn_invalid_command,
									R.string.confirm, null, null, null);
						}
						backTemperature();
					}
				});
			}
		}
	}

	private void backTemperature() {
		View child = (View) mItems.get(mCurPageNo);
		if (child instanceof AirControlPage) {
			((AirControlPage) child).backTemperature();
		}
	}

	/**
	 * There is no cloud-mode check here, and answering no in the sleep dialog only closes it.
	 */
	public void setMode(final int modeIndex, boolean isCheckSleep) {
		Log.i(TAG, "setMode with param modeIndex: " + modeIndex
				+ "isCheckSleep: " + isCheckSleep);
		String cmd = null;
		cancelVoicePlay();
		if (mApp.isInSleep(mPageBean.mac, mPageBean.subDevId) && isCheckSleep) {
			showMsg(R.string.prompt,
					R.string.prompt_msg_whether_cancel_cur_sleepcurv_or_not,
					R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							dialogInterface.dismiss();
							setMode(modeIndex, false);
						}
					}, R.string.no, null);
		} else {
			// A local map, separate from the cmdMap field that voice commands use.
			HashMap<String, String> cmdMap = new HashMap<String, String>();
			// Mode 0 with an online module outside virtual mode uses the server's auto-set instead
			// of a device command; otherwise it is set locally with fixed mode and wind values.
			if (modeIndex == 0) {
				if (mApp.getModuleByMac(mPageBean.mac).isOnline()
						&& !mApp.isVirtual) {
					exeCloudCmd();
					return;
				} else {// 本地auto
					Log.i(TAG, "setMode_isFirstControlLocalCloud < "
							+ isFirstControlLocalCloud + ">");
					// The local path forces the bean's temperature to 24 only the first time it is
					// used in this view's life.
					if (!isFirstControlLocalCloud) {
						mPageBean.getPageBean().temperature = "24";
						isFirstControlLocalCloud = true;
					}
					cmdMap.put("20e007", "30e0M1");
					cmdMap.put("20e004", "30e0W6");
					cmd = mPageBean.getPageBean().getGroupCmdString(cmdMap);
				}
			} else if (modeIndex == 1) {
				// Modes 1 and 3 send two key/value pairs in one group command; mode 2 sends a
				// single pair.
				cmdMap.put("20e007", "30e0M2");

				cmdMap.put("20e00b", "30e001");

				cmd = mPageBean.getPageBean().getGroupCmdString(cmdMap);
			} else if (modeIndex == 2) {
				cmd = mPageBean.getPageBean()
						.genCmdString("20e007", "30e0M3");
			} else if (modeIndex == 3) {
				cmdMap.put("20e007", "30e0M5");
				cmdMap.put("20e00b", "30e001");
				cmd = mPageBean.getPageBean().getGroupCmdString(cmdMap);
			}

			exe(cmd, true, new CommandTask.CommandExeCallback() {

				@Override
				public void onExeSuccess() {
				}

				@Override
				public void onExeError(CommandTask.CommandExeCallback.ErrorCode code) {
					if (code == CommandTask.CommandExeCallback.ErrorCode.INVALID) {
						showMsg(null, R.string.warn_invalid_command,
								R.string.confirm, null, null, null);
					}
				}
			});
		}
	}

	/**
	 * Stops a voice reply that has not run yet: it clears the voice flag so no success is spoken,
	 * and removes the posted handleResult runnable.
	 */
	public void cancelVoicePlay() {
		isVocieCommand = false;
		setVoiceBtnEnable("cancelVoicePlay");
		mHandler.removeCallbacks(pendingVoiceResult);
	}

	/**
	 * Last command task started by exe; cleared in onDestroy.
	 */
	CommandTask task;

	/**
	 * Targets every sub-device of the bean's group when the current group is set to group control,
	 * and only the bean's sub-device otherwise. A parsed OK result is stored on the app as
	 * cloudInfoResult.
	 */
	private void exeCloudCmd() {
		String subDevIds = null;

		if (spUtil.isControlByGroup(mApp.currentGroup.getId())) {
			subDevIds = mApp.getModuleByMac(mPageBean.mac)
					.getAllSubIdsFromGroup(mPageBean.groupId);
		} else {
			subDevIds = mPageBean.subDevId;
		}

		Log.i(TAG,
				"开始获取天气预报 :  mApp.loginInfo.getSession(): ");
		RequestSender.sendAutoSet(context, mApp.loginInfo.getSession(),
				mPageBean.mac, subDevIds, new ReqDataTask.RequestInterface() {

					@Override
					public void onReqSuccess(final InputStream in) {
						new Thread(new Runnable() {
							WeatherInfo rs;

							@Override
							public void run() {
								try {
									rs = XMLParserUtil.parseWeatherInfo(in);
								} catch (AppException e) {
									e.printStackTrace();
									// Failures are shown as a toast only for a network login.
									if (mApp.isNetLogin) {
										e.makeToast(context);
									}
								}

								mHandler.post(new Runnable() {

									@Override
									public void run() {
										if (rs != null && rs.OK()) {
											mApp.cloudInfoResult = rs;
										}
									}
								});
							}
						}).start();
					}

					@Override
					public void onReqError(AppException e) {
						e.makeToast(context);
						e.printStackTrace();
					}
				});
	}

	private void illegalCommand(int resId) {
		showMsg(null, resId, R.string.confirm, null, null, null);
	}

	/**
	 * Ignored in cloud mode, with the same sleep check as setTemperature. windIndex values 0, 1, 2
	 * and 3 pick the values W2, W3, W4 and W6 for the key 20e004.
	 */
	public void setWind(final int windIndex, boolean isCheckSleep) {
		String cmd = null;
		if (!mApp.isInCloud(mPageBean.mac, mPageBean.subDevId)) {
			cancelVoicePlay();
			if (mApp.isInSleep(mPageBean.mac, mPageBean.subDevId)
					&& isCheckSleep) {
				showMsg(
						R.string.prompt,
						R.string.prompt_msg_whether_cancel_cur_sleepcurv_or_not,
						R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								dialogInterface.dismiss();
								setWind(windIndex, false);
							}
						}, R.string.no, null);
			} else {

				if (windIndex == 3) {
					cmd = mPageBean.getPageBean().genCmdString("20e004",
							"30e0W6");
				} else if (windIndex == 0) {
					cmd = mPageBean.getPageBean().genCmdString("20e004",
							"30e0W2");
				} else if (windIndex == 1) {
					cmd = mPageBean.getPageBean().genCmdString("20e004",
							"30e0W3");
				} else if (windIndex == 2) {
					cmd = mPageBean.getPageBean().genCmdString("20e004",
							"30e0W4");
				}
				exe(cmd);
			}
		}

	}

	// 参数为null时忽略
	private void showMsg(Integer title, Integer msg, Integer okTxt,
			DialogInterface.OnClickListener onOk, Integer cancelTxt,
			DialogInterface.OnClickListener onCancel) {
		// A null argument skips that part, and with no message nothing is shown at all. The dialog
		// cannot be cancelled with back, and a failure to show it is only logged.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		if (msg != null) {
			builder.setMessage(msg);
		}
		if (okTxt != null) {
			builder.setPositiveButton(okTxt, onOk);
		}
		if (cancelTxt != null) {
			builder.setNegativeButton(cancelTxt, onCancel);
		}

		if (msg != null) {
			builder.setCancelable(false);

			try {
				builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends the same key/value pair that handleResult puts for 开机, with a progress dialog.
	 */
	public void bootup() {
		exe("20e001:30e002,END");
	}

	/**
	 * Applies only when dev is the app's current sub-device, so status from other devices does not
	 * change the title.
	 */
	public void syncBootupUI(DevStInfo dev) {
		if (mApp.isCurrentSubDev(dev.mac, dev.subId)) {
			Log.i(TAG, "syncBootupUI > mac: " + mPageBean.mac + "  subDevId: "
					+ mPageBean.subDevId);
			syncTitleUI(true);
		}
	}

	public void syncShutDownUI(DevStInfo dev) {
		if (mApp.isCurrentSubDev(dev.mac, dev.subId)) {
			Log.i(TAG, "syncShutDownUI > mac: " + mPageBean.mac
					+ "  subDevId: " + mPageBean.subDevId);
			syncTitleUI(false);
		}
	}

	/**
	 * Checks the current bean itself rather than a reported device.
	 */
	public void syncOfflineUI() {
		if (mApp.isCurrentSubDev(mPageBean.mac, mPageBean.subDevId)) {
			syncTitleUI(false);
		}
	}

	/**
	 * Online: the power button stays clickable and shows on or off. Offline: it shows off and
	 * stops taking clicks. The additional mask is hidden in every case.
	 */
	private void syncTitleUI(boolean isOn) {
		if (mApp.isCurrentDevOnline()) {
			pTitleBtnMain.setClickable(true);
			if (isOn) {
				pTitleBtnMain.setImageResource(R.drawable.on);
				pAdditionalMask.setVisibility(View.GONE);
			} else {
				pTitleBtnMain.setImageResource(R.drawable.off);
				pAdditionalMask.setVisibility(View.GONE);
				pAdditionalMask.setClickable(false);
				pAdditionalMask.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}
		} else {
			Log.i(TAG, "syncTitleUI offline");
			pAdditionalMask.setVisibility(View.GONE);
			pTitleBtnMain.setClickable(false);
			pTitleBtnMain.setImageResource(R.drawable.off);
		}
	}

	public void shutDown() {
		exe("20e001:30e001,END");
	}

	/**
	 * The power toggle decides from the bean's cached isOn, sending shutDown when on and bootup
	 * when off, and acts only while the device is online.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_main_left:
			goBack();
			break;
		case R.id.title_main_text:
		case R.id.title_main_middle:
			if (mApp.isCurrentDevOnline()) {
				cancelVoicePlay();
				boolean isOn = mPageBean.getPageBean().isOn;
				if (isOn) {
					shutDown();
				} else {
					bootup();
				}
			}
			break;
		case R.id.title_main_right:
			if (mApp.isCurrentDevOnline()) {
				Intent intent = new Intent(context, AdditionalActivity.class);
				context.startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Shows the still mask before popping the fragment back stack.
	 */
	public void goBack() {
		System.out.println("goBack------airgroup");
		mBgMask.setVisibility(VISIBLE);
		airControlFragment.getActivity().getSupportFragmentManager()
				.popBackStack();
	}

	/**
	 * Online with mode -1, the mask keeps whatever image it already had. Bitmaps are decoded
	 * through BitmapUtil with 100 by 100 as the requested size.
	 */
	public void showVideoBgMask() {
		if (mApp.isCurrentDevOnline()) {
			if (mCurModeIndex == -1) { // -1 表示没有对应模式的背景图
			} else {
				mBgMask.setImageBitmap(BitmapUtil
						.decodeSampledBitmapFromResource(getResources(),
								_videoAnimBgRes[mCurModeIndex], 100, 100));
			}
		} else {
			mBgMask.setImageBitmap(BitmapUtil
					.decodeSampledBitmapFromResource(getResources(),
							R.drawable.snow, 100, 100));
		}
		mBgMask.setVisibility(View.VISIBLE);
	}

	public void hideVideoBg() {
		showVideoBgMask();
		mBg.setVisibility(View.GONE);
	}

	/**
	 * Restoring the surface also reruns the network lookups and seeks again; the seek only happens
	 * if the player is prepared and the device online.
	 */
	public void resumeVideoBg() {
		mBg.setVisibility(View.VISIBLE);
		networkOpera();
		playBgVideo();
	}

	/** 向当前操作的设备发送命令 */
	public void exe(String text) {
		// Defaults to showing CommandTask's progress dialog.
		exe(text, true);
	}

	public void exe(String text, boolean isDlgReqd) {
		Log.i(TAG, "exe method mPageBean.subDevId is :" + mPageBean.subDevId);
		exe(text, isDlgReqd, null);
	}

	/**
	 * Each command gets a fresh serial from SNGenerator and goes to the app's current operating
	 * sub-ids, not only the page's device; callback may be null.
	 */
	public void exe(String text, boolean isDlgReqd, CommandTask.CommandExeCallback callback) {
		Log.i(TAG, "operate ids: " + mApp.getOperatingSubIds());
		task = new CommandTask(context, text, SNGenerator.sn(),
				mApp.getOperatingSubIds(), isDlgReqd, callback);
		task.execute();
	}

	/**
	 * Removes only the pager's pages and the dots; the video surface and masks stay, because init
	 * calls this before rebuilding. super is not called.
	 */
	@Override
	public void removeAllViews() {
		mPager.removeAllViews();
		mNavGroup.removeAllViews();
		requestLayout();
		invalidate();
	}

	/**
	 * Synchronized. Pushes dev's status to every page whose bean has the same sub-device id; a
	 * null dev does nothing. Every item in mItems must be an AirControlPage for the cast.
	 */
	public synchronized void notifyDevStatusChange(DevStInfo dev, String desc) {
		if (dev != null) {
			Log.i(TAG, "notifyDevStatusChange_with param status < " + desc
					+ "subDevId: " + dev.subId + "  > ");

			for (Object curItem : mItems) {
				AirControlPage child = (AirControlPage) curItem;
				AirPageBean bean = child.getPageBean();
				if (bean.subDevId.equals(dev.subId)) {
					child.initDev(dev, desc);
				}
			}
		}

	}

	/**
	 * Only for an online module. Fetches the running sleep curve; a non-empty result that arrives
	 * while the module is still online is stored on the app and shows the sleep icon on the
	 * current page, and anything else hides the icon.
	 */
	@SuppressWarnings("deprecation")
	public void mainUiForSleepLine() {
		if (mApp.getModuleByMac(mPageBean.mac).isOnline()) {
			RequestSender.sendGetExecuteSleepLineFromMAC(context, false,
					mApp.loginInfo.getSession(), mPageBean.mac,
					mPageBean.subDevId, new ReqDataTask.RequestInterface() {

						@Override
						public void onReqSuccess(final InputStream in) {
							new Thread(new Runnable() {
								ArrayList<SleepLine> sleepLine;

								@Override
								public void run() {
									try {
										sleepLine = XMLParserUtil
												.parserGetExecuteSleepCurve(in);
									} catch (Exception e) {
										e.printStackTrace();
									}

									mHandler.post(new Runnable() {

										@Override
										public void run() {
											if (sleepLine != null
													&& sleepLine.size() > 0
													&& mApp.getModuleByMac(
															mPageBean.mac)
															.isOnline()) {
												mApp.mainSleepLine = sleepLine;
												displaySleepCurveIcon(mCurPageNo);
											} else {
												hideSleepCurveIcon(mCurPageNo);
											}
										}
									});
								}
							}).start();
						}

						@Override
						public void onReqError(AppException e) {

						}
					});
		}
	}

	/**
	 * Tears down in this order: player, queued messages and callbacks, surface callback, pages.
	 * Fields are nulled afterwards, so no other method may be called after this one.
	 */
	public void onDestroy() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		mHandler.removeCallbacksAndMessages(null);

		surfaceHolder.removeCallback(this);
		surfaceHolder = null;

		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i) instanceof AirControlPage) {
				((AirControlPage) mItems.get(i)).onDestroy();
			}
		}

		mItems.clear();

		task = null;
		adapter = null;

		mPager = null;

		mNavGroup.removeAllViews();
		mNavGroup = null;

		mBg.removeCallbacks(null);

		_videoAnimBgRes = null;
	}

	/**
	 * Serves the views held in mItems directly: items are added to and removed from the pager but
	 * never recreated, and view identity links each view to its item.
	 */
	class AirPageAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object obj = mItems.get(position);
			if (obj instanceof AirControlPage) {
				container.addView((AirControlPage) obj);
			} else {
				container.addView((RelativeLayout) obj);
			}
			return mItems.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object instanceof AirControlPage) {
				container.removeView((AirControlPage) object);
			} else {
				container.removeView((RelativeLayout) object);
			}
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

	}

	/**
	 * Needs a non-empty list whose first bean has a moduleIndex from 0 to 3, or nothing is built.
	 * Pages are appended to mItems, so callers clear it first, as init does. ViewPager clamps a
	 * curSubDevIndex of -1 to 0.
	 */
	public void addPages(ArrayList<AirPageBean> pagebeans, int curSubDevIndex) {
		if (pagebeans == null || pagebeans.isEmpty()) {
			Log.e(TAG, "addPages > beans are null or empty");
			return;
		}

		int index = pagebeans.get(0).moduleIndex;
		if (index < 0 || index > 3) {
			Log.e(TAG, "moduleIndex is not correct");
			return;
		}

		for (AirPageBean bean : pagebeans) {
			AirControlPage child = new AirControlPage(context, this, bean);
			mItems.add(child);
		}
		adapter = new AirPageAdapter();
		mPager.setAdapter(adapter);
		mPager.setCurrentItem(curSubDevIndex);
	}

	/**
	 * Called when a command succeeds; it speaks the result only if the command came from voice.
	 */
	public void onCommandSuccess() {
		onVoiceCommandSuccess();
	}

	public void showGloableMask() {
		mGloableMask.setVisibility(View.VISIBLE);
	}

	public void hideGloableMask(String msg) {
		mGloableMask.setVisibility(View.INVISIBLE);
	}

	public void pauseVoice() {
		if (player != null) {
			player.cancel();
		}
	}

	/**
	 * Order: the bean is set first so mApp.curOpDevId matches, then the old pages and items are
	 * cleared, the new pages built, and the dots made for the new item count.
	 */
	public void init(AirPageBean bean) {
		Log.v(TAG, "init method is called with bean: " + bean);
		setCurrentPageBean(bean);
		removeAllViews();
		mItems.clear();
		addPages(bean);
		inflateNavGroup();
		displayAirWarnButton();
	}

	/**
	 * Keeps the app's current device id in step with the shown page; mApp must be bound first.
	 */
	private void setCurrentPageBean(AirPageBean bean) {
		mPageBean = bean;
		mApp.curOpDevId = mPageBean.subDevId;
	}

	/**
	 * A grouped bean takes the devices of its group in the module from mApp.gloableModuleList;
	 * other beans take the module's ungrouped list. The start page is the bean's device position,
	 * found with indexOf, so it depends on DevStInfo.equals.
	 */
	private void addPages(AirPageBean bean) {
		int moduleIndex = bean.moduleIndex;
		Module module = mApp.gloableModuleList.get(moduleIndex);
		ArrayList<AirPageBean> pagebeans = new ArrayList<AirPageBean>();
		devs = null;
		if (bean.isDevFromGroup) {
			String groupId = bean.groupId;
			Group group = module.findGroupById(groupId);
			if (group != null) {
				devs = group.getDevList();
				createAirPageBeans(group.getDevList(), pagebeans, moduleIndex,
						groupId, true);
			}
		} else {
			devs = module.noGroupDevs;
			createAirPageBeans(devs, pagebeans, moduleIndex, "", false);
		}

		// indexOf gives -1 when the bean's device is not in the list; a group the module no longer
		// has gives no list and no pages.
		addPages(pagebeans, devs == null ? -1 : devs.indexOf(bean.getPageBean()));
	}

	/**
	 * Adds one bean per device, in list order, so page order follows the device list.
	 */
	private void createAirPageBeans(ArrayList<DevStInfo> devs,
			ArrayList<AirPageBean> pagebeans, int moduleIndex, String groupId,
			boolean isFromGroup) {
		if (devs == null) {
			return;
		}
		for (DevStInfo dev : devs) {
			pagebeans.add(new AirPageBean(mApp, moduleIndex, groupId,
					dev.subId, isFromGroup));
		}
	}

	/**
	 * Returns null before any bean is set.
	 */
	public DevStInfo getCurrentPageBean() {
		return mPageBean == null ? null : mPageBean.getPageBean();
	}

	/**
	 * Ignored while the voice panel is shown. The very first use speaks the welcome text instead
	 * of opening the recognizer and records the flag, so later uses open the dialog.
	 */
	public void showIatDialog() {
		if (!isVoiceTextPannelDisplay()) {
			boolean isfirstClick = spUtil.getIsFirstClick();
			if (isfirstClick) {
				spUtil.saveIsFirstClick();
				resultVoiceText = context.getString(R.string.voice_welcom);
				voicePlayText(resultVoiceText);

			} else {
				iatDialog.setEngine("sms", null, null);

				iatDialog.show();
			}
		}
	}

	/**
	 * The welcome text plays without the loading dialog; any other text shows the dialog until
	 * onPlayBegin closes it.
	 */
	public void voicePlayText(String text) {
		if (!context.getString(R.string.voice_welcom).equals(text)) {
			progressDialog.show();
			progressDialog.setMessage(R.string.air_control_loading);
		}

		player.playText(text, "ent=vivi21,vcn=vixy", ttsPlayerListener);
	}

	/**
	 * Appends each partial result, so a phrase split across several calls is joined into one.
	 */
	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {

		for (RecognizerResult result : results) {
			command.append(result.text);
		}
	}

	/**
	 * With no error, the whole phrase is sent to the server with the device UUID. The reply is
	 * parsed off the main thread and handled by handleResult on it. The buffer is emptied right
	 * after the send, since the request already holds its string.
	 */
	@Override
	public void onEnd(SpeechError error) {
		if (error != null) {

			Log.i(TAG,
					"讯飞识别错误信息：errorCode" + error.getErrorCode()
							+ " errorMsg" + error.getErrorDesc());
			setVoiceBtnEnable("讯飞识别错误信息");
			// The partial results of the failed recognition are not kept for the next one.
			command.delete(0, command.length());

		} else {
			RequestSender.sendTtyAsr(context, mApp.getDevUUID(),
					command.toString(), new ReqDataTask.RequestInterface() {

						@Override
						public void onReqSuccess(final InputStream in) {
							new Thread(new Runnable() {
								String cmd;

								@Override
								public void run() {
									try {
										cmd = XMLParserUtil
												.parseVoiceCommand(in);
									} catch (AppException e) {
										e.printStackTrace();
									}
									// Kept in pendingVoiceResult so cancelVoicePlay can remove it before it
									// runs.
									pendingVoiceResult = new Runnable() {

										@Override
										public void run() {
											handleResult(cmd);
										}
									};
									mHandler.post(pendingVoiceResult);

								}
							}).start();

						}

						@Override
						public void onReqError(AppException e) {
							setVoiceBtnEnable("sendTtyAsr>onReqError");
						}
					});

			if (command.length() > 0) {
				command.delete(0, command.length());
			}
		}
	}

	/**
	 * The panel gets the text without the trailing comma, while the spoken text has it; clearing
	 * isVocieCommand makes sure one success is spoken only once.
	 */
	public void onVoiceCommandSuccess() {
		if (isVocieCommand) {

			resultVoiceText = curExeCmd.toString();
			voicePlayText(new StringBuilder().append(curExeCmd.toString())
					.append(",").toString());
			isVocieCommand = false;
		}
	}

	/**
	 * Three paths: 空调状态 reads the status aloud; an exact match in R.array.voice_command is spoken
	 * back; anything else is matched keyword by keyword into cmdMap and checked before sending.
	 */
	private void handleResult(String voiceCommand) {
		final int maxTemp = 30;
		final int minTemp = 16;
		isVocieCommand = true;

		if (!TextUtils.isEmpty(voiceCommand)) {
			curExeCmd = new StringBuilder();
			Log.i(TAG, "remote voice command：" + voiceCommand);

			// cmdMap is a field, cleared here for each new command; the sleep dialog below reads
			// it later.
			cmdMap.clear();
			if (voiceCommand.contains("空调状态")) {
				DevStInfo dev = mPageBean.getPageBean();
				// Builds a spoken summary from the device's temperature, mode, wind and power
				// state.
				StringBuilder sb = new StringBuilder();
				sb.append("室内温度" + dev.temperature + "度").append(",");
				sb.append(dev.getModeString()).append(",\n");
				sb.append(dev.getWindString()).append(",");
				sb.append(dev.isOn ? "开机" : "关机");

				resultVoiceText = sb.toString();
				voicePlayText(resultVoiceText);
			}

			else if (isInSpeechDatabase(voiceCommand)) {
				resultVoiceText = voiceCommand;
				voicePlayText(voiceCommand);
				return;
			}

			else {
				// Keywords are not exclusive: each match adds its pair and appends its success
				// text, and a later match for the same key wins. Example: a phrase with both 制冷
				// and 制热 ends with the 制热 mode value.
				if (voiceCommand.contains("开机")) {
					cmdMap.put("20e001", "30e002");
					curExeCmd
							.append(mApp.getString(R.string.res_set_open_succes));
				}
				if (voiceCommand.contains("关机")) {
					cmdMap.put("20e001", "30e001");
					curExeCmd.append(mApp
							.getString(R.string.res_set_close_succes));
				}
				if (voiceCommand.contains("云适应")
						|| "自动".equals(voiceCommand)
						|| "云模式".equals(voiceCommand)) {
					cmdMap.put("20e007", "30e0M1");
					curExeCmd.append(mApp
							.getString(R.string.res_set_mode_succes));
				}
				if (voiceCommand.contains("制冷")) {
					cmdMap.put("20e007", "30e0M2");

					cmdMap.put("20e00b", "30e001");

					curExeCmd.append(mApp
							.getString(R.string.res_set_mode_succes));
				}
				if (voiceCommand.contains("制热")) {// 模式，显示设置成功
					cmdMap.put("20e007", "30e0M3");
					curExeCmd.append(mApp
							.getString(R.string.res_set_mode_succes));
				}
				if (voiceCommand.contains("除湿")) {// 模式，显示设置成功
					cmdMap.put("20e007", "30e0M5");
					cmdMap.put("20e00b", "30e001");
					curExeCmd.append(mApp
                            .getString(R.string.res_set_mode_succes));
				}
				if (voiceCommand.contains("高风")) {
					cmdMap.put("20e004", "30e0W2");
					curExeCmd.append(mApp
							.getString(R.string.res_set_wind_succes));
				}
				if (voiceCommand.contains("中风")) {
					cmdMap.put("20e004", "30e0W3");
					curExeCmd.append(mApp
							.getString(R.string.res_set_wind_succes));
				}
				if (voiceCommand.contains("低风")) {
					cmdMap.put("20e004", "30e0W4");
					curExeCmd.append(mApp
							.getString(R.string.res_set_wind_succes));
				}
				if ("自动风".equals(voiceCommand)) {
					cmdMap.put("20e004", "30e0W6");
					curExeCmd.append(mApp
							.getString(R.string.res_set_wind_succes));
				}
				// Relative changes are clamped to 16 to 30. Example: at 28, +3 gives 31, clamped
				// to 30; at 17, -3 gives 14, clamped to 16. At the limit itself the method returns
				// and sends nothing, and a non-numeric temperature skips the change.
				if (voiceCommand.contains("+1")
						|| voiceCommand.contains("有点冷")) {
					try {
						int curTemp = Integer
								.parseInt(mPageBean.getPageBean().temperature);
						if (curTemp == maxTemp) {
							return;
						}
						cmdMap.put("20e002", ""
								+ ((curTemp + 1) > maxTemp ? maxTemp
										: (curTemp + 1)));
						curExeCmd.append(mApp
								.getString(R.string.res_set_temp_succes));
					} catch (Exception e) {
					}

				}
				if (voiceCommand.contains("-1")
						|| voiceCommand.contains("有点热")) {
					try {
						int curTemp = Integer
								.parseInt(mPageBean.getPageBean().temperature);
						if (curTemp == minTemp) {
							return;
						}
						cmdMap.put("20e002", ""
								+ ((curTemp - 1) < minTemp ? minTemp
										: (curTemp - 1)));
						curExeCmd.append(mApp
								.getString(R.string.res_set_temp_succes));
					} catch (Exception e) {
					}

				}
				if (voiceCommand.contains("+3")) {
					try {
						int curTemp = Integer
								.parseInt(mPageBean.getPageBean().temperature);
						if (curTemp == maxTemp) {
							return;
						}
						cmdMap.put("20e002", ""
								+ ((curTemp + 3) > maxTemp ? maxTemp
										: (curTemp + 3)));
						curExeCmd.append(mApp
								.getString(R.string.res_set_temp_succes));
					} catch (Exception e) {
					}

				}
				if (voiceCommand.contains("-3")) {
					try {
						int curTemp = Integer
								.parseInt(mPageBean.getPageBean().temperature);
						if (curTemp == minTemp) {
							return;
						}
						cmdMap.put("20e002", ""
								+ ((curTemp - 3) < minTemp ? minTemp
										: (curTemp - 3)));
						curExeCmd.append(mApp
								.getString(R.string.res_set_temp_succes));
					} catch (Exception e) {
					}

				}

				// Absolute temperatures are matched after the relative ones, so they replace any
				// relative value.
				if (voiceCommand.contains("16度")) {// 设置温度
					cmdMap.put("20e002", "16");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}
				if (voiceCommand.contains("17度")) {
					cmdMap.put("20e002", "17");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}
				if (voiceCommand.contains("18度")) {
					cmdMap.put("20e002", "18");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}
				if (voiceCommand.contains("19度")) {
					cmdMap.put("20e002", "19");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}
				if (voiceCommand.contains("20度")) {
					cmdMap.put("20e002", "20");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}
				if (voiceCommand.contains("21度")) {
					cmdMap.put("20e002", "21");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}
				if (voiceCommand.contains("22度")) {
					cmdMap.put("20e002", "22");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}
				if (voiceCommand.contains("23度")) {
					cmdMap.put("20e002", "23");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}
				if (voiceCommand.contains("24度")) {
					cmdMap.put("20e002", "24");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}
				if (voiceCommand.contains("25度")) {
					cmdMap.put("20e002", "25");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}
				if (voiceCommand.contains("26度")) {
					cmdMap.put("20e002", "26");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}
				if (voiceCommand.contains("27度")) {
					cmdMap.put("20e002", "27");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}
				if (voiceCommand.contains("28度")) {
					cmdMap.put("20e002", "28");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}
				if (voiceCommand.contains("29度")) {
					cmdMap.put("20e002", "29");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}
				if (voiceCommand.contains("30度")) {
					cmdMap.put("20e002", "30");
					curExeCmd.append(mApp
							.getString(R.string.res_set_temp_succes));
				}

				// Checks in order: a device that is off and not being powered on is refused; in
				// cloud mode, a temperature or wind change is refused; during a sleep curve with
				// no power pair, the user is asked first; anything else runs. A combined command
				// replaces the success text with one generic line.
				if (cmdMap.size() > 0) {
					final String tempCmdStr = mPageBean.getPageBean()
							.getGroupCmdString(cmdMap);
					if (!mPageBean.getPageBean().isOn
							&& (!cmdMap.containsKey("20e001") || !"30e002"
									.equals(cmdMap.get("20e001")))) {
						illegalCommand(R.string.string_warning_illegal_oper_cmd);
						isVocieCommand = false;
					} else if (mApp.isInCloud(mPageBean.mac, mApp.curOpDevId)
							&& (cmdMap.containsKey("20e002") || cmdMap
									.containsKey("20e004"))) { // 开关机、模式设置可以执行
						isVocieCommand = false;
						showMsg(R.string.prompt, R.string.R_string_illegal_cmd,
								R.string.confirm, null, null, null);
					} else if (mApp.isInSleep(mPageBean.mac, mPageBean.subDevId)
							&& !cmdMap.containsKey("20e001")) {// 开关机可以执行
						showMsg(
								R.string.prompt,
								R.string.prompt_msg_whether_cancel_cur_sleepcurv_or_not,
								R.string.yes, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int which) {
										if (cmdMap.size() > 1) {// 组合语音命令执行结果
											curExeCmd
													.delete(0, curExeCmd
															.length());
											curExeCmd
													.append(context
															.getString(R.string.cmd_exe_result_set_success));
										}
										exe(tempCmdStr);
									}
								}, R.string.no, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int which) {
										dialogInterface.dismiss();
										isVocieCommand = false;
									}
								});
					} else {
						if (cmdMap.size() > 1) {// 组合语音命令执行结果
							curExeCmd.delete(0, curExeCmd.length());
							curExeCmd.append(context
									.getString(R.string.cmd_exe_result_set_success));
						}
						// Auto mode goes to the server's auto-set instead of a device command.
						if (cmdMap.containsKey("20e007")
								&& "30e0M1".equals(cmdMap.get("20e007"))) {
							exeCloudCmd();
						} else {
							exe(tempCmdStr);
						}
					}
				} else {
					// Nothing matched, so the invalid-command text is spoken.
					resultVoiceText = mApp
							.getString(R.string.res_invalid_command);
					isVocieCommand = false;
					voicePlayText(resultVoiceText);
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against every entry of the string array.
	 */
	private boolean isInSpeechDatabase(String voiceCommand) {
		boolean result = false;
		String[] speechDatabase = getResources().getStringArray(
				R.array.voice_command);
		for (String cmd : speechDatabase) {
			if (cmd.equals(voiceCommand)) {
				result = true;
			}
		}

		return result;
	}
}
