package com.galdarix.internet.smartairV1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.LoginReqDataTask;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.Dev4Bind;
import com.galdarix.internet.smartairV1.app.bean.LoginResult;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.bean.User;
import com.galdarix.internet.smartairV1.app.service.LocalSearchSocketService;
import com.galdarix.internet.smartairV1.app.service.RemoteSocketService;
import com.galdarix.internet.smartairV1.app.ui.LoginActivity;
import com.galdarix.internet.smartairV1.app.ui.MainTabHostActivity;
import com.galdarix.internet.smartairV1.app.ui.SplashActivity;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;

/**
 * Drives the app from its start as a person would, for the job tests: SplashActivity, the login
 * screen, its hidden server dialog pointed at the stand-in of stubs/server, and the login itself.
 */
public final class AppDriver {

	private static final List<RemoteSocketService> SERVER_LINKS = new ArrayList<RemoteSocketService>();

	private AppDriver() {
	}

	public static AppContext app() {
		return (AppContext) RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the main looper (and so the app's handlers and AsyncTask results) until the condition holds,
	 * letting 20 ms of Robolectric's clock pass a round, the first before the condition is asked: delayed
	 * posts and drawing frames come (lists are laid out), and what counts SystemClock (CommandTask's 30 s)
	 * ends as it would.
	 */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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

	/**
	 * Back from an activity that finished to the one under it (both opened here), with the lifecycle
	 * moves: the finished one is paused, the one under restarted and resumed, the finished one stopped
	 * and destroyed.
	 */
	public static void back(Activity finished, Activity under) {
		assertTrue(finished.isFinishing());
		controller(finished).pause();
		controller(under).restart().resume();
		controller(finished).stop().destroy();
	}

	/** Hands the result of an activity that finished to the one that started it for a result. */
	public static void deliverResult(Activity finished, Activity caller) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** The intent with which the app started a service of the type (Robolectric runs no service by itself). */
	public static Intent startedService(Class<?> type) {
		for (Intent intent : allStartedServices()) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	/** The intents of all services started so far; read again when the LAN timer's thread starts one meanwhile. */
	public static List<Intent> allStartedServices() {
		while (true) {
			try {
				return shadowOf(app()).getAllStartedServices();
			} catch (ConcurrentModificationException e) {
				Thread.yield();
			}
		}
	}

	/** Runs the server link (RemoteSocketService) the app started. */
	public static ServiceController<RemoteSocketService> serverLink() {
		return keep(Robolectric.buildService(RemoteSocketService.class, startedService(RemoteSocketService.class)).create()
				.startCommand(0, 1));
	}

	/** Keeps a server link that a test runs, for releaseLinks. */
	public static ServiceController<RemoteSocketService> keep(ServiceController<RemoteSocketService> link) {
		SERVER_LINKS.add(link.get());
		return link;
	}

	/**
	 * Releases the server links the test ran and the app's LAN links, before the stand-in stops: a link
	 * that the stand-in closed would else be built again, into the next test's stand-in on the same ports.
	 */
	public static void releaseLinks() {
		for (RemoteSocketService link : SERVER_LINKS) {
			link.release();
		}
		SERVER_LINKS.clear();
		if (app().gloableModuleList != null) {
			for (Module module : app().gloableModuleList) {
				module.release();
			}
		}
	}

	/** Runs the LAN search (LocalSearchSocketService) the app started. */
	public static void lanSearch() {
		Robolectric.buildIntentService(LocalSearchSocketService.class, startedService(LocalSearchSocketService.class))
				.create().handleIntent();
	}

	/** Starts the app as its launcher does (the guide already seen) and waits for the login screen. */
	public static LoginActivity startToLogin() {
		app().getSharedPreferences("config", 0).edit().putBoolean("loginState", false)
				.putInt("last_start_ver_num", 1).commit();
		SplashActivity splash = open(SplashActivity.class, null);
		return next(splash, LoginActivity.class);
	}

	/** Starts the app to the login screen, pointed at the stand-in's HTTP port. */
	public static LoginActivity startToLoginAt(int httpPort) {
		LoginActivity login = startToLogin();
		setServer(login, httpPort);
		return login;
	}

	/** From the app's start to the main tabs: an account on the stand-in with the units bound, typed in and logged in. */
	public static MainTabHostActivity loginToMainTabs(int httpPort, String name, String password, String... macs) throws Exception {
		LoginActivity login = startToLoginAt(httpPort);
		account(name, password, macs);
		typeAndLogin(login, name, password);
		return next(login, MainTabHostActivity.class);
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
		LoginResult login = serverLogin(name, password);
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

	/** A login on the stand-in through the app's own request, without the login screen. */
	public static LoginResult serverLogin(String name, String password) throws Exception {
		User user = new User();
		user.setUser(name);
		user.setPass(password);
		ANSWER.set(null);
		RequestSender.sendLogin(app(), user, 20000, new LoginReqDataTask.LoginRequestInterface() {
			public void onReqSuccess(InputStream is) { ANSWER.set(is); }
			public void onReqError(AppException ex) { throw new AssertionError(ex); }
		});
		return XMLParserUtil.getLoginResult(answer());
	}

	/** The units the stand-in now lists for the user logged in, read through the app's own request. */
	public static List<Module> serverModules() {
		RequestSender.getDeviceList(app(), app().loginInfo.getSession(), "00000006", request());
		try {
			return XMLParserUtil.getModuleInfo(answer(), app());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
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

	/**
	 * Waits for a dialog with the message to show and gives it, the latest such (the module page's
	 * weather pop-up may come up over it).
	 */
	public static AlertDialog dialog(String message) {
		AlertDialog[] found = new AlertDialog[1];
		await(() -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
				if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage()))) {
					found[0] = (AlertDialog) shown.get(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The row of the list whose view of the id shows the text, once the list shows it. */
	public static View row(ListView list, int textId, String text) {
		View[] found = new View[1];
		await(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (text.equals(text(list.getChildAt(i), textId))) {
					found[0] = list.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Every view of the type under root (root included), in drawing order. */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** Lets the requests under way come back, when nothing visible can be awaited. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the button and gives how the app then tried to end the JVM ("exit " and the status): System.exit is refused. */
	public static String clickAndCatchExit(View button) {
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
