/*
 * Checks the main tab host after login. Each of the five tabs holds its own screen, the demo
 * account is refused the timer and feedback tabs, and the tab bar leaves most of the height to the
 * tab's content. Back asks before quitting. After quitting, the test checks that
 * RemoteSocketService stops and that MessageService is started for the user with the server
 * address in its own process, and that the process is killed.
 */
package com.galdarix.internet.smartairV1.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import com.galdarix.internet.smartairV1.AppDriver;
import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.StandInTestBase;
import com.galdarix.internet.smartairV1.app.service.MessageService;
import com.galdarix.internet.smartairV1.app.service.RemoteSocketService;

/** Job 4: the main tabs after login, the demo's refused tabs, and quitting with Back. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsJobTest extends StandInTestBase {

	@Test
	public void theFiveTabsOpenTheirScreensAndBackQuits() throws Exception {
		MainTabHostActivity main = AppDriver.loginToMainTabs(server.httpPort(), "ann", "secret1", "A0B1C2D30001");
		Class<?>[] screens = { ModuleManagerActivity.class, TimingActivity.class, MessageActivity.class,
				SettingFeedBackActivity.class, SettingActivity.class };
		for (int tab = 0; tab < screens.length; tab++) {
			// Tab i must hold screens[i], so the order of the array is the order of the tabs.
			assertEquals(screens[tab], AppDriver.tab(main, tab).getClass());
		}
		// For a real account, touching the timer tab opens no dialog: the latest dialog must still
		// be the same object as before.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		touch(indicator(main, 1));
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		// Services stopped and started so far are drained, so the checks after quitting see only
		// what quitting did.
		while (shadowOf(AppDriver.app()).getNextStoppedService() != null) {
		}
		shadowOf(AppDriver.app()).clearStartedServices();

		// The Back key goes straight to onKeyDown, which asks before quitting.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(AppDriver.app().getString(R.string.string_prompt_quit), shadowOf(ask).getMessage().toString());
		// The confirm button must end the app with exit status 0, which AppDriver catches and
		// returns as text so the test can go on.
		assertEquals("exit 0", AppDriver.clickAndCatchExit(ask.getButton(DialogInterface.BUTTON_POSITIVE)));

		// the LAN search timer may start and stop its service in between
		Intent stopped;
		do {
			stopped = shadowOf(AppDriver.app()).getNextStoppedService();
		} while (stopped != null && !stopped.getComponent().getClassName().equals(RemoteSocketService.class.getName()));
		// A null here means RemoteSocketService was never among the stopped services.
		assertNotNull(stopped);
		Intent push = AppDriver.startedService(MessageService.class);
		assertEquals("ann", push.getStringExtra("username"));
		// The server runs on the local machine, so the message service is handed the loopback
		// address.
		assertEquals("127.0.0.1", push.getStringExtra("com.galdarix.REMOTE_IP"));
		// The message service is declared to run in its own process, named after the package with
		// the suffix :message.
		assertEquals(AppDriver.app().getPackageName() + ":message",
				AppDriver.app().getPackageManager().getServiceInfo(push.getComponent(), 0).processName);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void inTheDemoTheTimerAndFeedbackTabsRefuse() {
		LoginActivity login = AppDriver.startToLoginAt(server.httpPort());
		AccountJobsTest.swipeUp(login);
		MainTabHostActivity main = AppDriver.next(login, MainTabHostActivity.class);
		// Tabs 1 and 3 are the timer and feedback screens, as in the array of the first test.
		for (int tab : new int[] { 1, 3 }) {
			touch(indicator(main, tab));
			AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(AppDriver.app().getString(R.string.string_operation_forbidden_virtual_air),
					shadowOf(refused).getMessage().toString());
			refused.dismiss();
		}
		// After both refusals the host still shows the first tab.
		assertEquals(ModuleManagerActivity.class, AppDriver.tab(main, 0).getClass());
	}

	/** The tab bar, with its five indicators, keeps its own height and leaves the rest to the tab's screen. */
	@Test
	public void theTabBarLeavesTheScreenToTheTab() {
		LoginActivity login = AppDriver.startToLoginAt(server.httpPort());
		AccountJobsTest.swipeUp(login);
		MainTabHostActivity main = AppDriver.next(login, MainTabHostActivity.class);
		// Robolectric's TabActivity keeps its tab host out of the layout: the indicators go into the layout's bar
		TabWidget bar = (TabWidget) main.findViewById(android.R.id.tabs);
		for (int tab = 0; tab < 5; tab++) {
			View indicator = indicator(main, tab);
			((ViewGroup) indicator.getParent()).removeView(indicator);
			bar.addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)); // as TabWidget lays out a new tab
		}
		View screen = main.getWindow().getDecorView();
		// The screen is laid out at an exact 320 by 470; the bar must stay under 100 and the
		// content get over 300 of that height.
		screen.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(470, MeasureSpec.EXACTLY));
		screen.layout(0, 0, 320, 470);
		assertTrue(bar.getHeight() < 100);
		assertTrue(main.findViewById(android.R.id.tabcontent).getHeight() > 300);
	}

	private static View indicator(MainTabHostActivity main, int tab) {
		// Tabs are tagged with their index as text, so tab 2 has the tag "2".
		return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(String.valueOf(tab))).getIndicatorAsView();
	}

	/** A tap on the view: down, then up where it went down. */
	private static void touch(View view) {
		long t = SystemClock.uptimeMillis();
		// The point (1, 1) lies inside the view, and the release comes at the same point, so the
		// touch counts as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		// Idling the main looper runs the work the tap posted, such as showing a dialog, before
		// the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}}
