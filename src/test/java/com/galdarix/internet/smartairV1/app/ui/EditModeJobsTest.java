/*
 * Drives the control tab's edit mode against a local test server: renaming a module, a unit and a
 * group; building and changing groups by dragging units; deleting a group and unbinding the
 * module; and undoing a group change the server refuses. Each test logs in through helpers shared
 * with ControlJobsTest and turns edit mode on with a long press. It then acts on the module and
 * unit grids and waits for the loading dialog or the new label before checking the server's own
 * copy of the modules. The private helpers turn gestures into touch events and advance the main
 * looper so the app's posted work runs.
 */
package com.galdarix.internet.smartairV1.app.ui;

import static com.galdarix.internet.smartairV1.app.ui.ControlJobsTest.accountAt;
import static com.galdarix.internet.smartairV1.app.ui.ControlJobsTest.click;
import static com.galdarix.internet.smartairV1.app.ui.ControlJobsTest.dialogWith;
import static com.galdarix.internet.smartairV1.app.ui.ControlJobsTest.drag;
import static com.galdarix.internet.smartairV1.app.ui.ControlJobsTest.grid;
import static com.galdarix.internet.smartairV1.app.ui.ControlJobsTest.loginToControlTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.AppDriver;
import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.StandInTestBase;
import com.galdarix.internet.smartairV1.app.api.RequestSender;

@RunWith(RobolectricTestRunner.class)
public class EditModeJobsTest extends StandInTestBase {
	/**
	 * Identifier of the account's module, passed both to the account setup and to requests sent
	 * straight to the server.
	 */
	private static final String HOME = "A0B1C2D30001";

	/**
	 * Tears the server down through ControlJobsTest.stop, so this class and that one stop it
	 * alike.
	 */
	@Override
	public void stopStandIn() {
		ControlJobsTest.stop(server);
	}

	@Test
	public void renameModuleGroupAndUnit() throws Exception {
		LoginActivity login = accountAt(server, HOME);
		// Before the app logs in, a group named Living is made of units 1 and 2 directly through
		// the request API, so the unit grid later opens with the group at position 0.
		assertEquals("ERROR_OK", RequestSender.setSubdevClass(false, AppDriver.serverLogin("ann", "secret1").getSession(), HOME, "ADD", "", "Living", "1,2").error);
		ModuleManagerActivity control = loginToControlTab(login, false, true);
		MainTabHostActivity main = (MainTabHostActivity) control.getParent();

		// The long press turns on edit mode; in that mode a tap on the module opens RenameActivity
		// instead of the module's units, as the next line waits for.
		longPress(grid(control, "module", 2), 0);
		click(grid(control, "module", 1), 0);
		RenameActivity rename = AppDriver.next(main, RenameActivity.class);
		EditText name = (EditText) rename.findViewById(R.id.et_name);
		// An empty name is refused with a toast on confirm, and the screen must stay open.
		name.setText("");
		rename.findViewById(R.id.button).performClick();
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		// "Living room" has 11 characters; the field refuses it as soon as it is set, shows a
		// toast and leaves its text empty, so no confirm is needed to see the limit.
		name.setText("Living room");
		assertEquals("字符数目不能大于10", ShadowToast.getTextOfLatestToast());
		assertEquals("", name.getText().toString());
		assertFalse(rename.isFinishing());
		retype(rename, "Home");
		backTo(main, control, rename);
		// The grid label changes only once the result has reached the control screen, so the test
		// polls it rather than reading it once.
		AppDriver.await(() -> "Home".equals(text(grid(control, "module", 2), 0, R.id.tv_module_name)));
		assertEquals("Home", AppDriver.serverModules().get(0).name);

		// The tap opens the module's units while edit mode stays on; position 0 holds the Living
		// group and position 1 the unit with id 3, which is in no group.
		click(grid(control, "module", 2), 0);
		longPress(grid(control, "groupdev", 2), 1);
		click(grid(control, "groupdev", 2), 1);
		RenameActivity unit = AppDriver.next(main, RenameActivity.class);
		retype(unit, "Den");
		backTo(main, control, unit);
		AppDriver.await(() -> "Den".equals(text(grid(control, "groupdev", 2), 1, R.id.tv_location)));
		assertEquals("Den", AppDriver.serverModules().get(0).findDevById("3").nickName);

		// A tap on the group opens a dialog with its name; a tap on that name opens the same
		// rename screen.
		click(grid(control, "groupdev", 2), 0);
		TextView groupName = (TextView) dialogWith(R.id.group_name).findViewById(R.id.group_name);
		assertEquals("Living", groupName.getText().toString());
		groupName.performClick();
		RenameActivity renameGroup = AppDriver.next(main, RenameActivity.class);
		retype(renameGroup, "Lounge");
		// The group dialog belongs to the main screen, so the rename result goes to main rather
		// than to the control screen.
		backTo(main, main, renameGroup);
		assertEquals("Lounge", groupName.getText().toString());
		assertEquals("Lounge", AppDriver.serverModules().get(0).groups.get(0).getGroupName());
	}

