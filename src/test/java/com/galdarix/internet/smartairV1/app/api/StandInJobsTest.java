package com.galdarix.internet.smartairV1.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.Looper;

import com.galdarix.internet.smartairV1.AppTestBase;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.bean.Dev4Bind;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.LoginResult;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.bean.User;
import com.galdarix.internet.smartairV1.app.service.LocalSearchSocketService;
import com.galdarix.internet.smartairV1.app.service.RemoteSocketService;
import com.galdarix.internet.smartairV1.app.utils.SNGenerator;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;

import standin.StandInServer;

/** The app's own request and socket code against the stand-in server and units of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class StandInJobsTest extends AppTestBase {
	private static final String HOME = "A0B1C2D30001";
	private StandInServer server;
	private AppContext app;

	@Before
	public void startStandIn() throws Exception {
		server = StandInServer.start(0);
		app = (AppContext) RuntimeEnvironment.getApplication();
		SharedPreferencesUtil.getInstance(app).setUrl("http://127.0.0.1:" + server.httpPort());
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	@Test
	public void registerLoginBindAndListUnits() throws Exception {
		loginWithBoundHome();
		assertEquals("127.0.0.1", app.loginInfo.getIp());
		Module home = app.getModuleByMac(HOME);
		assertEquals(3, home.devs.size());
	}

	@Test
	public void commandOverServerLinkGetsItsStatus() throws Exception {
		loginWithBoundHome();
		Intent intent = new Intent(app, RemoteSocketService.class);
		intent.putExtra("com.galdarix.REMOTE_IP", app.loginInfo.getIp());
		Robolectric.buildService(RemoteSocketService.class, intent).create().startCommand(0, 1);
		final Module home = app.getModuleByMac(HOME);
		await(() -> home.isRemote() && home.isExecutable());

		sendAndAwait("20e001:30e002,END", "2");
		assertTrue(home.findDevById("2").isOn);
	}

	@Test
	public void commandOverLanGetsItsStatus() throws Exception {
		loginWithBoundHome();
		Robolectric.buildIntentService(LocalSearchSocketService.class, new Intent()).create().handleIntent();
		final Module home = app.getModuleByMac(HOME);
		await(() -> home.isLocal() && home.isExecutable());

		DevStInfo dev = home.findDevById("1");
		sendAndAwait(dev.genCmdString("20e002", "27"), "1");
		assertEquals("27", dev.temperature);
	}

	private void loginWithBoundHome() throws Exception {
		User user = new User();
		user.setUser("tom");
		user.setPass("secret1");
		RequestSender.sendRegister(app, user, request());
		assertEquals("ERROR_OK", XMLParserUtil.getRegistResult(answer()).getError());

		final AtomicReference<InputStream> login = new AtomicReference<InputStream>();
		RequestSender.sendLogin(app, user, 20000, new LoginReqDataTask.LoginRequestInterface() {
			public void onReqSuccess(InputStream is) { login.set(is); }
			public void onReqError(AppException ex) { throw new AssertionError(ex); }
		});
		await(() -> login.get() != null);
		LoginResult result = XMLParserUtil.getLoginResult(login.get());
		app.loginInfo = result;
		app.user = user;

		Dev4Bind bind = new Dev4Bind();
		bind.mac = HOME;
		bind.name = "Home";
		bind.province = "1";
		bind.city = "101";
		RequestSender.sendBoundDevice(app, result.getSession(), bind, request());
		assertEquals("ERROR_OK", XMLParserUtil.parseBoundAirInfo(answer()).get(0));

		RequestSender.getDeviceList(app, result.getSession(), "00000006", request());
		ArrayList<Module> modules = XMLParserUtil.getModuleInfo(answer(), app);
		app.setGloableList(modules);
		app.curOpMdMac = HOME;
	}

	private void sendAndAwait(String cmd, String subIds) {
		app.curOpDevId = subIds;
		final AtomicReference<String> outcome = new AtomicReference<String>();
		new CommandTask(app, cmd, SNGenerator.sn(), subIds, false, new CommandTask.CommandExeCallback() {
			public void onExeSuccess() { outcome.set("ok"); }
			public void onExeError(ErrorCode code) { outcome.set(code.name()); }
		}).execute();
		await(() -> outcome.get() != null);
		assertEquals("ok", outcome.get());
	}

	private final AtomicReference<InputStream> answer = new AtomicReference<InputStream>();

	private ReqDataTask.RequestInterface request() {
		answer.set(null);
		return new ReqDataTask.RequestInterface() {
			public void onReqSuccess(InputStream is) { answer.set(is); }
			public void onReqError(AppException ex) { throw new AssertionError(ex); }
		};
	}

	private InputStream answer() {
		await(() -> answer.get() != null);
		return answer.get();
	}

	static void await(BooleanSupplier condition) {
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
}
