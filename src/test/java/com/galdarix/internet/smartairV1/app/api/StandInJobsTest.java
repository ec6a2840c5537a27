/*
 * Runs the app's request, parsing and socket code against a StandInServer that is started for each
 * test, with no screens involved. The tests log in and fetch the unit list through RequestSender
 * and XMLParserUtil, then start RemoteSocketService or LocalSearchSocketService so the home module
 * gets a link, and run CommandTask until its callback reports. Other tests put a Module whose
 * exeCommand only counts into the global list; this checks CommandTask's resends, timeout, invalid
 * and cancel outcomes without any real unit answering.
 */
package com.galdarix.internet.smartairV1.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.galdarix.internet.smartairV1.AppDriver;
import com.galdarix.internet.smartairV1.StandInTestBase;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.LoginResult;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.service.LocalSearchSocketService;
import com.galdarix.internet.smartairV1.app.service.RemoteSocketService;
import com.galdarix.internet.smartairV1.app.utils.SNGenerator;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;

/** The app's own request and socket code against the stand-in server and units of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class StandInJobsTest extends StandInTestBase {
	/**
	 * Mac of the home unit bound to the account; the listing test expects the server to give three
	 * devs under it.
	 */
	private static final String HOME = "A0B1C2D30001";
	private AppContext app;

	@Before
	public void pointTheAppAtTheStandIn() {
		app = (AppContext) RuntimeEnvironment.getApplication();
		// JUnit runs a superclass's @Before methods first, so the server from StandInTestBase is
		// already up and httpPort() is this test's port before any request is built.
		SharedPreferencesUtil.getInstance(app).setUrl("http://127.0.0.1:" + server.httpPort());
	}

	@Test
	public void registerLoginBindAndListUnits() throws Exception {
		loginWithBoundHome();
		// The command-server ip from the login answer is the loopback address, which the remote
		// link test then hands to RemoteSocketService.
		assertEquals("127.0.0.1", app.loginInfo.getIp());
		Module home = app.getModuleByMac(HOME);
		assertEquals(3, home.devs.size());
	}

	@Test
	public void commandOverServerLinkGetsItsStatus() throws Exception {
		loginWithBoundHome();
		Intent intent = new Intent(app, RemoteSocketService.class);
		intent.putExtra("com.galdarix.REMOTE_IP", app.loginInfo.getIp());
		AppDriver.keep(Robolectric.buildService(RemoteSocketService.class, intent).create().startCommand(0, 1));
		final Module home = app.getModuleByMac(HOME);
		// The await polls until the home module reports both a remote link and that it can
		// execute; a command sent before then would have no link to go through.
		AppDriver.await(() -> home.isRemote() && home.isExecutable());

		sendAndAwait("20e001:30e002,END", "2");
		assertTrue(home.findDevById("2").isOn);
	}

	@Test
	public void commandOverLanGetsItsStatus() throws Exception {
		loginWithBoundHome();
		// Robolectric's handleIntent calls the service's onHandleIntent directly, not through a
		// worker thread; the await then polls until the home module is marked local and
		// executable.
		Robolectric.buildIntentService(LocalSearchSocketService.class, new Intent()).create().handleIntent();
		final Module home = app.getModuleByMac(HOME);
		AppDriver.await(() -> home.isLocal() && home.isExecutable());

		DevStInfo dev = home.findDevById("1");
		// genCmdString builds this dev's command for the given code and value; sendAndAwait
		// requires ok, and the returned status must then carry temperature 27.
		sendAndAwait(dev.genCmdString("20e002", "27"), "1");
		assertEquals("27", dev.temperature);
	}

	@Test
	public void anUnansweredCommandIsSentAgainAtTenAndTwentySecondsThenTimesOut() throws Exception {
		// The fake unit counts each exeCommand and never replies, so every resend shows as one
		// more count. The first send is awaited in real time. Each idleFor of 10 s on the main
		// looper's clock then fires one resend, giving counts 2 and 3, and 11 s more brings the
		// total to 31 s. That ends the command in TIMEOUT with no fourth send. The 200 ms sleeps
		// give the sending side time to act after the looper fires.
		AtomicInteger sent = unitThatNeverAnswers();
		List<String> outcomes = execute(app);
		AppDriver.await(() -> sent.get() == 1);
		Thread.sleep(200);
		for (int expected = 2; expected <= 3; expected++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			Thread.sleep(200);
			assertEquals(expected, sent.get());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		AppDriver.await(() -> !outcomes.isEmpty());
		assertEquals(Arrays.asList("TIMEOUT"), outcomes);
		assertEquals(3, sent.get());
	}

	@Test
	public void aCommandReportsOneOutcome() throws Exception {
		// no module to send through
		List<String> outcomes = execute(app);
		// With no module in the list the task reports OTHER, and exactly once, since the expected
		// list holds one entry.
		AppDriver.await(() -> !outcomes.isEmpty());
		assertEquals(Arrays.asList("OTHER"), outcomes);

		// the unit answers "invalid"
		unitThatNeverAnswers();
		// This time the counting module takes the send; the result broadcast with pt_sn -1000 ends
		// it as INVALID. The idle afterwards runs anything still queued, and the outcome list must
		// still hold that single entry.
		List<String> invalid = execute(app);
		Thread.sleep(200);
		invalidResult();
		AppDriver.await(() -> !invalid.isEmpty());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("INVALID"), invalid);

		// the user cancels the waiting dialog, then an "invalid" comes
		List<String> cancelled = execute(Robolectric.buildActivity(Activity.class).setup().get());
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		invalidResult();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("CANCEL"), cancelled);
	}

	@Test
	public void groupsWithoutTheServerKeepTheirIdsAndNewOnesGetOne() throws Exception {
		// An ADD with an empty class id gets a new id of the form SC plus digits; a second ADD
		// naming that id for unit 3 returns the same id, not a fresh one.
		String made = RequestSender.setSubdevClass(true, "S1", HOME, "ADD", "", "Living", "1,2").classid;
		assertTrue(made, made.matches("SC\\d+"));
		assertEquals(made, RequestSender.setSubdevClass(true, "S1", HOME, "ADD", made, "", "3").classid);
	}

	private AtomicInteger unitThatNeverAnswers() {
		final AtomicInteger sent = new AtomicInteger();
		// Only counts calls, so no command reaches a unit and no status ever comes back; it is
		// also set as the current module through curOpMdMac.
		Module unit = new Module() {
			@Override
			public synchronized void exeCommand(String cmd, int sn, String dev_sn) {
				sent.incrementAndGet();
			}
		};
		unit.mac = HOME;
		app.gloableModuleList.add(unit);
		app.curOpMdMac = HOME;
		return sent;
	}

	private List<String> execute(android.content.Context context) {
		final List<String> outcomes = new ArrayList<String>();
		// The fifth argument is true for any context other than the application, which is how the
		// cancel case gets its dialog. Outcomes are kept by ErrorCode name, so a test can check
		// there was exactly one.
		new CommandTask(context, "20e001:30e002,END", SNGenerator.sn(), "1", context != app, new CommandTask.CommandExeCallback() {
			public void onExeSuccess() { outcomes.add("ok"); }
			public void onExeError(ErrorCode code) { outcomes.add(code.name()); }
		}).execute();
		return outcomes;
	}

	private void invalidResult() {
		Intent result = new Intent("com.galdarix.internet.smartairV1.action.PROTOCAL_CMD_EXE_RESULT");
		// A result broadcast carrying only pt_sn -1000; the tests expect it to end a pending
		// command as INVALID.
		LocalBroadcastManager.getInstance(app).sendBroadcast(result.putExtra("pt_sn", -1000));
	}

	private void loginWithBoundHome() throws Exception {
		// AppDriver.account gives the login answer for tom with HOME bound. The device list is
		// then fetched and parsed the same way the app does it, and installed as the global list
		// so getModuleByMac finds the home module.
		LoginResult result = AppDriver.account("tom", "secret1", HOME);
		app.loginInfo = result;
		RequestSender.getDeviceList(app, result.getSession(), "00000006", AppDriver.request());
		app.setGloableList(XMLParserUtil.getModuleInfo(AppDriver.answer(), app));
		app.curOpMdMac = HOME;
	}

	private void sendAndAwait(String cmd, String subIds) {
		// The sub ids go both into curOpDevId and into the task. Any ErrorCode name other than ok
		// shows up in the assertion failure, so a failed send says why.
		app.curOpDevId = subIds;
		final AtomicReference<String> outcome = new AtomicReference<String>();
		new CommandTask(app, cmd, SNGenerator.sn(), subIds, false, new CommandTask.CommandExeCallback() {
			public void onExeSuccess() { outcome.set("ok"); }
			public void onExeError(ErrorCode code) { outcome.set(code.name()); }
		}).execute();
		AppDriver.await(() -> outcome.get() != null);
		assertEquals("ok", outcome.get());
	}
}
