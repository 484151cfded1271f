/*
 * Robolectric tests drive pairing through the recorder: adding a remote control and learning its
 * arm key, mounting a camera found on the LAN, pausing mid-pairing, and pairing into a zone
 * already filled. Screens are reached through WvrTerminalTest's helpers terminals, next, find and
 * subRow. The recorder's parameter table is read and preset through param and setParam. Pairing
 * runs in order: a zone's plus button, the bind activity, the search activity, an item click, the
 * rename dialog's OK, then the resulting screen. Each test starts from a reset process.
 */
package hsl.p2pipcam;

import static hsl.p2pipcam.WvrDeviceSettingTest.param;
import static hsl.p2pipcam.WvrDeviceSettingTest.setParam;
import static hsl.p2pipcam.WvrTerminalTest.find;
import static hsl.p2pipcam.WvrTerminalTest.next;
import static hsl.p2pipcam.WvrTerminalTest.subRow;
import static hsl.p2pipcam.WvrTerminalTest.terminals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import hsl.p2pipcam.activity.WvrControlerSetActivity;
import hsl.p2pipcam.activity.WvrDeviceBindActivity;
import hsl.p2pipcam.activity.WvrDeviceTerminalActivity;
import hsl.p2pipcam.activity.WvrSearchTerminalActivity;
import hsl.p2pipcam.fragment.MainActivity;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import security.ipcam.R;

