/*
 * Robolectric tests of the recorder's terminal screen, plus helpers that the other recorder tests
 * import. startWithRecorder saves the recorder and waits for its mounted cameras to arrive. find,
 * next and subRow locate shown text, the screen just started, and sub rows inside collapsible zone
 * rows. Recorder replies come in on the SDK's own thread, so recorderAnswers sleeps for real
 * before idling the looper. One test renames and deletes sensors and checks that a fresh screen
 * reads the changes back; the other sends a reply after a screen for an unknown DID has closed.
 */
package hsl.p2pipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hsl.p2pipcam.activity.WvrDeviceTerminalActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.WvrDeviceManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import security.ipcam.R;

/** The recorder's terminals: listed by zone from the device list, renamed and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class WvrTerminalTest {

	static final String WVR_DID = "WVR000201RECDR";

	@Before
	@After
	public void freshProcess() throws Exception {
		StartTest.resetProcess();
	}

	/** Starts the app with the stand-in recorder saved and online. */
	static MainActivity startWithRecorder() throws Exception {
		MainActivity main = StartTest.startApp();
		DeviceModel model = new DeviceModel();
		model.setDevID(WVR_DID);
		model.setDevName("Home recorder");
		model.setUsername("admin");
		model.setPassword("wvr123");
		model.setDeviceType(1);
		DeviceManager manager = DeviceManager.getDeviceManager(main);
		manager.saveDevice(model);
		// online, with its mounted cameras listed
		for (int i = 0; i < 50 && manager.getDevice(WVR_DID).getWvrMountDeviceMap().isEmpty(); i++) {
			StartTest.settle(100);
		}
		// The loop above ends at the first mounted camera or after 50 rounds of 100 ms, and it
		// does not fail when time runs out. The extra 300 ms lets the remaining replies arrive.
		StartTest.settle(300);
		return main;
	}

	static View find(View view, String text) {
		// Searches depth-first in child order and returns the first shown TextView whose whole
		// text equals text, or null. A view that is not shown never matches, including any child
		// of a hidden parent.
		if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The failure message carries the latest toast, so a failure shows any message the app
		// displayed instead of opening a screen.
		assertTrue("no screen started; toast: " + ShadowToast.getTextOfLatestToast(), intent != null);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Robolectric only records the start, so the screen is built from that intent and taken
		// through setup here.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Clicks a zone row open; returns the parent of the sub row showing name. */
	static View subRow(Activity screen, String zone, String name) {
		View root = screen.getWindow().getDecorView();
		View row = find(root, name);
		// A sub row is shown only while its zone is open. When the name is not found, the zone
		// label's grandparent row is clicked and the search is repeated. If the name is still
		// absent, the return below throws NullPointerException.
		if (row == null) {
			((View) find(root, zone).getParent().getParent()).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			row = find(root, name);
		}
		// The sub row is the name label's grandparent, which follows the nesting of the row
		// layout.
		return (View) row.getParent().getParent();
	}

	/** Opens the recorder's terminal list from its row in the device list. */
	static WvrDeviceTerminalActivity terminals(MainActivity main) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		// Only the list's laid-out children are searched, so the recorder's row must be on screen.
		// Every row showing the name gets its wvr_item clicked.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), "Home recorder") != null) {
				list.getChildAt(i).findViewById(R.id.wvr_item).performClick();
			}
		}
		WvrDeviceTerminalActivity screen = next(main, WvrDeviceTerminalActivity.class);
		recorderAnswers();
		return screen;
	}

	/**
	 * Lets the recorder's replies in before the screen draws again: WvrDeviceTerminalActivity
	 * rebuilds its list's rows on the SDK's thread, so a row drawn meanwhile would meet them half
	 * built.
	 */
	static void recorderAnswers() throws InterruptedException {
		Thread.sleep(1000);
		StartTest.settle(300);
	}

	@Test
	public void listsRenamesAndDeletesTerminals() throws Exception {
		MainActivity main = startWithRecorder();
		WvrDeviceTerminalActivity screen = terminals(main);
		String texts = StartTest.visibleTexts(screen.getWindow().getDecorView());
		assertTrue(texts, texts.contains(screen.getString(R.string.wvr_magnetic_door_lable)));

		// the cameras mounted on the recorder and the paired door sensor
		assertTrue(subRow(screen, screen.getString(R.string.wvr_ipc_lable), "Front door camera") != null);
		View door = subRow(screen, screen.getString(R.string.wvr_magnetic_door_lable), "Front door sensor");
		// A long click opens the terminal menu. Each dialog is taken as the latest one shown,
		// before the next step opens another.
		door.performLongClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.rename_item).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.rename_et)).setText("Back door");
		rename.findViewById(R.id.ok_btn).performClick();
		recorderAnswers();
		assertTrue(find(screen.getWindow().getDecorView(), "Back door") != null);

		View hall = subRow(screen, screen.getString(R.string.wvr_motion_detected_lable), "Hall motion sensor");
		hall.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_item).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Idling runs the work of the confirm click, and settling lets the recorder's reply come
		// in.
		StartTest.settle(600);

		// a fresh screen reads both changes back from the recorder
		WvrDeviceTerminalActivity again = terminals(main);
		assertTrue(subRow(again, again.getString(R.string.wvr_magnetic_door_lable), "Back door") != null);
		((View) find(again.getWindow().getDecorView(), again.getString(R.string.wvr_motion_detected_lable)).getParent().getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The motion zone was opened first, so the missing name means the sensor is gone, not
		// hidden inside a closed zone.
		assertEquals(null, find(again.getWindow().getDecorView(), "Hall motion sensor"));
	}

	@Test
	public void terminalsOfUnknownRecorderCloseAndIgnoreReplies() throws Exception {
		MainActivity main = startWithRecorder();
		Intent intent = new Intent(main, WvrDeviceTerminalActivity.class);
		intent.putExtra("did", "WVR000299GONE0");
		// A DID the app has not saved makes the screen finish during setup.
		assertTrue(Robolectric.buildActivity(WvrDeviceTerminalActivity.class, intent).setup().get().isFinishing());
		// a reply of the saved recorder comes in afterwards, as the SDK hands it to the manager
		DeviceManager manager = DeviceManager.getDeviceManager(main);
		// The manager's private wvrDeviceManager field is read by reflection so the reply can be
		// delivered directly. The test passes if delivering it throws nothing while the closed
		// screen is still around.
		Field wvr = DeviceManager.class.getDeclaredField("wvrDeviceManager");
		wvr.setAccessible(true);
		((WvrDeviceManager) wvr.get(manager)).CallBack_GetParam((int) manager.getDevice(WVR_DID).getUserid(), 8449,
				"{\"cam0status\":10,\"cam1status\":10,\"cam2status\":0,\"cam3status\":0}");
	}
}
