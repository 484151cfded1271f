/*
 * Robolectric test of the recorder's room alarm settings screen, opened directly with the
 * recorder's DID once the app has the recorder online. It changes the hall's linked channel
 * through a dialog, starts pairing a second sensor, then forgets every sensor. Each step is
 * checked in the labels of the hall row.
 */
package hsl.p2pipcam;

import static hsl.p2pipcam.WvrTerminalTest.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import hsl.p2pipcam.activity.WvrDeviceSmartAlarmSettingActivity;
import hsl.p2pipcam.fragment.MainActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import security.ipcam.R;

/** The recorder's smart alarm per room: linked channel, pairing a sensor, forgetting all. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class WvrRoomAlarmTest {

	@Before
	@After
	public void freshProcess() throws Exception {
		StartTest.resetProcess();
	}

	/**
	 * Finds the shown label with the room's name and climbs three parents to its row. This relies
	 * on the nesting of the row layout and throws NullPointerException when the name is not shown.
	 */
	static View room(WvrDeviceSmartAlarmSettingActivity screen, int name) {
		return (View) find(screen.getWindow().getDecorView(), screen.getString(name)).getParent().getParent().getParent();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void linksChannelPairsAndClearsRoomSensors() throws Exception {
		MainActivity main = WvrTerminalTest.startWithRecorder();
		Intent start = new Intent(main, WvrDeviceSmartAlarmSettingActivity.class);
		start.putExtra("did", WvrTerminalTest.WVR_DID);
		WvrDeviceSmartAlarmSettingActivity screen = Robolectric.buildActivity(WvrDeviceSmartAlarmSettingActivity.class, start).setup().get();
		StartTest.settle(800);
		String channel = screen.getString(R.string.wvr_ap_channel_lable);
		// The hall starts linked to channel 1, and the label reads the channel caption followed
		// directly by the number.
		assertEquals(channel + "1", text(room(screen, R.string.hall_lable), R.id.channel_item));

		room(screen, R.string.hall_lable).findViewById(R.id.channel_view).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.channel_item3).performClick();
		StartTest.settle(600);
		assertEquals(channel + "3", text(room(screen, R.string.hall_lable), R.id.channel_item));

		room(screen, R.string.hall_lable).findViewById(R.id.room_view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The row is looked up again after the click, so the assertions below read the view shown
		// now.
		View hall = room(screen, R.string.hall_lable);
		assertEquals("1-" + screen.getString(R.string.connected), text(hall, R.id.contect_item1));
		hall.findViewById(R.id.contect_item2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Slot 1 is paired from the start, and clicking slot 2 shows it as connecting right away,
		// before any later answer could change it.
		assertEquals("2-" + screen.getString(R.string.smart_connectting_lable), text(room(screen, R.string.hall_lable), R.id.contect_item2));

		screen.findViewById(R.id.fun_item).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming forgets every sensor, and the waits give the command and the screen's reread
		// time to land before slot 1 is checked.
		StartTest.settle(1500);
		StartTest.settle(1000);
		assertEquals("1-" + screen.getString(R.string.smart_no_connect_lable), text(room(screen, R.string.hall_lable), R.id.contect_item1));
		// the pairing started above ends before the stand-ins are reset
		StartTest.settle(1000);
	}
}
