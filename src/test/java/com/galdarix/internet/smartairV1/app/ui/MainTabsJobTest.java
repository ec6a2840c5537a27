package com.galdarix.internet.smartairV1.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import com.galdarix.internet.smartairV1.AppDriver;
import com.galdarix.internet.smartairV1.AppTestBase;
import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.service.MessageService;
import com.galdarix.internet.smartairV1.app.service.RemoteSocketService;

import standin.StandInServer;

/** Job 4: the main tabs after login, the demo's refused tabs, and quitting with Back. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsJobTest extends AppTestBase {
	private StandInServer server;

	@Before
	public void startStandIn() throws Exception {
		server = StandInServer.start(0);
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	@Test
	public void theFiveTabsOpenTheirScreensAndBackQuits() throws Exception {
		LoginActivity login = AppDriver.startToLogin();
		AppDriver.setServer(login, server.httpPort());
		AppDriver.account("ann", "secret1", "A0B1C2D30001");
		AppDriver.typeAndLogin(login, "ann", "secret1");
		MainTabHostActivity main = AppDriver.next(login, MainTabHostActivity.class);
		Class<?>[] screens = { ModuleManagerActivity.class, TimingActivity.class, MessageActivity.class,
				SettingFeedBackActivity.class, SettingActivity.class };
		for (int tab = 0; tab < screens.length; tab++) {
			assertEquals(screens[tab], openTab(main, tab).getClass());
		}
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		touch(indicator(main, 1));
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		while (shadowOf(AppDriver.app()).getNextStoppedService() != null) {
		}
		shadowOf(AppDriver.app()).clearStartedServices();

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(AppDriver.app().getString(R.string.string_prompt_quit), shadowOf(ask).getMessage().toString());
		assertEquals("exit 0", clickAndCatchExit(ask.getButton(DialogInterface.BUTTON_POSITIVE)));

		assertEquals(RemoteSocketService.class.getName(), shadowOf(AppDriver.app()).getNextStoppedService().getComponent().getClassName());
		Intent push = shadowOf(AppDriver.app()).getNextStartedService();
		assertEquals(MessageService.class.getName(), push.getComponent().getClassName());
		assertEquals("ann", push.getStringExtra("username"));
		assertEquals("127.0.0.1", push.getStringExtra("com.galdarix.REMOTE_IP"));
		assertEquals(AppDriver.app().getPackageName() + ":message",
				AppDriver.app().getPackageManager().getServiceInfo(push.getComponent(), 0).processName);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void inTheDemoTheTimerAndFeedbackTabsRefuse() {
		LoginActivity login = AppDriver.startToLogin();
		AppDriver.setServer(login, server.httpPort());
		AccountJobsTest.swipeUp(login);
		MainTabHostActivity main = AppDriver.next(login, MainTabHostActivity.class);
		for (int tab : new int[] { 1, 3 }) {
			touch(indicator(main, tab));
			AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(AppDriver.app().getString(R.string.string_operation_forbidden_virtual_air),
					shadowOf(refused).getMessage().toString());
			refused.dismiss();
		}
		assertEquals(ModuleManagerActivity.class, openTab(main, 0).getClass());
	}

	private static View indicator(MainTabHostActivity main, int tab) {
		return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(String.valueOf(tab))).getIndicatorAsView();
	}

	/**
	 * Robolectric's TabHost keeps each tab's intent but starts no activity: the tab opens from its
	 * intent with the tab host as its parent, as the real TabHost opens it.
	 */
	@SuppressWarnings("unchecked")
	private static Activity openTab(MainTabHostActivity main, int tab) {
		TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(String.valueOf(tab));
		Intent intent = shadowOf(spec).getContentAsIntent();
		try {
			ActivityController<Activity> screen = Robolectric.buildActivity(
					(Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
			shadowOf(screen.get()).setParent(main);
			return screen.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A tap on the view: down, then up where it went down. */
	private static void touch(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the button and returns how the app then tried to end the JVM (System.exit is refused). */
	private static String clickAndCatchExit(View button) {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			button.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			fail("the app did not exit");
			return null;
		} catch (SecurityException e) {
			return e.getMessage();
		} finally {
			System.setSecurityManager(before);
		}
	}
}
