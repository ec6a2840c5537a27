/*
 * Shows the user's modules as a grid and handles what a tap on a tile does: a normal tap opens the
 * module or the add-module flow, and in edit mode a tap renames the module or unbinds it. The grid
 * is backed by the shared list app.gloableModuleList, which unbind, rename and add results all
 * change; local broadcasts and activity results refresh the adapter from that list. On the first
 * resume with modules present, a weather query for the first module's city runs; the result is
 * parsed off the UI thread and shown through mHandler as a dialog that closes after five seconds.
 * The host activity gets tile taps through OnEnterGroupDevListener.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.adapter.ModuleAdapter;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Group;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.bean.WeatherInfo;
import com.galdarix.internet.smartairV1.app.dao.DevDao;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.galdarix.internet.smartairV1.app.widget.Configure;
import com.galdarix.internet.smartairV1.app.widget.ModuleGridView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ModuleFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Request code for NetWorkSelectActivity, started from addModule; its result, like every other
	 * result, reloads the grid in onActivityResult.
	 */
	public static final int ADD_MODULE = 1929;

	private ModuleGridView gridView;
	private ModuleAdapter mAdapter;
	private View moduleView;
	private AppContext app;
	/**
	 * Once true, lookupWeatherInfo does nothing; it is set when the weather dialog is shown or
	 * when the fragment stops, so weather is shown at most once per fragment instance.
	 */
	private boolean hasWeatherLookuped;
	protected int position;

	public ModuleAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Registered in onCreate for the device-info update, refresh and local-socket actions; any of
	 * them redraws the grid from the current shared list.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Runs initView on every resume, so a new ModuleAdapter is built from the shared list each
	 * time, and getAdapter returns null until the first resume.
	 */
	public void onResume() {
		super.onResume();

		// The weather query reads the first module's city, so it is only attempted when at least
		// one module exists.
		if (app.gloableModuleList != null && !app.gloableModuleList.isEmpty()) {
			lookupWeatherInfo();
		}

		initView(moduleView);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object is kept because the receiver is registered and unregistered on
		// it, and because it holds the shared module list, session and user.
		app = (AppContext) getActivity().getApplication();

		Configure.init(getActivity());

		// registerReceiver
		IntentFilter intentFilter = new IntentFilter(
				"com.galdarix.internet.smartairV1.action.updateDevInfo");
		intentFilter.addAction("com.galdarix.internet.smartairV1.action.REFRESH");
		intentFilter.addAction("com.galdarix.internet.smartairV1.action.LOCAL_SOCKET_BUILD_SUCCESS");

		// Registered with the app-wide LocalBroadcastManager and removed in onDestroy, so the
		// receiver stays live while the fragment is stopped but not yet destroyed.
		LocalBroadcastManager.getInstance(app).registerReceiver(
				mBroadcastReceiver, intentFilter);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in moduleView because initView, called from onResume, needs the root view after
		// onCreateView has returned.
		moduleView = inflater.inflate(R.layout.activity_module, null);
		return moduleView;
	}

	public void onDestroy() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(
				mBroadcastReceiver);
		super.onDestroy();
	}

	private void initView(View view) {
		gridView = (ModuleGridView) view.findViewById(R.id.gridview);

		// The adapter is given the shared list itself, so removals made in the unbind callback
		// appear after notifyDataSetChanged without calling setData again.
		mAdapter = new ModuleAdapter(getActivity(), app.gloableModuleList);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);
		// 切换为正常模式
		view.setOnClickListener(this);
		mAdapter.setListener(new ModuleAdapter.UnbindDeviceListener() {

			@Override
			public void unbind(final int position) {
				// Unbinding needs confirmation; on success the server call is followed by local
				// cleanup in this order: all MACs are collected before the removal, so DevDao
				// still gets the removed module's MAC, and then that module's table is dropped.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("删除");
				builder.setMessage("删除后,该模块所有内所有空调将一并删除。");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								RequestSender
										.sendUnBindDevice(
												getActivity(),
												app.loginInfo.getSession(),
												app.gloableModuleList.get(
														position).mac,
												new ReqDataTask.RequestInterface() {
													@Override
													public void onReqSuccess(
															InputStream in) {
														XMLParserUtil
																.readInputStream(in);
														List<String> macs = new ArrayList<String>();
														for (Module m : app.gloableModuleList) {
															macs.add(m.mac);
														}
														Module m = app.gloableModuleList
																.remove(position);
														DevDao dao = new DevDao(
																getActivity(),
																app.user.getUserName(),
																macs);
														dao.delTable(m.mac);
														// When the last module is removed, edit mode is
														// turned off so the grid does not stay in edit mode
														// with nothing to edit.
														if (app.gloableModuleList
																.size() == 0) {
															mAdapter.setEditMode(false);
														}
														mAdapter.notifyDataSetChanged();
													}

													@Override
													public void onReqError(
															AppException exception) {
														// On failure the list and the local table are left
														// unchanged and the error is only shown as a toast.
														exception
																.makeToast(getActivity());
													}
												});
							}
						});
				builder.setNegativeButton("取消", null);
				builder.show();
			}
		});
	}

	/**
	 * Passes the module's MAC, the current session and the name shown by the adapter to
	 * RenameActivity in a RenameModule entity.
	 */
	private void rename(int position) {
		String name = mAdapter.getModuleName(position);
		RenameActivity.RenameModule entity = new RenameActivity.RenameModule();
		entity.mac = app.gloableModuleList.get(position).mac;
		entity.session = app.loginInfo.getSession();
		entity.oldName = name;
		Intent intent = new Intent(getActivity(), RenameActivity.class);
		intent.putExtra("type", RenameActivity.CHANGE_MODULE_NAME);
		intent.putExtra("entity", entity);
		// Request code CHANGE_MODULE_NAME returns through onActivityResult, which reloads the list.
		startActivityForResult(intent, RenameActivity.CHANGE_MODULE_NAME);
	}

	@Override
	public void onClick(View v) {
		// Any tap on the fragment's root view outside a grid item ends edit mode.
		mAdapter.setEditMode(false);
		mAdapter.notifyDataSetChanged();
	}

	public interface OnEnterGroupDevListener {
		void enterGroupDev(int moduleIndex);
	}

	private OnEnterGroupDevListener mOnEnterGroupDevListener;

	public void setOnEnterGroupDevListener(
			OnEnterGroupDevListener onEnterGroupDevListener) {
		this.mOnEnterGroupDevListener = onEnterGroupDevListener;
	}

	/**
	 * Tiles the adapter reports as disabled ignore taps. In normal mode, a position equal to the
	 * list size, or a null list, starts adding a module, and any other position is passed to the
	 * host listener; in edit mode every enabled tile opens rename.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!mAdapter.getModuleStatus(position)) {
			return;
		} else {
			if (!mAdapter.isEditMode()) {
				if (app.gloableModuleList == null
						|| app.gloableModuleList.size() == position) {
					addModule();
				} else {
					if (mOnEnterGroupDevListener != null) {
						mOnEnterGroupDevListener.enterGroupDev(position);
					}
				}
			} else {
				rename(position);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list is reloaded for every result, whatever the request or result code. This covers
		// both rename (CHANGE_MODULE_NAME) and ADD_MODULE.
		mAdapter.setData(app.gloableModuleList);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Asks for confirmation with the not-found message before opening network selection, whose
	 * result comes back with request code ADD_MODULE.
	 */
	private void addModule() {
		String msg = getResources().getString(R.string.haier_notfoundair);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(msg).setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getActivity(),
								NetWorkSelectActivity.class);
						startActivityForResult(intent,
								ADD_MODULE);
					}
				});
		builder.show();
	}

	/**
	 * Builds one comma-joined sub-ID string per module from its ungrouped and then its grouped
	 * devices. For example, ungrouped a, b and grouped c give ",a,b,c", which the leading-comma
	 * strip turns into "a,b,c". A module with no devices adds no entry, so the result can be
	 * shorter than the module list.
	 */
	public List<String> getSubIds() {
		ArrayList<String> list = new ArrayList<String>();
		for (Module module : app.gloableModuleList) {
			StringBuilder sb = new StringBuilder();
			for (DevStInfo dev : module.noGroupDevs) {
				sb.append(',').append(dev.subId);
			}
			for (Group group : module.groups) {
				for (DevStInfo dev : group.getDevList()) {
					sb.append(',').append(dev.subId);
				}
			}

			if (sb.length() > 1) {
				list.add(sb.toString().substring(1));
			}
		}

		return list;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Marks the lookup as done when the screen goes away, so a weather result arriving later
		// is not shown and later resumes do not query again.
		hasWeatherLookuped = true;
	}

	// 显示天气弹窗
	protected static final int MSG_WHAT_SHOW_WEATHER_INFO = 0;
	/**
	 * Posted 5000 ms after the weather dialog is shown, to close it.
	 */
	protected static final int MSG_WHAT_DISMISS_WEATHER_INFO = 1;
	
	private void lookupWeatherInfo() {
		if (!hasWeatherLookuped) {

			// A failure to read the first module's city falls back to an empty city code rather
			// than skipping the request.
			String cityCode = null;
			try {
				cityCode = app.gloableModuleList.get(0).city;
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (cityCode == null) {
				cityCode = "";
			}

			RequestSender.getWeatherInfo(getActivity(), app.loginInfo.getSession(),
					cityCode, new ReqDataTask.RequestInterface() {

						@Override
						public void onReqSuccess(final InputStream in) {
							// 在后台线程解析，避免阻塞 UI
							new Thread(new Runnable() {
								WeatherInfo weatherInfo;

								@Override
								public void run() {
									try {
										// Parsing reads the response stream on a new thread; only
										// a non-null result for which OK() is true reaches the
										// handler, and parse errors or request errors show
										// nothing.
										weatherInfo = XMLParserUtil
												.parseWeatherInfo(in);
										if (weatherInfo != null
												&& weatherInfo.OK()) {
											Message message = mHandler.obtainMessage();
											message.what = MSG_WHAT_SHOW_WEATHER_INFO;
											message.obj = weatherInfo;
											mHandler.sendMessage(message);
										}
									} catch (AppException e) {
									}
								}
							}).start();

						}

						@Override
						public void onReqError(AppException exception) {
						}
					});
		}
	}
	
	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * constructs the fragment; the dialog reference is kept here so the delayed dismiss message
	 * can close it.
	 */
	private Handler mHandler = new Handler(){
		private AlertDialog mAlertDialog;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_SHOW_WEATHER_INFO:
				// The flag is checked again here because the fragment may have stopped while the
				// parse thread was running; setting it keeps a second result from opening another
				// dialog.
				if (!hasWeatherLookuped) { // 查询天气信息完成，若界面不可见则不显示
					hasWeatherLookuped = true;
					WeatherInfo weatherInfo = (WeatherInfo) msg.obj;
					StringBuilder sb = new StringBuilder();
					sb.append(weatherInfo.city)
							.append(getString(R.string.weather))
							.append(weatherInfo.weather).append("，")
							.append(weatherInfo.wd).append(weatherInfo.ws)
							.append("，").append(weatherInfo.temp).append("，")
							.append(getString(R.string.humidity))
							.append(weatherInfo.sd).append("%。");
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.kindly_reminder))
							.setMessage(sb.toString());
					mAlertDialog = builder.create();
					mAlertDialog.show();
					mHandler.sendEmptyMessageDelayed(MSG_WHAT_DISMISS_WEATHER_INFO, 5000);
				}

				break;
			case MSG_WHAT_DISMISS_WEATHER_INFO:
				// 用户界面若存在，则隐藏
				if (mAlertDialog != null && mAlertDialog.isShowing()) {
					mAlertDialog.dismiss();
				}
				break;
			}
		};
	};

}
