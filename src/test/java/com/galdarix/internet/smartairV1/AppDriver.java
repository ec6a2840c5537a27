package com.galdarix.internet.smartairV1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.Dev4Bind;
import com.galdarix.internet.smartairV1.app.bean.LoginResult;
import com.galdarix.internet.smartairV1.app.bean.User;
import com.galdarix.internet.smartairV1.app.ui.LoginActivity;
import com.galdarix.internet.smartairV1.app.ui.MainTabHostActivity;
import com.galdarix.internet.smartairV1.app.ui.SplashActivity;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;

/**
 * Drives the app from its start as a person would, for the job tests: SplashActivity, the login
 * screen, its hidden server dialog pointed at the stand-in of stubs/server, and the login itself.
 */
public final class AppDriver {

	private AppDriver() {
	}

	public static AppContext app() {
		return (AppContext) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper (and so the app's handlers and AsyncTask results) until the condition holds. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The activity that the given one started next, created and shown. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		final AtomicReference<Intent> started = new AtomicReference<Intent>();
		await(() -> {
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null && intent.getComponent().getClassName().equals(expected.getName())) {
				started.set(intent);
			}
			return started.get() != null;
		});
		ActivityController<? extends Activity> previous = CONTROLLERS.get(from);
		if (previous != null) {
			previous.pause();
		}
		T next = open(expected, started.get());
		if (previous != null) {
			previous.stop();
			if (from.isFinishing()) {
				previous.destroy();
			}
		}
		return next;
	}

	private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<Activity, ActivityController<? extends Activity>>();

	/** Creates and shows an activity for the intent, keeping its controller for the moves that follow. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		CONTROLLERS.put(controller.get(), controller);
		return controller.get();
	}

	/** The controller kept for an activity opened here, for the lifecycle moves a test makes. */
	public static ActivityController<? extends Activity> controller(Activity activity) {
		return CONTROLLERS.get(activity);
	}

	/**
	 * Opens the screen of a main tab. Robolectric's TabHost keeps each tab's intent but starts no
	 * activity: the screen opens from that intent with the tab host as its parent, as the real
	 * TabHost opens it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(MainTabHostActivity main, int index) {
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(String.valueOf(index))).getContentAsIntent();
		try {
			ActivityController<T> controller = Robolectric.buildActivity(
					(Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
			shadowOf(controller.get()).setParent(main);
			controller.setup();
			CONTROLLERS.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app as its launcher does (the guide already seen) and waits for the login screen. */
	public static LoginActivity startToLogin() {
		app().getSharedPreferences("config", 0).edit().putBoolean("loginState", false)
				.putInt("last_start_ver_num", 1).commit();
		SplashActivity splash = open(SplashActivity.class, null);
		return next(splash, LoginActivity.class);
	}

	/** Points the app at the stand-in through the login screen's hidden dialog (three quick taps on the logo). */
	public static void setServer(LoginActivity login, int httpPort) {
		View logo = login.findViewById(R.id.login_icon_iv);
		logo.performClick();
		logo.performClick();
		logo.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		((EditText) dialog.findViewById(R.id.editText1)).setText("127.0.0.1");
		((EditText) dialog.findViewById(R.id.editText2)).setText(String.valueOf(httpPort));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the name and password and taps login. */
	public static void typeAndLogin(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.login_user)).setText(name);
		((EditText) login.findViewById(R.id.login_pass)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	/** An account on the stand-in with the given units bound, made through the app's own requests; gives its login. */
	public static LoginResult account(String name, String password, String... macs) throws Exception {
		User user = new User();
		user.setUser(name);
		user.setPass(password);
		RequestSender.sendRegister(app(), user, request());
		assertEquals("ERROR_OK", XMLParserUtil.getRegistResult(answer()).getError());
		RequestSender.sendLogin(app(), user, 20000, new com.galdarix.internet.smartairV1.app.api.LoginReqDataTask.LoginRequestInterface() {
			public void onReqSuccess(InputStream is) { ANSWER.set(is); }
			public void onReqError(AppException ex) { throw new AssertionError(ex); }
		});
		LoginResult login = XMLParserUtil.getLoginResult(answer());
		String session = login.getSession();
		for (String mac : macs) {
			Dev4Bind bind = new Dev4Bind();
			bind.mac = mac;
			bind.name = mac;
			bind.province = "1";
			bind.city = "101";
			RequestSender.sendBoundDevice(app(), session, bind, request());
			assertEquals("ERROR_OK", XMLParserUtil.parseBoundAirInfo(answer()).get(0));
		}
		return login;
	}

	private static final AtomicReference<InputStream> ANSWER = new AtomicReference<InputStream>();

	public static ReqDataTask.RequestInterface request() {
		ANSWER.set(null);
		return new ReqDataTask.RequestInterface() {
			public void onReqSuccess(InputStream is) { ANSWER.set(is); }
			public void onReqError(AppException ex) { throw new AssertionError(ex); }
		};
	}

	/** The answer of the last request() made. */
	public static InputStream answer() {
		await(() -> ANSWER.get() != null);
		InputStream is = ANSWER.get();
		ANSWER.set(null);
		return is;
	}
}
