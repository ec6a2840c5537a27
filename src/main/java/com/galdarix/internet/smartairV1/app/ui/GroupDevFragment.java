/*
 * Shows one module's devices and device groups in a grid, and lets the user merge devices into
 * groups, move them in and out, delete groups, and rename devices or groups. onCreate builds the
 * ordered `data` list from the order DevDao saved plus the module's groups and ungrouped devices,
 * and updateModule writes that list back into the module's devs, groups and noGroupDevs. Group
 * changes run through ModifyGroupTask: onPreExecute edits `data` at once, doInBackground sends the
 * setSubdevClass request, and onPostExecute either stamps group ids onto devices or undoes the
 * edit, then resyncs the module. A local broadcast receiver and a Handler refresh the adapter, and
 * both skip the refresh while the adapter is in edit mode. onPause saves the shown order unless
 * the app is virtual.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.adapter.DialogAdapter;
import com.galdarix.internet.smartairV1.app.adapter.GroupDevAdapter;
import com.galdarix.internet.smartairV1.app.api.CommandTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Group;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.dao.DevDao;
import com.galdarix.internet.smartairV1.app.dao.HaierProvider;
import com.galdarix.internet.smartairV1.app.listener.OnEnterDevDetialListener;
import com.galdarix.internet.smartairV1.app.listener.OnOperatorGroupListener;
import com.galdarix.internet.smartairV1.app.listener.OnRemoveDevListener;
import com.galdarix.internet.smartairV1.app.utils.SNGenerator;
import com.galdarix.internet.smartairV1.app.widget.Configure;
import com.galdarix.internet.smartairV1.app.widget.DialogGroupGridView;
import com.galdarix.internet.smartairV1.app.widget.GroupDevGridView;
import com.galdarix.internet.smartairV1.app.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupDevFragment extends Fragment implements AdapterView.OnItemClickListener,
		OnOperatorGroupListener, GroupDevAdapter.OnDelGroupListener, View.OnClickListener {
	protected static final String TAG = "GroupDevFragment";
	/**
	 * Mixed list of Group and DevStInfo objects in display order; it backs the adapter and is the
	 * source updateModule rebuilds the module from.
	 */
	private ArrayList data;
	private GroupDevGridView gridView;
	private GroupDevAdapter mAdapter;
	/**
	 * Id of the group last tapped, set in onItemClick and passed to the group detail screen.
	 */
	private String editingGroupId;
	private TextView dialogGroupName;
	private Dialog dialog;
	private Module module;
	private String mac;
	private DevDao dao;
	/**
	 * Position of this fragment's module in the app's global module list, read from the
	 * "moduleIndex" argument.
	 */
	private int moduleIndex;
	private AppContext app;
	private OnEnterDevDetialListener listener;
	/**
	 * Receives the updateDevInfo and REFRESH local broadcasts registered at the end of onCreate.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean global = intent.getBooleanExtra("global_controll", false);
			if (global) {
				// 全局控制，数据更新需要时间
				handler.sendEmptyMessageDelayed(UPDATE_ADAPTER, 3000);
			} else {
				// Skipping while editing keeps the grid from changing under an edit in progress.
				if (mAdapter == null || mAdapter.isEditMode()) {
					return;
				}
				// Appends devices that are now ungrouped but not yet shown; the contains check
				// keeps a device from appearing twice.
				for (DevStInfo dev : module.noGroupDevs) {
					if (!data.contains(dev)) {
						data.add(dev);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Bound to the thread that created the fragment, so queryWarnInfo's background thread posts
	 * UPDATE_ADAPTER here instead of touching the adapter itself.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_ADAPTER:
				if (mAdapter == null || mAdapter.isEditMode()) {
					return;
				}
				mAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	};
	public static final int UPDATE_ADAPTER = 0;

	/**
	 * These flag values select which branch ModifyGroupTask takes in each of its three phases.
	 */
	final int CREATE_GROUP = 1;
	final int ADD_DEV_GROUP = 2;
	final int REMOVE_DEV_GROUP = 3;
	final int DEL_GROUP = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		// Needs arguments carrying "moduleIndex"; the module at that index supplies every list
		// this fragment shows.
		moduleIndex = getArguments().getInt("moduleIndex");
		app = (AppContext) getActivity().getApplication();
		module = app.gloableModuleList.get(moduleIndex);
		// Orders devices by numeric subId, so "2" comes before "10"; if either subId is not a
		// number the pair compares equal.
		Collections.sort(module.devs, new Comparator<DevStInfo>() {

			@Override
			public int compare(DevStInfo o1, DevStInfo o2) {
				try {
					int i = Integer.parseInt(o1.subId);
					int j = Integer.parseInt(o2.subId);
					return i - j;
				} catch (NumberFormatException e) {
					return 0;
				}
			}

		});
		// The module mac is kept in `mac` for rename requests and published as app.curOpMdMac,
		// which queryWarnInfo, onPause and every group request read.
		mac = app.curOpMdMac = module.mac;
		String cmdString = "60e0ZZ,END";
		// Sends a fixed command string with a fresh serial number through CommandTask when the
		// fragment is created.
		int sn = SNGenerator.sn();
		CommandTask commandTask = new CommandTask(getActivity(), cmdString, sn,
				"", false);
		commandTask.execute();
		app.curOpMdMac = mac;
		
		// 获取当前登录用户关联的模块mac
		List<String> macs = new ArrayList<String>();
		for (Module m : app.gloableModuleList) {
			macs.add(m.mac);
		}
		// DevDao is scoped to the logged-in user name and the macs of all modules in the global
		// list.
		dao = new DevDao(getActivity(), app.user.getUserName(), macs);
		data = new ArrayList();
		// In virtual mode no saved order is read, so data is built only from the module's groups
		// and ungrouped devices below.
		if(!app.isVirtual){
			// Each row is {id, type}: type 1 is a group id, type 0 a device id, and other types
			// are ignored.
			ArrayList<Object[]> list = dao.findAll(mac);
			for (Object object[] : list) {
				String id = (String) object[0];
				int type = (Integer) object[1];
				if (type == 1) {
					Group group = module.findGroupById(id);
					if (group != null) {
						// Groups with no devices are left out of the grid.
						if (!group.getDevList().isEmpty()) {
							data.add(group);
						}
					}
				} else if (type == 0) {
					// Only ungrouped devices are searched; if the id is missing there and also
					// from module.devs, a bare DevStInfo holding just the subId is added, while an
					// id that belongs to a grouped device is dropped.
					DevStInfo dev = findDevById(id);
					if (dev == null) {
						if (module.findDevById(id) == null) {
							dev = new DevStInfo();
							dev.subId = id;
						}

					}
					if (dev != null) {
						data.add(dev);
					}
				}
			}
		}

		// Anything the saved order did not cover is appended after it, so new groups and ungrouped
		// devices show at the end.
		for (Group group : module.groups) {
			if (!data.contains(group)) {
				data.add(group);
			}
		}
		for (DevStInfo dev : module.noGroupDevs) {
			if (!data.contains(dev)) {
				data.add(dev);
			}
		}

		// Makes the module lists match the order just built.
		updateModule();

		// Registered on the application's LocalBroadcastManager and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter("com.galdarix.internet.smartairV1.action.updateDevInfo");
		filter.addAction("com.galdarix.internet.smartairV1.action.REFRESH");
		LocalBroadcastManager.getInstance(app).registerReceiver(
				mBroadcastReceiver, filter);
	}

	/**
	 * 查询告警信息
	 */
	private void queryWarnInfo() {
		// Queries the content provider off the main thread, sets warning flags on the DevStInfo
		// objects the adapter shares, then posts UPDATE_ADAPTER to the handler.
		new Thread() {
			@Override
			public void run() {
				ContentResolver resolver = app.getContentResolver();
				String[] projection = new String[] { "SUBDEVID" };
				// Rows with MESSAGETYPE 1 for the current module mac; each SUBDEVID returned marks
				// a device that has a warning.
				String selection = "MESSAGETYPE=?  and  MAC=?";
				String[] selectionArgs = new String[] { "1",
						app.curOpMdMac };
				Cursor cursor = resolver.query(HaierProvider.Message.CONTENT_URI, projection,
						selection, selectionArgs, null);
				List<String> devHasWarn = new ArrayList<String>();
				Log.i(TAG, devHasWarn.toString());
				while (cursor.moveToNext()) {
					String devId = cursor.getString(0);
					devHasWarn.add(devId);
				}
				cursor.close();

				List<String> devAll = new ArrayList<String>();
				for (DevStInfo dev : module.devs) {
					devAll.add(dev.subId);
				}
				// 无报警
				devAll.removeAll(devHasWarn);
				for (String devId : devAll) {
					Log.i(TAG, "devId = " + devId + "无报警");
					DevStInfo dev = module.findDevById(devId);
					if (dev != null) {
						dev.setHasWarnInfo(false);
					}
				}
				// 有报警
				for (String devId : devHasWarn) {
					Log.i(TAG, "devId = " + devId + "有报警");
					DevStInfo dev = module.findDevById(devId);
					if (dev != null) {
						dev.setHasWarnInfo(true);
					}
				}

				handler.obtainMessage(UPDATE_ADAPTER).sendToTarget();
			};
		}.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        ((ModuleManagerActivity)getActivity()).displayTitleBar();
		Configure.init(getActivity());
		View view = inflater.inflate(R.layout.activity_group, null);
		// A click on the container outside the grid item views leaves edit mode through onClick.
		container.setOnClickListener(this);
		gridView = (GroupDevGridView) view.findViewById(R.id.gridview);
		mAdapter = new GroupDevAdapter(getActivity(), data);
		gridView.setAdapter(mAdapter);
		gridView.setFragment(this);
		gridView.setOnOperatorGroup(this);
		mAdapter.setOnDelGroupListener(this);
		// 注册
		gridView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		// Warning flags are queried again each time the fragment resumes.
		queryWarnInfo();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if(!app.isVirtual){
			// Persists the current display order under the current module mac so the next onCreate
			// can restore it.
			dao.save(data, app.curOpMdMac);
		}
		
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		mAdapter.setEditMode(false);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(
				mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Items are either a device or a group; anything else is ignored.
		Object item = mAdapter.getItem(position);
		if (item instanceof DevStInfo) {
			DevStInfo dev = (DevStInfo) item;
			// In edit mode a device tap opens rename instead of the detail screen.
			if (mAdapter.isEditMode()) {
				renameDev(dev);
			} else {
				AppContext app = (AppContext) getActivity()
						.getApplicationContext();
				// Detail opens only when the current module reports it can be operated and a
				// listener is set; groupId is sent as "0" for a device opened from this grid.
				Module module = app.getModuleByMac(app.curOpMdMac);
				if (module.isCanOper()) {
					if (listener != null) {
						Bundle bundle = new Bundle();
						bundle.putInt("moduleIndex", moduleIndex);
						bundle.putString("groupId", "0");
						bundle.putString("subDevId", dev.subId);
						// 跳转
						listener.enter(bundle);
					}
				}

			}

		} else if (item instanceof Group) {

			Group group = (Group) item;
			editingGroupId = group.getId();
			// app.currentGroup is looked up in the module by id rather than taken from the tapped
			// item.
			app.currentGroup = module.findGroupById(editingGroupId);
			// In edit mode a group tap only logs; nothing is opened.
			if (mAdapter.isEditMode()) {
				Log.i(TAG, "显示组对话框");
			} else {
				// 进入组区域控制界面
				Bundle bundle = new Bundle();
				bundle.putString("editingGroupId", editingGroupId);
				bundle.putInt("moduleIndex", moduleIndex);

				// The hosting activity must implement OnEnterGroupDetail, or the tap does nothing.
				if (getActivity() instanceof OnEnterGroupDetail) {
					OnEnterGroupDetail detail = (OnEnterGroupDetail) getActivity();
					detail.enterGroupDetial(bundle);
				}
			}

		}
	}

	/**
	 * 重命名设备
	 * 
	 * @param dev
	 */
	public void renameDev(DevStInfo dev) {
		Intent intent = new Intent(getActivity(), RenameActivity.class);
		// The entity carries this module's mac, the login session, the device's current nick name
		// and its subId.
		RenameActivity.RenameDev entity = new RenameActivity.RenameDev();
		entity.mac = mac;
		entity.session = app.loginInfo.getSession();
		entity.oldName = dev.nickName;
		entity.subId = dev.subId;
		intent.putExtra("type", RenameActivity.CHANGE_DEV_NAME);
		intent.putExtra("entity", entity);
		// Request code CHANGE_DEV_NAME marks a device rename in onTabActivityResult.
		startActivityForResult(intent, RenameActivity.CHANGE_DEV_NAME);
	}

	/**
	 * 显示组编辑对话框
	 * 
	 * @param group
	 */
	public void showGroupDialog(Group group) {
		// Set first because the dialog's name, the rename request and DialogAdapter all read it,
		// and onTabActivityResult reads it again to refresh the name.
		app.currentGroup = group;
		View view = View.inflate(getActivity(), R.layout.dialog_edit_group, null);
		dialogGroupName = (TextView) view.findViewById(R.id.group_name);
		dialogGroupName.setText(app.currentGroup.getGroupName());
		dialogGroupName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), RenameActivity.class);
				RenameActivity.RenameGroup entity = new RenameActivity.RenameGroup();
				entity.mac = mac;
				entity.session = app.loginInfo.getSession();
				entity.oldName = app.currentGroup.getGroupName();
				entity.groupId = app.currentGroup.getId();
				intent.putExtra("type", RenameActivity.CHANGE_GROUP_NAME);
				intent.putExtra("entity", entity);
				// The group rename is started from the parent activity, so its result arrives
				// through onTabActivityResult with request code CHANGE_GROUP_NAME.
				getActivity().getParent().startActivityForResult(intent,
						RenameActivity.CHANGE_GROUP_NAME);
			}
		});
		// Tapping outside dismisses the dialog, and every dismissal refreshes the main grid, since
		// removals inside the dialog change data.
		dialog = new Dialog(getActivity(), R.style.loading_dialog);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		DialogGroupGridView gridview = (DialogGroupGridView) view
				.findViewById(R.id.gridview);
		// Removing a device in the dialog runs the same REMOVE_DEV_GROUP task as the listener
		// method.
		gridview.setOnRemoveDevListener(new OnRemoveDevListener() {
			@Override
			public void removeDev(Group group, DevStInfo dev) {
				removeDevFromGroup(group, dev);
			}
		});
		DialogAdapter dialogAdapter = new DialogAdapter(getActivity(), app.currentGroup);
		gridview.setAdapter(dialogAdapter);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// 更新适配器
				mAdapter.notifyDataSetChanged();
			}
		});
		dialog.show();
	}

	/**
	 * Code CHANGE_GROUP_NAME refreshes the open dialog's group name. Code CHANGE_DEV_NAME only
	 * refreshes the grid. Results other than RESULT_OK are ignored.
	 */
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// 处理返回结果
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == RenameActivity.CHANGE_GROUP_NAME) {
				// dialogGroupName is only set by showGroupDialog, so this branch relies on the
				// dialog having been shown.
				dialogGroupName.setText(app.currentGroup.getGroupName());
				mAdapter.notifyDataSetChanged();
			} else if (requestCode == RenameActivity.CHANGE_DEV_NAME) {
				// 更新适配器
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 修改分组：创建组、添加设备、移除设备、删除组
	 * 
	 */
	class ModifyGroupTask extends AsyncTask<Void, Void, RequestSender.Result> {

		/**
		 * Devices the operation acts on: two for CREATE_GROUP, one for add and remove, none for
		 * DEL_GROUP.
		 */
		private DevStInfo[] params;
		private Group newGroup;
		private ProgressDialog pd;
		private int flag;

		public ModifyGroupTask(Group newGroup, int flag, DevStInfo... devs) {
			super();
			this.params = devs;
			this.newGroup = newGroup;
			this.flag = flag;
		}

		/**
		 * Positions of the two devices before the new group replaced them, used to restore them on
		 * failure.
		 */
		private int upIndex;
		private int downIndex;

		@Override
		protected void onPreExecute() {
			// Each branch changes data before the request is sent so the grid reacts at once;
			// onPostExecute undoes the change if the request fails.
			switch (flag) {
			case CREATE_GROUP:
				// 设定组在适配器中的位置为创建前在适配器中的位置
				upIndex = data.indexOf(params[0]);
				downIndex = data.indexOf(params[1]);
				String groupName = genericGroupName();
				newGroup.setGroupName(groupName);
				newGroup.getDevList().add(params[0]);
				newGroup.getDevList().add(params[1]);
				data.add(upIndex, newGroup);
				data.remove(params[0]);
				data.remove(params[1]);
				break;
			case ADD_DEV_GROUP:
				// 修改newGroup修改后的组属性更新同步到适配器
				newGroup.add(params[0]);
				// 删除设备
				data.remove(params[0]);
				break;
			case REMOVE_DEV_GROUP:
				// 将dev移除存入到适配器中，重新更新适配器
				newGroup.removeDev(params[0]);
				// The device goes to the end of the grid; if the group is now empty its position
				// is kept in groupPosition for the failure path and the dialog closes.
				data.add(params[0]);
				if (newGroup.getDevList().size() == 0) {
					// 设置组对话框不再显示组
					groupPosition = data.indexOf(newGroup);
					data.remove(newGroup);
					dialog.dismiss();
				}
				mAdapter.notifyDataSetChanged();

				break;
			case DEL_GROUP:
				// 将组中的设备返回到mAdapter中
				newGroupIndex = data.indexOf(newGroup);
				data.remove(newGroup);
				int i = 0;
				for (DevStInfo dev : newGroup.getDevList()) {
					data.add(newGroupIndex + i++, dev);
				}
				mAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
			// Shown after data has changed and dismissed first in onPostExecute.
			pd = new ProgressDialog(getActivity());
			pd.show();
			pd.setCancelNoAction();
		}

		/**
		 * Picks the lowest free number after the fixed prefix: with groups numbered 1 and 3 in
		 * data, it returns number 2.
		 */
		private String genericGroupName() {
			int i = 1;
			while (isInGroup(i)) {
				i++;
			}
			return "空调组" + i;
		}

		/**
		 * Only groups currently in data count, so a name is free again once its group leaves the
		 * grid.
		 */
		private boolean isInGroup(int i) {
			String name = "空调组" + i;
			for (Object g : data) {
				if (g instanceof Group) {
					Group group = (Group) g;
					if (name.equals(group.getGroupName())) {
						return true;
					}
				}

			}
			return false;

		}

		private int newGroupIndex;
		/**
		 * Stays -1 unless a removal emptied the group, so the failure path re-adds the group only
		 * when it was taken out.
		 */
		private int groupPosition = -1;

		@Override
		protected void onPostExecute(RequestSender.Result result) {
			pd.dismiss();
			switch (flag) {
			case CREATE_GROUP:
				// Success needs a non-null result whose error is "ERROR_OK"; otherwise a null
				// result shows a network error and any other shows the server's error_info.
				if (result != null && "ERROR_OK".equals(result.error)) {
					// The server's classid becomes the group id and is stamped onto both devices
					// along with the group name.
					newGroup.setId(result.classid);
					// 设置编号
					Toast.makeText(getActivity(), "操作成功", Toast.LENGTH_SHORT)
							.show();
					params[0].groupId = result.classid;
					params[1].groupId = result.classid;

					params[0].groupName = newGroup.getGroupName();
					params[1].groupName = newGroup.getGroupName();
				} else {
					Toast.makeText(getActivity(),
							result == null ? "网络错误" : result.error_info,
							Toast.LENGTH_SHORT).show();
					// 创建失败，将适配器中的数据恢复
					data.remove(newGroup);
					// Reinserts the lower index first so each device lands at its old place: from
					// [A,B,C] with A at 0 and C at 2, data after removing G is [B], adding A at 0
					// gives [A,B], then C at 2 gives [A,B,C].
					if (upIndex > downIndex) {
						data.add(downIndex, params[1]);
						data.add(upIndex, params[0]);
					} else {
						data.add(upIndex, params[0]);
						data.add(downIndex, params[1]);
					}
					newGroup.getDevList().remove(params[0]);
					newGroup.getDevList().remove(params[1]);
					mAdapter.notifyDataSetChanged();
				}

				break;
			case ADD_DEV_GROUP:
				if (result != null && "ERROR_OK".equals(result.error)) {
					params[0].groupId = newGroup.getId();
					params[0].groupName = newGroup.getGroupName();
					Toast.makeText(getActivity(), "操作成功", Toast.LENGTH_SHORT)
							.show();
					
				} else {
					Toast.makeText(getActivity(),
							result == null ? "网络错误" : result.error_info,
							Toast.LENGTH_SHORT).show();
					// 添加失败，将适配器中的数据恢复
					newGroup.removeDev(params[0]);
					data.add(params[0]);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case REMOVE_DEV_GROUP:
				if (result != null && "ERROR_OK".equals(result.error)) {
					Toast.makeText(getActivity(), "操作成功", Toast.LENGTH_SHORT)
							.show();
					params[0].groupId = null;
				} else {
					Toast.makeText(getActivity(),
							result == null ? "网络错误" : result.error_info,
							Toast.LENGTH_SHORT).show();
					// Puts the device back in the group and out of the grid; the dialog is closed
					// on this path too.
					newGroup.add(params[0]);
					data.remove(params[0]);
					if (groupPosition != -1) {
						data.add(groupPosition, newGroup);
					}
					dialog.dismiss();
					mAdapter.notifyDataSetChanged();
				}
				break;
			case DEL_GROUP:
				if (result != null && "ERROR_OK".equals(result.error)) {
					Toast.makeText(getActivity(), "操作成功", Toast.LENGTH_SHORT)
							.show();
					// On success the devices drop their group id; they were already put back into
					// data in onPreExecute.
					for (DevStInfo dev : newGroup.getDevList()) {
						dev.groupId = null;

				}
				} else {
					Toast.makeText(getActivity(),
							result == null ? "网络错误" : result.error_info,
							Toast.LENGTH_SHORT).show();
					// Takes the devices back out of data, reinserts the group at newGroupIndex and
					// leaves edit mode.
					for (DevStInfo dev : newGroup.getDevList()) {
						data.remove(dev);
					}
					data.add(newGroupIndex, newGroup);
					mAdapter.setEditMode(false);
					mAdapter.notifyDataSetChanged();
				}

				break;

			default:
				break;
			}
			// Runs for every flag and outcome so the module lists always follow data.
			updateModule();

		}

		@Override
		protected RequestSender.Result doInBackground(Void... params) {
			RequestSender.Result r = null;
			switch (flag) {
			case CREATE_GROUP:
				// Create sends an empty group id, the generated name, and both subIds joined by a
				// comma, such as "3,7".
				r = RequestSender.setSubdevClass(app.isVirtual,app.loginInfo.getSession(),
						app.curOpMdMac, "ADD", "",
						newGroup.getGroupName(), this.params[0].subId + ","
								+ this.params[1].subId);

				break;
			case ADD_DEV_GROUP:
				r = RequestSender.setSubdevClass(app.isVirtual,app.loginInfo.getSession(),
						app.curOpMdMac, "ADD", newGroup.getId(),
						"", this.params[0].subId);
				break;
			case REMOVE_DEV_GROUP:
				// Remove waits two seconds before sending; this runs on the background thread, so
				// the UI stays responsive.
				SystemClock.sleep(2000);
				r = RequestSender.setSubdevClass(app.isVirtual,app.loginInfo.getSession(),
						app.curOpMdMac, "REMOVE", newGroup.getId(),
						"", this.params[0].subId);
				break;
			case DEL_GROUP:

				// Delete sends only the group id.
				r = RequestSender.setSubdevClass(app.isVirtual,app.loginInfo.getSession(),
						app.curOpMdMac, "DEL", newGroup.getId(),
						"", "");
				break;

			default:
				break;
			}
			return r;

		}
	}

	@Override
	public void createGroup(DevStInfo dev1, DevStInfo dev2) {
		// 创建组
		new ModifyGroupTask(new Group(), CREATE_GROUP, dev1, dev2).execute();
	}

	@Override
	public void addDev2Group(Group group, DevStInfo dev) {
		// The group passed in is edited in place by the task.
		new ModifyGroupTask(group, ADD_DEV_GROUP, dev).execute();
	}

	@Override
	public void removeDevFromGroup(Group group, DevStInfo dev) {
		// 从组中移除某个设备
		new ModifyGroupTask(group, REMOVE_DEV_GROUP, dev).execute();
	}

	@Override
	public void delGroup(Group group) {
		new ModifyGroupTask(group, DEL_GROUP).execute();
	}

	/**
	 * Ungrouped devices fill both devs and noGroupDevs, grouped devices go only into devs, so devs
	 * follows display order with each group's devices expanded where the group sits.
	 */
	private void updateModule() {
		module.devs.clear();
		module.groups.clear();
		module.noGroupDevs.clear();
		for (Object obj : data) {
			if (obj instanceof DevStInfo) {
				module.devs.add((DevStInfo) obj);
				module.noGroupDevs.add((DevStInfo) obj);
			} else if (obj instanceof Group) {
				Group g = (Group) obj;
				module.groups.add(g);
				for (DevStInfo dev : g.getDevList()) {
					module.devs.add(dev);
				}
			}

		}
	}

	// 在未分组的设备中查找
	private DevStInfo findDevById(String subId) {
		// Searches only ungrouped devices; the subId passed in must not be null.
		for (DevStInfo dev : module.noGroupDevs) {
			if (subId.equals(dev.subId)) {
				return dev;
			}
		}
		return null;

	}

	/**
	 * Searches devices shown directly and inside groups; returns null when data is null or nothing
	 * matches.
	 */
	private DevStInfo findDevFromData(String subid) {
		if (data != null) {
			for (Object obj : data) {
				if (obj instanceof DevStInfo) {
					DevStInfo dev = (DevStInfo) obj;
					if (subid.equals(dev.subId)) {
						return dev;
					}
				} else if (obj instanceof Group) {
					Group g = (Group) obj;
					for (DevStInfo dev : g.getDevList()) {
						if (subid.equals(dev.subId)) {
							return dev;
						}
					}
				}

			}

		}
		return null;
	}

	/**
	 * 获取当前界面的适配器
	 * 
	 * @return 适配器
	 */
	public GroupDevAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * 获取当前界面的所有设备编号，逗号隔开
	 * 
	 * @return 设备编号列表
	 */
	public List<String> getSubIds() {
		// Returns at most one string: every subId in display order joined by commas, so device 1,
		// a group holding 4 and 5, then device 2 give "1,4,5,2"; the list is empty if the module
		// can't be operated or there are no devices.
		List<String> subIds = new ArrayList<String>();
		Module m = app.getCurrentModule();
		if (m.isCanOper()) {

			StringBuilder sb = new StringBuilder();
			for (Object obj : data) {
				if (obj instanceof DevStInfo) {
					sb.append(',').append(((DevStInfo) obj).subId);
				} else if (obj instanceof Group) {
					Group g = (Group) obj;
					for (DevStInfo dev : g.getDevList()) {
						sb.append(',').append(dev.subId);
					}
				}

			}
			if (sb.length() > 1) {
				subIds.add(sb.toString().substring(1));
			}

		}
		return subIds;
	}

	/**
	 * Called by the host to receive device-detail requests from onItemClick; with none set, device
	 * taps outside edit mode do nothing.
	 */
	public void setOnEnterDevDetialListener(OnEnterDevDetialListener listener) {
		this.listener = listener;
	}

	/**
	 * Implemented by the hosting activity to open a group's detail screen from a bundle holding
	 * editingGroupId and moduleIndex.
	 */
	public interface OnEnterGroupDetail {
		void enterGroupDetial(Bundle bundle);

	}

}
