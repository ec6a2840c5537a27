package com.galdarix.internet.smartairV1.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.AppDriver;
import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.StandInTestBase;
import com.galdarix.internet.smartairV1.app.adapter.ModuleAdapter;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.Dev4Bind;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.dao.HaierProvider;
import com.galdarix.internet.smartairV1.app.widget.AirControlPage;
import com.galdarix.internet.smartairV1.app.widget.AirControlPageGroup;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

/** Issue 6, jobs 5 to 7: alarms and online marks, voice control, weather and the unit's city. */
@RunWith(RobolectricTestRunner.class)
public class AlarmVoiceWeatherJobsTest extends StandInTestBase {
	private static final String HOME = "A0B1C2D30001";
	private static final String OFFICE = "A0B1C2D30002";

	/** Job 5 over the server link: the unit's page shows the fault dialog, the count and the mask; a clear removes them. */
	@Test
	public void alarmOverServerLinkShowsWarnDialogAndMarksUntilCleared() throws Exception {
		ModuleManagerActivity modules = loginToModules(HOME);
		serverLink();
		AirControlFragment fragment = openUnit(modules, "1");
		Button warnNum = (Button) fragment.getView().findViewById(R.id.air_warn_num);
		AirControlPageGroup pages = (AirControlPageGroup) fragment.getView().findViewById(R.id.air_control_page_group);

		server.alarm(HOME, "1", "01");
		AppDriver.await(() -> shadowOf(modules).peekNextStartedActivity() != null);
		AirWarnDialog warn = AppDriver.open(AirWarnDialog.class, shadowOf(modules).getNextStartedActivity());
		assertEquals(modules.getString(R.string.string_prompt_title_air_fault),
				((TextView) warn.findViewById(R.id.content_title)).getText().toString());
		assertEquals(modules.getString(R.string.string_prompt_air_fault),
				((TextView) warn.findViewById(R.id.content)).getText().toString());
		warn.findViewById(R.id.button).performClick();
		assertTrue(warn.isFinishing());
		assertEquals(View.VISIBLE, warnNum.getVisibility());
		assertEquals("1", warnNum.getText().toString());
		assertTrue(pages.isGloableShown());

		server.clearAlarm(HOME, "1");
		AppDriver.await(() -> warnNum.getVisibility() == View.INVISIBLE);
		assertFalse(pages.isGloableShown());
	}

	/** An alarm of another module's unit of the same sub-device id opens no dialog on the page. */
	@Test
	public void alarmOfAnotherModulesUnitLeavesThePage() throws Exception {
		ModuleManagerActivity modules = loginToModules(HOME, OFFICE);
		serverLink();
		AirControlFragment fragment = openUnit(modules, "1");
		Button warnNum = (Button) fragment.getView().findViewById(R.id.air_warn_num);

		server.alarm(OFFICE, "1", "01");
		server.alarm(HOME, "1", "01"); // comes after: its dialog shows that the first was handled
		AppDriver.await(() -> shadowOf(modules).peekNextStartedActivity() != null);
		assertEquals(AirWarnDialog.class.getName(), shadowOf(modules).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(modules).getNextStartedActivity());
		assertEquals("1", warnNum.getText().toString());
	}

	/** An alarm of a unit bound from another phone since the login leaves the server link listening. */
	@Test
	public void alarmOfAUnitBoundElsewhereLeavesTheServerLinkListening() throws Exception {
		loginToModules(HOME);
		serverLink();
		Dev4Bind bind = new Dev4Bind();
		bind.mac = OFFICE;
		bind.name = OFFICE;
		bind.province = "1";
		bind.city = "101";
		RequestSender.sendBoundDevice(AppDriver.app(), AppDriver.serverLogin("ann", "secret1").getSession(), bind, AppDriver.request());
		AppDriver.answer();

		server.alarm(OFFICE, "1", "01");
		server.alarm(HOME, "1", "01");
		AppDriver.await(() -> alarmStored(HOME));
	}

