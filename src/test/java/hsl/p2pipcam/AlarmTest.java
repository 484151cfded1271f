/*
 * Drives alarm and doorbell events through the running app under Robolectric. Each test starts the
 * app, saves one device through DeviceManager, throws away the activity starts recorded so far,
 * and has DeviceSDK raise an alarm. It then checks what follows: the message stored in MessageDao,
 * notification 1514 with its sound and vibration, the alarm or call screen started on the
 * application, and where sliding that screen's slider leads. The static helpers addDevice, slide,
 * nextStartedActivity and standInParam are package-visible, and BELL_DID is shared by them and the
 * tests.
 */
package hsl.p2pipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import hsl.p2pipcam.activity.AlarmNotifytionActivity;
import hsl.p2pipcam.activity.BellSettingActivity;
import hsl.p2pipcam.activity.DevicePlayActivity1;
import hsl.p2pipcam.activity.DoorbellNotifytionActivity;
import hsl.p2pipcam.activity.DoorbellNotifytionActivity1;
import hsl.p2pipcam.activity.DoorbellPlayActivity;
import hsl.p2pipcam.activity.SystemSetActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.store.MessageDao;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import security.ipcam.R;

/** Alarms and doorbell calls from the stand-in cameras, from the main screen on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlarmTest {

	@Before
	public void freshProcess() throws Exception {
		// Runs before each test. The counts asserted below, such as exactly one stored message,
		// assume no devices or messages from an earlier test.
		StartTest.resetProcess();
	}

	/**
	 * Saves a device with user admin through the shared DeviceManager, then waits for the Device
	 * to report a snapshot bitmap. The DeviceManager is returned whether or not a snapshot
	 * arrived.
	 */
	static DeviceManager addDevice(Activity main, String did, String name, String password, int type) throws Exception {
		DeviceModel model = new DeviceModel();
		model.setDevID(did);
		model.setDevName(name);
		model.setUsername("admin");
		model.setPassword(password);
		model.setDeviceType(type);
		DeviceManager manager = DeviceManager.getDeviceManager(main);
		manager.saveDevice(model);
		// online, with its first snapshot (slow the first time in a run) taken
		Device device = manager.getDevice(did);
		// Polls at most 50 times at 100 ms, about 5 s of settling, and stops as soon as getBitmap
		// is non-null. If no picture ever comes, the loop simply ends, and a later snapshot
		// assertion is what fails.
		for (int i = 0; i < 50 && device.getBitmap() == null; i++) {
			StartTest.settle(100);
		}
		return manager;
	}

	/** Slides the slider's icon from its centre to x and lets go. */
	static void slide(View slider, float x) {
		View icon = slider.findViewById(R.id.door_slider_icon);
		// The gesture starts at the icon's centre. For example, an icon at left 10 with width 60
		// gives startX 40.
		float startX = icon.getLeft() + icon.getWidth() / 2f, y = icon.getTop() + icon.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down, one move halfway to x, then up at x, 50 ms apart and all with the same down time,
		// so the slider sees one drag. An x of 20 ends near the left edge, while width minus 20
		// ends near the right.
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, startX, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (startX + x) / 2, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Removes and returns the next start recorded on the application, or null when none is left.
	 * The tests loop on it until null to discard starts made before the alarm.
	 */
	static Intent nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void cameraAlarmStoresMessageRingsChosenBellAndSlidesToLiveView() throws Exception {
		Activity main = StartTest.startApp();
		// The bell settings screen is set up before the device exists, and clicking three_item
		// chooses the bell. The notification's sound is later expected to end with the id of
		// R.raw.alarm.
		BellSettingActivity bells = Robolectric.buildActivity(BellSettingActivity.class).setup().get();
		bells.findViewById(R.id.three_item).performClick();
		DeviceManager manager = addDevice(main, StartTest.CAMERA_DID, "Front door", StartTest.CAMERA_PASSWORD, 0);
		// Empties the recorded starts, so the next one read is the screen the alarm opens.
		while (nextStartedActivity() != null) {
		}

		DeviceSDK.raiseAlarm(StartTest.CAMERA_DID, 32);
		// The settle gives the alarm time to be stored, notified and to open its screen before any
		// of them is checked.
		StartTest.settle(1000);

		List<MessageModel> messages = MessageDao.getInstance(main).queryMessage(StartTest.CAMERA_DID);
		assertEquals(1, messages.size());
		assertEquals("Motion alarm", messages.get(0).getMessage());
		assertNotNull("snapshot attached", messages.get(0).getBitmap());
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(1514);
		// The sound URI is matched only on its ending, "/" plus the raw resource id, so the
		// package part of the URI does not matter.
		assertTrue(notification.sound.toString().endsWith("/" + R.raw.alarm));
		assertNotNull(notification.vibrate);

		Intent alarm = nextStartedActivity();
		assertEquals(AlarmNotifytionActivity.class.getName(), alarm.getComponent().getClassName());
		AlarmNotifytionActivity screen = Robolectric.buildActivity(AlarmNotifytionActivity.class, alarm).setup().get();
		String texts = StartTest.visibleTexts(screen.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Front door") && texts.contains("Motion alarm"));
		ImageView snapshot = (ImageView) screen.findViewById(R.id.image_alarm);
		assertTrue(snapshot.getDrawable() instanceof BitmapDrawable);

		// Sliding left to x 20 opens live view: DevicePlayActivity1 with the camera's did, after
		// which the alarm screen finishes.
		slide(screen.findViewById(R.id.slider_layout), 20);
		StartTest.settle(100);
		Intent live = shadowOf(screen).getNextStartedActivity();
		assertEquals(DevicePlayActivity1.class.getName(), live.getComponent().getClassName());
		assertEquals(StartTest.CAMERA_DID, live.getStringExtra("did"));
		assertTrue(screen.isFinishing());
		// Going to live view also cancels notification 1514.
		assertNull(shadowOf(notifications).getNotification(1514));
	}

	@Test
	public void doorbellRingAnsweredBySlideAndOtherCallScreenRefusesMarkingBellBusy() throws Exception {
		Activity main = StartTest.startApp();
		addDevice(main, BELL_DID, "Gate", "bell01", 4);
		while (nextStartedActivity() != null) {
		}

		// Code 41 on the bell opens DoorbellNotifytionActivity1 and stores one message.
		DeviceSDK.raiseAlarm(BELL_DID, 41);
		StartTest.settle(800);
		Intent ring = nextStartedActivity();
		assertEquals(DoorbellNotifytionActivity1.class.getName(), ring.getComponent().getClassName());
		DoorbellNotifytionActivity1 call = Robolectric.buildActivity(DoorbellNotifytionActivity1.class, ring).setup().get();
		assertTrue(StartTest.visibleTexts(call.getWindow().getDecorView()).contains("Gate"));
		// A second ring while the call screen is up starts no second screen and stores no second
		// message, so the count stays 1.
		DeviceSDK.raiseAlarm(BELL_DID, 41);
		StartTest.settle(600);
		assertNull("no second call screen", nextStartedActivity());
		assertEquals(1, MessageDao.getInstance(main).queryMessage(BELL_DID).size());
		slide(call.findViewById(R.id.door_slider_layout), 20);
		StartTest.settle(100);
		Intent answer = shadowOf(call).getNextStartedActivity();
		assertEquals(DoorbellPlayActivity.class.getName(), answer.getComponent().getClassName());
		assertEquals(BELL_DID, answer.getStringExtra("did"));
		assertTrue(call.isFinishing());

		// The same ring intent opens the other call screen, which must show "Gate" and a time in
		// HH:MM form.
		DoorbellNotifytionActivity other = Robolectric.buildActivity(DoorbellNotifytionActivity.class, ring).setup().get();
		String texts = StartTest.visibleTexts(other.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Gate") && texts.matches("(?s).*\\d\\d:\\d\\d.*"));
		View slider = other.findViewById(R.id.door_slider_layout);
		// Sliding right refuses the call. The screen finishes without starting anything, the bell
		// holds {"busy":1} under code 10014, and DeviceManager.isDoorBellCalling is false.
		slide(slider, slider.getWidth() - 20);
		StartTest.settle(300);
		assertTrue(other.isFinishing());
		assertNull(shadowOf(other).getNextStartedActivity());
		assertEquals("{\"busy\":1}", standInParam(BELL_DID, "10014"));
		assertFalse(DeviceManager.isDoorBellCalling);
	}

	@Test
	public void alarmWithSoundVibrationAndScreenSwitchedOffOnlyPostsSilentNotification() throws Exception {
		Activity main = StartTest.startApp();
		SystemSetActivity settings = Robolectric.buildActivity(SystemSetActivity.class).setup().get();
		// One click on each of the sound, vibration and dialog switches. The rest of the test
		// expects all three to be off after it.
		for (int id : new int[] { R.id.set_onoff_sound, R.id.set_onoff_vibration, R.id.set_onoff_dialog }) {
			settings.findViewById(id).performClick();
		}
		addDevice(main, StartTest.CAMERA_DID, "Front door", StartTest.CAMERA_PASSWORD, 0);
		while (nextStartedActivity() != null) {
		}

		DeviceSDK.raiseAlarm(StartTest.CAMERA_DID, 33);
		StartTest.settle(800);
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(1514);
		// With sound and vibration off, the notification is still posted, but its sound and
		// vibrate are null.
		assertNull(notification.sound);
		assertNull(notification.vibrate);
		// With the dialog switch off, no alarm screen starts, yet the message is still stored.
		assertNull("no alarm screen", nextStartedActivity());
		assertEquals(1, MessageDao.getInstance(main).queryMessage(StartTest.CAMERA_DID).size());
	}

	/** What the stand-in camera holds under a parameter code. */
	static String standInParam(String did, String code) throws Exception {
		// param is a non-public static method of DeviceSDK, so it is reached by reflection and
		// invoked with a null target. Renaming it or changing its two String parameters makes
		// getDeclaredMethod throw here.
		Method param = DeviceSDK.class.getDeclaredMethod("param", String.class, String.class);
		param.setAccessible(true);
		return (String) param.invoke(null, did, code);
	}

	/**
	 * The doorbell's id; the doorbell test saves it as device type 4 with password bell01.
	 */
	static final String BELL_DID = "HSL000401DBELL";
}
