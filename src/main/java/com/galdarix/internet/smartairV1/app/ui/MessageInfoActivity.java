/*
 * Shows one message passed as the "msgInfo" extra, marks it read in the provider and, for messages
 * that are not alarms, lets the user delete it. Alarm messages hide the delete button and get the
 * alarm title, while other types get the season-push title. If the passed message has empty
 * content, getMsgInfoById reloads the row by id and splits common messages at their first comma
 * into a title and a body. Confirming a delete removes the row by _id, cancels the notification
 * with the numeric message id and finishes.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.bean.MessageInfo;
import com.galdarix.internet.smartairV1.app.dao.HaierProvider;
import com.galdarix.internet.smartairV1.app.utils.Notifier;
import com.galdarix.internet.smartairV1.app.utils.StringUtils;
import com.itotem.loghandler.Log;

public class MessageInfoActivity extends BaseActivity implements View.OnClickListener {

	private Button mBackBtn, mDeleteBtn;
	private TextView mTitle, msgTitle, msgTime, msgContent;
	private AlertDialog.Builder alert;
	private ContentResolver resolver;
	private NotificationManager notificationManager;
	private static final String TAG = "MessageInfoActivity";
	
	private MessageInfo msg;

	@Override
	protected void processLogic() {
		setAllOnClickListener();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		alert = new AlertDialog.Builder(context);
		resolver = getContentResolver();
	    msg = (MessageInfo) getIntent().getSerializableExtra("msgInfo");
		if(msg != null){
			if(msg.getMsgType() == Notifier.NOTIFY_TYPE_WARN){
				mDeleteBtn.setVisibility(View.GONE);
				mTitle.setText(getString(R.string.string_air_warn));
			}else {
				mDeleteBtn.setVisibility(View.VISIBLE);
				mTitle.setText(getString(R.string.string_season_push));
			}
			// Empty content triggers a reload from the provider; if no row is found msg becomes
			// null, and nothing is shown or written.
			if (StringUtils.isEmpty(msg.getMessagContent())) {
				msg = getMsgInfoById(HaierProvider.Message.CONTENT_URI, msg.getId());
			}
			if (msg != null) {
				msgTitle.setText(msg.getMessageTitle());
				msgTime.setText(msg.getMessagTime());
				msgContent.setText(msg.getMessagContent());
				ContentValues values = new ContentValues();
				// MESSAGEREAD is set to 1 for this _ID each time the message is shown, even if it
				// was already read.
				values.put("MESSAGEREAD", 1);
				resolver.update(HaierProvider.Message.CONTENT_URI, values, "_ID=?",
						new String[] { msg.getId() });
			}
		}

	}

	/**
	 * Returns null when the query gives no cursor or no row.
	 */
	private MessageInfo getMsgInfoById(Uri uri, String id) {
		MessageInfo msg = null;
		Log.i(TAG, "msgId: "+id);
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(uri, null, "_ID=?", new String[] { id }, null);
		if (cursor != null && cursor.moveToNext()) {
			msg = new MessageInfo();
			msg.setId(id);
			msg.setMessageTitle(cursor.getString(cursor
					.getColumnIndex("MESSAGECONTENT")));
			int msgType = cursor.getInt(cursor.getColumnIndex("MESSAGETYPE"));
			String msgContent = cursor.getString(cursor
					.getColumnIndex("MESSAGECONTENT"));
			msg.setMsgType(msgType);
		    // Only NOTIFY_TYPE_COMMON is split: "Spring,Open windows" gives the title "Spring" and
		    // the body "Open windows". Every other type gets the alarm title and the full stored
		    // content.
		    if (msgType == Notifier.NOTIFY_TYPE_COMMON) {
		    	if (!StringUtils.isEmpty(msgContent)) {
					int indexOf = msgContent.indexOf(",");
					msg.setMessageTitle(msgContent.substring(0,indexOf));
					msg.setMessagContent(msgContent.substring(indexOf+1));
				}
            }else {
            	msg.setMessageTitle(getString(R.string.string_air_warn));
            	msg.setMessagContent(msgContent);
			}
			msg.setMessagTime(cursor.getString(cursor.getColumnIndex("MESSAGETIME")));
		}
		// The cursor is closed whether or not a row was found.
		if (cursor != null) {
			cursor.close();
		}
		return msg;
	}

	@Override
	protected void findViewById() {
		mBackBtn = (Button) findViewById(R.id.title_child_left);
		mTitle = (TextView) findViewById(R.id.title_child_text);
		mDeleteBtn = (Button) findViewById(R.id.title_child_right);
		msgTitle = (TextView) findViewById(R.id.msginfo_msg);
		msgTime = (TextView) findViewById(R.id.msginfo_messagtime);
		msgContent = (TextView) findViewById(R.id.msginfo_messagcontent);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_message_info);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.title_child_right:
			alert.setMessage(getString(R.string.string_confirm_delete_the_message));
			alert.setNegativeButton(R.string.cancel, null);
			alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int delete = resolver.delete(HaierProvider.Message.CONTENT_URI, "_id=?", new String[] { msg.getId() });
					// The notification is cancelled by the message's _id parsed as an int, so that
					// id must be numeric.
					notificationManager.cancel(Integer.parseInt(msg.getId()));
					Log.i(TAG, "delete:"+delete);
					finish();
				}
			});
			alert.show();
			break;
		}
	}

	public void setAllOnClickListener() {
		mBackBtn.setOnClickListener(this);
		mDeleteBtn.setOnClickListener(this);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