	@Test
	public void groupsMadeJoinedLeftDeletedAndModuleUnbound() throws Exception {
		// No group is made here, so the unit grid starts with its three units apart.
		ModuleManagerActivity control = loginToControlTab(accountAt(server, HOME), false, true);
		click(grid(control, "module", 2), 0);
		longPress(grid(control, "groupdev", 3), 0);

		// Dropping unit 0 onto unit 1 makes a new group of the two on the server.
		dragOnto(grid(control, "groupdev", 3), 0, 1);
		done();
		assertEquals(2, AppDriver.serverModules().get(0).groups.get(0).size());
		// Dropping the remaining unit onto the group adds it, so the server's group grows from 2
		// to 3 members.
		dragOnto(grid(control, "groupdev", 2), 1, 0);
		done();
		assertEquals(3, AppDriver.serverModules().get(0).groups.get(0).size());

		click(grid(control, "groupdev", 1), 0);
		Dialog dialog = dialogWith(R.id.group_name);
		GridView members = (GridView) dialog.findViewById(R.id.gridview);
		AppDriver.await(() -> members.getChildCount() == 3);
		View hall = members.getChildAt(0);
		// Dragging the first member straight down to twice the grid's bottom drops it outside the
		// dialog, which takes it out of the group: 3 members become 2.
		drag(members, hall.getLeft() + hall.getWidth() / 2, hall.getTop() + hall.getHeight() / 2, hall.getLeft() + hall.getWidth() / 2, members.getBottom() * 2);
		done();
		assertEquals(2, AppDriver.serverModules().get(0).groups.get(0).size());
		dialog.dismiss();

		// Deleting the group asks for confirmation; after the positive button the server holds no
		// group for the module.
		grid(control, "groupdev", 2).getChildAt(0).findViewById(R.id.iv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		done();
		grid(control, "groupdev", 3);
		assertTrue(AppDriver.serverModules().get(0).groups.isEmpty());

		// Leaves the unit grid for the module grid; the long press then turns edit mode on there
		// so the delete badge shows.
		control.findViewById(R.id.title_child_back).performClick();
		control.findViewById(R.id.title_child_back).performClick();
		longPress(grid(control, "module", 2), 0);
		grid(control, "module", 1).getChildAt(0).findViewById(R.id.iv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The app's module list empties only after the server has unbound the module, so the
		// server check that follows cannot run ahead of it.
		AppDriver.await(() -> AppDriver.app().gloableModuleList.isEmpty());
		assertTrue(AppDriver.serverModules().isEmpty());
	}

	/** A drag in the group dialog that the system cancels puts the unit back and leaves no floating image. */
	@Test
	public void cancelledDragInTheGroupDialogPutsTheUnitBack() throws Exception {
		LoginActivity login = accountAt(server, HOME);
		assertEquals("ERROR_OK", RequestSender.setSubdevClass(false, AppDriver.serverLogin("ann", "secret1").getSession(), HOME, "ADD", "", "Living", "1,2").error);
		ModuleManagerActivity control = loginToControlTab(login, false, true);
		click(grid(control, "module", 2), 0);
		longPress(grid(control, "groupdev", 2), 0);
		click(grid(control, "groupdev", 2), 0);
		Dialog dialog = dialogWith(R.id.group_name);
		GridView members = (GridView) dialog.findViewById(R.id.gridview);
		AppDriver.await(() -> members.getChildCount() == 2);
		View hall = members.getChildAt(0);
		float x = hall.getLeft() + hall.getWidth() / 2f;
		float y = hall.getTop() + hall.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A press on the first member followed by a 40-pixel move starts a drag, which hides the
		// member while it is carried.
		members.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		members.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + 40, 0));
		assertEquals(View.INVISIBLE, hall.getVisibility());
		// A cancel instead of a release must show the member again at its old place.
		members.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_CANCEL, x, y + 40, 0));
		assertEquals(View.VISIBLE, hall.getVisibility());
		// The carried picture is an ImageView added through the dialog's window manager; after the
		// cancel none may remain there.
		ShadowWindowManagerImpl windows = Shadow.extract(dialog.getContext().getSystemService(Context.WINDOW_SERVICE));
		assertTrue(windows.getViews().stream().noneMatch(v -> v instanceof ImageView));
	}

	@Test
	public void refusedGroupChangeUndoesItself() throws Exception {
		ModuleManagerActivity control = loginToControlTab(accountAt(server, HOME), false, true);
		click(grid(control, "module", 2), 0);
		longPress(grid(control, "groupdev", 3), 0);
		// meanwhile the account's other phone has made a group of the name the app picks
		assertEquals("ERROR_OK", RequestSender.setSubdevClass(false, AppDriver.serverLogin("ann", "secret1").getSession(), HOME, "ADD", "", "空调组1", "3").error);

		// The app asks the server for a group under the name taken above; the refusal closes the
		// loading dialog with the server's error as the toast.
		dragOnto(grid(control, "groupdev", 3), 0, 1);
		Dialog loading = ControlJobsTest.loading();
		AppDriver.await(() -> !loading.isShowing());
		assertEquals("group name taken", ShadowToast.getTextOfLatestToast());
		// Both units return to their own grid places, Hall at 0 and Bedroom at 1, instead of
		// showing as a group.
		AppDriver.await(() -> "Hall".equals(text(grid(control, "groupdev", 3), 0, R.id.tv_location))
				&& "Bedroom".equals(text(grid(control, "groupdev", 3), 1, R.id.tv_location)));
		assertTrue(AppDriver.app().getModuleByMac(HOME).groups.isEmpty());
	}

	/** Waits out a group change: its loading dialog closes and the server's answer shows. */
	private static void done() {
		// The loading dialog is looked up once and then polled until it hides, so the toast read
		// afterwards is the one shown for this change.
		Dialog loading = ControlJobsTest.loading();
		AppDriver.await(() -> !loading.isShowing());
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
	}

	/** Drags the grid's item at one position onto the item at the other. */
	private static void dragOnto(GridView grid, int from, int to) {
		// from and to are child indexes, not adapter positions, so this assumes the grid is not
		// scrolled; longPress below does the conversion.
		View a = grid.getChildAt(from);
		View b = grid.getChildAt(to);
		// The drag runs from the centre of one child to the centre of the other.
		drag(grid, a.getLeft() + a.getWidth() / 2, a.getTop() + a.getHeight() / 2, b.getLeft() + b.getWidth() / 2, b.getTop() + b.getHeight() / 2);
	}

	private static String text(GridView grid, int position, int id) {
		// position is a child index, as in dragOnto.
		return ((TextView) grid.getChildAt(position).findViewById(id)).getText().toString();
	}

	/** Types a new name over the old one and confirms it; the screen closes once the server took it. */
	private static void retype(RenameActivity rename, String name) {
		((EditText) rename.findViewById(R.id.et_name)).setText("");
		((EditText) rename.findViewById(R.id.et_name)).setText(name);
		// Only the confirm button sends the name; setting the text alone sends nothing.
		rename.findViewById(R.id.button).performClick();
		AppDriver.await(() -> rename.isFinishing());
	}

	/** Back from a finished screen: its result goes to the screen that asked for it, and the main screen, with its tab, resumes. */
	private static void backTo(MainTabHostActivity main, Activity caller, Activity finished) {
		// The result is delivered before going back, so the caller already holds the new name when
		// the main screen resumes.
		AppDriver.deliverResult(finished, caller);
		AppDriver.back(finished, main);
	}

	/** Presses the grid's item until the press counts as long. */
	private static void longPress(GridView grid, int position) {
		// Subtracting the first visible position turns an adapter position into the index of the
		// child on screen.
		View item = grid.getChildAt(position - grid.getFirstVisiblePosition());
		float x = item.getLeft() + item.getWidth() / 2f;
		float y = item.getTop() + item.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// With the finger still down, a second of main looper time passes, so the long-press
		// timeout fires before the release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The clock is read again because idleFor moved it; the release must carry the later time.
		t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}
}
