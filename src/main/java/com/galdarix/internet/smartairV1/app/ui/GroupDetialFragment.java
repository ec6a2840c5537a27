/*
 * Shows the devices of the application's current group in a grid and keeps their cards in step
 * with device state and stored alarm messages. onCreate reads the current module MAC and group
 * from AppContext and builds the adapter over the group's device list, and onCreateView attaches
 * that adapter to the inflated grid. Each onResume starts a background query of the message table
 * that flags every device of the current module as warned or not, then posts message 0 to the
 * handler, which redraws the grid. A tap opens device detail through the listener, or the rename
 * screen while the adapter is in edit mode; a long press enters edit mode and a click on the
 * container leaves it.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.adapter.GroupDevAdapter;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Group;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.dao.HaierProvider;
import com.galdarix.internet.smartairV1.app.listener.OnEnterDevDetialListener;
import com.galdarix.internet.smartairV1.app.listener.OnToggleStateChangedListener;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupDetialFragment extends Fragment implements AdapterView.OnItemClickListener, OnToggleStateChangedListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {

	private GroupDevAdapter mAdapter;

	private Group group;

	private OnToggleButtonInited mOnToggleButtonInited;

	private OnEnterDevDetialListener listener; // 事件回调

	/**
	 * Read from the "moduleIndex" argument in onCreate and passed back unchanged in the bundle
	 * given to the enter listener.
	 */
	private int moduleIndex;

	private AppContext app;
	/**
	 * Snapshot of app.curOpMdMac taken in onCreate; the rename entity uses this copy, while
	 * queryWarnInfo and onItemClick read app.curOpMdMac again.
	 */
	private String mac;

	protected static final String TAG = "GroupDetialFragment";

	// 受监听的广播接收器
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored during edit mode, so the grid is not redrawn until onClick
			// leaves edit mode and redraws it.
			if (mAdapter!=null && !mAdapter.isEditMode()) {
				// 收到广播刷新listview
				mAdapter.notifyDataSetChanged();
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getActivity().getApplication();
		mac = app.curOpMdMac;
		group = app.currentGroup;
		// The callback fires only here, before moduleIndex and the adapter exist, so it must be
		// set through setOnToggleButtonInited before onCreate; setting it later has no effect.
		if (mOnToggleButtonInited != null) {
			mOnToggleButtonInited.init(group.getId());
		}
		// getInt returns 0 when the "moduleIndex" key is absent from the arguments.
		moduleIndex = getArguments().getInt("moduleIndex");
		// The adapter is built over group.getDevList(), the same list onItemClick indexes by grid
		// position.
		mAdapter = new GroupDevAdapter(getActivity(), group.getDevList());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((ModuleManagerActivity) getActivity()).displayTitleBarWithToggle(); // 显示标题栏，并将toggle按钮加入标题栏
		GridView gv = (GridView) inflater.inflate(R.layout.activity_group_detial, container, false);
		gv.setAdapter(mAdapter);
		gv.setOnItemClickListener(this);
		gv.setOnItemLongClickListener(this); //点击长按进入编辑模式
		container.setOnClickListener(this); //点击非编辑模式，退出编辑模式
		return gv;
	}

	/**
	 * Bound to the looper of the thread that creates the fragment, so the worker thread in
	 * queryWarnInfo hands the redraw back to that thread through message 0.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0 triggers a redraw, and like the broadcast path it is skipped during
            // edit mode.
            if(msg.what==0&&mAdapter!=null&&!mAdapter.isEditMode()){
                mAdapter.notifyDataSetChanged();
            }
        }
	};
	
	/**
	 * Each call starts a new thread that reads SUBDEVID from every message with MESSAGETYPE "1"
	 * for the current MAC and sets the warn flag on every device of the current module. Example:
	 * devices A, B and C with two messages for B give devHasWarn [B, B] and devAll [A, C] after
	 * removeAll, so A and C get false and B gets true twice.
	 */
	private void queryWarnInfo() {
        new Thread(){
            public void run() {
                final ContentResolver resolver = app.getContentResolver();
                String[] projection = new String[] { "SUBDEVID" };
                String projectionStr = "MESSAGETYPE=?  and  MAC=?";
                String[] projectonArgs = new String[] { "1", app.curOpMdMac };
                Cursor cursor = resolver.query(HaierProvider.Message.CONTENT_URI, projection, projectionStr, projectonArgs, null);
                
                List<String> devHasWarn = new ArrayList<>();
                Log.i(TAG,devHasWarn.toString());
                while (cursor.moveToNext()) {
                    devHasWarn.add(cursor.getString(0));
                }
                cursor.close();
                List<String> devAll = new ArrayList<String>();
                Module mCurModule = app.getCurrentModule();
                for (DevStInfo dev : mCurModule.devs) {
                    devAll.add(dev.subId);
                }
                // removeAll drops every id that has a message, duplicates included, leaving only
                // the devices with no alarm.
                devAll.removeAll(devHasWarn);
                for (String devId : devAll) {
                    Log.i(TAG, "devId = " + devId + "无报警");
                    DevStInfo findDevById = mCurModule.findDevById(devId);
                    if (findDevById != null) {
                        findDevById.setHasWarnInfo(false);
                    }
                }
                for (String devId : devHasWarn) {
                    Log.i(TAG,"devId = " + devId +"有报警");
                    DevStInfo findDevById = mCurModule.findDevById(devId);
                    if (findDevById != null) {
                        findDevById.setHasWarnInfo(true);
                    }
                }
                // Posted only after all flags are set, so the redraw on the handler's thread shows
                // the complete result.
                handler.obtainMessage(0).sendToTarget();
            };
        }.start();
	}

	@Override
	public void onResume() {
	    queryWarnInfo(); 	// 根据消息表刷新历史报警信息
	    // 定义IntentFilter，接收updateDevInfo和REFRESH广播
		IntentFilter intentFilter = new IntentFilter("com.galdarix.internet.smartairV1.action.updateDevInfo");
		intentFilter.addAction("com.galdarix.internet.smartairV1.action.REFRESH");
		// Registered here and unregistered in onPause, so broadcasts refresh the grid only while
		// the fragment is resumed; the two calls must stay paired.
		LocalBroadcastManager.getInstance(app).registerReceiver(mBroadcastReceiver, intentFilter);
		// Redraws at once with the current flags; the warn query's result arrives later through
		// the handler.
		if (mAdapter!= null) {
	        mAdapter.notifyDataSetChanged();
        }
		super.onResume();
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		app.currentGroup = new Group(); // 页面销毁前重置应用内维护的currentGroup
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid position indexes the group's device list directly.
		DevStInfo dev = group.getDevList().get(position);
		if (dev != null) {
			if (!mAdapter.isEditMode()) {
				AppContext app = (AppContext) getActivity().getApplicationContext();
				Module module = app.getModuleByMac(app.curOpMdMac);
				// Detail opens only when the module for the current MAC allows operation and a
				// listener is set; the bundle carries moduleIndex, the group id and the sub-device
				// id.
				if (module.isCanOper() && listener != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("moduleIndex", moduleIndex);
					bundle.putString("groupId", group.getId());
					bundle.putString("subDevId", dev.subId);
					listener.enter(bundle);
				}
			} else {
				// In edit mode a tap renames the device: the entity carries the MAC snapshot, the
				// session, the current nickname and the sub id.
				RenameActivity.RenameDev entity = new RenameActivity.RenameDev();
				entity.mac = mac;
				entity.session = app.loginInfo.getSession();
				entity.oldName = dev.nickName;
				entity.subId = dev.subId;

				Intent intent = new Intent(getActivity(), RenameActivity.class);
				// The same CHANGE_DEV_NAME is sent as the type extra and used as the request code
				// checked in onActivityResult.
				intent.putExtra("type", RenameActivity.CHANGE_DEV_NAME);
				intent.putExtra("entity", entity);
				startActivityForResult(intent, RenameActivity.CHANGE_DEV_NAME);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for the rename request redraws the grid; nothing is read from the
		// returned intent.
		if (resultCode ==Activity.RESULT_OK && requestCode == RenameActivity.CHANGE_DEV_NAME) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void setOnToggleButtonInited(OnToggleButtonInited mOnToggleButtonInited) {
		this.mOnToggleButtonInited = mOnToggleButtonInited;
	}

	public interface OnToggleButtonInited {
		public void init(String groupId);
	}

	@Override
	public void onToggleStateChanged(boolean toggleState) {
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(getActivity());
		// Stores the inverse of the toggle state as this group's status; for example, a toggle
		// state of true stores false.
		sp.setGroupStatus(group.getId(), !toggleState);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!mAdapter.isEditMode()) {
			mAdapter.setEditMode(true);
			mAdapter.notifyDataSetChanged();
		}
		// Returning true consumes the long press, so the normal item click does not also fire.
		return true;
	}

	@Override
	public void onClick(View v) {
		// A click on the container leaves edit mode; outside edit mode it does nothing.
		if (mAdapter.isEditMode()) {
			mAdapter.setEditMode(false);
			mAdapter.notifyDataSetChanged();
		}
	}

	public void setOnEnterDevDetialListener(OnEnterDevDetialListener listener) {
		this.listener = listener;
	}

}
