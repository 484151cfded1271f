package hsl.p2pipcam;

import static hsl.p2pipcam.WvrTerminalTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import hsl.p2pipcam.activity.WvrDevicePlayRecordActivity;
import hsl.p2pipcam.activity.WvrMessageListActivity;
import hsl.p2pipcam.fragment.MainActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import security.ipcam.R;

/** The recorder's message list: its recordings listed, one played, paused and played to its end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class WvrMessageListTest {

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
		WvrMessageListActivity messages = Robolectric.buildActivity(WvrMessageListActivity.class, start).setup().get();
		StartTest.settle(800);
		// pulled down: yesterday's recordings too
		ListView list = (ListView) messages.findViewById(R.id.message_view);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 900, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 900, 0));
		StartTest.settle(1500);
		assertTrue(list.getAdapter().getCount() > 288);
		View row = list.getChildAt(1);
		assertTrue(StartTest.visibleTexts(row), StartTest.visibleTexts(row).contains(messages.getString(R.string.tf_video)));

		row.findViewById(R.id.image_pic).performClick();
		WvrDevicePlayRecordActivity player = next(messages, WvrDevicePlayRecordActivity.class);
		StartTest.settle(1500);
		SeekBar seek = (SeekBar) player.findViewById(R.id.play_record_seekbar);
		assertTrue(seek.getProgress() > 0);
		ToggleButton pause = (ToggleButton) player.findViewById(R.id.pause_item);
		pause.setChecked(true);
		StartTest.settle(1200);
		int paused = seek.getProgress();
		StartTest.settle(1200);
		assertEquals(paused, seek.getProgress());

		// dragged close to the end: it plays on from there and stops at the end
		seek.setProgress(seek.getMax() - 3);
		shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		pause.setChecked(false);
		StartTest.settle(1500);
		assertEquals(player.getString(R.string.local_video_play_over), ShadowToast.getTextOfLatestToast());
		assertTrue(pause.isChecked());
	}
}
