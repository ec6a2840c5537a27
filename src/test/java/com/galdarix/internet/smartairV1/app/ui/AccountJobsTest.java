/*
 * Walks the start and account screens end to end under Robolectric against a StandInServer. Each
 * test opens a screen through AppDriver, clicks or types into real views, and follows each started
 * activity with AppDriver.next. Results are read from the views, from the AlertDialog Robolectric
 * last recorded, from application fields such as isNetLogin and gloableModuleList, and from stored
 * preferences. Several tests stop the server midway and open the login screen again, which sends
 * the next login down the offline path; that path uses what the earlier online login stored.
 * Expected dialog texts are looked up from the app's string resources rather than written out.
 */
package com.galdarix.internet.smartairV1.app.ui;

import static com.galdarix.internet.smartairV1.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galdarix.internet.smartairV1.AppDriver;
import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.StandInTestBase;
import com.galdarix.internet.smartairV1.app.bean.Dev4Bind;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.service.RemoteSocketService;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;

/** Jobs 1 to 3 of the start and account screens: the guide or splash, registering, logging in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends StandInTestBase {
	/**
	 * HOME is bound to the account at the server; FLAT exists only as a pending binding saved in
	 * preferences before the login.
	 */
	private static final String HOME = "A0B1C2D30001";
	private static final String FLAT = "A0B1C2D30002";

	// job 1

	@Test
	public void firstStartShowsTheGuideLaterStartsTheSplashAndTheCityDbIsCopied() {
		// With nothing stored, the splash shows the guide pages, and skip leads to login. The copy
		// of the city database into the files directory is polled until its size is above zero
		// rather than checked once.
		SplashActivity guide = AppDriver.open(SplashActivity.class, null);
		guide.findViewById(R.id.skip_btn).performClick();
		AppDriver.next(guide, LoginActivity.class);
		File db = new File(AppDriver.app().getFilesDir(), "haiercity.db");
		AppDriver.await(() -> db.length() > 0);

		// The second open finds the guide already seen, so no view pager is in the layout and the
		// splash goes straight on to login.
		SplashActivity splash = AppDriver.open(SplashActivity.class, null);
		assertNull(splash.findViewById(R.id.whatsnew_viewpager));
		AppDriver.next(splash, LoginActivity.class);
	}

	@Test
	public void theGuideStartsFromItsLastPage() {
		SplashActivity guide = AppDriver.open(SplashActivity.class, null);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.whatsnew_viewpager);
		// Paging from 1 to 4 reaches the fifth and last page, where the start button must be
		// visible; idling after each page runs whatever the page change posted.
		for (int page = 1; page < 5; page++) {
			pager.setCurrentItem(page);
			idle();
		}
		View start = guide.findViewById(R.id.start_Btn);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		AppDriver.next(guide, LoginActivity.class);
	}

	// job 2

	@Test
	public void registeringReturnsToLoginWhichLogsInAtOnce() {
		// The name typed on login is carried into the register form, as the check on regist_user
		// shows.
		LoginActivity login = loginScreen();
		((EditText) login.findViewById(R.id.login_user)).setText("bob");
		login.findViewById(R.id.tv_regist).performClick();
		RegistActivity regist = AppDriver.next(login, RegistActivity.class);
		assertEquals("bob", text(regist, R.id.regist_user));

		regist.findViewById(R.id.tv_agreement).performClick();
		AgreementActivity agreement = AppDriver.next(regist, AgreementActivity.class);
		assertEquals("file:///android_asset/agreement.html",
				shadowOf((WebView) agreement.findViewById(R.id.agreement_info)).getLastLoadedUrl());

		fillRegist(regist, "bob", "secret1", "secret1");
		((CheckBox) regist.findViewById(R.id.regist_checked)).setChecked(true);
		regist.findViewById(R.id.btn_regist).performClick();
		// A successful registration shows a dialog whose positive button finishes the register
		// screen. receiveResult then hands regist's result code and intent to login by hand, and
		// login goes on to the main screen with a network login.
		AppDriver.dialog(str(R.string.prompt_msg_register_success)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.await(regist::isFinishing);
		shadowOf(login).receiveResult(regist.getIntent(), shadowOf(regist).getResultCode(), shadowOf(regist).getResultIntent());

		AppDriver.next(login, MainTabHostActivity.class);
		assertEquals("bob", AppDriver.app().user.getUserName());
		assertTrue(AppDriver.app().isNetLogin);
	}

	@Test
	public void registeringChecksInOrderThenGivesTheServersErrorForATakenName() throws Exception {
		LoginActivity login = loginScreen();
		// ann already exists at the server, so the final attempt can fail on the name after every
		// local check has passed.
		AppDriver.account("ann", "secret1");
		login.findViewById(R.id.tv_regist).performClick();
		RegistActivity regist = AppDriver.next(login, RegistActivity.class);

		// Each call submits the form and reads the dialog, so the order shows which check comes
		// first. The disclaimer box comes before the name; the name's emptiness, length and
		// characters come before the password; the password comes before its repeat. " ab " has
		// four characters but gets the 3-to-5 length message, so the surrounding spaces are not
		// counted. secr1 has five characters, one short of six.
		registAndSee(regist, "", "", "", R.string.string_prompt_read_disclaimer);
		((CheckBox) regist.findViewById(R.id.regist_checked)).setChecked(true);
		registAndSee(regist, "", "", "", R.string.string_prompt_register_username_must_not_be_empty);
		registAndSee(regist, " ab ", "", "", R.string.string_prompt_register_length_3_to_5);
		registAndSee(regist, "ann-b", "", "", R.string.string_prompt_register_can_not_include_special_characters);
		registAndSee(regist, "ann", "", "", R.string.string_prompt_register_password_is_null);
		registAndSee(regist, "ann", "sec ret1", "", R.string.string_prompt_register_password_can_not_include_special_characters);
		registAndSee(regist, "ann", "secr1", "", R.string.string_prompt_register_password_length_6_to_255);
		registAndSee(regist, "ann", "secret1", "secret2", R.string.string_prompt_register_password_inconsistent);

		// Ann differs from the stored ann only in case and still gets error_user_used.
		fillRegist(regist, "Ann", "secret1", "secret1");
		regist.findViewById(R.id.btn_regist).performClick();
		// The server's answer comes back asynchronously, so the dialog is polled for. Its message
		// joins the fail heading with the server's error text, and the register screen stays open.
		AppDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(str(R.string.warn_register_fail_head) + str(R.string.error_user_used), message());
		assertFalse(regist.isFinishing());
	}

	// job 3

	@Test
	public void loginUploadsPendingBindingsFetchesTheUnitsStartsTheRemoteLinkAndKeepsThePassword() throws Exception {
		LoginActivity login = loginScreen();
		AppDriver.account("ann", "secret1", HOME);
		ArrayList<Dev4Bind> pending = new ArrayList<Dev4Bind>();
		Dev4Bind bind = new Dev4Bind();
		bind.mac = FLAT;
		bind.name = "flat";
		bind.province = "1";
		bind.city = "101";
		pending.add(bind);
		// The pending list is saved under ann before the login; afterwards the module list holds
		// both HOME and FLAT, and ann's pending list is empty.
		SharedPreferencesUtil.getInstance(AppDriver.app()).saveSerializable4DevBind("ann", pending);
		// the password not remembered, an offline login later has only the last user's
		((CheckBox) login.findViewById(R.id.rem_pass_checked)).setChecked(false);

		AppDriver.typeAndLogin(login, "ann", "secret1");
		AppDriver.next(login, MainTabHostActivity.class);
		assertEquals(2, AppDriver.app().gloableModuleList.size());
		assertEquals("flat", AppDriver.app().getModuleByMac(FLAT).name);
		assertTrue(SharedPreferencesUtil.getInstance(AppDriver.app()).restoreSerializable4DevBind("ann").isEmpty());
		// The remote link service must be among the started services once the main screen opens.
		assertTrue(startedServices().contains(RemoteSocketService.class.getName()));

		// Setting the field to null keeps StandInTestBase's @After from stopping the server a
		// second time; the next login has no server to reach.
		server.stop();
		server = null;
		LoginActivity later = AppDriver.startToLogin();
		AppDriver.typeAndLogin(later, "ann", "secret1");
		AppDriver.next(later, MainTabHostActivity.class);
		assertFalse(AppDriver.app().isNetLogin);
	}

	@Test
	public void emptyFieldsNoNetworkAndAWrongPasswordGiveTheirDialogs() throws Exception {
		LoginActivity login = loginScreen();
		AppDriver.account("ann", "secret1");
		// An empty password is refused at once. A wrong one is refused only after the server
		// answers, hence the await.
		AppDriver.typeAndLogin(login, "ann", "");
		assertEquals(str(R.string.prompt_msg_user_or_pass_is_empty), message());

		AppDriver.typeAndLogin(login, "ann", "secret2");
		AppDriver.await(() -> message().equals(str(R.string.warn_login_error) + str(R.string.error_passwd)));

		ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection without touching the server; the
		// dialog's positive button then opens the system settings.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppDriver.typeAndLogin(login, "ann", "secret1");
		assertEquals(str(R.string.prompt_msg_no_network), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("com.android.settings.Settings", shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theLastUserIsFilledAndLogsInAutomatically() throws Exception {
		LoginActivity login = loginScreen();
		AppDriver.account("ann", "secret1");
		// After one online login, the next login screen comes up filled with ann and her password
		// and goes on to the main screen.
		AppDriver.typeAndLogin(login, "ann", "secret1");
		AppDriver.next(login, MainTabHostActivity.class);

		LoginActivity later = AppDriver.startToLogin();
		assertEquals("ann", text(later, R.id.login_user));
		assertEquals("secret1", text(later, R.id.login_pass));
		AppDriver.next(later, MainTabHostActivity.class);
	}

	@Test
	public void theDropDownOffersTheLastThreeUsers() throws Exception {
		LoginActivity login = loginScreen();
		// Four logins, each waiting for a started activity before the next. Password remembering
		// is switched by clicking its label only before cid's login and set on again after each
		// one. So the drop-down must list dan, cid and bob, newest first, and give cid no stored
		// password.
		for (String name : new String[] { "ann", "bob", "cid", "dan" }) {
			AppDriver.account(name, name + "pass");
			if (name.equals("cid")) {
				login.findViewById(R.id.rem_pass_txt).performClick();
			}
			AppDriver.typeAndLogin(login, name, name + "pass");
			AppDriver.await(() -> shadowOf(login).getNextStartedActivity() != null);
			((CheckBox) login.findViewById(R.id.rem_pass_checked)).setChecked(true);
		}
		// The user field is focused before the drop-down button is clicked, and the top row's icon
		// must then be visible.
		shadowOf(login).setCurrentFocus(login.findViewById(R.id.login_user));
		login.findViewById(R.id.login_user_more).performClick();
		assertEquals("dan", text(login, R.id.tv_top));
		assertEquals("cid", text(login, R.id.tv_middle));
		assertEquals("bob", text(login, R.id.tv_bottom));
		assertEquals(View.VISIBLE, login.findViewById(R.id.iv_top).getVisibility());

		// Picking bob fills his stored password and closes the list. Picking cid fills no password
		// and leaves the box unchecked, since cid logged in without remembering it.
		login.findViewById(R.id.layout_bottom).performClick();
		assertEquals("bob", text(login, R.id.login_user));
		assertEquals("bobpass", text(login, R.id.login_pass));
		assertEquals(View.GONE, login.findViewById(R.id.layout_last_users).getVisibility());

		login.findViewById(R.id.login_user_more).performClick();
		login.findViewById(R.id.layout_middle).performClick();
		assertEquals("cid", text(login, R.id.login_user));
		assertEquals("", text(login, R.id.login_pass));
		assertFalse(((CheckBox) login.findViewById(R.id.rem_pass_checked)).isChecked());
	}

	@Test
	public void withoutTheServerTheStoredPasswordLogsInOffline() throws Exception {
		LoginActivity login = loginScreen();
		// login_auto is clicked before the online login. With the server gone, a wrong password
		// gets the login-fail dialog and the stored one logs in offline. That offline login has an
		// empty session and keeps the HOME module from the online login.
		AppDriver.account("ann", "secret1", HOME);
		login.findViewById(R.id.login_auto).performClick();
		AppDriver.typeAndLogin(login, "ann", "secret1");
		AppDriver.next(login, MainTabHostActivity.class);
		server.stop();
		server = null;

		LoginActivity later = AppDriver.startToLogin();
		AppDriver.typeAndLogin(later, "ann", "secret2");
		AppDriver.dialog(str(R.string.prompt_login_fail));
		AppDriver.typeAndLogin(later, "ann", "secret1");
		AppDriver.next(later, MainTabHostActivity.class);
		assertFalse(AppDriver.app().isNetLogin);
		assertEquals("", AppDriver.app().loginInfo.getSession());
		assertEquals(HOME, AppDriver.app().gloableModuleList.get(0).mac);
	}

	@Test
	public void aFastSwipeUpOpensTheDemo() {
		LoginActivity login = loginScreen();
		// The swipe alone, with no account and no request, opens the demo: isVirtual is set and a
		// single module with four units is put in the list.
		swipeUp(login);
		AppDriver.next(login, MainTabHostActivity.class);
		assertTrue(AppDriver.app().isVirtual);
		assertEquals(1, AppDriver.app().gloableModuleList.size());
		Module demo = AppDriver.app().gloableModuleList.get(0);
		assertEquals(4, demo.devs.size());
	}

	private LoginActivity loginScreen() {
		return AppDriver.startToLoginAt(server.httpPort());
	}

	/** A fast upward swipe over the login screen, as the demo mode wants. */
	static void swipeUp(LoginActivity login) {
		// Three events 50 ms apart at the same x move the pointer from y 800 to 200, that is 600
		// pixels in 100 ms. All three share the DOWN's time as their downTime. The method has
		// package access, so other tests in this package can call it.
		long t = SystemClock.uptimeMillis();
		login.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 800, 0));
		login.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 500, 0));
		login.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 200, 0));
	}

	private static void fillRegist(RegistActivity regist, String name, String pass, String again) {
		// Every field is set on each call, so values from an earlier round never carry over into
		// the next check.
		shadowOf(regist).setCurrentFocus(regist.findViewById(R.id.regist_verify_pass));
		((EditText) regist.findViewById(R.id.regist_user)).setText(name);
		((EditText) regist.findViewById(R.id.regist_pwd)).setText(pass);
		((EditText) regist.findViewById(R.id.regist_verify_pass)).setText(again);
	}

	private static void registAndSee(RegistActivity regist, String name, String pass, String again, int expected) {
		fillRegist(regist, name, pass, again);
		regist.findViewById(R.id.btn_regist).performClick();
		// The message is read right after the click with no wait, so each of these checks has to
		// show its dialog on the click itself; the dialog is dismissed before the next round.
		assertEquals(str(expected), message());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	private static ArrayList<String> startedServices() {
		ArrayList<String> names = new ArrayList<String>();
		// Gathers the class names of every started service, so a test can look for one without
		// caring about order.
		for (Intent intent : AppDriver.allStartedServices()) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}

	private static String message() {
		// String.valueOf gives the text null for a missing message instead of throwing, so an
		// equals check on it just fails.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static String str(int id) {
		return AppDriver.app().getString(id);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
