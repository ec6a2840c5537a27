/*
 * Shows the air-conditioner control pages for one device or device group, and mirrors incoming
 * device status, warnings and online/offline pushes onto the page group and a warning-count
 * button. onCreateView inflates the layout and links the AirControlPageGroup to this fragment.
 * processLogic then builds an AirPageBean from the arguments and registers the local receivers.
 * onResume initializes the page group with that bean, and onPause rebuilds the bean from
 * app.curOpDevId. Warning counts come from type-1 rows of the message content provider, filtered
 * by module MAC and sub-device id. Much of the state is shared through AppContext fields such as
 * curOpMdMac, curOpDevId, currentGroup and boundSuccess.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.AirPageBean;
import com.galdarix.internet.smartairV1.app.bean.City;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.dao.HaierProvider;
import com.galdarix.internet.smartairV1.app.service.LocalSearchSocketService;
import com.galdarix.internet.smartairV1.app.service.RemoteSocketService;
import com.galdarix.internet.smartairV1.app.utils.Notifier;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.StringUtils;
import com.galdarix.internet.smartairV1.app.widget.AirControlPageGroup;
import com.galdarix.internet.smartairV1.app.widget.ProgressDialog;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Hosts the AirControlPageGroup for one device page. It registers three local receivers in
 * processLogic, in place of those a view made before registered, and unregisters them in
 * onDestroy, and while it lives the app-level device info receiver stays unregistered.
 */
public class AirControlFragment extends Fragment {

	private final static String TAG = AirControlFragment.class.getSimpleName();
	private AppContext app;
	
	private ProgressDialog progressDialog;

	
	private AirControlPageGroup mAirControlPageGroup;
	private AirPageBean mPageBean;
	private BroadcastReceiver mStatusReceiver;
	private BroadcastReceiver mLocalSocketReceiver;
	
	private BroadcastReceiver mRefreshPageReceiver;

	private Button warnNumBtn;

	/**
	 * Whole-string pattern: "M000" followed by exactly one digit, for example "M0003"; used by
	 * isValidMessage.
	 */
	private final static String REGEX_AIR_QUAL = "M000\\d";
	private SharedPreferencesUtil spUtil;
	
	private Notifier notifier;
	
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	
	/**
	 * initPageBean reads the keys "moduleIndex", "groupId" and "subDevId" from args.
	 */
	public static AirControlFragment newInstance(Bundle args) {
		AirControlFragment fragment = new AirControlFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both casts here and on the next lines need the application to be an AppContext and the
		// host activity to be a ModuleManagerActivity; any other host fails with
		// ClassCastException.
		app = (AppContext) getActivity().getApplication();
	    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		((ModuleManagerActivity) getActivity()).hideTitleBar();

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.layout_air_control, container, false);

