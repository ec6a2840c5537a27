/*
 * Posts a system notification for one message; tapping it opens MessageInfoActivity with a
 * MessageInfo that carries the message id and type. The constructor caches the context and the
 * NotificationManager. notify asks fixed-value helpers whether notifications, sound and vibration
 * are on, builds the defaults and flags from them, then posts under an id parsed from msgId.
 */
package com.galdarix.internet.smartairV1.app.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.bean.MessageInfo;
import com.galdarix.internet.smartairV1.app.ui.MessageInfoActivity;

public class Notifier {

	private static final String LOGTAG = "NOTIFY";
	private static final String TAG = Notifier.class.getSimpleName();

	private Context context;
	private SharedPreferencesUtil spUtil;
	private NotificationManager notificationManager;
	public static int NOTIFY_TYPE_COMMON = 0;
	public static int NOTIFY_TYPE_WARN = 1;

	public Notifier(Context context) {
		this.context = context;
		this.spUtil = SharedPreferencesUtil.getInstance(context);
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * msgId must parse as an int, or Integer.parseInt throws NumberFormatException. It is both the
	 * request code and the notification id, so a repeat id replaces the shown notification and,
	 * through FLAG_UPDATE_CURRENT, its intent extras. Distinct ids stack.
	 */
	public void notify(String notificationTitle, String notificationContent,
			String notificationTime, String msgId, int notifyType) {
		Log.d(LOGTAG, "notify()...");
		Log.d(LOGTAG, "notificationTitle=" + notificationTitle);
		Log.d(LOGTAG, "notificationContent=" + notificationContent);
		Log.d(LOGTAG, "notificationTime=" + notificationTime);
		int icon = getNotificationIcon();

		if (isNotificationEnabled()) {

			Notification notification = new Notification();
			notification.icon = icon;

			// Lights are always set. Sound is OR-ed in because its helper returns true, and
			// vibration is left out because its helper returns false, so defaults ends as
			// DEFAULT_LIGHTS | DEFAULT_SOUND.
			notification.defaults = Notification.DEFAULT_LIGHTS;

			if (isNotificationSoundEnabled()) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}

			if (isNotificationVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			// FLAG_AUTO_CANCEL removes the notification once the user taps it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			notification.when = System.currentTimeMillis();
			notification.tickerText = notificationContent;

			Intent intent = new Intent();
			// Any notifyType other than the two constants leaves the intent with no target class
			// and no extras.
			if (notifyType == NOTIFY_TYPE_COMMON) {
				intent.setClass(context, MessageInfoActivity.class);
				MessageInfo msgInfo = new MessageInfo();
				Log.i(TAG, "msgId: " + msgId);
				msgInfo.setId(msgId);
				msgInfo.setMsgType(NOTIFY_TYPE_COMMON);
				intent.putExtra("msgInfo", msgInfo);
			} else if (notifyType == NOTIFY_TYPE_WARN) {
				intent.setClass(context, MessageInfoActivity.class);
				MessageInfo msgInfo = new MessageInfo();
				msgInfo.setId(msgId);
				msgInfo.setMsgType(NOTIFY_TYPE_WARN);
				intent.putExtra("msgInfo", msgInfo);
			}

			// One PendingIntent per message: the request code is the message id.
			PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(msgId),
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(context, notificationTitle,
					notificationContent, contentIntent);

			notificationManager.notify(Integer.parseInt(msgId), notification);

		} else {
			Log.w(LOGTAG, "Notificaitons disabled.");
		}

	}

	private int getNotificationIcon() {
		return R.drawable.app_notify_icon;
	}

	private boolean isNotificationEnabled() {
		return true;
	}

	private boolean isNotificationSoundEnabled() {
		return true;
	}

	private boolean isNotificationVibrateEnabled() {
		return false;
	}

	private boolean isNotificationToastEnabled() {
		return false;
	}

}