/** Pairing: the recorder's search finds the stand-in's sensors and cameras and binds the chosen ones. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class WvrPairTerminalTest {

	/**
	 * Resetting on both sides of each test stops pairings or parameter edits carrying over.
	 */
	@Before
	@After
	public void freshProcess() throws Exception {
		StartTest.resetProcess();
	}

	static View plus(WvrDeviceTerminalActivity screen, int zone) {
		// The plus button is looked up beside the zone's label, so the label and its plus_item
		// must share a parent view.
		return ((View) find(screen.getWindow().getDecorView(), screen.getString(zone)).getParent()).findViewById(R.id.plus_item);
	}

	@Test
	public void pairsRemoteKeyAndMountsCheckedCamera() throws Exception {
		MainActivity main = WvrTerminalTest.startWithRecorder();
		WvrDeviceTerminalActivity screen = terminals(main);

		// a new remote control: its arm key is learnt from what the recorder hears
		plus(screen, R.string.remote_control_lable).performClick();
		WvrControlerSetActivity keys = next(screen, WvrControlerSetActivity.class);
		// bufang_item starts binding for the arm key; the bind activity it opens comes before the
		// search screen.
		keys.findViewById(R.id.bufang_item).performClick();
		WvrDeviceBindActivity bind = next(keys, WvrDeviceBindActivity.class);
		StartTest.settle(1500);
		StartTest.settle(1500);
		WvrSearchTerminalActivity search = next(bind, WvrSearchTerminalActivity.class);
		StartTest.settle(800);
		ListView found = (ListView) search.findViewById(R.id.search_list_view);
		// The label with "1" appended is how the search list names the first device of that kind
		// it heard.
		View heard = find(found, search.getString(R.string.remote_control_lable) + "1");
		// performItemClick with the row's own position runs the list's item-click listener as a
		// real tap would.
		found.performItemClick(heard, found.getPositionForView(heard), 0);
		Dialog rename = ShadowDialog.getLatestDialog();
		// Confirming the rename dialog with OK keeps the name it offers and completes the binding.
		rename.findViewById(R.id.ok_btn).performClick();
		StartTest.settle(800);
		WvrControlerSetActivity learnt = next(search, WvrControlerSetActivity.class);
		StartTest.settle(800);
		// getCreatedFromResId shows which drawable resource each key shows: the arm key switches
		// to its bf_add icon, while cefang keeps cf_icon.
		assertEquals(R.drawable.wvr_control_bf_add_icon,
				shadowOf(((android.widget.ImageView) learnt.findViewById(R.id.bufang_item)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.wvr_control_cf_icon,
				shadowOf(((android.widget.ImageView) learnt.findViewById(R.id.cefang_item)).getDrawable()).getCreatedFromResId());

		// cameras: the one found on the LAN and checked is mounted on a free channel
		WvrDeviceTerminalActivity again = terminals(main);
		plus(again, R.string.wvr_ipc_lable).performClick();
		WvrSearchTerminalActivity cameras = next(again, WvrSearchTerminalActivity.class);
		StartTest.settle(800);
		ListView camList = (ListView) cameras.findViewById(R.id.search_list_view);
		View smart = find(camList, "Smart alarm camera");
		camList.performItemClick(smart, camList.getPositionForView(smart), 0);
		// fun_item confirms the checked camera; the terminal screen that follows should list it
		// under the camera zone.
		cameras.findViewById(R.id.fun_item).performClick();
		StartTest.settle(1000);
		WvrDeviceTerminalActivity mounted = next(cameras, WvrDeviceTerminalActivity.class);
		WvrTerminalTest.recorderAnswers();
		assertTrue(subRow(mounted, mounted.getString(R.string.wvr_ipc_lable), "Smart alarm camera") != null);
	}

	@Test
	public void pairingCountdownGoesOnAfterPause() throws Exception {
		MainActivity main = WvrTerminalTest.startWithRecorder();
		Intent intent = new Intent(main, WvrDeviceBindActivity.class);
		intent.putExtra("did", WvrTerminalTest.WVR_DID);
		intent.putExtra("name", main.getString(R.string.wvr_magnetic_door_lable));
		ActivityController<WvrDeviceBindActivity> bind = Robolectric.buildActivity(WvrDeviceBindActivity.class, intent).setup();
		// Pausing and resuming right after setup must not stop the countdown, since next still has
		// to find the search activity it starts.
		bind.pause().resume();
		StartTest.settle(1500);
		StartTest.settle(1500);
		next(bind.get(), WvrSearchTerminalActivity.class);
	}

	@Test
	public void cameraSearchMountsAfterPause() throws Exception {
		MainActivity main = WvrTerminalTest.startWithRecorder();
		Intent intent = new Intent(main, WvrSearchTerminalActivity.class);
		intent.putExtra("did", WvrTerminalTest.WVR_DID);
		intent.putExtra("type", 1);
		ActivityController<WvrSearchTerminalActivity> controller = Robolectric.buildActivity(WvrSearchTerminalActivity.class, intent).setup();
		StartTest.settle(800);
		// Pausing after the list has loaded must leave selection and mounting working on the
		// resumed screen.
		controller.pause().resume();
		WvrSearchTerminalActivity cameras = controller.get();
		ListView camList = (ListView) cameras.findViewById(R.id.search_list_view);
		View smart = find(camList, "Smart alarm camera");
		camList.performItemClick(smart, camList.getPositionForView(smart), 0);
		cameras.findViewById(R.id.fun_item).performClick();
		StartTest.settle(1000);
		next(cameras, WvrDeviceTerminalActivity.class);
	}

	@Test
	public void pairingIntoFullZoneKeepsItsSensors() throws Exception {
		JSONObject table = param("8474");
		JSONArray door = table.getJSONArray("zone").getJSONObject(1).getJSONArray("sit");
		// Slots 1 to 3 of zone 1 get code 2, an alias and keys 4354, 4355 and 4356, so with slot 0
		// already holding "Front door sensor" the zone has no free slot.
		for (int i = 1; i < 4; i++) {
			door.getJSONObject(i).put("code", 2).put("alias", "Door " + i).put("key", 4353 + i);
		}
		setParam("8474", table);
		MainActivity main = WvrTerminalTest.startWithRecorder();
		WvrDeviceTerminalActivity screen = terminals(main);
		plus(screen, R.string.wvr_magnetic_door_lable).performClick();
		WvrDeviceBindActivity bind = next(screen, WvrDeviceBindActivity.class);
		StartTest.settle(1500);
		StartTest.settle(1500);
		WvrSearchTerminalActivity search = next(bind, WvrSearchTerminalActivity.class);
		StartTest.settle(800);
		ListView found = (ListView) search.findViewById(R.id.search_list_view);
		View heard = find(found, search.getString(R.string.wvr_magnetic_door_lable) + "1");
		found.performItemClick(heard, found.getPositionForView(heard), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		StartTest.settle(800);
		// Pairing into the full zone ends in the alias-setting failure toast.
		assertEquals(search.getString(R.string.alias_setting_failes), ShadowToast.getTextOfLatestToast());
		JSONArray sits = param("8474").getJSONArray("zone").getJSONObject(1).getJSONArray("sit");
		// Slot 0 still reads "Front door sensor", so the failed pairing overwrote none of the
		// zone's sensors.
		assertEquals("Front door sensor", sits.getJSONObject(0).getString("alias"));
	}
}
