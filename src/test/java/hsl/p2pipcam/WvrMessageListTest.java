/*
 * Robolectric tests drive the recorder's message list and its recording player, and each test
 * starts from a process reset both before and after it runs. The list is opened with the
 * recorder's did extra and pulled down with synthetic touch events. The tests then work its rows,
 * its selection mode with checkboxes and deletion, and the player's seek bar, pause toggle and
 * tap-to-hide controls. openPulled, pull and tap are shared by the tests, and the h1400dp
 * qualifier gives a tall screen so the list lays out many rows.
 */
package hsl.p2pipcam;

import static hsl.p2pipcam.WvrTerminalTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import hsl.p2pipcam.activity.WvrDevicePlayRecordActivity;
import hsl.p2pipcam.activity.WvrMessageListActivity;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.store.DatabaseHelper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import security.ipcam.R;

/** The recorder's message list: its recordings listed, one played, paused and played to its end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class WvrMessageListTest {

	/**
	 * Resetting after as well as before keeps one test's state out of the next, whatever order the
	 * tests run in.
	 */
	@Before
	@After
	public void freshProcess() throws Exception {
		StartTest.resetProcess();
	}

	@Test
	public void listsRecordingsAndPlaysOneToItsEnd() throws Exception {
		MainActivity main = WvrTerminalTest.startWithRecorder();
		Intent start = new Intent(main, WvrMessageListActivity.class);
		start.putExtra("did", WvrTerminalTest.WVR_DID);
		// setup() takes the activity through create, start and resume, so its views exist before
		// findViewById is called.
		WvrMessageListActivity messages = Robolectric.buildActivity(WvrMessageListActivity.class, start).setup().get();
		StartTest.settle(800);
		// pulled down: yesterday's recordings too
		ListView list = (ListView) messages.findViewById(R.id.message_view);
		// All three events share the down time t; the move drags from y=10 to y=900, 890 pixels,
		// and the finger lifts at y=900.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 900, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 900, 0));
		StartTest.settle(1500);
		// The count only passes once the pull has added rows beyond 288.
		assertTrue(list.getAdapter().getCount() > 288);
		View row = list.getChildAt(1);
		// The first argument is the failure message, so a failing run prints the texts the row
		// actually shows.
		assertTrue(StartTest.visibleTexts(row), StartTest.visibleTexts(row).contains(messages.getString(R.string.tf_video)));

		row.findViewById(R.id.image_pic).performClick();
		// next fetches the activity of the given class that the click started, so the player is
		// checked as the app opened it.
		WvrDevicePlayRecordActivity player = next(messages, WvrDevicePlayRecordActivity.class);
		StartTest.settle(1500);
		SeekBar seek = (SeekBar) player.findViewById(R.id.play_record_seekbar);
		assertTrue(seek.getProgress() > 0);
		ToggleButton pause = (ToggleButton) player.findViewById(R.id.pause_item);
		pause.setChecked(true);
		// The first wait lets the pause take effect; progress is sampled only after it, and equal
		// samples 1200 ms apart show playback held still.
		StartTest.settle(1200);
		int paused = seek.getProgress();
		StartTest.settle(1200);
		assertEquals(paused, seek.getProgress());

		// dragged close to the end: it plays on from there and stops at the end
		seek.setProgress(seek.getMax() - 3);
		// setProgress from code does not fire the tracking callbacks a drag would, so the test
		// calls onStartTrackingTouch and onStopTrackingTouch itself through the listener the
		// shadow holds.
		shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		pause.setChecked(false);
		StartTest.settle(1500);
		assertEquals(player.getString(R.string.local_video_play_over), ShadowToast.getTextOfLatestToast());
		// Reaching the end both shows the play-over toast and turns the pause toggle back to
		// checked.
		assertTrue(pause.isChecked());
	}

	/** The recorder's message list pulled down once: today's and yesterday's recordings. */
	private static WvrMessageListActivity openPulled() throws Exception {
		MainActivity main = WvrTerminalTest.startWithRecorder();
		Intent start = new Intent(main, WvrMessageListActivity.class);
		start.putExtra("did", WvrTerminalTest.WVR_DID);
		WvrMessageListActivity messages = Robolectric.buildActivity(WvrMessageListActivity.class, start).setup().get();
		StartTest.settle(800);
		// Same gesture as the first test, so callers get a list that already holds the extra day's
		// rows.
		pull((ListView) messages.findViewById(R.id.message_view));
		StartTest.settle(1500);
		return messages;
	}

	/** Pulls the list down past its header and lets go: a day further back is asked for. */
	private static void pull(ListView list) {
		// The move spans 890 pixels in 100 ms, far enough to pass the header before the lift.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 900, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 900, 0));
	}

	@Test
	public void checkedRowStaysCheckedAfterScrolling() throws Exception {
		WvrMessageListActivity messages = openPulled();
		ListView list = (ListView) messages.findViewById(R.id.message_view);
		// fun_item switches the list into selection mode, where each row shows the selected_icon
		// checkbox.
		messages.findViewById(R.id.fun_item).performClick();
		StartTest.settle(100);
		list.getChildAt(1).findViewById(R.id.selected_icon).performClick();
		// a page down, its rows' views taken for the next rows, and back up
		list.scrollListBy(list.getHeight());
		StartTest.settle(100);
		list.scrollListBy(-list.getHeight());
		StartTest.settle(100);
		// Maps adapter position 1 back to a child index: with first visible position 0 it is child
		// 1, and with 1 it would be child 0.
		View first = list.getChildAt(1 - list.getFirstVisiblePosition());
		assertTrue(((CheckBox) first.findViewById(R.id.selected_icon)).isChecked());
	}

	@Test
	public void checkedRowDeletedWhileRecordingsArrive() throws Exception {
		WvrMessageListActivity messages = openPulled();
		ListView list = (ListView) messages.findViewById(R.id.message_view);
		messages.findViewById(R.id.fun_item).performClick();
		StartTest.settle(100);
		int rows = list.getAdapter().getCount();
		// The row object is kept so the end can check by identity that it has left the adapter.
		Object deleted = list.getItemAtPosition(1);
		list.getChildAt(1).findViewById(R.id.selected_icon).performClick();
		messages.findViewById(R.id.deleted_item).performClick();
		// an open transaction holds the deletion at its first row while a pull's recordings come in
		SQLiteDatabase db = DatabaseHelper.getInstance(messages).getWritableDatabase();
		// The test thread holds a write lock on the shared database; SQLite makes other
		// connections' writes wait until it is released.
		db.beginTransaction();
		// The deletion is confirmed only after the lock is taken, so it stalls while the pull
		// below brings in rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pull(list);
		StartTest.settle(1500);
		// endTransaction without setTransactionSuccessful rolls back the test's own empty
		// transaction and frees the lock, letting the deletion finish.
		db.endTransaction();
		StartTest.settle(600);
		// More than 200 rows beyond the count before deletion shows the pull's rows arrived
		// despite the stalled deletion.
		assertTrue("the day before yesterday's recordings added", list.getAdapter().getCount() > rows + 200);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// assertNotSame compares references, so any row still holding the same object fails,
			// wherever it ended up.
			assertNotSame(deleted, list.getAdapter().getItem(i));
		}
	}

	@Test
	public void tapOnVideoHidesAndShowsControls() throws Exception {
		MainActivity main = WvrTerminalTest.startWithRecorder();
		Intent start = new Intent(main, WvrDevicePlayRecordActivity.class);
		start.putExtra("did", WvrTerminalTest.WVR_DID);
		// The player is opened directly with a file path and size extras, skipping the list.
		start.putExtra("filePath", "ch0_20240101000000.h264");
		start.putExtra("size", 3000);
		WvrDevicePlayRecordActivity player = Robolectric.buildActivity(WvrDevicePlayRecordActivity.class, start).setup().get();
		StartTest.settle(300);
		View controls = player.findViewById(R.id.record_view);
		tap(player.findViewById(R.id.glsurfaceview));
		// The first tap hides the record_view controls and the second brings them back, so one tap
		// toggles them.
		assertEquals(View.GONE, controls.getVisibility());
		tap(player.findViewById(R.id.glsurfaceview));
		assertEquals(View.VISIBLE, controls.getVisibility());
	}

	/** A finger put down near the view's top left corner and lifted, handed on by its parent. */
	private static void tap(View view) {
		// getLeft and getTop are in the parent's coordinates, so dispatching to the parent lands
		// 10 pixels inside the view's top left corner.
		float x = view.getLeft() + 10, y = view.getTop() + 10;
		long t = SystemClock.uptimeMillis();
		((ViewGroup) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		((ViewGroup) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
	}
}
