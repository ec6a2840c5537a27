/*
 * Covers the message and feedback screens and the two ways pushed messages arrive. Messages the
 * server holds at login are stored in the app's content provider and notified, and the message
 * list opens and deletes them. Messages and alarms over the remote link in RemoteSocketService,
 * and over MessageService after quitting, become notifications too, and both services build their
 * link again when the server closes it. The feedback tests send text with gallery and camera
 * pictures, check the limits, and pull the list to see feedback sent elsewhere. The helpers resend
 * to the server in loops and read stored rows straight from the provider.
 */
package com.galdarix.internet.smartairV1.app.ui;

import static com.galdarix.internet.smartairV1.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galdarix.internet.smartairV1.AppDriver;
import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.StandInTestBase;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.dao.HaierProvider;
import com.galdarix.internet.smartairV1.app.service.MessageService;
import com.galdarix.internet.smartairV1.app.service.RemoteSocketService;
import com.galdarix.internet.smartairV1.app.widget.BaseBottomMenu;
import com.galdarix.internet.smartairV1.app.widget.PullToRefreshListView;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesFeedbackJobsTest extends StandInTestBase {
	/**
	 * Identifier of the account's module; the tests also pass it to getModuleByMac to find the
	 * app's copy.
	 */
	private static final String HOME = "A0B1C2D30001";

	@Test
	public void messagesKeptForTheUserAreStoredAndNotifiedAtStart() throws Exception {
		login("Filter", "Clean the filter", "Sale", "Half price this week");
		NotificationManager notices = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Two held messages must give two notifications.
		AppDriver.await(() -> shadowOf(notices).size() == 2);
		// Notification ids follow the stored rows' _id, so notification 1 is the first message,
		// Filter.
		Notification first = shadowOf(notices).getNotification(1);
		assertNotNull(first);
		MessageInfoActivity info = AppDriver.open(MessageInfoActivity.class, shadowOf(first.contentIntent).getSavedIntent());
		assertEquals("Filter", text(info, R.id.msginfo_msg));
		assertEquals("Clean the filter", text(info, R.id.msginfo_messagcontent));
		// Opening a message marks its row read (1), while the other row stays at 0.
		assertEquals(1, read("1"));
		assertEquals(0, read("2"));

		ContentResolver resolver = AppDriver.app().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(HaierProvider.Message.MESSAGECONTENT, "Dust");
		// The provider takes a row with only its content set; the Uri it returns is queried to
		// read that row back.
		Cursor stored = resolver.query(resolver.insert(HaierProvider.Message.CONTENT_URI, values), null, null, null, null);
		assertTrue(stored.moveToFirst());
		assertEquals("Dust", stored.getString(stored.getColumnIndex(HaierProvider.Message.MESSAGECONTENT)));
		stored.close();
	}

	@Test
	public void theListOpensAMessageAndDeletesOneInEditMode() throws Exception {
		MainTabHostActivity main = login("Filter", "Clean the filter", "Sale", "Half price this week");
		NotificationManager notices = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		AppDriver.await(() -> shadowOf(notices).size() == 2);
		MessageActivity messages = AppDriver.tab(main, 2);
		ListView list = messages.findViewById(R.id.message_lv);
		shadowOf(Looper.getMainLooper()).idle();
		// Sale, stored second, is shown at the top of the list.
		assertEquals(2, list.getChildCount());
		assertEquals("Sale", text(list.getChildAt(0), R.id.msg_item_msg));
		// The unread mark shows on Filter, which has not been opened yet.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.msg_item_isread).getVisibility());

		list.performItemClick(list.getChildAt(1), 1, 1);
		MessageInfoActivity info = AppDriver.next(messages, MessageInfoActivity.class);
		assertEquals("Clean the filter", text(info, R.id.msginfo_messagcontent));
		info.findViewById(R.id.title_child_left).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, read("1"));
		// Back on the list, Filter's unread mark is hidden because opening it marked it read.
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.msg_item_isread).getVisibility());

		// The title's right button switches the list into edit mode, and its label turns to OK.
		messages.findViewById(R.id.title_child_right).performClick();
		assertEquals(messages.getString(R.string.ok), text(messages, R.id.title_child_right));
		shadowOf(Looper.getMainLooper()).idle();
		View sale = list.getChildAt(0);
		// In edit mode a tap on the mark shows that row's delete button.
		sale.findViewById(R.id.msg_item_isread).performClick();
		assertEquals(View.VISIBLE, sale.findViewById(R.id.message_delete_btn).getVisibility());
		sale.findViewById(R.id.message_delete_btn).performClick();
		AppDriver.await(() -> list.getChildCount() == 1);
		assertEquals("Filter", text(list.getChildAt(0), R.id.msg_item_msg));
		// Deleting row 2 also removes its notification, since the ids match.
		assertNull(shadowOf(notices).getNotification(2));
	}

	@Test
	public void aMessageOrAlarmOverTheRemoteLinkIsNotified() throws Exception {
		login();
		ServiceController<RemoteSocketService> link = AppDriver.serverLink();
		Module home = AppDriver.app().getModuleByMac(HOME);
		// The server can only push once the link is up, so the test waits for the module to be
		// remote.
		AppDriver.await(home::isRemote);
		NotificationManager notices = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		server.message("Filter", "Clean the filter");
		AppDriver.await(() -> shadowOf(notices).size() == 1);
		// Alarm code 01 is raised on unit 1 until an alarm row exists and a notification with that
		// row's id is shown.
		raiseAlarmUntil(() -> alarmId() > 0 && shadowOf(notices).getNotification(alarmId()) != null, "01");
		// The service is destroyed so its link does not outlive the test.
		link.destroy();

		MessageInfoActivity message = AppDriver.open(MessageInfoActivity.class, shadowOf(shadowOf(notices).getNotification(1).contentIntent).getSavedIntent());
		assertEquals("Clean the filter", text(message, R.id.msginfo_messagcontent));
		MessageInfoActivity alarm = AppDriver.open(MessageInfoActivity.class, shadowOf(shadowOf(notices).getNotification(alarmId()).contentIntent).getSavedIntent());
		// An alarm opens under the alarm title instead of a message title.
		assertEquals(alarm.getString(R.string.string_air_warn), text(alarm, R.id.title_child_text));
		assertEquals("机组报警 50e001", text(alarm, R.id.msginfo_messagcontent));
	}

	@Test
	public void theRemoteLinkClosedByTheServerIsBuiltAgain() throws Exception {
		login();
		ServiceController<RemoteSocketService> link = AppDriver.serverLink();
		Module home = AppDriver.app().getModuleByMac(HOME);
		AppDriver.await(home::isRemote);
		server.closeLinks(false);
		NotificationManager notices = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Once the server has dropped the link, a notification can only arrive if the service has
		// connected again.
		messageUntil("Filter", "Clean the filter", () -> shadowOf(notices).size() > 0);
		link.destroy();
	}

	@Test
	public void aServerLinkStoppedWhileTheServerIsAwayTriesNoMore() throws Exception {
		login();
		// The server is stopped first, so the link service starts with nothing to reach.
		server.stop();
		ServiceController<RemoteSocketService> link = AppDriver.serverLink();
		Thread.sleep(500);
		link.destroy();
		// A new server is started after the service is destroyed; five seconds later the module
		// must still not be remote, so the destroyed service did not go on trying.
		server = StandInServer.start(0);
		Thread.sleep(5000);
		assertFalse(AppDriver.app().getModuleByMac(HOME).isRemote());
	}

	@Test
	public void afterQuittingTheMessageServiceNotifies() throws Exception {
		ServiceController<MessageService> service = quitToTheMessageService();

		NotificationManager notices = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		messageUntil("Filter", "Clean the filter", () -> shadowOf(notices).size() > 0);
		raiseAlarmUntil(() -> alarmId() > 0 && shadowOf(notices).getNotification(alarmId()) != null, "01");
		service.destroy();
		// Lets the work left by the destroyed service finish before the notification is opened.
		AppDriver.settle();
		MessageInfoActivity alarm = AppDriver.open(MessageInfoActivity.class, shadowOf(shadowOf(notices).getNotification(alarmId()).contentIntent).getSavedIntent());
		assertEquals("机组报警 50e001", text(alarm, R.id.msginfo_messagcontent));
	}

	@Test
	public void theMessageServiceBuildsItsLinkAgainWhenTheServerClosesIt() throws Exception {
		ServiceController<MessageService> service = quitToTheMessageService();
		sendUntilStored("Filter", "Clean the filter");
		server.closeLinks(false);
		sendUntilStored("Sale", "Half price this week");
		service.destroy();
	}

	@Test
	public void anAlarmCodeWithoutTextLeavesTheMessageServiceListening() throws Exception {
		ServiceController<MessageService> service = quitToTheMessageService();
		// Codes 99 and 01 are sent together; the first has no text, and an alarm row still
		// appearing shows the service kept handling the alarm.
		raiseAlarmUntil(() -> alarmId() > 0, "99", "01");
		service.destroy();
	}

	@Test
	public void feedbackWithPicturesIsSentAndListed() throws Exception {
		SettingFeedBackActivity feedback = AppDriver.tab(login(), 3);
		// An empty feedback list shows the feedback prompt text.
		assertEquals(feedback.getString(R.string.feedback_toast), text(feedback, R.id.detail_contentNull));
		((EditText) feedback.findViewById(R.id.feedback_edit)).setText("The fan is loud");
		pickFromGallery(feedback);
		takePhoto(feedback, Activity.RESULT_OK);
		LinearLayout thumbnails = feedback.findViewById(R.id.feedback_img_ll);
		// One gallery pick and one photo give two thumbnails.
		assertEquals(2, thumbnails.getChildCount());

		feedback.findViewById(R.id.feedback_send).performClick();
		AppDriver.await(() -> feedback.getString(R.string.string_submit_success).equals(ShadowToast.getTextOfLatestToast()));
		// A successful send clears both the text and the thumbnails.
		assertEquals("", text(feedback, R.id.feedback_edit));
		assertEquals(0, thumbnails.getChildCount());
		ListView list = ((PullToRefreshListView) feedback.findViewById(R.id.feedback_lv)).getRefreshableView();
		AppDriver.await(() -> list.getChildCount() == 1);
		assertEquals("The fan is loud", text(list.getChildAt(0), R.id.feedback_list_item_content_writing));
		GridView pictures = list.getChildAt(0).findViewById(R.id.feedback_list_item_content_picture_gv);
		shadowOf(Looper.getMainLooper()).idle();
		// The sent item carries both pictures.
		assertEquals(2, pictures.getChildCount());

		ImageView picture = pictures.getChildAt(0).findViewById(R.id.feedback_gv_item_img);
		picture.performClick();
		// A tap on a picture is seen through its tag, which the test waits for.
		AppDriver.await(() -> "show".equals(picture.getTag()));

		// feedback sent from elsewhere shows after a pull
		RequestSender.sndSuggestion(AppDriver.app(), AppDriver.app().loginInfo.getSession(), "Sent from the tablet", null, AppDriver.request());
		AppDriver.answer();
		// Feedback sent outside the screen shows only after a pull refreshes the list.
		pull(feedback.findViewById(R.id.feedback_lv));
		AppDriver.await(() -> list.getChildCount() == 2);
	}

	@Test
	public void feedbackRefusesEmptyTextAndAFourthPicture() throws Exception {
		SettingFeedBackActivity feedback = AppDriver.tab(login(), 3);
		// With no text, send is refused with a toast.
		feedback.findViewById(R.id.feedback_send).performClick();
		assertEquals(feedback.getString(R.string.content_no_empty), ShadowToast.getTextOfLatestToast());

		LinearLayout thumbnails = feedback.findViewById(R.id.feedback_img_ll);
		// A cancelled photo adds no thumbnail, even though the output Uri has content.
		takePhoto(feedback, Activity.RESULT_CANCELED);
		assertEquals(0, thumbnails.getChildCount());
		for (int i = 0; i < 3; i++) {
			pickFromGallery(feedback);
		}
		// Requests started so far are drained, so the check below sees only what the fourth try
		// starts.
		while (shadowOf(feedback).getNextStartedActivityForResult() != null) {
		}
		feedback.findViewById(R.id.feedback_camera).performClick();
		menuButton(feedback, R.string.string_select_current).performClick();
		// A fourth picture is refused with a toast, and no picker is started.
		assertEquals(feedback.getString(R.string.picture_num_limit), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(feedback).getNextStartedActivityForResult());

		// a long press offers to drop a picture
		View second = thumbnails.getChildAt(1);
		// The long press shows the delete button on the second picture; deleting it leaves 2 of
		// the 3.
		second.findViewById(R.id.feedback_img_item_img).performLongClick();
		second.findViewById(R.id.feedback_img_item_delete).performClick();
		assertEquals(2, thumbnails.getChildCount());
		((EditText) feedback.findViewById(R.id.feedback_edit)).setText("Two pictures");
		feedback.findViewById(R.id.feedback_send).performClick();
		ListView list = ((PullToRefreshListView) feedback.findViewById(R.id.feedback_lv)).getRefreshableView();
		AppDriver.await(() -> list.getChildCount() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The sent item carries the 2 pictures left.
		assertEquals(2, ((GridView) list.getChildAt(0).findViewById(R.id.feedback_list_item_content_picture_gv)).getChildCount());
	}

	/** Picks a picture in the gallery through the feedback's bottom menu. */
	private static void pickFromGallery(SettingFeedBackActivity feedback) {
		feedback.findViewById(R.id.feedback_camera).performClick();
		menuButton(feedback, R.string.string_select_current).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// Each call gets its own Uri from the counter, so each registered supplier serves its own
		// picture.
		Uri picture = Uri.parse("content://gallery/" + PICTURES.incrementAndGet());
		// The content resolver serves the test picture's bytes for that Uri, so the app can read
		// the image it is handed.
		shadowOf(feedback.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(picture()));
		// The pick comes back as a result with the Uri as the intent's data.
		shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
	}

	/**
	 * Only needs to give distinct numbers; it is shared by every test in the run.
	 */
	private static final AtomicInteger PICTURES = new AtomicInteger();

	/** Takes a photo through the feedback's bottom menu; the camera writes it where it was asked to. */
	private static void takePhoto(SettingFeedBackActivity feedback, int result) {
		feedback.findViewById(R.id.feedback_camera).performClick();
		menuButton(feedback, R.string.string_camera).performClick();
		ShadowActivity.IntentForResult shot = shadowOf(feedback).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The app chooses the output Uri; the test registers the picture there, as a camera would
		// write it.
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(feedback.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(picture()));
		// No data intent comes back, because the photo is read from the output Uri.
		shadowOf(feedback).receiveResult(shot.intent, result, null);
	}

	private static Button menuButton(SettingFeedBackActivity feedback, int label) {
		BaseBottomMenu menu = feedback.findViewById(R.id.mBottomMenu);
		for (int i = 0; i < menu.getChildCount(); i++) {
			Button button = (Button) menu.getChildAt(i);
			// The button is found by its label, compared with the string resource.
			if (button.getText().toString().equals(feedback.getString(label))) {
				return button;
			}
		}
		// Fails the test if the menu has no button with that label.
		throw new AssertionError("no menu button " + feedback.getString(label));
	}

	private static byte[] picture() {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 40 by 30 blue PNG; PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Pulls the list down and lets go. */
	private static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// The press starts at y 10, moves to 60 and then to 1000, and is released at 1000, far
		// below where it began.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 60, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 1000, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 1000, 0));
	}

	/** Logs in; the stand-in first keeps the given messages (title, content, ...) until the app fetches them. */
	private MainTabHostActivity login(String... messages) throws Exception {
		LoginActivity login = AppDriver.startToLoginAt(server.httpPort());
		AppDriver.account("ann", "secret1", HOME);
		// Arguments are read in pairs; with three arguments the last is dropped because i + 1 must
		// stay below the length, and none gives no message.
		for (int i = 0; i + 1 < messages.length; i += 2) {
			// Messages are given to the server before logging in, so they are waiting when the app
			// fetches them.
			server.message(messages[i], messages[i + 1]);
		}
		AppDriver.typeAndLogin(login, "ann", "secret1");
		return AppDriver.next(login, MainTabHostActivity.class);
	}

	/** Raises an alarm of the codes on the first unit, again while the link may not yet be known to the stand-in. */
	private void raiseAlarmUntil(BooleanSupplier done, String... codes) {
		AtomicInteger tick = new AtomicInteger();
		AppDriver.await(() -> {
			// The alarm is sent on the first poll and on every tenth after it, not on every poll.
			if (tick.getAndIncrement() % 10 == 0) {
				server.alarm(HOME, "1", codes);
			}
			return done.getAsBoolean();
		});
	}

	/** Logs in, quits the app with back and starts the message service that quitting asked for. */
	private ServiceController<MessageService> quitToTheMessageService() throws Exception {
		MainTabHostActivity main = login();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppDriver.clickAndCatchExit(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// The intent that quitting started is used to build the service, which is then created and
		// started with flags 0 and start id 1.
		return Robolectric.buildService(MessageService.class, AppDriver.startedService(MessageService.class)).create().startCommand(0, 1);
	}

	/** Sends the message again and again, while the link may not yet be known to the stand-in, until done. */
	private void messageUntil(String title, String content, BooleanSupplier done) {
		AtomicInteger tick = new AtomicInteger();
		AppDriver.await(() -> {
			// As with alarms, the message is resent on the first poll and every tenth after it.
			if (tick.getAndIncrement() % 10 == 0) {
				server.message(title, content);
			}
			return done.getAsBoolean();
		});
	}

	/** Sends the message until the app has stored it. */
	private void sendUntilStored(String title, String content) {
		messageUntil(title, content, () -> {
			// Stored content joins title and content with a comma, so Filter and "Clean the
			// filter" are stored as "Filter,Clean the filter".
			Cursor c = AppDriver.app().getContentResolver().query(HaierProvider.Message.CONTENT_URI, null, "MESSAGECONTENT=?", new String[] { title + "," + content }, null);
			try {
				return c.getCount() > 0;
			} finally {
				c.close();
			}
		});
	}

	/** The id of the stored alarm message, 0 when there is none. */
	private static int alarmId() {
		// Alarm rows are those with MESSAGETYPE 1; only the first row found is read.
		Cursor c = AppDriver.app().getContentResolver().query(HaierProvider.Message.CONTENT_URI, null, "MESSAGETYPE=1", null, null);
		try {
			return c.moveToFirst() ? c.getInt(c.getColumnIndex("_id")) : 0;
		} finally {
			c.close();
		}
	}

	/** MESSAGEREAD of a stored message. */
	private static int read(String id) {
		Cursor c = AppDriver.app().getContentResolver().query(HaierProvider.Message.CONTENT_URI, null, "_id=?", new String[] { id }, null);
		try {
			// Fails the test when no row has that id.
			assertTrue(c.moveToFirst());
			return c.getInt(c.getColumnIndex("MESSAGEREAD"));
		} finally {
			c.close();
		}
	}
}
