/*
 * Hosts the screens of one container: the module list, a module's groups, a group's devices and
 * air-conditioner control. It pushes each deeper screen onto the back stack and keeps the title
 * bar (back, open, close and the toggle) in line with the screen shown. The isModulePage flag,
 * updated on every move, decides whether open and close act on all operable modules or only on the
 * current one. Commands run on background threads, or in virtual mode just change device state
 * locally, while groupControl locks the buttons for three seconds. Fragment callbacks for
 * navigation, toggle setup and tab results come back through the interfaces this class implements.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.adapter.GroupDevAdapter;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.listener.OnEnterDevDetialListener;
import com.galdarix.internet.smartairV1.app.listener.OnTabActivityResultListener;
import com.galdarix.internet.smartairV1.app.utils.SNGenerator;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.widget.ToggleView;

import java.util.ArrayList;

public class ModuleManagerActivity extends FragmentActivity implements
		View.OnClickListener, OnEnterDevDetialListener,
		GroupDetialFragment.OnToggleButtonInited, GroupDevFragment.OnEnterGroupDetail,
		OnTabActivityResultListener {

	private static final String TAG = "ModuleManagerActivity";

	public AppContext getAppContext() {
		return (AppContext) getApplication();
	}

	private Button close, open, back;
	private RelativeLayout titleBar;
	private ProgressBar pb_close, pb_open;
	private ToggleView mToggleView;
	private FragmentManager fragmentManager;
	private ModuleFragment mModuleFragment;
	private GroupDevFragment mGroupDevFragment;
	private GroupDetialFragment mGroupDetialFragment;
	/**
	 * True only while the module list is showing; globeOperator uses it to pick between all
	 * modules and the current module.
	 */
	private boolean isModulePage;

	private AirControlFragment airControlFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentManager = getSupportFragmentManager();
		setContentView(R.layout.activity_module_manager);
		titleBar = (RelativeLayout) findViewById(R.id.air_control_title_bar);
		back = (Button) findViewById(R.id.title_child_back);
		open = (Button) findViewById(R.id.title_child_open);
		close = (Button) findViewById(R.id.title_child_close);
		pb_close = (ProgressBar) findViewById(R.id.pb_close);
		pb_open = (ProgressBar) findViewById(R.id.pb_open);
		mToggleView = (ToggleView) findViewById(R.id.toggleview);
		mToggleView.setImageResID(R.drawable.switch_background,
				R.drawable.slide_button_background);

		back.setOnClickListener(this);
		open.setOnClickListener(this);
		close.setOnClickListener(this);

		// A recreated activity goes on with the fragments that the fragment manager restored.
		mModuleFragment = (ModuleFragment) fragmentManager.findFragmentByTag("module");
		mGroupDevFragment = (GroupDevFragment) fragmentManager.findFragmentByTag("groupdev");
		mGroupDetialFragment = (GroupDetialFragment) fragmentManager.findFragmentByTag("devs");
		if (mModuleFragment == null) {
			mModuleFragment = new ModuleFragment();
		}
		if (mGroupDevFragment == null) {
			mGroupDevFragment = new GroupDevFragment();
		}
		if (mGroupDetialFragment == null) {
			mGroupDetialFragment = new GroupDetialFragment();
		}
		mGroupDevFragment.setOnEnterDevDetialListener(this);
		mGroupDetialFragment.setOnEnterDevDetialListener(this);
		mGroupDetialFragment.setOnToggleButtonInited(this);
		mToggleView.setOnToggleStateChangedListener(mGroupDetialFragment);

		mModuleFragment
				.setOnEnterGroupDevListener(new ModuleFragment.OnEnterGroupDevListener() {

					@Override
					public void enterGroupDev(int moduleIndex) {
						// Going to a module's groups puts one entry on the back stack, which
						// handleOnBack takes to mean the groups page.
						isModulePage = false;
						Bundle args = new Bundle();
						args.putInt("moduleIndex", moduleIndex);
						mGroupDevFragment.setArguments(args);
						fragmentManager
								.beginTransaction()
								.replace(R.id.ll_container, mGroupDevFragment,
										"groupdev").addToBackStack(null)
								.commit();
						back.setVisibility(View.VISIBLE);
					}
				});
		// The module list is added only on a first start; after recreation the fragment manager
		// has already restored the container's contents.
		if (savedInstanceState == null) {
			fragmentManager.beginTransaction()
					.replace(R.id.ll_container, mModuleFragment, "module")
					.commit();
		}
		// Recomputed from the back stack so that, after recreation, the back button and the page
		// flag match the screen that was restored.
		isModulePage = fragmentManager.getBackStackEntryCount() == 0;
		back.setVisibility(isModulePage ? View.GONE : View.VISIBLE);
		mToggleView.setVisibility(View.GONE);
	}

	/**
	 * A first back press with entries on the back stack goes to handleOnBack; with an empty stack
	 * it returns false without calling super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			int backStackEntryCount = fragmentManager
					.getBackStackEntryCount();
			if (backStackEntryCount != 0) {
				handleOnBack();
				return true;
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A back stack depth of 1 means the groups page is showing: back first leaves edit mode and
	 * only a second back pops to the module list. At greater depths, a visible air-control screen
	 * handles back itself; otherwise one entry is popped and the groups page title bar (open and
	 * close shown, toggle hidden) comes back.
	 */
	private void handleOnBack() {
		int backStackEntryCount = fragmentManager
				.getBackStackEntryCount();
		if (backStackEntryCount == 1) {
			GroupDevAdapter groupDevAdapter = mGroupDevFragment
					.getAdapter();
			boolean editMode = groupDevAdapter.isEditMode();
			if (editMode) {
				groupDevAdapter.setEditMode(false);
				groupDevAdapter.notifyDataSetChanged();
			} else {
				fragmentManager.popBackStack();
				isModulePage = true;
				back.setVisibility(View.GONE);
			}
		} else {
			if (airControlFragment != null && airControlFragment.isVisible()) {
				System.out.println("goBack------module");
				airControlFragment.goBack();
			} else {
				fragmentManager.popBackStack();
				isModulePage = false;
				open.setVisibility(View.VISIBLE);
				close.setVisibility(View.VISIBLE);
				mToggleView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_back:
			handleOnBack();
			break;
		case R.id.title_child_close:
			// Close sends "30e001" and open sends "30e002", passed through unchanged as the action
			// in the command.
			globeOperator("30e001");
			break;
		case R.id.title_child_open:
			globeOperator("30e002");
			break;
		}
	}

	/**
	 * Disables open and close and shows the spinner for the action, then after 3000 ms hides both
	 * spinners and enables both buttons again, whatever the outcome of the command.
	 */
	private void groupControl(final String action) {
		close.setEnabled(false);
		open.setEnabled(false);
		if ("30e002".equals(action)) {
			pb_open.setVisibility(View.VISIBLE);
		} else if ("30e001".equals(action)) {
			pb_close.setVisibility(View.VISIBLE);
		}
		open.postDelayed(new Runnable() {

			@Override
			public void run() {
				if ("30e002".equals(action)) {
					pb_open.setVisibility(View.GONE);
					pb_close.setVisibility(View.GONE);
				} else if ("30e001".equals(action)) {
					pb_open.setVisibility(View.GONE);
					pb_close.setVisibility(View.GONE);
				}
				close.setEnabled(true);
				open.setEnabled(true);
			}
		}, 3000);
	}

	private void globeOperator(final String action) {
		/**
		 * 如果是模块列表页面，则执行模块操作；如果是主机列表页面，则执行主机操作。
		 */
		if (isModulePage) {
			Log.i(TAG, "控制所有模块的主机");
			// When nothing is operable, nothing is sent and the buttons stay enabled; otherwise
			// the buttons are locked once for the whole batch.
			if (hasModuleCanOper()) {
				groupControl(action);
				for (final Module module : getAppContext().gloableModuleList) {
					if (module.isCanOper()) {
						final StringBuilder sb = new StringBuilder();
						for (DevStInfo dev : module.devs) {
							sb.append(",").append(dev.subId);
						}
						// A module whose list gives no sub-IDs is skipped, so no empty command is
						// sent.
						if (sb.length() > 1) {
							if (getAppContext().isVirtual) {
								// In virtual mode nothing is sent; each device's isOn becomes true
								// for action "30e002" and false for any other action. On this page
								// no refresh broadcast follows.
								String devStrs[] = sb.substring(1).split(",");
								for (String subDevId : devStrs) {
									DevStInfo devById = module
											.findDevById(subDevId);
									devById.isOn = action
											.equals("30e002");
								}
							} else {
								new Thread() {
									@Override
									public void run() {
										try {
											// Each module gets its own thread and serial number;
											// the command wraps the action, for example
											// "20e001:30e002,END", and targets the comma-joined
											// sub-IDs.
											module.exeCommand(
													"20e001:" + action + ",END",
													SNGenerator.sn(),
													sb.substring(1));
										} catch (AppException e) {
											e.printStackTrace();
										}
									}
								}.start();
							}
						}
					}
				}
			}
		} else {
			Log.i(TAG, "控制当前模块的主机");
			// Uses the module last entered, as held by AppContext.getCurrentModule.
			final Module currentModule = getAppContext().getCurrentModule();
			if (currentModule.isCanOper()) {
				final StringBuilder sb = new StringBuilder();
				for (DevStInfo dev : currentModule.devs) {
					sb.append(",").append(dev.subId);
				}
				if (sb.length() > 1) {
					if (getAppContext().isVirtual) {
						String devStrs[] = sb.substring(1).split(",");
						for (String subDevId : devStrs) {
							DevStInfo devById = currentModule
									.findDevById(subDevId);
							devById.isOn = action.equals("30e002");
						}
						// On the groups page, virtual mode broadcasts REFRESH so that registered
						// screens redraw the changed state; it does not lock the buttons, which
						// only the real command path does.
						Intent intent = new Intent(
								"com.galdarix.internet.smartairV1.action.REFRESH");
						LocalBroadcastManager.getInstance(this)
								.sendBroadcast(intent);
					} else {
						groupControl(action);
						new Thread() {
							@Override
							public void run() {
								try {
									currentModule.exeCommand("20e001:" + action
											+ ",END", SNGenerator.sn(),
											sb.substring(1));
								} catch (AppException e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 5 is handled: the city data goes to the fragment tagged "aircontrol",
		// which must be present.
		if (resultCode == 5) {
			AirControlFragment fragment = (AirControlFragment) fragmentManager
					.findFragmentByTag("aircontrol");
			fragment.switchCity(data);
		}
	}

	/**
	 * True as soon as one module in the shared list reports isCanOper.
	 */
	private boolean hasModuleCanOper() {
		ArrayList<Module> modules = getAppContext().gloableModuleList;
		for (Module module : modules) {
			if (module.isCanOper()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opening a group's device list adds a back stack entry, and the title bar swaps open and
	 * close for the toggle, which drives mGroupDetialFragment.
	 */
	@Override
	public void enterGroupDetial(Bundle bundle) {
		mGroupDetialFragment.setArguments(bundle);
		fragmentManager.beginTransaction()
				.replace(R.id.ll_container, mGroupDetialFragment, "devs")
				.addToBackStack(null).commit();
		// 显示切换按钮
		open.setVisibility(View.GONE);
		close.setVisibility(View.GONE);
		mToggleView.setVisibility(View.VISIBLE);
	}

	@Override
	public void init(String groupId) {
		// The toggle is shown on when the stored setting says the group is not controlled by
		// group, and off when it is.
		mToggleView.setToggleState(!SharedPreferencesUtil.getInstance(this)
				.isControlByGroup(groupId));
	}

	@Override
	public void enter(Bundle bundle) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// A new fragment is created each time and kept in airControlFragment so that back handling
		// and syncData can reach it while it is visible.
		airControlFragment = AirControlFragment.newInstance(bundle);
		transaction
				.replace(R.id.ll_container, airControlFragment, "aircontrol");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * 离线登录后数据同步完成：空调控制页面自行同步，否则启动局域网搜索和远程服务并刷新模块列表
	 */
	public void syncData() {
		if (airControlFragment != null && airControlFragment.isVisible()) {
			airControlFragment.syncData();
		} else {
			// This branch depends on ModuleFragment having run initView in onResume, because
			// getAdapter returns null before that.
			getAppContext().startLocalSearchService();
			getAppContext().startRemoteSocketService("ModuleManagerActivity");
			mModuleFragment.getAdapter().setData(getAppContext().gloableModuleList);
			mModuleFragment.getAdapter().notifyDataSetChanged();
		}
	}

	public void displayTitleBar() {
		titleBar.setVisibility(View.VISIBLE);
	}

	public void hideTitleBar() {
		titleBar.setVisibility(View.GONE);
	}

	/**
	 * Same title bar change as entering a group's devices: open and close hidden, toggle shown.
	 */
	public void displayTitleBarWithToggle() {
		displayTitleBar();
		// 显示切换按钮
		open.setVisibility(View.GONE);
		close.setVisibility(View.GONE);
		mToggleView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// Tab results go only to the fragment tagged "groupdev", and only if it exists.
		Fragment fragment = fragmentManager.findFragmentByTag("groupdev");
		if (fragment != null && fragment instanceof GroupDevFragment) {
			((GroupDevFragment) fragment).onTabActivityResult(requestCode,
					resultCode, data);
		}
	}

}
