/*
 * Robolectric tests of the scene list for recorder channel 0 and the scene editor behind it. The
 * first test starts the editor from the add button, names the scene, picks a room and a sensor on
 * a third screen, and saves. Robolectric records each launch for a result without running it, so
 * every screen is built from its recorded intent and its result is handed back by hand. The second
 * test changes one stored scene entry before the list opens. field reads private members here and
 * in WvrRecordTest.
 */
package hsl.p2pipcam;

import static hsl.p2pipcam.WvrDeviceSettingTest.param;
import static hsl.p2pipcam.WvrDeviceSettingTest.setParam;
import static hsl.p2pipcam.WvrTerminalTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hsl.p2pipcam.activity.WvrSelectedDeviceActivity;
import hsl.p2pipcam.activity.WvrSetChannelAlarmActivity;
import hsl.p2pipcam.activity.WvrSmartAlarmIndexActivity;
import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.fragment.MainActivity;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import security.ipcam.R;

/** Smart alarm scenes of a recorder channel: listed, and a new one linked to a sensor and saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class WvrSmartAlarmTest {

	@Before
	@After
	public void freshProcess() throws Exception {
		StartTest.resetProcess();
	}

	/**
	 * Reads a field declared on the object's own class. getDeclaredField does not search
	 * superclasses, so asking for an inherited field throws NoSuchFieldException.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Starts the app with the recorder and opens its scene list for channel 0. */
	private static WvrSmartAlarmIndexActivity openSceneList() throws Exception {
		MainActivity main = WvrTerminalTest.startWithRecorder();
		Intent start = new Intent(main, WvrSmartAlarmIndexActivity.class);
		start.putExtra("did", WvrTerminalTest.WVR_DID);
		start.putExtra("channel", 0);
		WvrSmartAlarmIndexActivity index = Robolectric.buildActivity(WvrSmartAlarmIndexActivity.class, start).setup().get();
		StartTest.settle(1000);
		return index;
	}

	@Test
	public void addsSceneLinkedToSensorWithLivePreview() throws Exception {
		WvrSmartAlarmIndexActivity index = openSceneList();
		View root = index.getWindow().getDecorView();
		// visibleTexts supplies the failure message, so a miss shows what the screen held.
		assertTrue(StartTest.visibleTexts(root), find(root, "Front door") != null);

		((View) find(root, index.getString(R.string.str_add)).getParent()).performClick();
		// The same intent is used later as the key when the editor's result is handed back to the
		// list.
		Intent edit = shadowOf(index).getNextStartedActivityForResult().intent;
		WvrSetChannelAlarmActivity scene = Robolectric.buildActivity(WvrSetChannelAlarmActivity.class, edit).setup().get();
		StartTest.settle(1000);
		MyRender render = (MyRender) field(scene, "myRender");
		// The preview's render has the 320-pixel width of the frames DeviceSDK writes, which shows
		// that live video reached the editor.
		assertEquals(320, field(render, "width"));

		((EditText) scene.findViewById(R.id.scene_name_item)).setText("Hallway");
		scene.findViewById(R.id.hall).performClick();
		long now = SystemClock.uptimeMillis();
		// A lone ACTION_DOWN at (5, 5) is enough to launch the sensor picker; no click is needed.
		scene.findViewById(R.id.selected_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Intent pick = shadowOf(scene).getNextStartedActivityForResult().intent;
		WvrSelectedDeviceActivity sensors = Robolectric.buildActivity(WvrSelectedDeviceActivity.class, pick).setup().get();
		((View) find(sensors.getWindow().getDecorView(), "Hall motion sensor").getParent()).performClick();
		// Picking a row finishes the picker at once, with its choice in the result.
		assertTrue(sensors.isFinishing());
		// The picker's result code and intent are delivered to the editor under the intent that
		// launched the picker.
		shadowOf(scene).receiveResult(pick, shadowOf(sensors).getResultCode(), shadowOf(sensors).getResultIntent());
		assertEquals("Hall motion sensor", ((TextView) scene.findViewById(R.id.name_item)).getText().toString());

		scene.findViewById(R.id.fun_item).performClick();
		StartTest.settle(800);
		assertTrue(scene.isFinishing());
		shadowOf(index).receiveResult(edit, shadowOf(scene).getResultCode(), shadowOf(scene).getResultIntent());
		StartTest.settle(1000);
		View hallway = find(root, "Hallway");
		assertTrue(StartTest.visibleTexts(root), hallway != null);
		// The sensor's name sits in name_item1, a sibling of the scene name in the same row.
		assertEquals("Hall motion sensor", ((TextView) ((View) hallway.getParent()).findViewById(R.id.name_item1)).getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(scene).getResultCode());
	}

	@Test
	public void listsUnboundSceneWhateverItsAlertorType() throws Exception {
		// Reads the scene table stored under 8479/0 and turns its second entry into a used,
		// unbound scene named Garage with alertor type 9. The table is written back before the
		// list opens, so the list's first read already holds this entry.
		JSONObject scenes = param("8479/0");
		JSONObject garage = scenes.getJSONArray("list").getJSONObject(1);
		garage.put("used", 1);
		garage.put("name", "Garage");
		garage.put("bound", 0);
		garage.put("alertor_type", 9);
		setParam("8479/0", scenes);
		WvrSmartAlarmIndexActivity index = openSceneList();
		View root = index.getWindow().getDecorView();
		assertTrue(StartTest.visibleTexts(root), find(root, "Front door") != null);
		assertTrue(StartTest.visibleTexts(root), find(root, "Garage") != null);
	}
}
