/*
 * Lists all stored messages, newest first, and lets the user toggle an edit mode. processLogic
 * loads the provider's rows into mMsgs, builds the adapter over that list and registers a
 * ContentObserver that reloads the list whenever the message URI changes. Outside edit mode a tap
 * marks the message read in memory and opens MessageInfoActivity with it; in edit mode this class
 * sets no item click handler and only passes the state to the adapter. The observer is
 * unregistered in onDestroy.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.adapter.MessageAdapter;
import com.galdarix.internet.smartairV1.app.bean.MessageInfo;
import com.galdarix.internet.smartairV1.app.dao.HaierProvider;
import com.galdarix.internet.smartairV1.app.utils.Notifier;
import com.itotem.loghandler.Log;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity implements View.OnClickListener {

	private ListView mMsgLv;
	private Button mEditor;
	private Button mBtn_Back;
	private MessageAdapter adapter;
	private List<MessageInfo> mMsgs;
	private boolean mCanEditor = false;
	private ContentResolver resolver;

	private class MessageContentObserver extends ContentObserver { 

  public	MessageContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Clears the list before reloading so rows are not appended twice, then notifies the
			// adapter built over mMsgs.
			mMsgs.clear();
			initDataForProvider();
			adapter.notifyDataSetChanged();				
			super.onChange(selfChange);
		}
    	
    }
	
	private MessageContentObserver msgCOB;
	private static final int VIRTUAL_CODE = 0x14;
	private static final String TAG = "MessageActivity";

	@Override
	protected void processLogic() {
		mMsgs = new ArrayList<MessageInfo>();
		resolver = getContentResolver();
		initDataForProvider();
		adapter = new MessageAdapter(context, mMsgs, mCanEditor,resolver,app);
		// The observer's callbacks run on the looper of the thread running processLogic, where
		// onChange touches the list and the adapter.
		msgCOB = new MessageContentObserver(new Handler());
		// Passing true also reports changes to URIs below the message URI, such as single-row
		// URIs.
		resolver.registerContentObserver(HaierProvider.Message.CONTENT_URI, true, msgCOB);
		mMsgLv.setAdapter(adapter);
		setAllOnClickListener();
	}

	private void initDataForProvider() {
		MessageInfo entity;
		Cursor cursor = null;
		try {
			// Queries all columns, ordered by _ID descending so the newest row comes first.
			cursor = resolver.query(HaierProvider.Message.CONTENT_URI, null, null, null, "_ID DESC");
			while (cursor != null && cursor.moveToNext()) {
				int msgType = cursor.getInt(cursor.getColumnIndex("MESSAGETYPE"));
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				String msgContent =  cursor.getString(cursor.getColumnIndex("MESSAGECONTENT"));
				String msgTime =  cursor.getString(cursor.getColumnIndex("MESSAGETIME"));
				String msgMac =  cursor.getString(cursor.getColumnIndex("MAC"));
				String subDevId =  cursor.getString(cursor.getColumnIndex("SUBDEVID"));
				String msg = "";
				String content = "";
				// 类型1为报警消息，其余消息内容格式为"标题,内容"
				if(msgType == Notifier.NOTIFY_TYPE_WARN){
					msg = getString(R.string.string_air_warn);
					content = msgContent;
				}else {
					// Only the first comma splits the text: "Title,Body,more" gives msg "Title"
					// and content "Body,more".
					int indexOf = msgContent.indexOf(",");
					msg = msgContent.substring(0,indexOf);
					content = msgContent.substring(indexOf+1);
				}
				
				int msgRead = cursor.getInt(cursor.getColumnIndex("MESSAGEREAD"));
				entity = new MessageInfo(msg, content, msgTime, msgRead,msgType,msgMac,subDevId);
				entity.setId(id);
				Log.i(TAG, entity.toString());
				mMsgs.add(entity);
			}
		} 
		finally {
			if (null != cursor) {
				try {
					cursor.close();
					Log.i(TAG, "initDataForProvider cursor is close");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void findViewById() {
		mMsgLv = (ListView) findViewById(R.id.message_lv);
		mEditor = (Button) findViewById(R.id.title_child_right);
		mBtn_Back = (Button) findViewById(R.id.title_child_left);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_message);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every onStart, so the back button stays hidden whenever the screen returns.
		mBtn_Back.setVisibility(View.GONE);
	}

	public void setAllOnClickListener() {
		mEditor.setOnClickListener(this);
		mBtn_Back.setOnClickListener(this);
		setAdapterListener();
	}

	/**
	 * Edit mode removes the item click listener and the normal mode installs one; each toggle
	 * calls this again so the listener follows mCanEditor.
	 */
	private void setAdapterListener() {
		if (mCanEditor) {
			mMsgLv.setOnItemClickListener(null);
		} else {
			mMsgLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(MessageActivity.this, MessageInfoActivity.class);
					MessageInfo message = mMsgs.get(position);
					// Marks the message read only in memory; MessageInfoActivity writes
					// MESSAGEREAD to the provider.
					message.setIsRead(1);
					adapter.notifyDataSetChanged();
					intent.putExtra("msgInfo", message);
					startActivity(intent);
				}
			});
		}
	}

	// 不处理任何按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.title_child_right:
			// Each tap flips edit mode, relabels the button as ok or edit, swaps the item click
			// handling and passes the state to the adapter.
			mCanEditor = !mCanEditor;
			if (mCanEditor) {
				mEditor.setText(getString(R.string.ok));
				setAdapterListener();
			} else {
				mEditor.setText(getString(R.string.edit));
				setAdapterListener();
			}
			adapter.setEditorState(mCanEditor);
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handled for any requestCode when the result code equals VIRTUAL_CODE; the position comes
		// as a string extra, so "3" removes index 3 of mMsgs.
		if (resultCode == VIRTUAL_CODE) {
			int position = Integer.valueOf(data.getStringExtra("position"));
			mMsgs.remove(position);
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// resolver stays null if processLogic never ran, and then no observer was registered.
		if (resolver != null) {
			resolver.unregisterContentObserver(msgCOB);
		}
		super.onDestroy();
	}
}