	/** Job 5 over the LAN link: the unit's card in the module's list carries the alarm mark until cleared. */
	@Test
	public void alarmOverLanMarksTheUnitInTheListUntilCleared() throws Exception {
		ModuleManagerActivity modules = loginToModules(HOME);
		serverLink();
		lanLink();
		AdapterView<?> units = openModule(modules);
		AppDriver.await(() -> !AppDriver.app().getModuleByMac(HOME).findDevById("2").isOffline());

		server.alarm(HOME, "2", "03");
		AppDriver.await(() -> card(units, "2").findViewById(R.id.iv_warn).getVisibility() == View.VISIBLE);
		server.clearAlarm(HOME, "2");
		AppDriver.await(() -> card(units, "2").findViewById(R.id.iv_warn).getVisibility() == View.GONE);
	}

	/** An alarm code with no text of its own leaves the LAN link listening: the next code is still stored. */
	@Test
	public void alarmCodeWithoutTextOverLanStillStoresTheNext() throws Exception {
		loginToModules(HOME);
		lanLink();
		AtomicInteger tick = new AtomicInteger();
		AppDriver.await(() -> {
			if (tick.getAndIncrement() % 10 == 0) {
				server.alarm(HOME, "2", "99", "03");
			}
			return alarmStored(HOME);
		});
	}

	/** Job 5: the server's offline and online messages mark the unit's page. */
	@Test
	public void offlineAndOnlineMessagesMarkTheUnitsPage() throws Exception {
		ModuleManagerActivity modules = loginToModules(HOME);
		serverLink();
		AirControlPage page = page(openUnit(modules, "1"), "1");
		View offline = page.findViewById(R.id.iv_offline);
		AppDriver.await(() -> offline.getVisibility() == View.GONE);

		server.setOnline(HOME, false);
		AppDriver.await(() -> offline.getVisibility() == View.VISIBLE);
		server.setOnline(HOME, true);
		AppDriver.await(() -> offline.getVisibility() == View.GONE);
	}

	/** The message names its unit: another unit going offline leaves the page's unit online. */
	@Test
	public void offlineMessageOfAnotherUnitLeavesThePageOnline() throws Exception {
		ModuleManagerActivity modules = loginToModules(HOME, OFFICE);
		serverLink();
		AirControlPage page = page(openUnit(modules, "1"), "1");
		View offline = page.findViewById(R.id.iv_offline);
		AppDriver.await(() -> offline.getVisibility() == View.GONE);

		server.setOnline(OFFICE, false);
		AppDriver.await(() -> !AppDriver.app().getModuleByMac(OFFICE).isOnline());
		assertTrue(AppDriver.app().getModuleByMac(HOME).isOnline());
		assertEquals(View.GONE, offline.getVisibility());
	}

	/** Job 5 away from the unit's page: the module's tile follows the offline and online messages. */
	@Test
	public void offlineAndOnlineMessagesMarkTheModuleTile() throws Exception {
		ModuleManagerActivity modules = loginToModules(HOME);
		serverLink();
		AdapterView<?> grid = (AdapterView<?>) modules.findViewById(R.id.gridview);
		ModuleAdapter tiles = (ModuleAdapter) grid.getAdapter();
		AppDriver.await(() -> tiles.getModuleStatus(0));

		server.setOnline(HOME, false);
		AppDriver.await(() -> !tiles.getModuleStatus(0));
		assertEquals(R.drawable.icon_wifi_unconn,
				shadowOf(grid.getChildAt(0).findViewById(R.id.iv_wifi).getBackground()).getCreatedFromResId());
		server.setOnline(HOME, true);
		AppDriver.await(() -> tiles.getModuleStatus(0));
	}

