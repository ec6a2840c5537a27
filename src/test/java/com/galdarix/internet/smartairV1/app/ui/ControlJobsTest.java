/*
 * Robolectric tests that drive the app's control tab end to end against the inherited
 * StandInServer. Each test binds units to an account on the server, logs in through LoginActivity,
 * starts the links the app opens (the server link, the LAN search), and then walks the module,
 * group and unit grids and the unit control page, checking both the views and the model objects in
 * the application. The helpers below wait for fragments by tag and for grids with an exact child
 * count, find the newest ProgressDialog, and build taps and drags out of MotionEvents. controlTab
 * must run allowEmbeddedActivities before it starts the tab through LocalActivityManager.
 */
package com.galdarix.internet.smartairV1.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.AppDriver;
import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.StandInTestBase;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Group;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.widget.AirControlPageGroup;
import com.galdarix.internet.smartairV1.app.widget.ProgressDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ControlJobsTest extends StandInTestBase {
	/**
	 * MACs of the two units bound to the account, used with getModuleByMac. HOME is the first
	 * module in the grid, so clicking position 0 opens it.
	 */
	private static final String HOME = "A0B1C2D30001";
	private static final String OFFICE = "A0B1C2D30002";

	/**
	 * The base class's teardown comes through here, so it also runs stop's group reset.
	 */
	@Override
	public void stopStandIn() {
		stop(server);
	}

	/**
	 * Releases the app's links and stops the stand-in, as StandInTestBase does, and turns group control off
	 * (SharedPreferencesUtil keeps its preferences across tests).
	 */
	static void stop(StandInServer server) {
		AppDriver.releaseLinks();
		server.stop();
		// With no module list there are no groups whose status needs resetting.
		if (AppDriver.app().gloableModuleList != null) {
			for (Module module : AppDriver.app().gloableModuleList) {
				for (Group group : module.groups) {
					// Keyed by group id; false turns group control off for that group.
					SharedPreferencesUtil.getInstance(AppDriver.app()).setGroupStatus(group.getId(), false);
				}
			}
		}
	}

	@Test
	public void modulesGroupsAndUnits() throws Exception {
		LoginActivity login = accountAt(server, HOME, OFFICE);
		// The group is made through the server API with a session of its own before the app logs
		// in. Units 1 and 2 go into "Living", which leaves unit 3 ungrouped.
		RequestSender.Result group = RequestSender.setSubdevClass(false, AppDriver.serverLogin("ann", "secret1").getSession(), HOME, "ADD", "", "Living", "1,2");
		assertEquals("ERROR_OK", group.error);
		// With OFFICE offline, its module item shows the unconnected wifi icon checked below.
		server.setOnline(OFFICE, false);
		ModuleManagerActivity control = loginToControlTab(login, true, false);
		server.alarm(HOME, "3", "01");

		// Three items for the two bound modules. With HOME alone, the tests below expect two.
		GridView modules = grid(control, "module", 3);
		assertEquals(HOME, ((TextView) modules.getChildAt(0).findViewById(R.id.tv_module_name)).getText().toString());
		assertEquals(R.drawable.icon_wifi_conned, background(modules.getChildAt(0), R.id.iv_wifi));
		assertEquals(R.drawable.icon_wifi_unconn, background(modules.getChildAt(1), R.id.iv_wifi));
		click(modules, 0);
		// Two items: the "Living" group and the ungrouped unit 3, located in "Study", which is
		// closed and carries the alarm raised above.
		GridView units = grid(control, "groupdev", 2);
		assertEquals("Living", ((TextView) units.getChildAt(0).findViewById(R.id.tv_group_name)).getText().toString());
		assertEquals("Study", ((TextView) units.getChildAt(1).findViewById(R.id.tv_location)).getText().toString());
		assertEquals(R.drawable.dev_closed, background(units.getChildAt(1), R.id.ll_temperature));
		// The alarm arrives asynchronously. The grid is read again on each poll, so a rebuilt
		// child is seen.
		AppDriver.await(() -> grid(control, "groupdev", 2).getChildAt(1).findViewById(R.id.iv_warn).getVisibility() == View.VISIBLE);
		click(units, 0);
		GridView members = grid(control, "devs", 2);
		// Member 1 of "Living" opens the control page on the unit named "Bedroom".
		click(members, 1);
		AppDriver.await(() -> fragment(control, "aircontrol") != null && fragment(control, "aircontrol").isResumed());
		assertEquals("Bedroom", ((TextView) page(control).findViewById(R.id.id_cur_subdev_name)).getText().toString());

		// Backs out one level at a time: the page's left title goes to the members, then each
		// title_child_back goes up a level. Every grid call waits for that fragment to resume with
		// its item count.
		fragment(control, "aircontrol").getView().findViewById(R.id.title_main_left).performClick();
		grid(control, "devs", 2);
		control.findViewById(R.id.title_child_back).performClick();
		grid(control, "groupdev", 2);
		control.findViewById(R.id.title_child_back).performClick();
		grid(control, "module", 3);
	}

	/** Made again (the phone turned) over the group list, the control tab goes on with it: back leads to the modules. */
	@Test
	public void madeAgainOverTheGroupListBackLeadsToTheModules() throws Exception {
		// Uses AppDriver's own login and tab path rather than loginToControlTab.
		MainTabHostActivity main = AppDriver.loginToMainTabs(server.httpPort(), "ann", "secret1", HOME);
		AppDriver.serverLink();
		ModuleManagerActivity control = AppDriver.tab(main, 0);
		// The module grid is clicked only once HOME can be operated.
		AppDriver.await(() -> AppDriver.app().getModuleByMac(HOME).isCanOper());
		click(grid(control, "module", 2), 0);
		// Three items: with no groups, each of HOME's three units stands alone.
		grid(control, "groupdev", 3);
		// recreate returns the new activity instance, which must come back showing the group grid
		// with its back step intact.
		ModuleManagerActivity again = (ModuleManagerActivity) AppDriver.controller(control).recreate().get();
		grid(again, "groupdev", 3);
		again.findViewById(R.id.title_child_back).performClick();
		grid(again, "module", 2);
		// At module level the back button is gone.
		assertEquals(View.GONE, again.findViewById(R.id.title_child_back).getVisibility());
	}

	@Test
	public void unitPageCommands() throws Exception {
		// Server link only, no LAN search.
		ModuleManagerActivity control = loginToControlTab(accountAt(server, HOME), false, true);
		click(grid(control, "module", 2), 0);
		// Position 0 of the group grid is unit 1, so the page opens on it.
		click(grid(control, "groupdev", 3), 0);
		AppDriver.await(() -> fragment(control, "aircontrol") != null && fragment(control, "aircontrol").isResumed());
		View page = page(control);
		ImageView power = (ImageView) fragment(control, "aircontrol").getView().findViewById(R.id.title_main_middle);
		// Fetched once: the asserts below see each command's status because this object is updated
		// in place.
		DevStInfo hall = AppDriver.app().getModuleByMac(HOME).findDevById("1");

		command(power);
		assertTrue(hall.isOn);
		assertEquals(R.drawable.on, shadowOf(power.getDrawable()).getCreatedFromResId());
		// The iv_default view hides once the unit is on.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.iv_default).getVisibility());

		// Each mode or wind change first opens the picker from the current icon, then taps the
		// choice.
		page.findViewById(R.id.id_cur_mode).performClick();
		command(page.findViewById(R.id.id_mode_zhire));
		// The "zhire" choice is stored as mode 2, and "chushi" as 3 further down.
		assertEquals(2, hall.mode);
		assertEquals(R.drawable.ic_zhire_tap, shadowOf(((ImageView) page.findViewById(R.id.id_cur_mode)).getDrawable()).getCreatedFromResId());

		page.findViewById(R.id.id_layout_temperature).performClick();
		SeekBar bar = (SeekBar) page.findViewById(android.R.id.progress);
		// The drag coordinates come from the bar's size, so it must be laid out first.
		AppDriver.await(() -> bar.getWidth() > 0);
		// Dragging from the middle to the right end sets the highest temperature, "30". The page
		// shows it as tens digit num300 and ones digit num000.
		drag(bar, bar.getWidth() / 2, bar.getHeight() / 2, bar.getWidth(), bar.getHeight() / 2);
		// The temperature is sent after the drag, not through command, so its loading dialog is
		// awaited here.
		Dialog loading = loading();
		AppDriver.await(() -> !loading.isShowing());
		assertEquals("30", hall.temperature);
		assertEquals(R.drawable.num300, shadowOf(page.findViewById(R.id.gif_ten).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.num000, shadowOf(page.findViewById(R.id.gif_bit).getBackground()).getCreatedFromResId());

		page.findViewById(R.id.id_cur_wind).performClick();
		command(page.findViewById(R.id.id_wind3));
		// The wind3 choice is stored as wind 0.
		assertEquals(0, hall.wind);
		assertEquals(R.drawable.ic_wind3_tap, shadowOf(page.findViewById(R.id.id_cur_wind).getBackground()).getCreatedFromResId());

		page.findViewById(R.id.id_cur_mode).performClick();
		command(page.findViewById(R.id.id_mode_chushi));
		assertEquals(3, hall.mode);

		page.findViewById(R.id.id_cur_mode).performClick();
		// Cloud mode shows no loading dialog, so it is tapped directly. Its result is an alert
		// titled with the auto-mode string.
		page.findViewById(R.id.id_mode_cloud).performClick();
		String cloud = control.getString(R.string.string_air_status_mode_auto);
		// the reminder waits for the weather in steps of a second
		AppDriver.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return ShadowAlertDialog.getLatestAlertDialog() != null
					&& cloud.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		});
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("101"));
		assertTrue(AppDriver.app().isInCloud(HOME, "1"));
		// The negative button dismisses the alert; the unit stays in cloud mode as asserted above.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		command(power);
		assertFalse(hall.isOn);
		assertEquals(R.drawable.off, shadowOf(power.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void unitThatDoesNotAnswerTimesOut() throws Exception {
		// LAN only. The unit is taken offline after the page knows it is online, so the next
		// command gets no answer.
		ModuleManagerActivity control = loginToControlTab(accountAt(server, HOME), true, false);
		click(grid(control, "module", 2), 0);
		click(grid(control, "groupdev", 3), 0);
		AppDriver.await(() -> fragment(control, "aircontrol") != null && fragment(control, "aircontrol").isResumed());
		View page = page(control);
		AppDriver.await(() -> AppDriver.app().isCurrentDevOnline());
		server.setOnline(HOME, false);

		page.findViewById(R.id.id_layout_temperature).performClick();
		SeekBar bar = (SeekBar) page.findViewById(android.R.id.progress);
		AppDriver.await(() -> bar.getWidth() > 0);
		drag(bar, bar.getWidth() / 2, bar.getHeight() / 2, bar.getWidth(), bar.getHeight() / 2);
		Dialog loading = loading();
		// The command is still pending while the dialog shows.
		assertTrue(loading.isShowing());
		// CommandTask gives up after 30 s on the clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		AppDriver.await(() -> !loading.isShowing());
		// After the timeout the unit keeps 26, and the bar goes back from the end to progress 10.
		// The ones digit shows num600.
		assertEquals("26", AppDriver.app().getModuleByMac(HOME).findDevById("1").temperature);
		assertEquals(10, bar.getProgress());
		assertEquals(R.drawable.num600, shadowOf(page.findViewById(R.id.gif_bit).getBackground()).getCreatedFromResId());
	}

	/** The unit closes the LAN link: the link is built again, local and operable. */
	@Test
	public void lanLinkClosedByTheUnitIsBuiltAgain() throws Exception {
		loginToControlTab(accountAt(server, HOME), true, false);
		Module home = AppDriver.app().getModuleByMac(HOME);
		AppDriver.await(() -> home.isLocal() && home.isCanOper());
		// The current socket is kept so the rebuilt link can be told apart by identity.
		Socket before = home.socket;
		// The server closes its links; passing true is the case under test.
		server.closeLinks(true);
		AppDriver.await(() -> home.socket != before && home.isLocal() && home.isCanOper());
	}

	/** The phone loses its network: the LAN link released 7 s later stays closed. */
	@Test
	public void lanLinkReleasedWhenTheNetworkIsLostStaysClosed() throws Exception {
		LoginActivity login = accountAt(server, HOME);
		AppDriver.typeAndLogin(login, "ann", "secret1");
		// Stays on the main screen; no control tab is opened.
		AppDriver.next(login, MainTabHostActivity.class);
		AppDriver.serverLink();
		Module home = AppDriver.app().getModuleByMac(HOME);
		// The link is remote first; the LAN search then makes it local.
		AppDriver.await(home::isRemote);
		AppDriver.lanSearch();
		AppDriver.await(() -> home.isLocal() && home.isCanOper());
		ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, then the connectivity broadcast that the app reacts to.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppDriver.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Eight seconds on the main looper covers the 7 s delay before the LAN link is released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		AppDriver.settle();
		assertFalse(home.isExecutable());
	}

	@Test
	public void swipeOpenCloseAndGroupControl() throws Exception {
		LoginActivity login = accountAt(server, HOME, OFFICE);
		// This time "Living" holds units 2 and 3, so unit 1 stays alone in the group grid.
		assertEquals("ERROR_OK", RequestSender.setSubdevClass(false, AppDriver.serverLogin("ann", "secret1").getSession(), HOME, "ADD", "", "Living", "2,3").error);
		ModuleManagerActivity control = loginToControlTab(login, false, true);
		Module home = AppDriver.app().getModuleByMac(HOME);
		Module office = AppDriver.app().getModuleByMac(OFFICE);
		GridView modules = grid(control, "module", 3);
		AppDriver.await(() -> home.isCanOper() && office.isCanOper());

		// The open button at module level turns on every unit of both modules; pb_open shows while
		// it runs.
		control.findViewById(R.id.title_child_open).performClick();
		assertEquals(View.VISIBLE, control.findViewById(R.id.pb_open).getVisibility());
		AppDriver.await(() -> home.findDevById("1").isOn && home.findDevById("2").isOn && home.findDevById("3").isOn
				&& office.findDevById("1").isOn);
		// Three seconds after the units are on, the close button is enabled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(control.findViewById(R.id.title_child_close).isEnabled());

		click(modules, 0);
		GridView units = grid(control, "groupdev", 2);
		// Item 1 is unit 1. It shows mode, wind and the digits two and six for its temperature.
		View hall = units.getChildAt(1);
		assertEquals(R.drawable.mode_refrigeration, background(hall, R.id.iv_mode));
		assertEquals(R.drawable.wind_low, background(hall, R.id.iv_wind));
		assertEquals(R.drawable.two, background(hall, R.id.iv_ten));
		assertEquals(R.drawable.six, background(hall, R.id.iv_unit));
		// With HOME opened, close turns off only HOME's units; OFFICE's unit stays on.
		control.findViewById(R.id.title_child_close).performClick();
		AppDriver.await(() -> !home.findDevById("1").isOn && !home.findDevById("2").isOn && !home.findDevById("3").isOn);
		assertTrue(office.findDevById("1").isOn);

		click(units, 0);
		grid(control, "devs", 2);
		// Tapped with touch events, not performClick, to turn on group control for "Living".
		tap(control.findViewById(R.id.toggleview));
		click(grid(control, "devs", 2), 0);
		AppDriver.await(() -> fragment(control, "aircontrol") != null && fragment(control, "aircontrol").isResumed());
		ViewPager pager = ((AirControlPageGroup) fragment(control, "aircontrol").getView().findViewById(R.id.air_control_page_group)).getPager();
		// Swiping from 90% to 10% of the width moves the pager to item 1, which makes unit 3
		// ("Study") current.
		drag(pager, pager.getWidth() * 9 / 10, pager.getHeight() / 2, pager.getWidth() / 10, pager.getHeight() / 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, pager.getCurrentItem());
		assertEquals("3", AppDriver.app().curOpDevId);
		assertEquals("Study", ((TextView) page(control).findViewById(R.id.id_cur_subdev_name)).getText().toString());

		// With group control on, power turns on both members, 2 and 3, but not unit 1.
		command(fragment(control, "aircontrol").getView().findViewById(R.id.title_main_middle));
		AppDriver.await(() -> home.findDevById("2").isOn && home.findDevById("3").isOn);
		assertFalse(home.findDevById("1").isOn);
	}

	/** Taps the view in its middle. */
	static void tap(View view) {
		// Both events share the down time t; the up comes 50 ms later at the same point.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}

	/** Taps the view, which sends a command: its loading dialog shows until the unit's status comes back. */
	static void command(View view) {
		// The view is clicked first, so the dialog the click shows is the newest ProgressDialog.
		view.performClick();
		Dialog loading = loading();
		assertTrue(loading.isShowing());
		AppDriver.await(() -> !loading.isShowing());
	}

	/** The loading dialog shown last (the weather pop-up of the module page may come up any time). */
	static Dialog loading() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest dialog back, skipping other kinds such as alerts.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof ProgressDialog) {
				return shown.get(i);
			}
		}
		throw new AssertionError("no loading dialog");
	}

	/** Drags a finger across the view from one point to the other, in steps. */
	static void drag(View view, float fromX, float fromY, float toX, float toY) {
		// Moves five times, 20 ms apart, each i/5 of the way. For example, from x 50 to x 100 the
		// moves fall at 60, 70, 80, 90 and 100. The up comes at t+120, 20 ms after the last move.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** The dialog shown last that holds a view of the id. */
	static Dialog dialogWith(int id) {
		// Newest first, like loading. A dialog matches when findViewById finds the id anywhere in
		// its views.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).findViewById(id) != null) {
				return shown.get(i);
			}
		}
		throw new AssertionError("no such dialog");
	}

	/**
	 * The drawable resource the view's background was created from, so tests compare resource ids
	 * and not images.
	 */
	private static int background(View item, int id) {
		return shadowOf(item.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Null until a fragment under the tag has been added.
	 */
	static Fragment fragment(ModuleManagerActivity control, String tag) {
		return control.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The grid of the fragment shown under the tag, once it shows the given number of items. */
	static GridView grid(ModuleManagerActivity control, String tag, int items) {
		// The count must match exactly: a grid that has not yet loaded all its items keeps the
		// wait going.
		AppDriver.await(() -> {
			Fragment f = fragment(control, tag);
			return f != null && f.isResumed() && gridIn(f.getView()) != null && gridIn(f.getView()).getChildCount() == items;
		});
		return gridIn(fragment(control, tag).getView());
	}

	/**
	 * Depth-first in child order, returning the first GridView found. A view that is neither a
	 * GridView nor a ViewGroup gives null, because the loop condition fails at once.
	 */
	static GridView gridIn(View view) {
		if (view instanceof GridView) {
			return (GridView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			GridView grid = gridIn(((ViewGroup) view).getChildAt(i));
			if (grid != null) {
				return grid;
			}
		}
		return null;
	}

	/** The unit page the control page shows now. */
	static View page(ModuleManagerActivity control) {
		// ViewPager lays its pages side by side one width apart. The current page is the child
		// whose left edge equals currentItem × width; for example, item 1 at width 480 has its
		// left edge at 480.
		ViewPager pager = ((AirControlPageGroup) fragment(control, "aircontrol").getView().findViewById(R.id.air_control_page_group)).getPager();
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	static void click(GridView grid, int position) {
		// Passes the adapter's id for the position, as a real tap on the item would.
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
	}

	/** The login screen, pointed at the stand-in, and an account there with the units bound. */
	static LoginActivity accountAt(StandInServer server, String... macs) throws Exception {
		// The app is started at the server's HTTP port before the account exists; the account is
		// made right after.
		LoginActivity login = AppDriver.startToLoginAt(server.httpPort());
		AppDriver.account("ann", "secret1", macs);
		return login;
	}

	/**
	 * Logs in, runs the links the app started (the LAN search, the server link) and opens the control tab
	 * as TabHost does: Robolectric's ShadowTabHost starts no tab activity, so the tab is started through the
	 * main screen's LocalActivityManager and shown in its tab content (unlike AppDriver.tab, the main screen's
	 * pause and resume and the results it hands to its current tab then reach the tab as on a device).
	 */
	static ModuleManagerActivity loginToControlTab(LoginActivity login, boolean lan, boolean remote) throws Exception {
		AppDriver.typeAndLogin(login, "ann", "secret1");
		MainTabHostActivity main = AppDriver.next(login, MainTabHostActivity.class);
		// The server link is started before the LAN search when both are asked for.
		if (remote) {
			AppDriver.serverLink();
		}
		if (lan) {
			AppDriver.lanSearch();
		}
		return controlTab(main);
	}

	/** Opens the control tab of the main screen as TabHost does (see loginToControlTab). */
	static ModuleManagerActivity controlTab(MainTabHostActivity main) throws Exception {
		allowEmbeddedActivities();
		// The activity id "0" is the key getActivity uses below.
		Window tab = main.getLocalActivityManager().startActivity("0", new Intent(main, ModuleManagerActivity.class));
		((ViewGroup) main.findViewById(android.R.id.tabcontent)).addView(tab.getDecorView(),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ModuleManagerActivity control = (ModuleManagerActivity) main.getLocalActivityManager().getActivity("0");
		// ShadowActivity answers getParent from its own field
		shadowOf(control).setParent(main);
		return control;
	}

	/**
	 * ActivityThread.startActivityNow (LocalActivityManager) asks the system context's package manager for
	 * the SDK sandbox package, which Robolectric's package manager stand-in does not answer; answer it.
	 */
	private static void allowEmbeddedActivities() throws Exception {
		Class<?> thread = Class.forName("android.app.ActivityThread");
		// The system context of the current ActivityThread; its package manager is the one
		// replaced below.
		Object context = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(thread, "currentActivityThread"), "getSystemContext");
		// The existing package manager, which the proxy forwards every other call to.
		final Object packages = ReflectionHelpers.callStaticMethod(thread, "getPackageManager");
		Class<?> type = Class.forName("android.content.pm.IPackageManager");
		// The proxy answers just getSdkSandboxPackageName itself and passes all other methods
		// through unchanged.
		Object answering = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("getSdkSandboxPackageName")) {
				return "com.android.sdksandbox";
			}
			try {
				return method.invoke(packages, args);
			} catch (InvocationTargetException e) {
				// Unwrapped so callers get the package manager's own exception, not the reflection
				// wrapper.
				throw e.getCause();
			}
		});
		// A new ApplicationPackageManager built over the system context and the proxy.
		Constructor<?> manager = Class.forName("android.app.ApplicationPackageManager")
				.getDeclaredConstructor(Class.forName("android.app.ContextImpl"), type);
		manager.setAccessible(true);
		// Set into the context's cached field, so later package manager lookups on that context
		// reach the proxy.
		ReflectionHelpers.setField(context, "mPackageManager", manager.newInstance(context, answering));
	}
}
