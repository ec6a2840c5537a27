/*
 * Drives the timer tab through a logged-in session and checks both the list rows and the timers
 * the test server holds. Each test logs in and opens tab 1, then uses newTimer to open the
 * new-timer form and set its wheels and target unit, and saves with the right title button. row
 * waits for the list row with a given time. serverTasks reads the server's timers back through the
 * app's own request and XML parser. The first test follows one timer through add, switch off, edit
 * and delete, so its steps must stay in order.
 */
package com.galdarix.internet.smartairV1.app.ui;

import static com.galdarix.internet.smartairV1.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.galdarix.internet.smartairV1.AppDriver;
import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.StandInTestBase;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.TimingItem;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.galdarix.internet.smartairV1.app.widget.picker.WheelView;

/** The timer tab: week timers listed, switched, added, edited and deleted against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TimerJobsTest extends StandInTestBase {
	/**
	 * Module ids passed at login; OFFICE is used only in the two-module test, where it adds that
	 * module's units to the form's unit list.
	 */
	private static final String HOME = "A0B1C2D30001";
	private static final String OFFICE = "A0B1C2D30002";

	@Test
	public void timersAreAddedListedSwitchedEditedAndDeleted() throws Exception {
		TimingActivity timing = openTimerTab();
		View form = newTimer(timing, 7, 30);
		// the form's wheels: hour, minute, mode (cool, heat, dry, auto), temperature from 16, wind (low, middle, high, auto)
		List<WheelView> wheels = AppDriver.views(form, WheelView.class);
		// Mode index 1 is heat in the wheel order above, which the row's mode icon then reflects.
		wheels.get(2).setCurrentItem(1);
		// The temperature wheel starts at 16, so 22 is index 6; the row shows it back as "22".
		wheels.get(3).setCurrentItem(22 - 16);
		// Wind index 2 is high in the wheel order above.
		wheels.get(4).setCurrentItem(2);
		// Opens the repeat days; ticking Monday and Friday is stored as period "1,5" and shown as
		// the two weekday names.
		form.findViewById(R.id.itemRepeat).performClick();
		form.findViewById(R.id.checkItemMon).performClick();
		form.findViewById(R.id.checkItemFri).performClick();
		// While the form is open, btnRight saves; with the list shown it switches the rows into
		// edit mode, where the arrow and delete buttons appear.
		timing.findViewById(R.id.btnRight).performClick();

		View row = row(timing, "07:30");
		assertEquals(timing.getString(R.string.cmd_exe_result_set_success), ShadowToast.getTextOfLatestToast());
		assertEquals("22", text(row, R.id.txtTempratrue));
		assertEquals("重复：星期一,星期五", text(row, R.id.txtWeekDay));
		assertEquals("定时对象：Bedroom", text(row, R.id.txtFor));
		assertEquals(R.drawable.ic_zhire_4timing, shadowOf(((ImageView) row.findViewById(R.id.imgMode)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_wind3_tap, shadowOf(((ImageView) row.findViewById(R.id.imgWind)).getDrawable()).getCreatedFromResId());
		// Only one timer exists at this point, so index 0 is the one just saved.
		TimingItem task = serverTasks().get(0);
		assertEquals("20e001:30e002,20e002:22,20e004:30e0W2,20e007:30e0M3,END", task.command);
		assertEquals("1,5", task.period);
		// Sub-device "2" is the Bedroom unit that newTimer picks.
		assertEquals("2", task.devinfos.get(0).subdevids);

		ToggleButton toggle = (ToggleButton) row.findViewById(R.id.toggleButton);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		// The switch request is asynchronous, so the server is polled until the timer's status
		// reads STOP.
		AppDriver.await(() -> "STOP".equals(serverTasks().get(0).status));

		timing.findViewById(R.id.btnRight).performClick();
		row = row(timing, "07:30");
		assertEquals(View.VISIBLE, row.findViewById(R.id.arrow).getVisibility());
		// In edit mode a row click reopens the form with the stored values, as the hour and mode
		// wheels confirm.
		row.performClick();
		assertEquals(7, wheels.get(0).getCurrentItem());
		assertEquals(1, wheels.get(2).getCurrentItem());
		// Moving the hour to 8 must update the same timer rather than add one: the count stays 1
		// and the STOP status is kept.
		wheels.get(0).setCurrentItem(8);
		timing.findViewById(R.id.btnRight).performClick();
		row = row(timing, "08:30");
		assertEquals(1, serverTasks().size());
		assertEquals("STOP", serverTasks().get(0).status);

		timing.findViewById(R.id.btnRight).performClick();
		row = row(timing, "08:30");
		// Deleting takes two clicks: the left delete button reveals the row's delete button, which
		// confirms.
		row.findViewById(R.id.btnLeftDelete).performClick();
		row.findViewById(R.id.btnDelete).performClick();
		AppDriver.await(() -> serverTasks().isEmpty());
		// The list refreshes only after the server answers, so both the server and the adapter are
		// awaited before the toast is checked.
		AppDriver.await(() -> ((ListView) timing.findViewById(R.id.list)).getAdapter().getCount() == 0);
		assertEquals(timing.getString(R.string.delete_successed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefusalWithACodeTheAppDoesNotKnowShowsErrorOther() throws Exception {
		TimingActivity timing = openTimerTab();
		newTimer(timing, 7, 30);
		timing.findViewById(R.id.btnRight).performClick();
		row(timing, "07:30");
		// A second timer at the same time is refused with a code the app has no message for, so
		// the toast joins the invalid-command warning with error_other.
		newTimer(timing, 7, 30);
		timing.findViewById(R.id.btnRight).performClick();
		String shown = timing.getString(R.string.warn_invalid_command) + timing.getString(R.string.error_other);
		AppDriver.await(() -> shown.equals(ShadowToast.getTextOfLatestToast()));
		// After a refusal the form stays open and the server still holds only the first timer.
		assertEquals(View.VISIBLE, timing.findViewById(R.id.detailTiming).getVisibility());
		assertEquals(1, serverTasks().size());
	}

	/** A timer over units of two modules lists each module's own units. */
	@Test
	public void aTimerOverTwoModulesListsTheUnitsOfEach() throws Exception {
		// Logs in with both modules, so the form lists units of each.
		TimingActivity timing = AppDriver.tab(AppDriver.loginToMainTabs(server.httpPort(), "ann", "secret1", HOME, OFFICE), 1);
		View form = newTimer(timing, 7, 30);
		((ViewGroup) form.findViewById(R.id.forList)).getChildAt(3).performClick(); // Office, sub-device 1 of OFFICE
		timing.findViewById(R.id.btnRight).performClick();
		// Cuts the "for" label off, leaving the comma-joined unit names; they are compared as sets
		// because the test fixes no order.
		String names = text(row(timing, "07:30"), R.id.txtFor).substring(timing.getString(R.string.timing_label_for).length());
		assertEquals(new HashSet<String>(Arrays.asList("Bedroom", "Office")), new HashSet<String>(Arrays.asList(names.split(","))));
	}

	private TimingActivity openTimerTab() throws Exception {
		return AppDriver.tab(AppDriver.loginToMainTabs(server.httpPort(), "ann", "secret1", HOME), 1);
	}

	/** Opens the form for a new timer at the time, for the unit Bedroom (sub-device 2). */
	private static View newTimer(TimingActivity timing, int hour, int minute) {
		// btnLeft opens the empty form for a new timer.
		timing.findViewById(R.id.btnLeft).performClick();
		View form = timing.findViewById(R.id.detailTiming);
		assertEquals(View.VISIBLE, form.getVisibility());
		List<WheelView> wheels = AppDriver.views(form, WheelView.class);
		wheels.get(0).setCurrentItem(hour);
		wheels.get(1).setCurrentItem(minute);
		((ViewGroup) form.findViewById(R.id.forList)).getChildAt(1).performClick();
		return form;
	}

	/** The row of the list showing the time, once the list has been laid out with it. */
	private static View row(TimingActivity timing, String time) {
		return AppDriver.row((ListView) timing.findViewById(R.id.list), R.id.txtTime, time);
	}

	/** The timers the stand-in holds, read through the app's own request. */
	private static List<TimingItem> serverTasks() {
		// Sends the week-timer request with the session from login; AppDriver.answer then gives
		// the response that is parsed.
		RequestSender.getWeekTimingInfo(AppDriver.app(), AppDriver.app().loginInfo.getSession(), null, AppDriver.request());
		try {
			return XMLParserUtil.getWeekTimingInfo(AppDriver.answer()).timgingItems;
		} catch (Exception e) {
			// A parse failure becomes an AssertionError, so it fails the test even when thrown
			// inside an await condition.
			throw new AssertionError(e);
		}
	}
}
