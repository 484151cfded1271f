/*
 * Robolectric tests of the recorder's playback screens, driven through the app's own views and
 * DeviceSDK. One test goes from the message list through the date wheels to the record list, then
 * plays an entry and pauses it. The other tests open WvrRecordActivity directly for one hour given
 * in seconds, then check a tap on the video and replay after the end. Helpers come from
 * WvrTerminalTest, StartTest and WvrSmartAlarmTest.
 */
package hsl.p2pipcam;

import static hsl.p2pipcam.WvrTerminalTest.find;
import static hsl.p2pipcam.WvrTerminalTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import hsl.p2pipcam.activity.WvrMessageActivity;
import hsl.p2pipcam.activity.WvrRecordActivity;
import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.component.wheelview.WheelView;
import hsl.p2pipcam.fragment.MainActivity;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import security.ipcam.R;

/** Recorder messages: a time picked on the wheels, the recordings of that hour listed and played. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class WvrRecordTest {

	/**
	 * Runs both before and after each test, so no test sees state that another test left behind.
	 */
	@Before
	@After
	public void freshProcess() throws Exception {
		StartTest.resetProcess();
	}

	/** Drags a wheel by dy pixels, slowly, and lets it settle on an item. */
	static void drag(WheelView wheel, float dy) {
		// All three events share t as down time, and the move and the up are stamped one and two
		// seconds later. The wheel therefore measures a slow drag with little fling velocity and
		// stops near where the finger left it.
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
		// Robolectric draws nothing, so computeScroll, which is normally called while drawing, is
		// called by hand after each 50 ms of main looper time. The 40 steps give the wheel two
		// seconds to finish scrolling and snap to an item.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			wheel.computeScroll();
		}
	}

	@Test
	public void picksHourOnWheelsListsAndPlaysRecordings() throws Exception {
		MainActivity main = WvrTerminalTest.startWithRecorder();
		main.findViewById(R.id.message_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView devices = (ListView) main.findViewById(R.id.list_message);
		View recorder = find(devices, "Home recorder");
		// performItemClick needs the row's adapter position, and getPositionForView maps the found
		// TextView to the list row it lies in.
		devices.performItemClick(recorder, devices.getPositionForView(recorder), 0);
		WvrMessageActivity picker = next(main, WvrMessageActivity.class);

		// last year, same day and hour: a whole hour of recordings
		WheelView year = (WheelView) picker.findViewById(R.id.year_item);
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// The year wheel's index counts years from 1970, so the wheel opens on the current year. A
		// downward drag of 45 dp is then expected to step it back exactly one year.
		assertEquals(thisYear - 1970, year.getCurrentItem());
		drag(year, 45 * picker.getResources().getDisplayMetrics().density);
		assertEquals(thisYear - 1 - 1970, year.getCurrentItem());
		picker.findViewById(R.id.search_item).performClick();
		WvrRecordActivity records = next(picker, WvrRecordActivity.class);
		StartTest.settle(1000);

		ListView list = (ListView) records.findViewById(R.id.list_record_item);
		assertEquals(24, list.getAdapter().getCount());
		View first = find(list, "Front door camera");
		assertTrue(first != null);
		list.performItemClick(first, list.getPositionForView(first), 0);
		StartTest.settle(1500);
		SeekBar seek = (SeekBar) records.findViewById(R.id.play_record_seekbar);
		assertTrue(seek.getProgress() > 0);
		MyRender render = (MyRender) WvrSmartAlarmTest.field(records, "render");
		// 320 is the frame width DeviceSDK writes to a render. A progress above zero and this
		// width together show that frames reached both the seek bar and the video.
		assertEquals(320, WvrSmartAlarmTest.field(render, "width"));

		((ToggleButton) records.findViewById(R.id.pause_item)).setChecked(true);
		// The first wait lets the pause take hold, so any frame still in flight has moved the bar
		// before the position is read. The second wait must then leave the bar where it was.
		StartTest.settle(1200);
		int paused = seek.getProgress();
		StartTest.settle(1200);
		assertEquals(paused, seek.getProgress());
	}

	/** The recorder's records of this hour last year, listed. */
	private static WvrRecordActivity openLastYearsHour() throws Exception {
		MainActivity main = WvrTerminalTest.startWithRecorder();
		Calendar hour = Calendar.getInstance();
		hour.add(Calendar.YEAR, -1);
		hour.set(Calendar.MINUTE, 0);
		hour.set(Calendar.SECOND, 0);
		Intent intent = new Intent(main, WvrRecordActivity.class);
		intent.putExtra("did", WvrTerminalTest.WVR_DID);
		// Extras are in whole seconds. The start is this hour a year back with minutes and seconds
		// zeroed, and milliseconds drop in the division. The end is 3599 seconds later, the hour's
		// last second.
		intent.putExtra("starttime", hour.getTimeInMillis() / 1000);
		intent.putExtra("endtime", hour.getTimeInMillis() / 1000 + 3599);
		// setup takes the screen through create, start and resume, so it asks for the hour's list
		// at once, and settle gives the reply time to arrive.
		WvrRecordActivity records = Robolectric.buildActivity(WvrRecordActivity.class, intent).setup().get();
		StartTest.settle(1000);
		return records;
	}

	/** A finger put down near the view's top left corner and lifted, handed on by its parent. */
	private static void tap(View view) {
		// Coordinates are in the parent's space, 10 px inside the view's top left corner. The
		// events go to the parent so that its own touch dispatch routes them, as it would for a
		// real finger.
		float x = view.getLeft() + 10, y = view.getTop() + 10;
		long t = SystemClock.uptimeMillis();
		((ViewGroup) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		((ViewGroup) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void tapOnVideoShowsPlayButton() throws Exception {
		WvrRecordActivity records = openLastYearsHour();
		tap(records.findViewById(R.id.record_glsurfaceview));
		assertEquals(View.VISIBLE, records.findViewById(R.id.play_item).getVisibility());
	}

	@Test
	public void playAfterTheEndStartsTheFileAgain() throws Exception {
		WvrRecordActivity records = openLastYearsHour();
		ListView list = (ListView) records.findViewById(R.id.list_record_item);
		View first = find(list, "Front door camera");
		list.performItemClick(first, list.getPositionForView(first), 0);
		StartTest.settle(500);
		SeekBar seek = (SeekBar) records.findViewById(R.id.play_record_seekbar);
		// The bar is set three units before its end, and the start and stop tracking callbacks are
		// fired as a finger drag would fire them. This makes the screen resume playback there,
		// which runs out within the 1.5 s wait, so the end-of-file toast appears.
		seek.setProgress(seek.getMax() - 3);
		shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		StartTest.settle(1500);
		assertEquals(records.getString(R.string.local_video_play_over), ShadowToast.getTextOfLatestToast());

		records.findViewById(R.id.play_item).performClick();
		StartTest.settle(1500);
		assertEquals(records.getString(R.string.play_item_stop), ((TextView) records.findViewById(R.id.play_text)).getText().toString());
		// After the end, play must start the file over. The label switches to stop, and the
		// position is small but above zero, not near the end where the seek left it.
		assertTrue("position " + seek.getProgress(), seek.getProgress() > 0 && seek.getProgress() < 100);
	}
}