	/** Job 6: in a CN locale the typed phrase drives the unit, and the answer follows its status. */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void voicePhraseBecomesTheCommandAndTheAnswerFollowsTheStatus() throws Exception {
		ModuleManagerActivity modules = loginToModules(HOME);
		serverLink();
		AirControlPage page = page(openUnit(modules, "1"), "1");
		View voice = page.findViewById(R.id.id_voice);
		AppDriver.await(() -> voice.getVisibility() == View.VISIBLE);
		assertEquals(modules.getString(R.string.voice_welcom), say(page, null));

		assertEquals(modules.getString(R.string.res_set_open_succes), say(page, "开机"));
		assertTrue(AppDriver.app().getModuleByMac(HOME).findDevById("1").isOn);
		assertEquals(modules.getString(R.string.res_set_temp_succes), say(page, "28度"));
		assertEquals("室内温度28度", say(page, "空调状态").split(",")[0]);
		assertEquals(modules.getString(R.string.res_invalid_command), say(page, "打开电视"));
	}

	/** Job 6: what the recogniser heard before it failed is not put before the next phrase. */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aFailedRecognitionLeavesNothingForTheNextPhrase() throws Exception {
		ModuleManagerActivity modules = loginToModules(HOME);
		serverLink();
		AirControlFragment fragment = openUnit(modules, "1");
		AirControlPage page = page(fragment, "1");
		AirControlPageGroup pages = (AirControlPageGroup) fragment.getView().findViewById(R.id.air_control_page_group);
		View voice = page.findViewById(R.id.id_voice);
		AppDriver.await(() -> voice.getVisibility() == View.VISIBLE);
		say(page, null);

		// the recogniser hands on part of a phrase, then gives up
		voice.performClick();
		pages.onResults(new ArrayList<RecognizerResult>(Arrays.asList(new RecognizerResult("关机"))), false);
		ShadowDialog.getLatestDialog().dismiss();
		pages.onEnd(new SpeechError(SpeechError.ERROR_NO_INPUT, "no match"));
		AppDriver.await(() -> voice.isClickable());

		assertEquals(modules.getString(R.string.res_set_open_succes), say(page, "开机"));
		assertTrue(AppDriver.app().getModuleByMac(HOME).findDevById("1").isOn);
	}

