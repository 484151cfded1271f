/*
 * Robolectric tests of the messages tab on a 360×640dp xhdpi screen: a camera's message list,
 * built from stored alarms plus SD card records that a pull fetches, deleting selected rows, the
 * zoomable picture viewer and the record player. openCameraMessages gives most tests the same
 * start: a saved camera, one raised alarm, the alarm's own started screens drained, the camera's
 * row tapped and MessageListActivity built from the resulting intent. Rows are found by their
 * visible text through StartTest.visibleTexts, and gestures are built with MotionEvent.obtain.
 */
package hsl.p2pipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import hsl.p2pipcam.activity.DevicePlayRecordActivity;
import hsl.p2pipcam.activity.MessageListActivity;
import hsl.p2pipcam.activity.PictureViewActivity;
import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.store.DatabaseHelper;
import hsl.p2pipcam.store.MessageDao;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import security.ipcam.R;

/** The messages tab: a camera's alarms and SD card records, their pictures and playback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessageTest {

	@Before
	public void freshProcess() throws Exception {
		// Every test depends on the reset, because the message database and the started-activity
		// queue would otherwise carry over.
		StartTest.resetProcess();
	}

	/** Main screen, a camera that has raised an alarm, the messages tab, the camera's messages. */
	static MessageListActivity openCameraMessages() throws Exception {
		MainActivity main = StartTest.startApp();
		AlarmTest.addDevice(main, StartTest.CAMERA_DID, "Front door", StartTest.CAMERA_PASSWORD, 0);
		DeviceSDK.raiseAlarm(StartTest.CAMERA_DID, 32);
		StartTest.settle(800);
		// Pops every screen the alarm started, so the next intent popped is the one from the row
		// tap.
		while (AlarmTest.nextStartedActivity() != null) {
		}
		main.findViewById(R.id.message_layout).performClick();
		StartTest.settle(600);
		ListView devices = (ListView) main.findViewById(R.id.list_message);
		assertTrue(StartTest.visibleTexts(devices).contains("Front door"));
		// Row 0 is tapped after the check that "Front door" is shown somewhere in the list.
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		Intent intent = AlarmTest.nextStartedActivity();
		assertEquals(MessageListActivity.class.getName(), intent.getComponent().getClassName());
		MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
		StartTest.settle(1000);
		return messages;
	}

	/** Pulls the list down past its header and lets go. */
	static void pull(View list) {
		long now = SystemClock.uptimeMillis();
		// A press at y=10, dragged to 310 and then 610 (600 px in all) over 150 ms, and released,
		// pulls the list well past its header.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 310, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 610, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	/** The first shown row of the list holding text. */
	static View row(ListView list, String text) {
		// Only rows that are currently laid out are searched, not adapter items scrolled out of
		// view. The AssertionError lists every visible text to help find a missing row.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (StartTest.visibleTexts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row with " + text + " in\n" + StartTest.visibleTexts(list));
	}

	@Test
	public void messagesListAlarmWithPictureAndEarlierDaysRecordsAndDeleteSelected() throws Exception {
		MessageListActivity messages = openCameraMessages();
		ListView list = (ListView) messages.findViewById(R.id.message_view);
		assertNotNull(((ImageView) row(list, "Motion alarm").findViewById(R.id.image_pic)).getDrawable());
		// Worked count: after the pull adds three records there are today + 3 rows, and deleting
		// the one alarm leaves today + 2.
		int today = list.getAdapter().getCount();

		pull(list);
		StartTest.settle(800);
		assertEquals("yesterday's three records added", today + 3, list.getAdapter().getCount());
		assertTrue(StartTest.visibleTexts(list).contains("SD card video"));

		// fun_item switches the list to selection, so the row's selected_icon marks it for
		// deletion.
		messages.findViewById(R.id.fun_item).performClick();
		StartTest.settle(100);
		row(list, "Motion alarm").findViewById(R.id.selected_icon).performClick();
		messages.findViewById(R.id.deleted_item).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		StartTest.settle(600);
		// The raised alarm was the camera's only stored message, so its stored list must be empty
		// after the delete.
		assertTrue(MessageDao.getInstance(messages).queryMessage(StartTest.CAMERA_DID).isEmpty());
		assertFalse(StartTest.visibleTexts(list).contains("Motion alarm"));
		assertEquals(today + 2, list.getAdapter().getCount());
		// A second pull fetches the records again and must not bring the deleted alarm back.
		pull(list);
		StartTest.settle(800);
		assertFalse("the deleted alarm stays deleted", StartTest.visibleTexts(list).contains("Motion alarm"));
	}

	@Test
	public void alarmDeletedWhileRecordsArrive() throws Exception {
		MessageListActivity messages = openCameraMessages();
		ListView list = (ListView) messages.findViewById(R.id.message_view);
		messages.findViewById(R.id.fun_item).performClick();
		StartTest.settle(100);
		row(list, "Motion alarm").findViewById(R.id.selected_icon).performClick();
		messages.findViewById(R.id.deleted_item).performClick();
		// an open transaction holds the deletion at its first row while a pull's records come in
		SQLiteDatabase db = DatabaseHelper.getInstance(messages).getWritableDatabase();
		db.beginTransaction();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pull(list);
		StartTest.settle(800);
		// Ending the transaction without marking it successful rolls back only the test's own
		// empty transaction, which releases the held deletion.
		db.endTransaction();
		StartTest.settle(600);
		assertTrue(MessageDao.getInstance(messages).queryMessage(StartTest.CAMERA_DID).isEmpty());
		assertFalse(StartTest.visibleTexts(list).contains("Motion alarm"));
		// Both effects must survive: the alarm is gone while the pulled SD card records are shown.
		assertTrue(StartTest.visibleTexts(list).contains("SD card video"));
	}

	@Test
	public void alarmPictureOpensZoomableView() throws Exception {
		MessageListActivity messages = openCameraMessages();
		ListView list = (ListView) messages.findViewById(R.id.message_view);
		row(list, "Motion alarm").findViewById(R.id.image_pic).performClick();
		Intent intent = shadowOf(messages).getNextStartedActivity();
		assertEquals(PictureViewActivity.class.getName(), intent.getComponent().getClassName());
		PictureViewActivity picture = Robolectric.buildActivity(PictureViewActivity.class, intent).setup().get();
		ImageView image = (ImageView) picture.findViewById(R.id.picture);
		// The picture is loaded at its intrinsic width of 320.
		assertEquals(320, image.getDrawable().getIntrinsicWidth());

		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The matrix is copied because getImageMatrix hands back the view's own matrix, which the
		// drag changes.
		Matrix before = new Matrix(image.getImageMatrix());
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 180, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150, 180, 0));
		float[] moved = values(image.getImageMatrix()), start = values(before);
		// Dragging from (100,100) to (150,180) must move the picture by 50 and 80, within half a
		// pixel.
		assertEquals(50, moved[Matrix.MTRANS_X] - start[Matrix.MTRANS_X], 0.5);
		assertEquals(80, moved[Matrix.MTRANS_Y] - start[Matrix.MTRANS_Y], 0.5);

		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// A second finger goes down 200 px from the first and is then moved to 400 px away, so the
		// scale after the drag must double.
		image.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200));
		image.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 400));
		assertEquals(2 * moved[Matrix.MSCALE_X], values(image.getImageMatrix())[Matrix.MSCALE_X], 0.01);
	}

	private static float[] values(Matrix matrix) {
		// A Matrix has nine values, in the row-major order of the MSCALE_X and MTRANS_X indexes.
		float[] values = new float[9];
		matrix.getValues(values);
		return values;
	}

	/** Fingers at (100,100) and (100+distance,100). */
	private static MotionEvent twoFingers(long t, int action, float distance) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			properties[i].id = i;
			coords[i].x = 100 + i * distance;
			coords[i].y = 100;
		}
		// Two pointers with ids 0 and 1, a precision of 1 on both axes, and event time t + 300 so
		// these come after the earlier single-finger events.
		return MotionEvent.obtain(t, t + 300, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void recordFilePlaysFramesAndSoundSeeksAndPauses() throws Exception {
		AtomicInteger played = new AtomicInteger();
		// Adds up every byte written to an AudioTrack, so any sound the player plays shows up in
		// played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		MessageListActivity messages = openCameraMessages();
		ListView list = (ListView) messages.findViewById(R.id.message_view);
		pull(list);
		StartTest.settle(800);
		row(list, "SD card video").findViewById(R.id.image_pic).performClick();
		Intent intent = shadowOf(messages).getNextStartedActivity();
		assertEquals(DevicePlayRecordActivity.class.getName(), intent.getComponent().getClassName());
		DevicePlayRecordActivity player = Robolectric.buildActivity(DevicePlayRecordActivity.class, intent).setup().get();
		StartTest.settle(1500);

		SeekBar seekBar = (SeekBar) player.findViewById(R.id.play_record_seekbar);
		// The record size of 3000 passed to the player becomes the seek bar maximum. After 1.5 s
		// the position must lie strictly between 0 and 100.
		assertEquals(3000, seekBar.getMax());
		assertTrue("position " + seekBar.getProgress(), seekBar.getProgress() > 0 && seekBar.getProgress() < 100);
		assertNotNull("frames reach the render", frameOf(player));
		assertTrue("sound played", played.get() > 0);

		SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
		// The start and stop tracking calls around setProgress act as a user drag, which makes the
		// player seek to 2000 and then play on past it.
		seek.onStartTrackingTouch(seekBar);
		seekBar.setProgress(2000);
		seek.onStopTrackingTouch(seekBar);
		StartTest.settle(1200);
		assertTrue("position " + seekBar.getProgress(), seekBar.getProgress() > 2000);

		player.findViewById(R.id.pause_item).performClick();
		int paused = seekBar.getProgress();
		StartTest.settle(1200);
		// Once paused, the position must stay the same across another 1.2 s.
		assertEquals(paused, seekBar.getProgress());
	}

	@Test
	public void tapOnRecordVideoHidesAndShowsControls() throws Exception {
		MainActivity main = StartTest.startApp();
		AlarmTest.addDevice(main, StartTest.CAMERA_DID, "Front door", StartTest.CAMERA_PASSWORD, 0);
		Intent start = new Intent(main, DevicePlayRecordActivity.class);
		start.putExtra("did", StartTest.CAMERA_DID);
		// The player is started directly with the extras the list would pass, with size 3000.
		start.putExtra("filePath", "20240101000000.h264");
		start.putExtra("size", 3000);
		DevicePlayRecordActivity player = Robolectric.buildActivity(DevicePlayRecordActivity.class, start).setup().get();
		StartTest.settle(300);
		View surface = player.findViewById(R.id.glsurfaceview), controls = player.findViewById(R.id.record_view);
		float x = surface.getLeft() + 10, y = surface.getTop() + 10;
		// Taps 10 px inside the surface are sent to its parent: the first must hide the controls
		// and the second must show them again.
		for (int visibility : new int[] { View.GONE, View.VISIBLE }) {
			long t = SystemClock.uptimeMillis();
			((ViewGroup) surface.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			((ViewGroup) surface.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
			assertEquals(visibility, controls.getVisibility());
		}
	}

	private static byte[] frameOf(DevicePlayRecordActivity player) throws Exception {
		// Reads the activity's render and then that render's frame; a non-null frame means decoded
		// video reached it.
		Field render = DevicePlayRecordActivity.class.getDeclaredField("render");
		render.setAccessible(true);
		Field frame = MyRender.class.getDeclaredField("frame");
		frame.setAccessible(true);
		return (byte[]) frame.get(render.get(player));
	}
}
