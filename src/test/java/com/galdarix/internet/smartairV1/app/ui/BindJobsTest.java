/*
 * Drives the app's WiFi binding of a new unit and its city screens end to end, by tapping through
 * real activities while the test plays the phone's WiFi, location and network. The login points
 * the app at the Net proxy rather than straight at the server, so each test can cut chosen request
 * paths or answer every request with a sign-in page. WiFi joins happen only when a step calls join
 * or answerConnect, so a test controls when the app sees the phone back on a network. Results are
 * checked on the screens and in serverUnits, which reads the server's list for the logged-in user.
 */
package com.galdarix.internet.smartairV1.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.AppDriver;
import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.StandInTestBase;
import com.galdarix.internet.smartairV1.app.Constants;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.sun.net.httpserver.HttpServer;

/**
 * Binding a new unit over WiFi and the units' cities. The test plays the phone's surroundings: its
 * WiFi (the home network, the new unit's access point) through Robolectric's shadows and the
 * broadcasts a real switch sends, its place (Qingdao), and its way to the server (the Net below).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BindJobsTest.CityGeocoder.class)
public class BindJobsTest extends StandInTestBase {
	/**
	 * SSID of a new unit's access point as the app names it by default; putting it in the scan
	 * results is what puts the new unit in range.
	 */
	private static final String MODULE_AP = Constants.AIR_DEFAULT_NAME;
	private static final String HOME = "A0B1C2D30001";
	private static final String NEW_UNIT = "A0B1C2D30003";
	/**
	 * Created before each test and stopped after it; every login goes to its port, so a test can
	 * drop or hijack the app's requests.
	 */
	private Net net;
	/**
	 * Network id WifiManager gave the home network in loginAtHome; asserts compare the network the
	 * app re-enables last against it to see the phone sent home.
	 */
	private int homeId;

	/**
	 * App logs go to standard output, and a fresh Net forwards to the server's HTTP port for this
	 * test.
	 */
	@Before
	public void startNet() throws Exception {
		ShadowLog.stream = System.out;
		net = new Net(server.httpPort());
	}

	@After
	public void stopNet() {
		// A zero delay closes the proxy at once, without waiting for exchanges still open.
		net.http.stop(0);
	}

	// job 1

	@Test
	public void addTileFindsTheCityListsTheUnitsNetworksSearchesAgainAndBackRestoresTheWifi() throws Exception {
		// With the unit in range, the city id is found from the place CityGeocoder gives (502),
		// and the new unit's mac is read from the unit's own network list.
		NetWorkSelectActivity select = openAddTile(controlTab(loginAtHome(true)));
		ListView list = networkList(select);
		assertEquals(502, (int) AppDriver.app().city.cityId);
		assertEquals(NEW_UNIT, AppDriver.app().dev4BindInfo.mac);
		assertEquals(Arrays.asList("HomeWiFi", "Office-2G", "Neighbour"), rows(list, R.id.wifi_name));

		// Keeping the shown adapter lets the wait below tell that the title's right button
		// installed a new one; it again holds the three networks listed above.
		Object shown = list.getAdapter();
		select.findViewById(R.id.title_child_right).performClick();
		AppDriver.await(() -> list.getAdapter() != shown);
		assertEquals(3, list.getAdapter().getCount());

		// Back alone does not leave: the screen stays until the warning is confirmed, and
		// confirming must re-enable the home network before finishing.
		pressBack(select);
		assertFalse(select.isFinishing());
		answer(R.string.warn_leave_bound_process, DialogInterface.BUTTON_POSITIVE);
		assertEquals(homeId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
		assertTrue(select.isFinishing());
	}

	@Test
	public void unitOutOfRangeTimesOutAfterAMinuteAndConfirmSearchesAgain() throws Exception {
		NetWorkSelectActivity select = openAddTile(controlTab(loginAtHome(false)));
		AppDriver.await(() -> AppDriver.app().city.cityId != null);
		// The search times out at 60 seconds: at 59 only the home network is configured, one more
		// second brings the timeout dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(1, wifi().getConfiguredNetworks().size()); // the home network alone
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The access point appears before the dialog is confirmed, so the search that confirm
		// starts finds the unit and lists its three networks.
		shadowOf(wifi()).setScanResults(Arrays.asList(scan("HomeWiFi"), scan(MODULE_AP)));
		answer(R.string.prompt_msg_connect_haier_uac_time_out, DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, networkList(select).getAdapter().getCount());
	}

	@Test
	public void searchTimesOutOnAScreenStoppedAndShownAgain() throws Exception {
		NetWorkSelectActivity select = openAddTile(controlTab(loginAtHome(false)));
		AppDriver.await(() -> AppDriver.app().city.cityId != null);
		// The timeout dialog must still come after the screen is hidden and shown again before the
		// minute has passed.
		AppDriver.controller(select).pause().stop().restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		dialog(R.string.prompt_msg_connect_haier_uac_time_out);
	}

	@Test
	public void leavingWhileTheSearchTurnsTheWifiOnLeavesThePhoneOffTheUnit() throws Exception {
		MainTabHostActivity main = loginAtHome(true);
		// WiFi is off before the add tile; the wait below shows the app turns it on, and leaving
		// then must not end with the unit's network added, even 15 seconds after the screen is
		// destroyed.
		wifi().setWifiEnabled(false);
		NetWorkSelectActivity select = openAddTile(controlTab(main));
		AppDriver.await(() -> wifi().isWifiEnabled());
		pressBack(select);
		answer(R.string.warn_leave_bound_process, DialogInterface.BUTTON_POSITIVE);
		AppDriver.controller(select).pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(1, wifi().getConfiguredNetworks().size()); // the home network alone
	}

	// job 2

	@Test
	public void pickANetworkNameTheUnitAndItsCityAndItIsBoundAndShownOnTheControlTab() throws Exception {
		Activity control = controlTab(loginAtHome(true));
		NetWorkSelectActivity select = openAddTile(control);
		BoundAirActivity bound = pickNetwork(select, "HomeWiFi", "homepass");
		// The city shown first is the one CityGeocoder reports for the phone's place.
		assertEquals("青岛", ((TextView) bound.findViewById(R.id.bound_cityaddress)).getText().toString());

		EditText name = (EditText) bound.findViewById(R.id.bound_air_name);
		bound.findViewById(R.id.title_child_right).performClick();
		// An empty name and one containing "<" or ">" each bring their warning; the negative
		// button closes it and leaves the screen open.
		answer(R.string.warn_air_name_empty, DialogInterface.BUTTON_NEGATIVE);
		type(name, "<b>");
		bound.findViewById(R.id.title_child_right).performClick();
		answer(R.string.warn_air_name_contains_Illegal_character, DialogInterface.BUTTON_NEGATIVE);
		name.setText("");
		// Typed key by key, "Bedroom 123" stops at "Bedroom 12", ten characters, so the field
		// takes no more than ten.
		type(name, "Bedroom 123");
		assertEquals("Bedroom 12", name.getText().toString());

		bound.findViewById(R.id.bound_airbound_selectcity).performClick();
		pickCity(bound, "广东省", "深圳");
		assertEquals("深圳", ((TextView) bound.findViewById(R.id.bound_cityaddress)).getText().toString());

		bound.findViewById(R.id.title_child_right).performClick();
		backHome();
		AppDriver.await(bound::isFinishing);
		assertTrue(select.isFinishing());
		// The server lists the unit with the picked name and the city id of the picked city (602),
		// not the one found at first.
		assertTrue(serverUnits().contains(NEW_UNIT + ":Bedroom 12:602"));
		// The control tab is handed the select screen's result by hand; its grid then shows three
		// tiles where there were two.
		shadowOf(control).receiveResult(select.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals(3, ((GridView) control.findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void passwordScreenLeftByItsBackButtonNoLongerWaitsForTheFinish() {
		// Opened straight with just a network name; once closed by its back button and destroyed,
		// the finish broadcast reaches no receiver, which LocalBroadcastManager reports by
		// returning false.
		SetPass4AirActivity pass = AppDriver.open(SetPass4AirActivity.class, new Intent().putExtra("wifiName", "HomeWiFi"));
		pass.findViewById(R.id.title_child_left).performClick();
		AppDriver.controller(pass).pause().stop().destroy();
		assertFalse(LocalBroadcastManager.getInstance(AppDriver.app())
				.sendBroadcast(new Intent(Constants.BROADCAST_ACTION_ACTIVITY_FINISH)));
	}

	@Test
	public void phoneNotBackOnlineTimesOutAndRetryFinishesTheBinding() throws Exception {
		// The app re-enables the home network, but no join follows, so after 60 seconds the
		// connect timeout dialog shows; confirming it and then joining lets the binding finish
		// with the city found (502).
		BoundAirActivity bound = bindHall(loginAtHome(true));
		AppDriver.await(() -> shadowOf(wifi()).getLastEnabledNetwork().first == homeId);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(AppDriver.app().getString(R.string.prompt_connect_time_out),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(R.string.prompt_message_connect_internet_normal, DialogInterface.BUTTON_POSITIVE);
		backHome();
		AppDriver.await(bound::isFinishing);
		assertTrue(serverUnits().contains(NEW_UNIT + ":Hall:502"));
	}

	@Test
	public void phoneNotBackOnlineTimesOutAfterACityWasPicked() throws Exception {
		// As above, with a city picked and the screen restarted and resumed as after the picker;
		// the timeout dialog must still come.
		BoundAirActivity bound = pickNetwork(openAddTile(controlTab(loginAtHome(true))), "HomeWiFi", "homepass");
		bound.findViewById(R.id.bound_airbound_selectcity).performClick();
		pickCity(bound, "广东省", "深圳");
		AppDriver.controller(bound).restart().resume();
		type((EditText) bound.findViewById(R.id.bound_air_name), "Hall");
		bound.findViewById(R.id.title_child_right).performClick();
		AppDriver.await(() -> shadowOf(wifi()).getLastEnabledNetwork().first == homeId);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		dialog(R.string.prompt_message_connect_internet_normal);
	}

	@Test
	public void uploadAndListFailuresOfferRetry() throws Exception {
		BoundAirActivity bound = bindHall(loginAtHome(true));
		// "/" is part of every path, so every request is dropped and the upload fails.
		net.down = "/";
		backHome();
		AlertDialog uploadFailed = dialog(R.string.warn_upload_msg_fail);
		// Now only the unit list request is dropped: the retried upload gets through and the list
		// fails; clearing it lets the second retry finish.
		net.down = "device/get_info";
		tap(uploadFailed, DialogInterface.BUTTON_POSITIVE);
		AlertDialog listFailed = dialog(R.string.warn_get_dev_list_msg_fail);
		net.down = null;
		tap(listFailed, DialogInterface.BUTTON_POSITIVE);
		AppDriver.await(bound::isFinishing);
		assertTrue(serverUnits().contains(NEW_UNIT + ":Hall:502"));
	}

	// job 3

	@Test
	public void bindingMadeOfflineIsUploadedAtTheNextOnlineLogin() throws Exception {
		// loginOffline left every request dropped; clearing that before the phone is back home
		// lets the app log in online, and a second later upload the binding made offline.
		BoundAirActivity bound = bindHall(loginOffline());
		net.down = null;
		backHome();
		AppDriver.await(() -> AppDriver.app().isNetLogin);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppDriver.await(bound::isFinishing);
		assertTrue(serverUnits().contains(NEW_UNIT + ":Hall:502"));
	}

	@Test
	public void signInPageAnsweringForTheServerShowsUploadFailed() throws Exception {
		BoundAirActivity bound = bindHall(loginOffline());
		net.down = null;
		// Every request is answered 200 with an HTML page instead of the server's reply; the app
		// must take it as a failed upload and keep the screen open.
		net.page = "<html><head><meta charset=utf-8></head><body>Sign in to the WiFi</body></html>";
		backHome();
		dialog(R.string.warn_upload_msg_fail);
		assertFalse(bound.isFinishing());
	}

	@Test
	public void bindingNotUploadedIsKeptAndUploadedAtTheNextLogin() throws Exception {
		// After the upload fails, the negative button leads to the login screen, which logs in by
		// itself and uploads the binding kept, leaving two modules in the app's list.
		BoundAirActivity bound = bindHall(loginAtHome(true));
		net.down = "/";
		backHome();
		AlertDialog uploadFailed = dialog(R.string.warn_upload_msg_fail);
		net.down = null;
		tap(uploadFailed, DialogInterface.BUTTON_NEGATIVE);
		LoginActivity login = AppDriver.next(bound, LoginActivity.class); // logs in by itself
		AppDriver.next(login, MainTabHostActivity.class);
		assertTrue(serverUnits().contains(NEW_UNIT + ":Hall:502"));
		assertEquals(2, AppDriver.app().gloableModuleList.size());
	}

	// job 4

	@Test
	public void settingsCityListAndTheUnitEditorChangeCitiesAndUnbind() throws Exception {
		// Settings is tab 4; its city list has one row, the bound unit, named by its mac and
		// showing the city the server has for it.
		MainTabHostActivity main = loginAtHome(true);
		Activity settings = AppDriver.tab(main, 4);
		settings.findViewById(R.id.setting_air_city).performClick();
		SetAirManagerActivity cities = AppDriver.next(settings, SetAirManagerActivity.class);
		View row = ((LinearLayout) cities.findViewById(R.id.content)).getChildAt(0);
		assertEquals(HOME, ((TextView) row.findViewById(R.id.air_name)).getText().toString());
		assertEquals("北京", ((TextView) row.findViewById(R.id.air_city)).getText().toString());
		row.findViewById(R.id.air_bg).performClick();
		pickCity(cities, "山东省", "青岛");
		AppDriver.await(() -> "青岛".equals(((TextView) row.findViewById(R.id.air_city)).getText().toString()));
		assertEquals(Arrays.asList(HOME + ":" + HOME + ":502"), serverUnits());

		SetAirEditor editor = AppDriver.open(SetAirEditor.class, new Intent().putExtra("mac", HOME).putExtra("subIds", "1"));
		TextView address = (TextView) editor.findViewById(R.id.air_address);
		editor.findViewById(R.id.set_air_selectaddress).performClick();
		pickCity(editor, "广东省", "深圳");
		// The wait is for the progress dialog of the city request to close.
		AppDriver.await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the request's progress
		assertEquals("深圳", address.getText().toString());
		assertEquals(Arrays.asList(HOME + ":" + HOME + ":602"), serverUnits());

		// Unbinding after the confirmation empties the server's list for the user.
		editor.findViewById(R.id.air_unbind).performClick();
		answer(R.string.string_confirm_rebound_air, DialogInterface.BUTTON_POSITIVE);
		AppDriver.await(editor::isFinishing);
		assertEquals(Collections.emptyList(), serverUnits());
	}

	@Test
	public void cityChangeTheServerRefusesKeepsTheCity() throws Exception {
		Activity settings = AppDriver.tab(loginAtHome(true), 4);
		settings.findViewById(R.id.setting_air_city).performClick();
		SetAirManagerActivity cities = AppDriver.next(settings, SetAirManagerActivity.class);
		View row = ((LinearLayout) cities.findViewById(R.id.content)).getChildAt(0);
		// Unbinding with the app's own session before the city is picked makes the server refuse
		// the change; the row and the app's module keep the old city "101".
		RequestSender.sendUnBindDevice(AppDriver.app(), AppDriver.app().loginInfo.getSession(), HOME, AppDriver.request());
		AppDriver.answer(); // unbound meanwhile, as from another phone
		row.findViewById(R.id.air_bg).performClick();
		pickCity(cities, "山东省", "青岛");
		AppDriver.await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the request's progress
		assertEquals("北京", ((TextView) row.findViewById(R.id.air_city)).getText().toString());
		assertEquals("101", AppDriver.app().getModuleByMac(HOME).city);
	}

	@Test
	public void unitEditorOfAUnitNotListedGoesBack() throws Exception {
		loginAtHome(true);
		// NEW_UNIT is not bound at this point; the editor opened for it must still finish on its
		// back button.
		SetAirEditor editor = AppDriver.open(SetAirEditor.class, new Intent().putExtra("mac", NEW_UNIT).putExtra("subIds", "1"));
		editor.findViewById(R.id.title_child_left).performClick();
		assertTrue(editor.isFinishing());
	}

	// ---------------------------------------------------------------- the person's steps

	/**
	 * Logs in with one unit bound, the phone on its home WiFi, at a place in Qingdao; the new unit's
	 * access point is in range or not.
	 */
	private MainTabHostActivity loginAtHome(boolean unitInRange) throws Exception {
		// WifiConfiguration SSIDs are quoted; answerConnect strips the quotes when it joins.
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"HomeWiFi\"";
		homeId = wifi().addNetwork(home);
		// The scan results alone decide whether the new unit's access point is in range.
		shadowOf(wifi()).setScanResults(unitInRange ? Arrays.asList(scan("HomeWiFi"), scan(MODULE_AP))
				: Arrays.asList(scan("HomeWiFi")));
		join("HomeWiFi", homeId);
		// The location permission and a last known GPS fix let the app look up its city;
		// CityGeocoder ignores the coordinates.
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(36.07);
		here.setLongitude(120.38);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		// Logging in through the Net port puts the proxy in front of every request the app makes.
		return AppDriver.loginToMainTabs(net.port(), "ann", "secret1", HOME);
	}

	/** Logs in once online, then starts the app again with the server out of reach: it logs in offline by itself. */
	private MainTabHostActivity loginOffline() throws Exception {
		loginAtHome(true);
		// Dropping every request makes the second start log in offline; it stays dropped until a
		// test clears net.down.
		net.down = "/";
		LoginActivity login = AppDriver.startToLogin();
		MainTabHostActivity main = AppDriver.next(login, MainTabHostActivity.class);
		assertFalse(AppDriver.app().isNetLogin);
		return main;
	}

	/** From the add tile to the new unit named "Hall" in the city found, and its settings sent. */
	private static BoundAirActivity bindHall(MainTabHostActivity main) {
		BoundAirActivity bound = pickNetwork(openAddTile(controlTab(main)), "HomeWiFi", "homepass");
		type((EditText) bound.findViewById(R.id.bound_air_name), "Hall");
		bound.findViewById(R.id.title_child_right).performClick();
		return bound;
	}

	private static Activity controlTab(MainTabHostActivity main) {
		return AppDriver.tab(main, 0);
	}

	/** Taps the add tile of the control tab and confirms. */
	private static NetWorkSelectActivity openAddTile(Activity control) {
		GridView modules = (GridView) control.findViewById(R.id.gridview);
		// The grid is ready once it has two tiles; the one at position 1, after the bound unit's,
		// is tapped, and the not-found prompt is confirmed.
		AppDriver.await(() -> modules.getChildCount() == 2);
		modules.performItemClick(modules.getChildAt(1), 1, 1);
		answer(R.string.haier_notfoundair, DialogInterface.BUTTON_POSITIVE);
		return AppDriver.next(control, NetWorkSelectActivity.class);
	}

	/** The phone joins the unit's access point it was asked to, and the screen lists what the unit sees. */
	private static ListView networkList(NetWorkSelectActivity select) {
		ListView list = (ListView) select.findViewById(R.id.bound_lv);
		// The phone joins whatever network the app enabled, the unit's access point here, before
		// the list is awaited.
		answerConnect();
		AppDriver.await(() -> list.getAdapter() != null);
		return list;
	}

	/** Picks a network the unit sees and types its password. */
	private static BoundAirActivity pickNetwork(NetWorkSelectActivity select, String ssid, String password) {
		tapRow(networkList(select), R.id.wifi_name, ssid);
		SetPass4AirActivity pass = AppDriver.next(select, SetPass4AirActivity.class);
		// The password screen's warning must name the network picked.
		assertTrue(((TextView) pass.findViewById(R.id.bound_sendpwd_warn)).getText().toString().contains(ssid));
		((EditText) pass.findViewById(R.id.bound_sendpwd_password)).setText(password);
		pass.findViewById(R.id.title_child_right).performClick();
		return AppDriver.next(pass, BoundAirActivity.class);
	}

	/** In the city picker the screen opened: the province, then the city; the screen gets the result. */
	private static void pickCity(Activity from, String province, String city) {
		SelectCityActivity picker = AppDriver.next(from, SelectCityActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.select_city_lv);
		tapRow(list, R.id.selectcity_itemtext, province);
		tapRow(list, R.id.selectcity_itemtext, city);
		assertTrue(picker.isFinishing());
		// The finished picker's result is handed back by hand to the screen that opened it.
		AppDriver.deliverResult(picker, from);
	}

	/** The unit has its settings; the phone goes back to its home WiFi and the upload follows a second later. */
	private static void backHome() {
		// The phone joins the network the app re-enabled, and one second of clock lets the delayed
		// upload start.
		answerConnect();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Types the text a key at a time, the cursor at the end. */
	private static void type(EditText field, String text) {
		// Inserting one character at a time at the cursor runs the field's filters and watchers
		// once per key.
		field.setSelection(field.length());
		for (char c : text.toCharArray()) {
			field.getText().insert(field.getSelectionStart(), String.valueOf(c));
		}
	}

	private static void pressBack(Activity activity) {
		// Both down and up are sent, since the activity acts on back when the key comes up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Waits for the dialog with the message and taps one of its buttons. */
	private static void answer(int message, int button) {
		tap(dialog(message), button);
	}

	private static AlertDialog dialog(int message) {
		return AppDriver.dialog(AppDriver.app().getString(message));
	}

	private static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work the click posted before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tapRow(ListView list, int textId, String text) {
		assertTrue(text, rows(list, textId).contains(text));
		int position = rows(list, textId).indexOf(text);
		// The row built fresh with getView is passed as the clicked view, so the listener sees the
		// row's own views.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> rows(ListView list, int textId) {
		List<String> rows = new ArrayList<String>();
		// Each row is built with getView, so rows off screen count and the list needs no layout.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return rows;
	}

	/** The units the stand-in now lists for the user logged in, as "mac:name:city". */
	private static List<String> serverUnits() {
		List<String> units = new ArrayList<String>();
		for (Module module : AppDriver.serverModules()) {
			units.add(module.mac + ":" + module.name + ":" + module.city);
		}
		return units;
	}

	// ---------------------------------------------------------------- the phone's surroundings

	private static WifiManager wifi() {
		return (WifiManager) AppDriver.app().getSystemService(Context.WIFI_SERVICE);
	}

	private static ScanResult scan(String ssid) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		return result;
	}

	/** The phone's WiFi is now on the network, and says so as a real switch does. */
	private static void join(String ssid, int networkId) {
		// Sets the connection info and active network, then sends the state broadcast a real
		// switch sends; mTypeName is set by reflection so getTypeName answers "WIFI".
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(networkId);
		shadowOf(wifi()).setConnectionInfo(info);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(network, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(network);
		AppDriver.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
	}

	/** The WiFi does what the app asked last: joins the network it enabled. */
	private static void answerConnect() {
		// Waits until the app enabled a network other than the one the phone is on, so a second
		// call never joins the same network again.
		AppDriver.await(() -> shadowOf(wifi()).getLastEnabledNetwork() != null
				&& shadowOf(wifi()).getLastEnabledNetwork().first != wifi().getConnectionInfo().getNetworkId());
		int id = shadowOf(wifi()).getLastEnabledNetwork().first;
		join(shadowOf(wifi()).getWifiConfiguration(id).SSID.replace("\"", ""), id);
	}

	/** The phone's geocoder: every place is in Qingdao. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Answering true makes the app use this geocoder.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Every location gives one address in Qingdao, whatever maxResults asks.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.SIMPLIFIED_CHINESE);
			address.setLocality("青岛市");
			return Collections.singletonList(address);
		}
	}

	/**
	 * The phone's way to the server: passes each request on to the stand-in; for the paths
	 * containing down, drops the connection unanswered as an unreachable server does; with a page,
	 * answers everything with it, as a WiFi's sign-in page does.
	 */
	private static final class Net {
		/**
		 * down and page are set from the test thread and read on the HTTP server's thread, hence
		 * volatile.
		 */
		final HttpServer http;
		volatile String down;
		volatile String page;

		Net(int target) throws IOException {
			// Port 0 lets the system choose a free loopback port, read back by port().
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			http.createContext("/", ex -> {
				// One read of down keeps the check and the path test on the same value.
				String down = this.down;
				if (down != null && ex.getRequestURI().getPath().contains(down)) {
					// Closing without response headers leaves the app with a dropped connection,
					// not an error reply.
					ex.close();
					return;
				}
				if (page != null) {
					byte[] body = page.getBytes(StandardCharsets.UTF_8);
					ex.sendResponseHeaders(200, body.length);
					ex.getResponseBody().write(body);
					ex.close();
					return;
				}
				// Every request is passed on as a POST to the same path and query on the target
				// port, with the same Content-Type and body; the reply's code and body go back
				// unchanged.
				HttpURLConnection to = (HttpURLConnection) new URL("http://127.0.0.1:" + target + ex.getRequestURI()).openConnection();
				to.setRequestMethod("POST");
				to.setDoOutput(true);
				to.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
				to.getOutputStream().write(ex.getRequestBody().readAllBytes());
				byte[] body = to.getInputStream().readAllBytes();
				ex.sendResponseHeaders(to.getResponseCode(), body.length);
				ex.getResponseBody().write(body);
				ex.close();
			});
			http.start();
		}

		int port() {
			return http.getAddress().getPort();
		}
	}
}