	/** Job 7: the module page pops up the weather of the first unit's city, which closes by itself. */
	@Test
	public void modulePageShowsTheWeatherOfTheFirstUnitsCity() throws Exception {
		loginToModules(HOME);
		String reminder = AppDriver.app().getString(R.string.kindly_reminder);
		AppDriver.await(() -> reminder.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog weather = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(weather).getMessage().toString().startsWith("101" + AppDriver.app().getString(R.string.weather)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(weather.isShowing());
	}

	/** Job 7: from the cloud-mode reminder on the unit's page, a city picked is the unit's city on the server. */
	@Test
	public void cloudReminderChangesTheUnitsCity() throws Exception {
		ModuleManagerActivity modules = loginToModules(HOME);
		serverLink();
		AirControlPage page = page(openUnit(modules, "1"), "1");
		page.findViewById(R.id.id_cur_mode).performClick();
		page.findViewById(R.id.id_mode_cloud).performClick();
		AppDriver.await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.startsWith(modules.getString(R.string.current)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent pick = shadowOf(modules).getNextStartedActivityForResult().intent;
		SelectCityActivity cities = AppDriver.open(SelectCityActivity.class, pick);
		AdapterView<?> list = (AdapterView<?>) cities.findViewById(R.id.select_city_lv);
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0);
		assertTrue(cities.isFinishing());
		AppDriver.deliverResult(cities, modules);

		String city = String.valueOf(AppDriver.app().city.cityId);
		AppDriver.await(() -> city.equals(AppDriver.app().getModuleByMac(HOME).city));
		assertEquals(city, AppDriver.serverModules().get(0).city);
	}

	/** From the app's start to the control tab's module page, logged in with the units bound. */
	private ModuleManagerActivity loginToModules(String... macs) throws Exception {
		return AppDriver.tab(AppDriver.loginToMainTabs(server.httpPort(), "ann", "secret1", macs), 0);
	}

	/** Runs the server link the app started (RemoteSocketService) until the home unit is on it. */
	private void serverLink() {
		AppDriver.serverLink();
		Module home = AppDriver.app().getModuleByMac(HOME);
		AppDriver.await(() -> home.isRemote() && home.isCanOper());
	}

	/** Runs the LAN search the app started (LocalSearchSocketService) until the home unit's own link is up. */
	private void lanLink() {
		AppDriver.lanSearch();
		Module home = AppDriver.app().getModuleByMac(HOME);
		AppDriver.await(() -> home.isLocal() && home.isCanOper());
	}

	/** Whether an alarm of the unit is stored among the messages. */
	private static boolean alarmStored(String mac) {
		Cursor c = AppDriver.app().getContentResolver().query(HaierProvider.Message.CONTENT_URI, null, "MESSAGETYPE=1 AND MAC=?", new String[] { mac }, null);
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	/** Taps the home module once its tile shows it connected; gives the list of its groups and units. */
	private AdapterView<?> openModule(ModuleManagerActivity modules) {
		AdapterView<?> grid = (AdapterView<?>) modules.findViewById(R.id.gridview);
		AppDriver.await(() -> ((ModuleAdapter) grid.getAdapter()).getModuleStatus(0));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AppDriver.await(() -> modules.getSupportFragmentManager().findFragmentByTag("groupdev") != null
				&& modules.getSupportFragmentManager().findFragmentByTag("groupdev").isResumed());
		return (AdapterView<?>) modules.getSupportFragmentManager().findFragmentByTag("groupdev").getView()
				.findViewById(R.id.gridview);
	}

	/** The unit's card in the list. */
	private static View card(AdapterView<?> units, String subId) {
		for (int i = 0; i < units.getCount(); i++) {
			Object item = units.getItemAtPosition(i);
			if (item instanceof DevStInfo && subId.equals(((DevStInfo) item).subId)) {
				return units.getChildAt(i - units.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no card for " + subId);
	}

	/** Opens the home module, taps the unit and gives its control page. */
	private AirControlFragment openUnit(ModuleManagerActivity modules, String subId) {
		AdapterView<?> units = openModule(modules);
		View card = card(units, subId);
		units.performItemClick(card, units.getPositionForView(card), 0);
		AppDriver.await(() -> modules.getSupportFragmentManager().findFragmentByTag("aircontrol") != null
				&& modules.getSupportFragmentManager().findFragmentByTag("aircontrol").isResumed());
		return (AirControlFragment) modules.getSupportFragmentManager().findFragmentByTag("aircontrol");
	}

	/** The control page of the unit among the pages the fragment shows. */
	private static AirControlPage page(AirControlFragment fragment, String subId) {
		for (AirControlPage p : AppDriver.views(fragment.getView(), AirControlPage.class)) {
			if (subId.equals(p.getPageBean().subDevId)) {
				return p;
			}
		}
		throw new AssertionError("no page for " + subId);
	}

	/**
	 * Taps the voice button, types the phrase into the recogniser (none: the first tap, which
	 * only greets) and gives the answer the page shows while it is spoken.
	 */
	private static String say(AirControlPage page, String phrase) {
		View voice = page.findViewById(R.id.id_voice);
		TextView answer = (TextView) page.findViewById(R.id.tv_voice_welcom);
		voice.performClick();
		if (phrase != null) {
			Dialog recognizer = ShadowDialog.getLatestDialog();
			AppDriver.views(recognizer.getWindow().getDecorView(), EditText.class).get(0).setText(phrase);
			AppDriver.views(recognizer.getWindow().getDecorView(), Button.class).get(1).performClick();
		}
		AppDriver.await(() -> answer.isShown());
		String text = answer.getText().toString();
		AppDriver.await(() -> !answer.isShown() && voice.isClickable());
		return text;
	}
}
