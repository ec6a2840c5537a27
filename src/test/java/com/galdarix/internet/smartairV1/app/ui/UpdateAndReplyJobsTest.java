/*
 * Checks two server-driven flows after login: a forced update and a reply to feedback. The update
 * test restarts the test server to offer a random APK, declines the offer, which quits the app,
 * then logs in again and accepts. It then checks that the install intent points at the downloaded
 * file and that the file holds the offered bytes. The reply test sends a suggestion through the
 * app's request API and has the server add a reply. It then expects the reply as the second row of
 * the feedback list.
 */
package com.galdarix.internet.smartairV1.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.galdarix.internet.smartairV1.AppDriver;
import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.StandInTestBase;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.LoginResult;
import com.galdarix.internet.smartairV1.app.widget.PullToRefreshListView;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndReplyJobsTest extends StandInTestBase {
	private static final String HOME = "A0B1C2D30001";

	@Test
	public void aForcedUpdateCannotBeDeclinedWithoutQuitting() throws Exception {
		// A 100000-byte random body seeded with 1, compared byte for byte with the download at the
		// end.
		File offered = File.createTempFile("smartair", ".apk");
		offered.deleteOnExit();
		byte[] apk = new byte[100000];
		new Random(1).nextBytes(apk);
		Files.write(offered.toPath(), apk);
		// The default server is stopped and replaced by one offering the file as an update; later
		// logins must use this new server's port.
		server.stop();
		server = StandInServer.start(0, offered, true); // offered as version 2 (not a readable manifest)
		// The download path in the temp directory is prepared first; the install intent is
		// expected to point at this same path.
		File download = new File(System.getProperty("java.io.tmpdir"), "update.apk");
		download.deleteOnExit();
		SettingsJobsTest.signedLikeTheApp(download.getPath());

		LoginActivity login = AppDriver.startToLogin();
		AppDriver.setServer(login, server.httpPort());
		AppDriver.account("ann", "secret1", HOME);
		AppDriver.typeAndLogin(login, "ann", "secret1");
		MainTabHostActivity main = AppDriver.next(login, MainTabHostActivity.class);
		AlertDialog offer = updateDialog(main);
		// A forced offer must survive a back press.
		offer.onBackPressed();
		assertTrue(offer.isShowing());
		// The negative button quits the app; clickAndCatchExit catches that exit so the test can
		// start the app again.
		AppDriver.clickAndCatchExit(offer.getButton(DialogInterface.BUTTON_NEGATIVE));

		// started again, the update is offered again and taken
		login = AppDriver.startToLogin();
		AppDriver.typeAndLogin(login, "ann", "secret1");
		MainTabHostActivity again = AppDriver.next(login, MainTabHostActivity.class);
		updateDialog(again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the positive click show the progress dialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// The cancel button of the progress dialog is hidden, so a forced download cannot be
		// stopped.
		assertEquals(View.INVISIBLE, progress.findViewById(R.id.downcanlce).getVisibility());
		AtomicReference<Intent> install = new AtomicReference<Intent>();
		AppDriver.await(() -> {
			// getNextStartedActivity removes each intent it returns, so compareAndSet keeps the
			// first one found across polls.
			install.compareAndSet(null, shadowOf(again).getNextStartedActivity());
			return install.get() != null;
		});
		assertEquals(download.getPath(), install.get().getData().getPath());
		assertTrue(Arrays.equals(apk, Files.readAllBytes(download.toPath())));
	}

	@Test
	public void aReplyIsListedUnderTheFeedback() throws Exception {
		LoginActivity login = AppDriver.startToLogin();
		AppDriver.setServer(login, server.httpPort());
		LoginResult account = AppDriver.account("ann", "secret1", HOME);
		RequestSender.sndSuggestion(AppDriver.app(), account.getSession(), "The fan is loud", null, AppDriver.request());
		// Reading the answer completes the suggestion before the server adds its reply.
		AppDriver.answer();
		server.reply("ann", "Please clean the filter");
		AppDriver.typeAndLogin(login, "ann", "secret1");

		// Tab 3 is the feedback screen.
		SettingFeedBackActivity feedback = AppDriver.tab(AppDriver.next(login, MainTabHostActivity.class), 3);
		ListView list = ((PullToRefreshListView) feedback.findViewById(R.id.feedback_lv)).getRefreshableView();
		// Two rows, the suggestion then the reply; idling after that lets the rows be bound before
		// they are read.
		AppDriver.await(() -> list.getChildCount() == 2);
		shadowOf(Looper.getMainLooper()).idle();
		View reply = list.getChildAt(1);
		assertEquals("Please clean the filter", AppDriver.text(reply, R.id.feedback_list_item_content_writing));
		// The visible left author view marks the row as a reply rather than the user's own
		// message.
		assertEquals(View.VISIBLE, reply.findViewById(R.id.feedback_list_item_left_author).getVisibility());
	}

	/** Waits for the update offer that is showing (not the one declined before). */
	private static AlertDialog updateDialog(Activity main) {
		// The dialog is found by its message text.
		return AppDriver.dialog(main.getString(R.string.string_new_version_can_be_download));
	}
}