		mAirControlPageGroup = (AirControlPageGroup) view
				.findViewById(R.id.air_control_page_group);
		// The fragment back-reference and the parent view are handed to the page group before
		// processLogic, because the receivers registered there drive the page group.
		mAirControlPageGroup.setAirControlFragment(this);
		mAirControlPageGroup.initParentView(view);
		warnNumBtn = (Button) view.findViewById(R.id.air_warn_num);
		// processLogic runs on every view creation, not once per fragment, which is why it first
		// drops receivers held from an earlier view.
		processLogic();
		return view;
	}
	
	protected void processLogic() {
	
		// Paired with app.registerDevInfoReceiver in onDestroy; while this fragment exists, the
		// status broadcasts below are handled here instead of by the application.
		app.unRegisterDevInfoReceiver();

		// A view made again (back from the back stack) replaces the receivers of the last one.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(mRefreshPageReceiver);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(mLocalSocketReceiver);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(mStatusReceiver);
		
		notifier = new Notifier(app);
		
		spUtil = SharedPreferencesUtil.getInstance(app);

		progressDialog = new ProgressDialog(getActivity(), true, null);

		// Must run before the receivers are created, since every callback reads
		// mPageBean.subDevId.
		initPageBean();

		mRefreshPageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "----BROADCAST_ACTION_NETWORK_CHANGED---");
				if (mAirControlPageGroup != null) {
					// The first argument only labels the log line; the page refreshes on the sub
					// device this page was built for.
					refreshAir("mNetDisconnectReceiver", mPageBean.subDevId);
				}
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(mRefreshPageReceiver,
				new IntentFilter("com.galdarix.internet.smartairV1.action.REFRESH"));

		mLocalSocketReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					// The local-socket broadcast names the module by its MAC in the "mac" extra.
					String mac = intent.getStringExtra("mac");
					if (mAirControlPageGroup != null
							&& mAirControlPageGroup.getCurrentPageBean() != null) {
						DevStInfo devStInfo = mAirControlPageGroup.getCurrentPageBean();
						if (app.isCurrentSubDev(mac, devStInfo.subId)
								// not updated by remote
								&& !devStInfo.hasReportedStatus()) {
							// refresh based on local info
							mAirControlPageGroup.refreshCurDisplayDev("mLocalSocketReceiver", mPageBean.subDevId);

							// The sleep-line UI is only updated when the page's own module reports
							// it can be operated.
							if (app.getModuleByMac(mPageBean.mac).isCanOper()) {
								mAirControlPageGroup.mainUiForSleepLine();
							}
						}
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(
				mLocalSocketReceiver,
				new IntentFilter(
						"com.galdarix.internet.smartairV1.action.LOCAL_SOCKET_BUILD_SUCCESS"));

		mStatusReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {

				// The status is a comma-separated record; field 1 is the module MAC and field 3
				// the sub-device id, so "a,MAC1,b,7" addresses device 7 of module MAC1.
				String status = intent
						.getStringExtra("com.galdarix.DEV_STATUS");
				if (!TextUtils.isEmpty(status)) {
					String[] cmdArray = status.split(",");
					if (mAirControlPageGroup != null) {
						Module module = app.getModuleByMac(cmdArray[1]);
						if (module == null)
							return;

						if (module.isCanOper()) {

							String subDevId = cmdArray[3];
							Log.i(TAG, "subDevId: " + subDevId);
							int indexOfDev;

							// In group-control mode a status from any member is applied to every
							// device of app.currentGroup; a sender outside the group (indexOf
							// gives -1) changes nothing.
							if (spUtil.isControlByGroup(app.currentGroup.getId())) {
								int subDevSize = app.currentGroup.size();
								indexOfDev = app.currentGroup.indexOf(app.getDevBySubId(cmdArray[1], cmdArray[3]));
								if (indexOfDev != -1) {
									for (int i = 0; i < subDevSize; i++) {
										mAirControlPageGroup.notifyDevStatusChange(app.currentGroup.getDev(i), status);
									}
								}

							} else {
								// Without group control only the addressed sub device of that
								// module is updated.
								mAirControlPageGroup.notifyDevStatusChange(
										module.findDevById(subDevId), status);
							}

							// This closes the waiting dialog opened by showWaitingDialog after a
							// successful bind, once the first status from an operable module
							// arrives.
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}

						} else {
							// can not operation
							refreshAir("status data income", mPageBean.subDevId);

						}

					}

				}

				// Warnings use the same comma layout as status, with MAC at index 1 and sub id at
				// index 3; a record of exactly five fields means the warning is cleared.
				String warn = intent
						.getStringExtra("com.galdarix.DEV_WARN");
				if (!TextUtils.isEmpty(warn)) {
					String[] cmdArray = warn.split(",");

					boolean isCurrent = false;
					String curMac = app.curOpMdMac;

					// A warning is current only when both its MAC and its sub id match the device
					// being operated.
					if (cmdArray[1].equals(curMac) && app.curOpDevId.equals(cmdArray[3]))
						isCurrent = true;

					// Counted before any rows are deleted, with no read filter, so removeAirWarn
					// can subtract the number it removes from this total.
					int warnSize = getWarnSize(curMac, app.getOperatingSubIds(), true);

					// delete warn or no_warn for refreshing if the dev is
					// current
					// dev
					if (cmdArray.length == 5) {

						removeAirWarn(cmdArray[1], cmdArray[3], warnSize,
								isCurrent);
						// Returning here skips any business message carried by the same intent.
						return;
					}

					// air warnning
					if (isCurrent) {
						// For a warning on the current device, the count is shown, the whole page
						// is masked and a new AirWarnDialog activity is started each time.
						warnNumBtn.setVisibility(View.VISIBLE);
						warnNumBtn.setText("" + warnSize);
						mAirControlPageGroup.showGloableMask();

						// pop air-warn dialog
						Intent i = new Intent(getActivity(),
								AirWarnDialog.class);
						i.putExtra("title",getString(R.string.string_prompt_title_air_fault));
						i.putExtra("content", getString(R.string.string_prompt_air_fault));

						startActivity(i);
					}

				}
				String businessMsg = intent
						.getStringExtra("com.galdarix.BUSINESS_MESSAGE");
				if (!TextUtils.isEmpty(businessMsg)) {
					Log.i("SERVER_PUSH", "businessMsg>" + businessMsg);

					String mac;
					if (businessMsg.startsWith("offline")) {
						// Skips the 7-character "offline" prefix.
						mac = businessMsg.substring(7, businessMsg.length());
						Log.i(TAG, "offline mac is :" + mac);
						app.getModuleByMac(mac).setOnline(false);
						refreshAir("businessMsg with offline", mPageBean.subDevId);
					}
					// "online" is 6 characters, hence substring(6). An "offline" message cannot
					// also match this prefix, so at most one branch runs.
					if (businessMsg.startsWith("online")) {
						mac = businessMsg.substring(6, businessMsg.length());
						Log.i(TAG, "online mac is :" + mac);
						app.getModuleByMac(mac).setOnline(true);

						// The remote socket service is restarted once a module comes back online,
						// before the page refreshes.
						app.startRemoteSocketService("AirControlActivity");
						refreshAir("businessMsg with online", mPageBean.subDevId);
					}

					// Messages containing a comma are only logged, and only when the message
					// toggle is on.
					if (businessMsg.contains(",") && spUtil.getMessageToggle()) {
						Log.i(TAG, "businessMsg:" + businessMsg);
					}

				}

			}
		};

		LocalBroadcastManager.getInstance(app).registerReceiver(
				mStatusReceiver,
				new IntentFilter(
						"com.galdarix.internet.smartairV1.action.PROTOCAL_MESSAGE"));
	}

	/**
	 * True for an exact "M000" plus one digit, or any string starting with "EL".
	 */
	private boolean isValidMessage(String msg) {
		return msg.matches(REGEX_AIR_QUAL) || msg.startsWith("EL");
	}

	private void initPageBean(String subId) {
		int moduleIndex = getArguments().getInt("moduleIndex", 0);
		String groupId = getArguments().getString("groupId");
		// A null subId falls back to the "subDevId" argument; onPause passes app.curOpDevId
		// instead.
		String subDevId = (subId == null ? getArguments().getString("subDevId") : subId);
		boolean isDevFromGroup = true;
		// A null, empty or "0" group id marks a single-device page rather than a group page.
		if (groupId == null || "".equals(groupId) || "0".equals(groupId)) {
			isDevFromGroup = false;
		}

		mPageBean = new AirPageBean(app, moduleIndex, groupId, subDevId, isDevFromGroup);
		Log.i(TAG, "mPageBean:" + mPageBean);
	}

	private void initPageBean() {
		initPageBean(null);
	}

	/**
	 * The tag is used only for logging; nothing happens once onDestroy has nulled the page group.
	 */
	private void refreshAir(String tag, String subId) {
		Log.i(TAG, "refreshAir tag:" + tag);
		if (mAirControlPageGroup != null) {
			mAirControlPageGroup.refreshCurDisplayDev(tag, subId);
		}
	}

	private void removeAirWarn(String mac, String subid, int warnSize,
			boolean isCurrent) {
		if (TextUtils.isEmpty(mac)) {
			Log.e(TAG, "air-warn-alarm is empty");
		} else {

			ContentResolver resolver = getActivity().getContentResolver();
			// Deletes every stored message row for this MAC and sub device, whatever its type, and
			// returns how many rows were removed.
			int warnRemovedSize = resolver.delete(
					HaierProvider.Message.CONTENT_URI, "MAC = ? and SUBDEVID = ?",
					new String[] { mac, subid });

			if (isCurrent) {
				// Example: warnSize 4 with 1 row deleted gives leftSize 3, so the button shows
				// "3"; at 0 it is hidden, and a negative value leaves the button as it was.
				int leftSize = warnSize - warnRemovedSize;
				if (leftSize == 0) {
					warnNumBtn.setVisibility(View.INVISIBLE);
				}
				if (leftSize > 0) {
					warnNumBtn.setVisibility(View.VISIBLE);
					warnNumBtn.setText(leftSize + "");
				}
				if (mac.equals(app.curOpMdMac)) {// 如果当前模块的空调没有警告，则移除遮罩
					mAirControlPageGroup.hideGloableMask("warn disappear");
				}
			}

		}

	}

	/**
	 * Reinitializes the page group from the current mPageBean; called on each resume and from
	 * syncData.
	 */
	private void inflateControlPageGroup() {
		Log.i(TAG, "inflateControlPageGroup has been called");
		if (mAirControlPageGroup != null) {
			mAirControlPageGroup.init(mPageBean);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		inflateControlPageGroup();
		resumeVideoBg();
		if (mAirControlPageGroup != null) {
			// boundSuccess works as a one-shot flag: the first resume after a bind clears it and
			// waits for the first status broadcast; other resumes refresh at once.
			if (app.boundSuccess) {
				app.boundSuccess = false;
				showWaitingDialog();
			} else {

				refreshAir("onResume", mPageBean.subDevId);

			}
		}

	}

	private void showWaitingDialog() {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
			// The message is set only after show.
			progressDialog.setMessage(R.string.air_control_loading);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (mAirControlPageGroup != null) {
			mAirControlPageGroup.pauseVoice();
		}
		// The bean is rebuilt for the device last operated, so the next onResume reopens that
		// device instead of the one in the arguments.
		initPageBean(app.curOpDevId);

	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The video background is hidden on stop and restored by resumeVideoBg in onResume.
		hideVideoBg();
	}
	
	public void hideVideoBg() {
		mAirControlPageGroup.hideVideoBg();
	}
	
	public void resumeVideoBg() {
		mAirControlPageGroup.resumeVideoBg();
	}
	

	@Override
	public void onDestroy() {
		Log.i(TAG, "AirControlActivity onDestroy");
		super.onDestroy();
		// After the page group is nulled, the null checks in the receivers and in refreshAir turn
		// late callbacks into no-ops.
		mAirControlPageGroup.onDestroy();
		mAirControlPageGroup = null;
		LocalBroadcastManager.getInstance(app).unregisterReceiver(mStatusReceiver);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(mLocalSocketReceiver);
		if(mRefreshPageReceiver != null)
			LocalBroadcastManager.getInstance(app).unregisterReceiver(mRefreshPageReceiver);
		// Gives status handling back to the application, matching the unregister call in
		// processLogic.
		app.registerDevInfoReceiver();
		mStatusReceiver = null;
		System.gc();

	}

	public void showVideoBgMask() {
		mAirControlPageGroup.showVideoBgMask();
	}

	protected void startRemoteSocketService() {
		Intent intent = new Intent(getActivity(), RemoteSocketService.class);
		intent.putExtra("com.galdarix.REMOTE_IP", app.loginInfo.getIp());
		// Stopping first makes the service start again with the current login IP in the
		// "com.galdarix.REMOTE_IP" extra.
		getActivity().stopService(intent);
		getActivity().startService(intent);
	}

	/**
	 * Restarts local search and the remote socket, then reinitializes the page group from the
	 * current bean.
	 */
	public void syncData() {
		startLocalSearchService();
		startRemoteSocketService();
		inflateControlPageGroup();
	}

	protected void startLocalSearchService() {
		Intent intent = new Intent(
				getActivity(), LocalSearchSocketService.class);
		getActivity().startService(intent);
	}

	public void refreshWarnDisplay() {

		// all=false counts only unread type-1 rows for the button; the later all=true count, read
		// or not, decides the mask. On the last air page both are forced to 0.
		int warnAllMacSize = getWarnSize(app.curOpMdMac, app.getOperatingSubIds(), false);
		if (mAirControlPageGroup.isLastAirPage()) {
			warnAllMacSize = 0;
		}
		Log.i(TAG, "refreshWarnDisplay>warnSize: " + warnAllMacSize);
		if (warnAllMacSize == 0) {
			warnNumBtn.setVisibility(View.INVISIBLE);
		} else {
			warnNumBtn.setVisibility(View.VISIBLE);
			warnNumBtn.setText(warnAllMacSize + "");
		}

		int warnCurMacSize = getWarnSize(app.curOpMdMac, app.getOperatingSubIds(), true);
		if (mAirControlPageGroup.isLastAirPage()) {
			warnCurMacSize = 0;
		}
		Log.i(TAG, "warnCurMacSize:" + warnCurMacSize);

		if (warnCurMacSize == 0) {
			Log.i(TAG, "hideGloableMask pre ");
			mAirControlPageGroup.hideGloableMask("refreshWarnDisplay");
		} else {
			Log.i(TAG, "hideGloableMask pre 1 ");
			mAirControlPageGroup.showGloableMask();
		}

	}

	// 获取当前的提示信息
	public int getWarnSize(String mac, String subIds, boolean all) {
		int count = 0;
		// An empty MAC or an empty sub-id list returns 0 without querying.
		if (StringUtils.isEmpty(mac) || StringUtils.isEmpty(subIds))
			return count;
		ContentResolver resolver = getActivity().getContentResolver();
		String[] projection = new String[] { "MAC", "SUBDEVID" };
		String projectionStr;
		String[] projectonArgs;
		if (all) {
			projectionStr = "MESSAGETYPE=?";
			projectonArgs = new String[] { "1" };
		} else {
			projectionStr = "MESSAGETYPE=? AND MESSAGEREAD=?";
			projectonArgs = new String[] { "1", "0" };
		}
		// The query filters only by message type and read flag; MAC and sub-id matching is done in
		// the loop below.
		Cursor cursor = resolver.query(HaierProvider.Message.CONTENT_URI,
				projection, projectionStr, projectonArgs, null);
		int size = cursor.getCount();

		if (size == 0) {
			cursor.close();
			return count;
		}
		int macIndex = cursor.getColumnIndex("MAC");
		int subIdIndex = cursor.getColumnIndex("SUBDEVID");
		// count warnings of the given module whose sub device is listed in subIds
		while (cursor.moveToNext()) {
			String cursor_mac = cursor.getString(macIndex);
			String cursor_subid = cursor.getString(subIdIndex);
			// subIds is a comma-separated list: with "1,2", a row for the same MAC with SUBDEVID
			// "2" counts, but "12" does not.
			String[] subIdArray = subIds.split(",");
			List<String> subIdList = Arrays.asList(subIdArray);
			if (mac.equals(cursor_mac) && subIdList.contains(cursor_subid)) {
				count++;
			}
		}
		try {
			cursor.close();
		} catch (Exception e) {
		}

		return count;
	}
	
	public void goBack() {
		if (mAirControlPageGroup != null) {
			System.out.println("goBack------air");
			mAirControlPageGroup.goBack();
		}
	}
	
	public void switchCity(Intent data) {
		// Expects a City in the "city" extra; a missing one sends no request.
		City city = (City) data.getSerializableExtra("city");
		if (city != null) {
			final int provinceID = city.provinceId;
			final int cityID = city.cityId;

			ReqDataTask.RequestInterface reqInter = new ReqDataTask.RequestInterface() {
				@Override
				public void onReqSuccess(InputStream in) {
					// On success, province and city are stored as decimal strings on
					// app.getCurrentModule(); onReqError leaves the module unchanged.
					app.getCurrentModule().province = provinceID + "";
					app.getCurrentModule().city = cityID + "";
				}

				@Override
				public void onReqError(AppException appException) {
				}
			};

			RequestSender.sendChangeCity(this.getActivity(),
					app.loginInfo.getSession(), mPageBean.mac, provinceID,
					cityID, reqInter);

		}

	}

}
