/*
 * Robolectric tests that drive each kind of device screen: the camera live view, the doorbell
 * views opened from the list or by answering a ring, the switch screen, the recorder's four-camera
 * view, and also the video recorder thread and the log writer. Most tests save one device through
 * startWith, wait for it to come online, then open its screen by tapping its list row or by
 * building the activity from an intent carrying "did". Assertions read internal state by
 * reflection: the per-user records in the static "handles" maps of DeviceSDK and WvrDeviceSDK,
 * DeviceSDK's private static param(did, key), and the device's stored messages, where the tests
 * look for pictures under type 1 and videos under type 2. StartTest.settle gives background work
 * time to run between steps.
 */
package hsl.p2pipcam;

import static hsl.p2pipcam.StartTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hsl.p2pipcam.activity.DevicePlayActivity1;
import hsl.p2pipcam.activity.DoorbellNotifytionActivity;
import hsl.p2pipcam.activity.DoorbellPlayActivity;
import hsl.p2pipcam.activity.DoorbellPlayActivity1;
import hsl.p2pipcam.activity.SwitchActivity;
import hsl.p2pipcam.activity.WvrDevicePlayActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.manager.MountDevice;
import hsl.p2pipcam.manager.WvrDeviceSDK;
import hsl.p2pipcam.util.DBLog;
import hsl.p2pipcam.util.FileHelper;
import hsl.p2pipcam.util.VideoRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import security.ipcam.R;

