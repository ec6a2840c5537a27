/*
 * Robolectric tests that reach a unit's extra functions and sleep curves from its control page and
 * check what the app sends and shows against the StandInServer. openExtraFunctions logs in, links
 * to the server, opens unit 1 of HOME and stores the control tab in the control field, which
 * openAgain and several tests reuse. Curve state is checked on the server side through running and
 * curveNames, which send the app's own requests and parse the answers with XMLParserUtil.
 * dialogSays waits for a dialog with a given message, different from the last one it returned, so
 * dialogs a test has already handled are not matched again.
 */
package com.galdarix.internet.smartairV1.app.ui;

import static com.galdarix.internet.smartairV1.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.galdarix.internet.smartairV1.AppDriver;
import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.StandInTestBase;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.api.CommandTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.SleepLine;
import com.galdarix.internet.smartairV1.app.utils.SNGenerator;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;

/** Extra functions and sleep curves of a unit, reached from its control page, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SleepExtraJobsTest extends StandInTestBase {
	/**
	 * MAC string of the one unit bound in these tests.
	 */
	private static final String HOME = "A0B1C2D30001";

	@Test
	public void extraFunctionsAreSentAndTheSwitchesFollowTheUnit() throws Exception {
		AdditionalActivity extra = openExtraFunctions();
		final DevStInfo dev = AppDriver.app().getCurrentDev();
		// hooks and states are parallel by index: each switch click is followed by a wait on the
		// DevStInfo flag at the same index.
		int[] hooks = { R.id.health_hook, R.id.newwind_hook, R.id.heat_hook, R.id.lock_hook, R.id.updownswing_hook,
				R.id.leftrightswing_hook, R.id.humi_hook };
		BooleanSupplier[] states = { () -> dev.health, () -> dev.oxygen, () -> dev.elecHeating, () -> dev.elecLock,
				() -> dev.tBExhaust, () -> dev.lRExhaust, () -> dev.humidificationSwith };
		for (int i = 0; i < hooks.length; i++) {
			ToggleButton hook = (ToggleButton) extra.findViewById(hooks[i]);
			// Every switch starts unchecked, so each click must turn its function on.
			assertFalse(hook.isChecked());
			hook.performClick();
			AppDriver.await(states[i]);
		}

		// the unit's health function is switched off elsewhere (here: another command of the app)
		new CommandTask(AppDriver.app(), dev.genCmdString("20e00c", "30e001"), SNGenerator.sn(), dev.subId, false, null).execute();
		ToggleButton health = (ToggleButton) extra.findViewById(R.id.health_hook);
		AppDriver.await(() -> !health.isChecked());
		// Only the health switch follows that command; the humidification switch, turned on
		// before, stays checked.
		assertTrue(((ToggleButton) extra.findViewById(R.id.humi_hook)).isChecked());
	}

	@Test
	public void curvesAreListedMarkedRunAndStoppedAndTheSwitchStopsThemAll() throws Exception {
		AdditionalActivity extra = openExtraFunctions();
		View comfort = curveRow(extra, "Comfort sleep");
		// A curve that does not run has its hook invisible; the row shows its time span in
		// brackets.
		assertEquals(View.INVISIBLE, comfort.findViewById(R.id.curve_grouphook).getVisibility());
		assertEquals("(22:00-07:00)", text(comfort, R.id.curve_curvetime));
		assertTrue(curveRow(extra, "Warm sleep") != null);
		assertTrue(curveRow(extra, extra.getString(R.string.create_new_curve)) != null);
		comfort.performClick();
		dialogSays(extra, R.string.set_cur_ok);
		// Running Comfort sleep shows on the server as id 1.
		assertEquals("[1]", running().toString());

		extra.findViewById(R.id.title_child_left).performClick();
		// The page is left and opened again so that it reloads the list and shows the running
		// mark.
		extra = openAgain(extra);
		comfort = curveRow(extra, "Comfort sleep");
		assertEquals(View.VISIBLE, comfort.findViewById(R.id.curve_grouphook).getVisibility());
		comfort.performClick();
		dialogSays(extra, R.string.cancel_cur_ok);
		assertEquals("[]", running().toString());
		// Cancelling the only running curve hides the curve list.
		assertEquals(View.GONE, extra.findViewById(R.id.additional_curve_list).getVisibility());

		ToggleButton sleep = (ToggleButton) extra.findViewById(R.id.sleep_curve);
		assertFalse(sleep.isChecked());
		// Turning the sleep switch on shows the list again so a curve can be picked.
		sleep.performClick();
		curveRow(extra, "Warm sleep").performClick();
		dialogSays(extra, R.string.set_cur_ok);
		assertEquals("[2]", running().toString());
		// Turning the sleep switch off stops every running curve; the server answer is polled
		// until it is empty.
		sleep.performClick();
		AppDriver.await(() -> running().isEmpty());
		assertEquals(View.GONE, extra.findViewById(R.id.additional_curve_list).getVisibility());
	}

	@Test
	public void aCurveIsAddedViewedEditedAndDeleted() throws Exception {
		AdditionalActivity extra = openExtraFunctions();
		SleepCurveEditor editor = addCurve(extra, "Night");
		assertEquals(editor.getString(R.string.string_sleep_line_add_success), ShadowToast.getTextOfLatestToast());

		View night = curveRow(extra, "Night");
		// A new curve saved with no changes spans 22:00-22:30.
		assertEquals("(22:00-22:30)", text(night, R.id.curve_curvetime));
		night.findViewById(R.id.curve_right_hook).performClick();
		SleepCurveActivity viewer = AppDriver.next(extra, SleepCurveActivity.class);
		assertEquals("Night", text(viewer, R.id.sleepcurve_name));
		assertEquals("22:00-22:30", text(viewer, R.id.sleepcurve_time));
		// The viewer loads the curve into app.temperatures as 48 points, the second one being 25.
		assertEquals(48, AppDriver.app().temperatures.size());
		assertEquals(Integer.valueOf(25), AppDriver.app().temperatures.get(1).temperature);

		viewer.findViewById(R.id.title_child_right).performClick();
		editor = AppDriver.next(viewer, SleepCurveEditor.class);
		assertEquals("Night", text(editor, R.id.sleepcurve_editor_editname));
		((EditText) editor.findViewById(R.id.sleepcurve_editor_editname)).setText("Nap");
		editor.findViewById(R.id.title_child_right).performClick();
		AppDriver.await(editor::isFinishing);
		// The editor's result is delivered before going back, so the viewer shows the new name.
		AppDriver.deliverResult(editor, viewer);
		AppDriver.back(editor, viewer);
		assertEquals("Nap", text(viewer, R.id.sleepcurve_name));

		viewer.findViewById(R.id.title_child_left).performClick();
		AppDriver.back(viewer, extra);
		View nap = curveRow(extra, "Nap");
		// A long click on an own curve asks to delete it.
		nap.performLongClick();
		AlertDialog sure = dialogSays(extra, R.string.sure_cancel);
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialogSays(extra, R.string.delete_cur_ok);
		// After the delete only the two system curves remain.
		assertEquals("[Comfort sleep, Warm sleep]", curveNames().toString());
	}

	@Test
	public void namesAndCurvesThatMayNotBeChangedAreRefused() throws Exception {
		AdditionalActivity extra = openExtraFunctions();
		curveRow(extra, extra.getString(R.string.create_new_curve)).performClick();
		SleepCurveEditor editor = AppDriver.next(extra, SleepCurveEditor.class);
		EditText name = (EditText) editor.findViewById(R.id.sleepcurve_editor_editname);
		// names and refusals are parallel: an empty name, a name of 21 characters, one more than
		// the 20 allowed, and the name of an existing system curve.
		String[] names = { "", "A name of 21 letters!", "Comfort sleep" };
		int[] refusals = { R.string.string_prompt_sleep_name_can_not_be_empty,
				R.string.string_sleepline_name_lenght_can_not_beyone_20_bytes, R.string.string_sleep_line_add_fail_duplicate_name };
		for (int i = 0; i < names.length; i++) {
			name.setText(names[i]);
			editor.findViewById(R.id.title_child_right).performClick();
			// Each refusal is dismissed with the negative button, and the looper is idled so the
			// next click meets a closed dialog.
			dialogSays(editor, refusals[i]).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(editor.isFinishing());
		assertEquals("[Comfort sleep, Warm sleep]", curveNames().toString());
		editor.findViewById(R.id.title_child_left).performClick();
		AppDriver.back(editor, extra);

		// A long click on a system curve is refused with a warning instead of a delete prompt.
		curveRow(extra, "Warm sleep").performLongClick();
		dialogSays(extra, R.string.warn_system_sleep_line_can_not_edit);
		View comfort = curveRow(extra, "Comfort sleep");
		comfort.performClick();
		dialogSays(extra, R.string.set_cur_ok);
		// A running curve cannot be deleted either, even when it would be editable.
		comfort.performLongClick();
		dialogSays(extra, R.string.no_cancel);
		comfort.findViewById(R.id.curve_right_hook).performClick();
		SleepCurveActivity viewer = AppDriver.next(extra, SleepCurveActivity.class);
		viewer.findViewById(R.id.title_child_right).performClick();
		// Editing a running curve from its viewer is refused.
		dialogSays(viewer, R.string.string_sleepline_executing);
	}

	/** A press held on a curve only asks about it: when the finger lifts, the curve is not run. */
	@Test
	public void aLongPressOnACurveRunsNothing() throws Exception {
		AdditionalActivity extra = openExtraFunctions();
		View warm = curveRow(extra, "Warm sleep");
		long t = SystemClock.uptimeMillis();
		// The touch is held for a second of looper time before it is released, long enough for the
		// press to count as long.
		warm.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		t = SystemClock.uptimeMillis();
		warm.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		dialogSays(extra, R.string.warn_system_sleep_line_can_not_edit);
		AppDriver.settle();
		// Settling first lets any run request that the release might start arrive before the
		// check.
		assertEquals("[]", running().toString());
	}

	/** A curve runs by its whole id: while own curve 100 runs, system curve 1 is free to edit. */
	@Test
	public void anotherCurveRunningLeavesTheCurveFreeToEdit() throws Exception {
		AdditionalActivity extra = openExtraFunctions();
		addCurve(extra, "Night");
		curveRow(extra, "Night").performClick();
		dialogSays(extra, R.string.set_cur_ok);
		// The first own curve runs under id 100, unlike the system ids 1 and 2.
		assertEquals("[100]", running().toString());

		curveRow(extra, "Comfort sleep").findViewById(R.id.curve_right_hook).performClick();
		SleepCurveActivity viewer = AppDriver.next(extra, SleepCurveActivity.class);
		viewer.findViewById(R.id.title_child_right).performClick();
		// The editor opens for Comfort sleep because the running id 100 is compared as a whole
		// with 1.
		AppDriver.next(viewer, SleepCurveEditor.class);
	}

	@Test
	public void theListOfAllCurvesRunsAndStopsThemFromItsSwitches() throws Exception {
		AdditionalActivity extra = openExtraFunctions();
		curveRow(extra, "Warm sleep").findViewById(R.id.curve_right_hook).performClick();
		SleepCurveActivity viewer = AppDriver.next(extra, SleepCurveActivity.class);
		viewer.findViewById(R.id.sleepcurve_button).performClick();
		SleepCurveAllLine all = AppDriver.next(viewer, SleepCurveAllLine.class);
		View comfort = AppDriver.row((ListView) all.findViewById(R.id.sleepcurve_all_line), R.id.sleep_curver_item_name, "Comfort sleep");
		ToggleButton toggle = (ToggleButton) comfort.findViewById(R.id.sleep_curve_item_toggle);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		// The confirmation is closed with its negative button; the toggle must keep the state the
		// server accepted.
		dialogSays(all, R.string.set_cur_ok).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(toggle.isChecked());
		assertEquals("[1]", running().toString());
		toggle.performClick();
		dialogSays(all, R.string.cancel_cur_ok).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(toggle.isChecked());
		assertEquals("[]", running().toString());

		comfort.findViewById(R.id.sleep_curver_item_image).performClick();
		SleepCurveActivity shown = AppDriver.next(all, SleepCurveActivity.class);
		assertEquals("Comfort sleep", text(shown, R.id.sleepcurve_name));
		// The viewer opened from the list of all curves hides its button to that list.
		assertEquals(View.GONE, shown.findViewById(R.id.sleepcurve_button).getVisibility());
	}

	/** The list of all curves loaded again (back from a curve) while one runs keeps its own curves' ids apart. */
	@Test
	public void theListOfAllCurvesLoadedAgainKeepsTheOwnCurveIds() throws Exception {
		AdditionalActivity extra = openExtraFunctions();
		curveRow(extra, "Comfort sleep").performClick();
		dialogSays(extra, R.string.set_cur_ok);
		curveRow(extra, "Warm sleep").findViewById(R.id.curve_right_hook).performClick();
		SleepCurveActivity viewer = AppDriver.next(extra, SleepCurveActivity.class);
		viewer.findViewById(R.id.sleepcurve_button).performClick();
		SleepCurveAllLine all = AppDriver.next(viewer, SleepCurveAllLine.class);
		View comfort = AppDriver.row((ListView) all.findViewById(R.id.sleepcurve_all_line), R.id.sleep_curver_item_name, "Comfort sleep");
		// Comfort sleep is running, so the toggle of its row must end up checked once the list has
		// loaded.
		AppDriver.await(((ToggleButton) comfort.findViewById(R.id.sleep_curve_item_toggle))::isChecked);
		comfort.findViewById(R.id.sleep_curver_item_image).performClick();
		SleepCurveActivity shown = AppDriver.next(all, SleepCurveActivity.class);
		shown.findViewById(R.id.title_child_left).performClick();
		// cus_ids is cleared so the reload after going back can be seen setting it again.
		AppDriver.app().cus_ids = null;
		AppDriver.back(shown, all);
		AppDriver.await(() -> AppDriver.app().cus_ids != null);
		// No own curves exist, so the reloaded list sets cus_ids to an empty string, not to a
		// system id.
		assertEquals("", AppDriver.app().cus_ids);
	}

	@Test
	public void theControlPageShowsTheRunningCurvesWithTheirTimesFromTheServer() throws Exception {
		AdditionalActivity extra = openExtraFunctions();
		curveRow(extra, "Warm sleep").performClick();
		dialogSays(extra, R.string.set_cur_ok);
		extra.findViewById(R.id.title_child_left).performClick();
		AppDriver.back(extra, control);
		View[] icon = new View[1];
		// A one-element array lets the lambda hand the found icon out of the wait.
		AppDriver.await(() -> (icon[0] = shownSleepIcon(control.getWindow().getDecorView())) != null);
		icon[0].performClick();
		MainPopupActivity popup = AppDriver.next(control, MainPopupActivity.class);
		View warm = AppDriver.row((ListView) popup.findViewById(R.id.main_sleep_lv), R.id.sleep_curver_item_name, "Warm sleep");
		// The time shown in the popup is the one the server gives for Warm sleep.
		assertEquals("21:30-07:00", text(warm, R.id.sleep_curver_item_time));
	}

	/** The control tab, on the page of unit 1 once openExtraFunctions has run. */
	private ModuleManagerActivity control;

	/** Logs in with the unit HOME bound, runs the server link the app started and opens the extra functions of its unit 1. */
	private AdditionalActivity openExtraFunctions() throws Exception {
		MainTabHostActivity main = AppDriver.loginToMainTabs(server.httpPort(), "ann", "secret1", HOME);
		// The server link started by the login has to be run before the unit reports that it can
		// be operated.
		AppDriver.serverLink();
		AppDriver.await(() -> AppDriver.app().getModuleByMac(HOME) != null && AppDriver.app().getModuleByMac(HOME).isCanOper());
		control = AppDriver.tab(main, 0);
		GridView modules = (GridView) control.findViewById(R.id.gridview);
		// The module grid is filled asynchronously, so the wait checks for children and the unit
		// state again.
		AppDriver.await(() -> modules.getChildCount() > 0 && AppDriver.app().getModuleByMac(HOME).isCanOper());
		modules.performItemClick(modules.getChildAt(0), 0, 0);
		AppDriver.await(() -> control.getSupportFragmentManager().findFragmentByTag("groupdev") != null);
		GroupDevFragment units = (GroupDevFragment) control.getSupportFragmentManager().findFragmentByTag("groupdev");
		GridView grid = (GridView) units.getView().findViewById(R.id.gridview);
		AppDriver.await(() -> grid.getChildCount() > 0);
		// pos stays -1 if no item has subId "1"; if several do, the last one wins.
		int pos = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			if (item instanceof DevStInfo && "1".equals(((DevStInfo) item).subId)) {
				pos = i;
			}
		}
		grid.performItemClick(grid.getChildAt(pos), pos, 0);
		AppDriver.await(() -> control.getSupportFragmentManager().findFragmentByTag("aircontrol") != null
				&& control.getSupportFragmentManager().findFragmentByTag("aircontrol").getView() != null);
		// With null, openAgain skips the back step and only opens the page.
		return openAgain(null);
	}

	/** Leaves the extra functions (if open) for the control page and opens them again from its right title button. */
	private AdditionalActivity openAgain(AdditionalActivity extra) {
		if (extra != null) {
			AppDriver.back(extra, control);
		}
		// the button opens them once the unit has reported its status
		AppDriver.await(() -> AppDriver.app().isCurrentDevOnline());
		// The title button sits on the aircontrol fragment's view, not on the activity's own
		// layout.
		View page = control.getSupportFragmentManager().findFragmentByTag("aircontrol").getView();
		page.findViewById(R.id.title_main_right).performClick();
		return AppDriver.next(control, AdditionalActivity.class);
	}

	/** Adds an own curve of the name from the extra functions' list, back on the list; gives its editor. */
	private static SleepCurveEditor addCurve(AdditionalActivity extra, String name) {
		curveRow(extra, extra.getString(R.string.create_new_curve)).performClick();
		SleepCurveEditor editor = AppDriver.next(extra, SleepCurveEditor.class);
		((EditText) editor.findViewById(R.id.sleepcurve_editor_editname)).setText(name);
		editor.findViewById(R.id.title_child_right).performClick();
		AppDriver.await(editor::isFinishing);
		AppDriver.back(editor, extra);
		return editor;
	}

	/** The row of the extra functions' curve list with the name, once laid out. */
	private static View curveRow(AdditionalActivity extra, String name) {
		return AppDriver.row((ListView) extra.findViewById(R.id.additional_curve_list), R.id.curve_curvename, name);
	}

	/**
	 * The dialog that dialogSays returned last; a later call only accepts a different dialog, so a
	 * message shown twice needs two dialogs.
	 */
	private AlertDialog lastDialog;

	/** Waits for a new dialog with the message and gives it. */
	private AlertDialog dialogSays(Activity activity, int message) {
		String expected = activity.getString(message);
		try {
			// A dialog counts only when it is newer than lastDialog, is showing and carries
			// exactly the expected message.
			AppDriver.await(() -> {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				return latest != null && latest != lastDialog && latest.isShowing()
						&& expected.equals(String.valueOf(shadowOf(latest).getMessage()));
			});
		} catch (AssertionError e) {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// If the wait fails with an AssertionError, it is rethrown with the message of the
			// latest dialog, marked "(seen)" if that was the one already returned.
			throw new AssertionError("no dialog \"" + expected + "\"; the last one: "
					+ (latest == null ? null : shadowOf(latest).getMessage() + (latest == lastDialog ? " (seen)" : "")), e);
		}
		lastDialog = ShadowAlertDialog.getLatestAlertDialog();
		return lastDialog;
	}

	/**
	 * A depth-first search returns the first view with id id_sleep_curve that is shown, or null
	 * when none is.
	 */
	private static View shownSleepIcon(View v) {
		if (v.getId() == R.id.id_sleep_curve && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = shownSleepIcon(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The ids of the curves the stand-in runs on unit 1, read through the app's own request. */
	private static List<String> running() {
		AppContext app = AppDriver.app();
		// The request goes through the app's RequestSender for unit "1" of HOME, and
		// AppDriver.answer gives the raw reply that is parsed next.
		RequestSender.sendGetExecuteSleepLineFromMAC(app, false, app.loginInfo.getSession(), HOME, "1", AppDriver.request());
		List<String> ids = new ArrayList<String>();
		try {
			for (SleepLine line : XMLParserUtil.parserGetExecuteSleepCurve(AppDriver.answer())) {
				ids.add(line.getId());
			}
		} catch (Exception e) {
			// Parse failures become AssertionErrors so the calling test fails at this check.
			throw new AssertionError(e);
		}
		return ids;
	}

	/** The names of the curves the stand-in holds, own ones first, read through the app's own request. */
	private static List<String> curveNames() {
		AppContext app = AppDriver.app();
		RequestSender.sendGetSleepCurve(app, app.loginInfo.getSession(), AppDriver.request());
		List<String> names = new ArrayList<String>();
		try {
			Map<String, ArrayList<SleepLine>> all = XMLParserUtil.parseGetAllSleepCurveInfo(AppDriver.answer());
			// Own curves come first in the list, then system curves, the order the expected
			// strings rely on.
			for (String list : new String[] { "custom_list", "system_list" }) {
				for (SleepLine line : all.get(list)) {
					names.add(line.getName());
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return names;
	}
}
