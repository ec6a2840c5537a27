/*
 * Robolectric tests that drive the app's login, update and settings flows against the
 * StandInServer held in the inherited server field. Some tests stop that server and start a new
 * one on the same port so the app, still pointed at it, finds it again. The loginOffline, logout,
 * stopped and typePasswords helpers wrap multi-step screen sequences that several tests share.
 * Order matters throughout. The account is set up with AppDriver.account before the login is
 * typed. A scheduled check is fired only after the server is back. The finished tab host is
 * destroyed before LoginActivity takes the logout intent.
 */
package com.galdarix.internet.smartairV1.app.ui;

import static com.galdarix.internet.smartairV1.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdarix.internet.smartairV1.AppDriver;
import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.StandInTestBase;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.Dev4Bind;
import com.galdarix.internet.smartairV1.app.bean.User;
import com.galdarix.internet.smartairV1.app.service.RemoteSocketService;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends StandInTestBase {
	/**
	 * MAC strings of the units bound to the test account; getModuleByMac(HOME) later looks up the
	 * unit by this value.
	 */
	private static final String HOME = "A0B1C2D30001";
	private static final String OFFICE = "A0B1C2D30002";

	@Test
	public void offlineLoginSyncsWhenTheServerIsBack() throws Exception {
		// The port is kept so that the server can be started again on the same port, which the app
		// still uses after the offline login.
		int port = server.httpPort();
		ModuleManagerActivity control = loginOffline(port);
		AppContext app = AppDriver.app();
		assertFalse(app.isNetLogin);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The offline login left an alarm scheduled; its PendingIntent is the check fired by hand
		// below instead of waiting for the alarm.
		PendingIntent check = shadowOf(alarms).getNextScheduledAlarm().operation;

		// the check finds no server: nothing happens
		check.send();
		AppDriver.settle();
		assertFalse(app.isNetLogin);

		// The field is reassigned so that every later use of server refers to the running instance
		// on the old port.
		server = StandInServer.start(port);
		AppDriver.account("ann", "secret1", HOME, OFFICE);
		// Started services are cleared so that startedService below can only match a service
		// started by this sync.
		shadowOf(app).clearStartedServices();
		check.send();
		AppDriver.await(() -> app.isNetLogin);
		assertEquals(2, app.gloableModuleList.size());
		AppDriver.startedService(RemoteSocketService.class);
		// Three tiles are expected: one per unit, HOME and OFFICE, plus the add tile.
		ControlJobsTest.grid(control, "module", 3); // the two units and the add tile
		assertFalse(app.loginInfo.getSession().isEmpty());
		// Once the sync succeeds, no further check is left scheduled.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	/** A pending binding that the server refuses stays stored, and the sync fetches the units all the same. */
	@Test
	public void offlineLoginSyncsPastAPendingBindingTheServerRefuses() throws Exception {
		int port = server.httpPort();
		loginOffline(port);
		AppContext app = AppDriver.app();
		Dev4Bind unknown = new Dev4Bind();
		unknown.mac = "A0B1C2D3FFFF"; // no such unit on the server
		unknown.name = "flat";
		unknown.province = "1";
		unknown.city = "101";
		// The pending binding is stored under the user name "ann" while the server is down, so the
		// sync must deal with it once the server is back.
		SharedPreferencesUtil.getInstance(app).saveSerializable4DevBind("ann", new ArrayList<Dev4Bind>(Arrays.asList(unknown)));

		server = StandInServer.start(port);
		AppDriver.account("ann", "secret1", HOME);
		// The check is fired directly from the alarm the offline login scheduled.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		AppDriver.await(() -> app.isNetLogin);
		assertEquals(1, app.gloableModuleList.size());
		// The server only knows HOME, so one module syncs, and the refused binding is still
		// stored: the count stays 1, not 0.
		assertEquals(1, SharedPreferencesUtil.getInstance(app).restoreSerializable4DevBind("ann").size());
	}

	@Test
	public void anExpiredSessionLogsInAgain() throws Exception {
		MainTabHostActivity main = AppDriver.loginToMainTabs(server.httpPort(), "ann", "secret1", HOME);
		AppContext app = AppDriver.app();
		String session = app.loginInfo.getSession();
		// The server drops the session while the app keeps it, so the next request from the app
		// meets an unknown session.
		RequestSender.sendLogout(app, session, "", AppDriver.request()); // the server forgets the session
		AppDriver.answer();
		ActivityController<?> tabs = AppDriver.controller(main);
		// A pause and resume of the tab host makes the app notice the dead session; success is a
		// session value different from the old one.
		tabs.pause();
		tabs.resume();
		AppDriver.await(() -> !session.equals(app.loginInfo.getSession()));
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// 300000 bytes from a Random seeded with 1 give a payload large enough to report progress,
		// and they are compared byte for byte after the download.
		byte[] apk = new byte[300000];
		new Random(1).nextBytes(apk);
		File offered = File.createTempFile("smartair", ".apk");
		offered.deleteOnExit();
		Files.write(offered.toPath(), apk);
		server.stop();
		// The server is replaced by one that offers this file as the update.
		server = StandInServer.start(0, offered); // offered as version 2 (not a readable manifest)
		AppContext app = AppDriver.app();
		// This is the path the app is expected to download to; the install intent and the byte
		// check below both refer to it.
		File download = new File(System.getProperty("java.io.tmpdir"), "update.apk");
		download.deleteOnExit();
		// The archive signature must be registered for the path before the download finishes, or
		// the package check on the file would not match the app.
		signedLikeTheApp(download.getPath());

		MainTabHostActivity main = AppDriver.loginToMainTabs(server.httpPort(), "ann", "secret1", HOME);
		AppDriver.dialog(main.getString(R.string.string_new_version_can_be_download)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the progress dialog appear, so the latest dialog read next
		// is the progress one.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		AtomicReference<Intent> install = new AtomicReference<Intent>();
		// getNextStartedActivity consumes each entry, so compareAndSet keeps the first non-null
		// intent instead of losing it on a later poll.
		AppDriver.await(() -> {
			install.compareAndSet(null, shadowOf(main).getNextStartedActivity());
			return install.get() != null;
		});
		assertEquals(Intent.ACTION_VIEW, install.get().getAction());
		assertEquals("application/vnd.android.package-archive", install.get().getType());
		assertEquals(download.getPath(), install.get().getData().getPath());
		assertTrue(Arrays.equals(apk, Files.readAllBytes(download.toPath())));
		// The bar counts bytes: a full download of 300000 bytes leaves its progress at 300000 and
		// the label at 100%.
		assertEquals(apk.length, ((ProgressBar) progress.findViewById(R.id.downloadPB)).getProgress());
		assertEquals("100%", ((TextView) progress.findViewById(R.id.percentTV)).getText().toString());
		assertFalse(progress.isShowing());
		// The update log holds the offered version, 2, until the new version reports itself.
		assertEquals(2, SharedPreferencesUtil.getInstance(app).getUpdateLog());

		// the new version starts and reports the update once
		PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Both the int and the long version code are set to 2 so the package manager reports the
		// app as updated, whichever field the app reads.
		installed.versionCode = 2;
		installed.setLongVersionCode(2);
		SplashActivity splash = AppDriver.open(SplashActivity.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		splash.findViewById(R.id.skip_btn).performClick(); // the guide of the new version
		LoginActivity login = AppDriver.next(splash, LoginActivity.class);
		AppDriver.typeAndLogin(login, "ann", "secret1");
		AppDriver.next(login, MainTabHostActivity.class);
		// The first login of version 2 reports the update, and the log is reset to 0.
		AppDriver.await(() -> SharedPreferencesUtil.getInstance(app).getUpdateLog() == 0);
	}

	@Test
	public void settingsShowTheUserAndOpenTheirPages() throws Exception {
		MainTabHostActivity main = AppDriver.loginToMainTabs(server.httpPort(), "ann", "secret1", HOME);
		// Tab index 4 is the settings tab.
		SettingActivity setting = AppDriver.tab(main, 4);
		assertEquals("ann", text(setting, R.id.setting_usermanage_name));

		ToggleButton push = setting.findViewById(R.id.setting_message);
		assertTrue(push.isChecked());
		// The push toggle starts checked, so one click stores false.
		push.performClick();
		assertFalse(SharedPreferencesUtil.getInstance(AppDriver.app()).getMessageToggle());

		setting.findViewById(R.id.setting_air_city).performClick();
		SetAirManagerActivity cities = AppDriver.next(setting, SetAirManagerActivity.class);
		assertEquals("北京", text(cities, R.id.air_city));
		cities.findViewById(R.id.air_bg).performClick();
		SelectCityActivity select = AppDriver.next(cities, SelectCityActivity.class);
		ListView list = select.findViewById(R.id.select_city_lv);
		// The first click picks the province at row 1, the second the city at row 0 of the list
		// that follows.
		list.performItemClick(null, 1, 1); // 上海市
		list.performItemClick(null, 0, 0); // 上海
		// The chosen city reaches the cities page only through the result delivered here.
		AppDriver.deliverResult(select, cities);
		AppDriver.await(() -> "上海".equals(text(cities, R.id.air_city)));
		// The choice is saved on the HOME module as city "201".
		assertEquals("201", AppDriver.app().getModuleByMac(HOME).city);

		setting.findViewById(R.id.setting_about).performClick();
		AppDriver.next(setting, SettingAboutActivity.class);
		setting.findViewById(R.id.setting_help).performClick();
		SettingHelpActivity help = AppDriver.next(setting, SettingHelpActivity.class);
		assertEquals("file:///android_asset/help1/help.html", shadowOf((WebView) help.findViewById(R.id.setting_about_web)).getLastLoadedUrl());

		setting.findViewById(R.id.setting_introduce).performClick();
		SettingIntroduceActivity guide = AppDriver.next(setting, SettingIntroduceActivity.class);
		((ViewPager) guide.findViewById(R.id.whatsnew_viewpager)).setCurrentItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		View start = guide.findViewById(R.id.start_Btn);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void userDetailsComeFromTheServer() throws Exception {
		LoginActivity login = AppDriver.startToLoginAt(server.httpPort());
		User user = new User();
		user.setUser("ann");
		user.setPass("secret1");
		user.setMobile("13800000001");
		user.setEmail("ann@example.com");
		// Registering with a mobile number and email gives the details page server values to show.
		RequestSender.sendRegister(AppDriver.app(), user, AppDriver.request());
		AppDriver.answer();
		AppDriver.typeAndLogin(login, "ann", "secret1");
		SettingActivity setting = AppDriver.tab(AppDriver.next(login, MainTabHostActivity.class), 4);

		setting.findViewById(R.id.setting_usermanage).performClick();
		SetUserManagerActivity details = AppDriver.next(setting, SetUserManagerActivity.class);
		assertEquals("ann", text(details, R.id.username_default));
		// The email arrives from the server after the page opens, so the test waits; the phone is
		// only checked once the email is in.
		AppDriver.await(() -> "ann@example.com".equals(text(details, R.id.useremail_default)));
		assertEquals("13800000001", text(details, R.id.usertel_default));
		details.findViewById(R.id.bound_phone).performClick();
		AppDriver.next(details, SetUserBoundPhone.class);
		details.findViewById(R.id.set_email).performClick();
		AppDriver.next(details, SetUserChangeMail.class);
	}

	@Test
	public void logoutReturnsToAnEmptiedLoginScreen() throws Exception {
		LoginActivity login = AppDriver.startToLoginAt(server.httpPort());
		AppDriver.account("ann", "secret1", HOME);
		AppDriver.typeAndLogin(login, "ann", "secret1");
		logout(login, AppDriver.next(login, MainTabHostActivity.class));
		assertEquals("", text(login, R.id.login_user));
		assertEquals("", text(login, R.id.login_pass));
		assertFalse(((CheckBox) login.findViewById(R.id.login_checked)).isChecked());
		// Logging out stops the socket service as well as clearing the login fields.
		assertTrue(stopped(RemoteSocketService.class));
	}

	@Test
	public void changePasswordSendsTheNewOne() throws Exception {
		AppDriver.loginToMainTabs(server.httpPort(), "ann", "secret1", HOME);
		SetUserChangePwd change = AppDriver.open(SetUserChangePwd.class, new Intent(AppDriver.app(), SetUserChangePwd.class));
		typePasswords(change, "secret1", "secret2", "secret2");
		// The negative button of the success dialog is the one that closes the page.
		AppDriver.dialog(change.getString(R.string.password_has_been_successfully_changed)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(change.isFinishing());

		// A direct login with the new password must succeed on the server.
		assertEquals("ERROR_OK", AppDriver.serverLogin("ann", "secret2").getError());
	}

	@Test
	public void changePasswordChecksItsFields() throws Exception {
		AppDriver.loginToMainTabs(server.httpPort(), "ann", "secret1", HOME);
		SetUserChangePwd change = AppDriver.open(SetUserChangePwd.class, new Intent(AppDriver.app(), SetUserChangePwd.class));
		// The checks run in turn: empty new passwords, then new passwords that differ, then a
		// wrong old password, whose message "wrong password" comes from the server.
		typePasswords(change, "secret1", "", "");
		AppDriver.dialog(change.getString(R.string.please_enter_information));
		typePasswords(change, "secret1", "secret2", "secret3");
		AppDriver.dialog(change.getString(R.string.entered_passwords_differ));
		typePasswords(change, "wrong12", "secret2", "secret2");
		AppDriver.dialog("wrong password");
	}

	/** The package manager reads the downloaded file as this app signed with the same key. */
	static void signedLikeTheApp(String path) {
		AppContext app = AppDriver.app();
		Signature key = new Signature("3082011a3081c4a003020102");
		// The same Signature is put on the installed package and on the archive at the path, so
		// the app sees matching keys when it compares them.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { key };
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { key };
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, archive);
	}

	/** Logs in with the server there, logs out, and logs in again with it gone: offline, on the control tab. */
	private ModuleManagerActivity loginOffline(int port) throws Exception {
		LoginActivity login = AppDriver.startToLoginAt(port);
		// The account must exist on the server for the first, online login.
		AppDriver.account("ann", "secret1", HOME);
		AppDriver.typeAndLogin(login, "ann", "secret1");
		logout(login, AppDriver.next(login, MainTabHostActivity.class));
		// With the server stopped, the second login of the same user can only succeed offline.
		server.stop();
		AppDriver.typeAndLogin(login, "ann", "secret1");
		return ControlJobsTest.controlTab(AppDriver.next(login, MainTabHostActivity.class));
	}

	/**
	 * Logs out from the settings tab. LoginActivity is singleTask: the one under the finished tabs
	 * gets the intent.
	 */
	private static void logout(LoginActivity login, MainTabHostActivity main) {
		SettingActivity setting = AppDriver.tab(main, 4);
		// In the settings tab the right title button logs out; the positive button of its dialog
		// confirms.
		setting.findViewById(R.id.title_child_right).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AtomicReference<Intent> back = new AtomicReference<Intent>();
		// Each poll drains one started activity and keeps only an intent for LoginActivity,
		// skipping any other activity started on the way.
		AppDriver.await(() -> {
			Intent started = shadowOf(setting).getNextStartedActivity();
			if (started != null && started.getComponent().getClassName().equals(LoginActivity.class.getName())) {
				back.set(started);
			}
			return back.get() != null;
		});
		assertTrue(main.isFinishing());
		// The tab host is finished but still alive, so its lifecycle is run to destroy before
		// LoginActivity comes back.
		AppDriver.controller(main).pause().stop().destroy();
		// As a singleTask activity, the existing LoginActivity receives the intent through
		// newIntent, then restarts and resumes.
		AppDriver.controller(login).newIntent(back.get()).restart().resume();
	}

	private static boolean stopped(Class<?> service) {
		// The loop drains the stopped-service queue until it finds the service; entries it reads
		// are consumed, so a second call will not see the same stop.
		for (Intent i; (i = shadowOf(AppDriver.app()).getNextStoppedService()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
				return true;
			}
		}
		return false;
	}

	private static void typePasswords(SetUserChangePwd change, String old, String pass, String again) {
		((EditText) change.findViewById(R.id.change_pwd_oldpwd)).setText(old);
		((EditText) change.findViewById(R.id.change_pwd_newpwd)).setText(pass);
		((EditText) change.findViewById(R.id.change_pwd_newpwd_again)).setText(again);
		// The right title button submits the three fields.
		change.findViewById(R.id.title_child_right).performClick();
	}
}