/** Live views opened from the device list, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {

	@Before
	public void freshProcess() throws Exception {
		// Every test depends on this reset running first, because the helpers below read static
		// maps and singletons that live as long as their classes do.
		StartTest.resetProcess();
	}

	/** Starts the app with one saved device and returns it once it is online. */
	static MainActivity startWith(String did, String user, String password, int type) throws Exception {
		// The device name is built from the type, so type 4 gives "Device 4"; the settle(1200)
		// below gives the saved device time to connect before a caller taps its row.
		MainActivity main = StartTest.startApp();
		DeviceModel model = new DeviceModel();
		model.setDevID(did);
		model.setDevName("Device " + type);
		model.setUsername(user);
		model.setPassword(password);
		model.setDeviceType(type);
		DeviceManager.getDeviceManager(main).saveDevice(model);
		settle(1200);
		return main;
	}

	/** Taps the device's row in the list and starts the screen it asks for. */
	static <T extends Activity> T openFromList(MainActivity main, String did, Class<T> screen) {
		// Every row whose device id matches is clicked, not just the first one; rows that are not
		// Device items are skipped.
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Device && ((Device) item).getDeviceModel().getDevID().equals(did)) {
				list.performItemClick(null, i, i);
			}
		}
		// Pops the intent the click queued. If no row matched, this is null and the test fails at
		// getComponent. The screen is built from that same intent so its extras reach the
		// activity.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static Device device(String did) {
		// Looks the device up in the DeviceManager of the application context, which is the same
		// manager that startWith saved it into.
		return DeviceManager.getDeviceManager(RuntimeEnvironment.getApplication()).getDevice(did);
	}

	/** A field of the stand-in's connection for the device. */
	static Object standIn(Device device, String name) throws Exception {
		// The DeviceSDK "handles" map is keyed by the device's user id, and the named field is
		// read from that entry. A device with no entry passes null to field, which then throws at
		// owner.getClass().
		return field(((Map<?, ?>) field(DeviceSDK.class, "handles")).get(device.getUserid()), name);
	}

	static MessageModel message(String did, int msgType) {
		for (MessageModel model : device(did).queryMessageList(RuntimeEnvironment.getApplication())) {
			if (model.getMsgType() == msgType) {
				return model;
			}
		}
		return null;
	}

	@Test
	public void cameraLiveViewPlaysListensTalksSnapsAndRecords() throws Exception {
		MainActivity main = startWith(CAMERA, "admin", "cam123", 0);
		DevicePlayActivity1 play = openFromList(main, CAMERA, DevicePlayActivity1.class);
		Device camera = device(CAMERA);
		// With storage removed, the snapshot is refused with the local_picture_show_sd toast.
		// Storage is mounted again before the later snapshot and recording, which need it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		play.findViewById(R.id.ptz_takepic).performClick();
		settle(600);
		assertEquals(play.getString(R.string.local_picture_show_sd), ShadowToast.getTextOfLatestToast());
		assertEquals(null, message(CAMERA, 1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A non-null render on the connection record, together with the hidden progress layout,
		// shows that the stream reached the screen.
		assertTrue(standIn(camera, "render") != null);
		assertEquals(View.GONE, play.findViewById(R.id.progressLayout).getVisibility());

		// The speaker button toggles the audio flag, so two clicks leave it false again.
		play.findViewById(R.id.laba_voice_change_btn).performClick();
		assertTrue((Boolean) standIn(camera, "audio"));
		play.findViewById(R.id.laba_voice_change_btn).performClick();
		assertFalse((Boolean) standIn(camera, "audio"));
		play.findViewById(R.id.maike_voice_change_btn).performClick();
		// The wait lets the talk path send data, so talkBytes has grown above zero by the time it
		// is checked.
		settle(200);
		assertTrue((Boolean) standIn(camera, "talking"));
		assertTrue((Long) standIn(camera, "talkBytes") > 0);
		play.findViewById(R.id.maike_voice_change_btn).performClick();
		assertFalse((Boolean) standIn(camera, "talking"));

		play.findViewById(R.id.ptz_takepic).performClick();
		settle(600);
		assertEquals(play.getString(R.string.ptz_takepic_ok), ShadowToast.getTextOfLatestToast());
		// The snapshot's type 1 message must point at a non-empty file.
		assertTrue(new File(message(CAMERA, 1).getPath()).length() > 0);

		play.findViewById(R.id.ptz_takevideo).performClick();
		// The 800 ms between the start and stop clicks gives the recording time to take frames, so
		// its type 2 file is non-empty.
		settle(800);
		play.findViewById(R.id.ptz_takevideo).performClick();
		assertTrue(new File(message(CAMERA, 2).getPath()).length() > 0);
	}

	@Test
	public void doorbellLiveViewUnlocksTheDoorAndSetsItsCamera() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ShadowMediaPlayer needs a MediaInfo for any data source it is given. This provider
		// returns an empty one for every source, so a player the doorbell screen creates can be
		// prepared.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		MainActivity main = startWith(DOORBELL, "admin", "bell01", 4);
		DoorbellPlayActivity play = openFromList(main, DOORBELL, DoorbellPlayActivity.class);
		Device doorbell = device(DOORBELL);
		settle(600);
		assertEquals(View.GONE, play.findViewById(R.id.progressLayout).getVisibility());
		assertTrue((Boolean) standIn(doorbell, "audio"));
		// The doorbell camera settings stored under key "8229" must read bitrate 1024 and
		// framerate 15 once the view has opened.
		JSONObject camera = new JSONObject(storedParam(DOORBELL, "8229"));
		assertEquals(1024, camera.getInt("bitrate"));
		assertEquals(15, camera.getInt("framerate"));

		play.findViewById(R.id.doorbell_status_item).performClick();
		settle(300);
		// The status button must leave cmd 1 in the parameter stored under "10013".
		assertEquals(1, new JSONObject(storedParam(DOORBELL, "10013")).getInt("cmd"));
		View talk = play.findViewById(R.id.doorbell_talk_item);
		// Talk is press-and-hold: ACTION_DOWN at (1,1) sets talking and the matching ACTION_UP
		// clears it.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue((Boolean) standIn(doorbell, "talking"));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertFalse((Boolean) standIn(doorbell, "talking"));
		play.findViewById(R.id.doorbell_takephoto_item).performClick();
		settle(600);
		assertTrue(new File(message(DOORBELL, 1).getPath()).length() > 0);

		// a recording can't be stopped in its first ten seconds
		play.findViewById(R.id.doorbell_record_item).performClick();
		settle(600);
		play.findViewById(R.id.doorbell_record_item).performClick();
		// The second click comes about 600 ms after the first, which is inside the ten seconds, so
		// the play_videoing_show toast appears instead of the recording stopping.
		assertEquals(play.getString(R.string.play_videoing_show), ShadowToast.getTextOfLatestToast());
		play.findViewById(R.id.back_item).performClick();
		// Back while recording gives the ptz_takevideo_show toast and leaves the screen open.
		assertEquals(play.getString(R.string.ptz_takevideo_show), ShadowToast.getTextOfLatestToast());
		assertFalse(play.isFinishing());
	}

	@Test
	public void answeredDoorbellCallUnlocksAndHangsUp() throws Exception {
		MainActivity main = startWith(DOORBELL, "admin", "bell01", 4);
		Intent call = new Intent(main, DoorbellNotifytionActivity.class);
		call.putExtra("did", DOORBELL);
		call.putExtra("time", "2024-05-01 09:05:30");
		// The ringing screen gets "did" and "time" extras. Its open_doorbell_item click queues the
		// intent that builds the answered-call screen below.
		DoorbellNotifytionActivity ringing = Robolectric.buildActivity(DoorbellNotifytionActivity.class, call).setup().get();
		ringing.findViewById(R.id.open_doorbell_item).performClick();
		Intent answer = shadowOf(ringing).getNextStartedActivity();
		DoorbellPlayActivity1 play = Robolectric.buildActivity(DoorbellPlayActivity1.class, answer).setup().get();
		settle(600);
		assertEquals(View.GONE, play.findViewById(R.id.progressLayout).getVisibility());

		play.findViewById(R.id.doorbell_dock_btn).performClick();
		settle(300);
		assertEquals(1, new JSONObject(storedParam(DOORBELL, "10013")).getInt("cmd"));
		// The dock button both stores cmd 1 under "10013" and changes the notice text to the
		// doorbell_lock_lable string.
		assertEquals(play.getString(R.string.doorbell_lock_lable), ((TextView) play.findViewById(R.id.notice_item)).getText().toString());
		play.findViewById(R.id.doorbell_call_btn).performClick();
		// The call button hangs up; after 1200 ms the screen must be finishing.
		settle(1200);
		assertTrue(play.isFinishing());
	}

	@Test
	public void switchTurnsOnAndOff() throws Exception {
		MainActivity main = startWith(SWITCH, "admin", "plug01", 2);
		SwitchActivity screen = openFromList(main, SWITCH, SwitchActivity.class);
		settle(300);
		TextView status = (TextView) screen.findViewById(R.id.switch_status_item);
		// The starting state comes from the switch's "8480" status. Status 1 must show the open
		// label, and any other value the close label.
		int before = new JSONObject(storedParam(SWITCH, "8480")).getInt("status");
		assertEquals(screen.getString(before == 1 ? R.string.switch_status_open_lable : R.string.switch_status_close_lable),
				status.getText().toString());
		// Each turn expects the status to flip away from 1 to 0, or from anything else to 1. For
		// example, starting at 1 the two turns read 0 and then 1, and the label follows each
		// reading.
		for (int turn = 0; turn < 2; turn++) {
			screen.findViewById(R.id.switch_controller_item).performClick();
			settle(300);
			int now = new JSONObject(storedParam(SWITCH, "8480")).getInt("status");
			assertEquals(before == 1 ? 0 : 1, now);
			assertEquals(screen.getString(now == 1 ? R.string.switch_status_open_lable : R.string.switch_status_close_lable),
					status.getText().toString());
			before = now;
		}
	}

	@Test
	public void recorderQuadViewPlaysEachMountedCamera() throws Exception {
		MainActivity main = startWith(RECORDER, "admin", "wvr123", 1);
		WvrDevicePlayActivity quad = openFromList(main, RECORDER, WvrDevicePlayActivity.class);
		// The wait is longer here because both mounted cameras must connect before the progress
		// layout is hidden.
		settle(2000);
		assertEquals(View.GONE, quad.findViewById(R.id.progressLayout).getVisibility());
		// The activity's wvrMountDeviceMap holds the cameras mounted on the recorder, and this
		// recorder has two.
		Map<?, ?> mounted = (Map<?, ?>) field(quad, "wvrMountDeviceMap");
		assertEquals(2, mounted.size());
		Map<?, ?> handles = (Map<?, ?>) field(WvrDeviceSDK.class, "handles");
		for (Object camera : mounted.values()) {
			// Each mounted camera's user id keys its WvrDeviceSDK record, and both live and render
			// must be set on every one of them.
			Object handle = handles.get(((MountDevice) camera).getUserid());
			assertTrue(field(handle, "live") != null && field(handle, "render") != null);
		}
	}

	@Test
	public void backKeyLeavesARecordingDoorbellViewOpen() throws Exception {
		MainActivity main = startWith(DOORBELL, "admin", "bell01", 4);
		// The list-opened screen is taken through pause, stop and destroy before the answered-call
		// screen opens for the same doorbell, and each of the two screens is checked on its own.
		ActivityController<DoorbellPlayActivity> fromList = open(main, DoorbellPlayActivity.class, DOORBELL);
		settle(600);
		fromList.get().findViewById(R.id.doorbell_record_item).performClick();
		settle(600);
		// pressBack sends a real down and up pair, so a handler on either key callback sees it.
		pressBack(fromList.get());
		assertFalse(fromList.get().isFinishing());
		fromList.pause().stop().destroy();
		ActivityController<DoorbellPlayActivity1> answered = open(main, DoorbellPlayActivity1.class, DOORBELL);
		settle(600);
		answered.get().findViewById(R.id.doorbell_recorder_btn).performClick();
		settle(600);
		pressBack(answered.get());
		assertFalse(answered.get().isFinishing());
	}

	@Test
	public void doorbellViewClosedWhileRecordingSavesTheVideo() throws Exception {
		MainActivity main = startWith(DOORBELL, "admin", "bell01", 4);
		ActivityController<DoorbellPlayActivity> fromList = open(main, DoorbellPlayActivity.class, DOORBELL);
		settle(600);
		fromList.get().findViewById(R.id.doorbell_record_item).performClick();
		settle(600);
		// Destroying the screen while it records must store the video: one type 2 message after
		// the first screen and two after the second, because videos counts every stored video of
		// the device.
		fromList.pause().stop().destroy();
		assertEquals(1, videos(DOORBELL));
		ActivityController<DoorbellPlayActivity1> answered = open(main, DoorbellPlayActivity1.class, DOORBELL);
		settle(600);
		answered.get().findViewById(R.id.doorbell_recorder_btn).performClick();
		settle(600);
		answered.pause().stop().destroy();
		assertEquals(2, videos(DOORBELL));
	}

	@Test
	public void answeredCallOfAnUnknownDoorbellCloses() throws Exception {
		MainActivity main = StartTest.startApp();
		// No device with this id was saved, so the screen finishes during its own setup. Its
		// lifecycle is then closed explicitly.
		ActivityController<DoorbellPlayActivity1> play = open(main, DoorbellPlayActivity1.class, "HSL000999NONE");
		assertTrue(play.get().isFinishing());
		play.pause().stop().destroy();
	}

	@Test
	public void videoRecorderStoppedBeforeAnyFrameEnds() throws Exception {
		startWith(CAMERA, "admin", "cam123", 0);
		// The recorder is built directly rather than through a screen, so no frames are ever fed
		// to it.
		VideoRecorder recorder = new VideoRecorder(device(CAMERA), RuntimeEnvironment.getApplication(), 480, 640);
		recorder.start();
		// Polls for up to 2 s (100 × 20 ms) until the thread is WAITING. The stop is sent even if
		// that state never comes.
		for (int i = 0; i < 100 && recorder.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(20);
		}
		recorder.stopRecorder();
		recorder.join(2000);
		// The thread must end within the 2000 ms join even though it never received a frame.
		assertFalse(recorder.isAlive());
	}

	@Test
	public void recorderQuadViewLeftBeforeItsStreamsStartLeavesNoneOpen() throws Exception {
		MainActivity main = startWith(RECORDER, "admin", "wvr123", 1);
		ActivityController<WvrDevicePlayActivity> quad = open(main, WvrDevicePlayActivity.class, RECORDER);
		Map<?, ?> mounted = (Map<?, ?>) field(quad.get(), "wvrMountDeviceMap");
		// Polls up to 2 s for both cameras to be mounted, then closes the screen at once so their
		// streams have not started yet.
		for (int i = 0; i < 100 && mounted.size() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals(2, mounted.size());
		quad.pause().stop().destroy();
		// The 2500 ms wait is longer than the 2000 ms the play test allows for streams to start,
		// so any late start would already be visible in the records checked below.
		settle(2500);
		for (Object handle : ((Map<?, ?>) field(WvrDeviceSDK.class, "handles")).values()) {
			assertEquals(null, field(handle, "live"));
		}
	}

	@Test
	public void logLinesLeaveTheLogFileClosed() throws Exception {
		// The name is today's date in yyyy-MM-dd followed by "-log.txt", which must match the file
		// DBLog writes for the line count below to hold.
		File log = new File(FileHelper.LOG_PATH, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "-log.txt");
		log.getParentFile().mkdirs();
		// The file is deleted first so the count covers only these three lines.
		log.delete();
		for (int i = 0; i < 3; i++) {
			DBLog.writeLoseMesage("line " + i);
		}
		assertEquals(3, Files.readAllLines(log.toPath()).size());
		int open = 0;
		// Every entry in /proc/self/fd that links to the log file is a descriptor the process
		// still holds open; zero of them means each write closed its file. This works only on
		// Linux.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (Files.isSymbolicLink(fd.toPath()) && log.getCanonicalPath().equals(fd.getCanonicalPath())) {
				open++;
			}
		}
		assertEquals(0, open);
	}

	/** Starts a screen for a device the way its callers do, and hands back its controller. */
	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen, String did) {
		// The intent carries just "did", and setup runs the screen through create, start and
		// resume. The controller is returned so the test can drive the later lifecycle steps
		// itself.
		return Robolectric.buildActivity(screen, new Intent(from, screen).putExtra("did", did)).setup();
	}

	private static void pressBack(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static int videos(String did) {
		// Counts the device's stored messages of type 2, across every screen that has recorded for
		// it.
		int count = 0;
		for (MessageModel model : device(did).queryMessageList(RuntimeEnvironment.getApplication())) {
			if (model.getMsgType() == 2) {
				count++;
			}
		}
		return count;
	}

	/** A field of an object (or a static one of a class). */
	static Object field(Object owner, String name) throws Exception {
		// A Class owner means a static field, which is read with a null receiver. getDeclaredField
		// finds only fields declared on that exact class, not on its superclasses.
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}

	/** The value the stand-in holds for a parameter of a device. */
	static String storedParam(String did, String key) throws Exception {
		// Calls DeviceSDK's private static param with a null receiver. Callers parse the string it
		// returns as JSON.
		Method param = DeviceSDK.class.getDeclaredMethod("param", String.class, String.class);
		param.setAccessible(true);
		return (String) param.invoke(null, did, key);
	}

	/**
	 * Device ids that the tests in this class save and open; other classes use the ids in
	 * StartTest.
	 */
	static final String CAMERA = "HSL000101CAMRA";
	static final String DOORBELL = "HSL000401DBELL";
	static final String SWITCH = "SWT000501PLUG";
	static final String RECORDER = "WVR000201RECDR";
}
