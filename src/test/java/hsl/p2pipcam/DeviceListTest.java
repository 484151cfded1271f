/*
 * Runs the device list the way a user does from MainActivity. It covers adding devices by hand, by
 * network search, by shake, by type picker and by QR scan, then list status, thumbnails, refresh
 * and arming, the row buttons, and the edit screen's change and delete. Screens started for a
 * result are built by hand from the recorded intent, and their result is handed back with
 * receiveResult. openAddScreen and save share the field request for this, so save must follow the
 * openAddScreen it belongs to. Checks read on-screen texts, toasts, dialogs, and the state of
 * DeviceDao, MessageDao and DeviceManager.
 */
package hsl.p2pipcam;

import static hsl.p2pipcam.StartTest.settle;
import static hsl.p2pipcam.StartTest.startApp;
import static hsl.p2pipcam.StartTest.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hsl.p2pipcam.activity.DeviceAddActivity;
import hsl.p2pipcam.activity.DeviceEditActivity;
import hsl.p2pipcam.activity.DeviceInfoEditActivity;
import hsl.p2pipcam.activity.DeviceSettingActivity;
import hsl.p2pipcam.activity.DeviceTypeSelectActivity;
import hsl.p2pipcam.activity.SettingUserActivity;
import hsl.p2pipcam.activity.WvrDeviceSettingActivity;
import hsl.p2pipcam.activity.YyySearchActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.store.MessageDao;
import hsl.p2pipcam.zxingtwodimensioncode.CaptureActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import security.ipcam.R;

/** The device list: adding, finding, editing and deleting cameras, as the user does it from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	/** Each test is a fresh process: the app's singletons start again on this test's database. */
	@Before
	@After
	public void freshProcess() throws Exception {
		// Annotated with both @Before and @After, so it also runs when a test ends, including a
		// failed one.
		StartTest.resetProcess();
	}

	private static String text(int resId) {
		// Resolves a string resource of the running app, so assertions compare against the texts
		// the screens show.
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/**
	 * Intent of the add screen last opened by openAddScreen. save returns the result against it,
	 * so it must belong to the screen being saved.
	 */
	private Intent request;

	/** Taps the list's add button and opens the add screen the fragment asked for. */
	private DeviceAddActivity openAddScreen(MainActivity main) {
		main.findViewById(R.id.add_devices).performClick();
		// The list starts the add screen for a result, so it is read from
		// getNextStartedActivityForResult and not from the plain starts.
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DeviceAddActivity.class.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(DeviceAddActivity.class, request).setup().get();
	}

	/**
	 * The add screen and DeviceInfoEditActivity use the same four field ids, so this helper fills
	 * both.
	 */
	private static void type(Activity activity, String name, String did, String user, String pwd) {
		((EditText) activity.findViewById(R.id.add_edit_camera_name)).setText(name);
		((EditText) activity.findViewById(R.id.add_edit_camera_id)).setText(did);
		((EditText) activity.findViewById(R.id.add_edit_camera_username)).setText(user);
		((EditText) activity.findViewById(R.id.add_edit_camera_pwd)).setText(pwd);
	}

	/** Saves the add screen and hands its result back to MainActivity, as the host does. */
	private void save(MainActivity main, DeviceAddActivity add) {
		add.findViewById(R.id.fun_item).performClick();
		assertTrue(add.isFinishing());
		// Passes the add screen's result code and intent to MainActivity. The two activities were
		// built separately, so nothing delivers the result unless the test does it here.
		shadowOf(main).receiveResult(request, shadowOf(add).getResultCode(),
				shadowOf(add).getResultIntent());
	}

	@Test
	public void addCamerasByHandShowsTheirStatus() throws Exception {
		MainActivity main = startApp();
		DeviceAddActivity add = openAddScreen(main);
		// Three devices are added: one with the right password, one with a wrong password, and one
		// whose id no camera answers to.
		type(add, "Front door", "HSL000101CAMRA", "admin", "cam123");
		save(main, add);
		add = openAddScreen(main);
		type(add, "Garden", "HSL000103GARDN", "owner", "wrong");
		save(main, add);
		add = openAddScreen(main);
		type(add, "Nowhere", "HSL000999NONE", "admin", "x");
		save(main, add);
		settle(1200);

		String texts = visibleTexts(main.getWindow().getDecorView());
		// In each row, the name is directly followed by its status text: online, login error, or
		// invalid id.
		assertTrue(texts, texts.contains("Front door\n" + text(R.string.pppp_status_online)));
		assertTrue(texts, texts.contains("Garden\n" + text(R.string.pppp_status_connect_log_errer)));
		assertTrue(texts, texts.contains("Nowhere\n" + text(R.string.pppp_status_invalid_id)));
		assertEquals(3, DeviceDao.getInstance(main).queryDevices().size());
	}

	@Test
	public void addChecksShowTheirMessageAndSaveNothing() throws Exception {
		MainActivity main = startApp();
		DeviceAddActivity add = openAddScreen(main);
		// Each check is tried in turn with the same screen: an empty name, a blank id, and an id
		// the screen rejects. Each shows its toast, and none of them closes the screen.
		type(add, "", "HSL000101CAMRA", "admin", "cam123");
		add.findViewById(R.id.fun_item).performClick();
		assertEquals(text(R.string.input_camera_name), ShadowToast.getTextOfLatestToast());
		type(add, "Front door", " ", "admin", "cam123");
		add.findViewById(R.id.fun_item).performClick();
		assertEquals(text(R.string.input_camera_id), ShadowToast.getTextOfLatestToast());
		type(add, "Front door", "ABCDEFGH12", "admin", "cam123");
		add.findViewById(R.id.fun_item).performClick();
		assertEquals(text(R.string.add_camer_invi), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// After three refused saves the database is still empty.
		assertEquals(0, DeviceDao.getInstance(main).queryDevices().size());

		type(add, "Front door", "HSL000101CAMRA", "admin", "cam123");
		save(main, add);
		add = openAddScreen(main);
		// The same id under another name is refused with input_camera_all_include. Neither the
		// database nor the manager gains a second entry.
		type(add, "Again", "HSL000101CAMRA", "admin", "cam123");
		add.findViewById(R.id.fun_item).performClick();
		assertEquals(text(R.string.input_camera_all_include), ShadowToast.getTextOfLatestToast());
		assertEquals(1, DeviceDao.getInstance(main).queryDevices().size());
		assertEquals(1, DeviceManager.getDeviceManager(main).getDeviceList().size());
	}

	@Test
	public void searchListsTheNetworkAndPickingFillsTheForm() throws Exception {
		MainActivity main = startApp();
		DeviceAddActivity add = openAddScreen(main);
		add.findViewById(R.id.device_search).performClick();
		settle(600);
		// The first search shows a dialog, and 8 s of idling brings up its results. The positive
		// button searches again, and after another 8 s the latest dialog lists 7 devices.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = results.getListView();
		assertEquals("search again lists them again", 7, list.getAdapter().getCount());
		assertTrue(visibleTexts(list), visibleTexts(list).contains("Garden camera\nHSL000103GARDN"));
		// HSL000102OFFLN is not among the search results.
		assertFalse(visibleTexts(list), visibleTexts(list).contains("HSL000102OFFLN"));
		// The item at position 4 fills the name, id, user and type with the doorbell's values. The
		// form is then retyped with a new name and password before saving.
		shadowOf(results).clickOnItem(4);
		assertEquals("Doorbell", ((EditText) add.findViewById(R.id.add_edit_camera_name)).getText().toString());
		assertEquals("HSL000401DBELL", ((EditText) add.findViewById(R.id.add_edit_camera_id)).getText().toString());
		assertEquals("admin", ((EditText) add.findViewById(R.id.add_edit_camera_username)).getText().toString());
		assertEquals(text(R.string.type_doorbell_str), ((TextView) add.findViewById(R.id.add_edit_dev_type)).getText().toString());
		type(add, "Front bell", "HSL000401DBELL", "admin", "bell01");
		save(main, add);
		assertEquals("Front bell", DeviceDao.getInstance(main).queryDevices().get(0).getDevName());
	}

	@Test
	public void leavingDuringTheSearchShowsNoResults() throws Exception {
		// Built without MainActivity, because the add screen alone can run a search.
		ActivityController<DeviceAddActivity> controller = Robolectric.buildActivity(DeviceAddActivity.class).setup();
		DeviceAddActivity add = controller.get();
		add.findViewById(R.id.device_search).performClick();
		AlertDialog searching = ShadowAlertDialog.getLatestAlertDialog();
		settle(600);
		add.findViewById(R.id.back_item).performClick();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		// The screen goes back and is destroyed mid-search, and then the pending 8 s are run. The
		// searching dialog must still be the latest one; a results dialog shown for the closed
		// screen would replace it.
		assertSame("no result dialog on the closed screen", searching, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void shakeSearchesAndThePickedCameraFillsTheForm() throws Exception {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is registered before the app starts, so YyySearchActivity has a sensor
		// to listen to.
		shadowOf(sensors).addSensor(accelerometer);
		MainActivity main = startApp();
		DeviceAddActivity add = openAddScreen(main);
		add.findViewById(R.id.yyy_search).performClick();
		IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
		YyySearchActivity shake = Robolectric.buildActivity(YyySearchActivity.class, started.intent).setup().get();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A resting reading and then, 100 ms later, one with x and y raised to 30. The test
		// expects this jump to start a search.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 30, 30, 9.8f }).build());
		settle(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		ListView list = (ListView) shake.findViewById(R.id.search_device_list_view);
		assertTrue(list.isShown());
		int light = 0;
		// Finds the lamp by its id, not by a fixed position. If the id is missing, the loop runs
		// past the last item and getItem throws.
		while (!((DeviceModel) list.getAdapter().getItem(light)).getDevID().equals("LGT000701LAMP")) {
			light++;
		}
		list.performItemClick(list.getAdapter().getView(light, null, list), light, light);
		assertTrue(shake.isFinishing());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		// A reading sent after the pick reaches no listener, because the finished screen has
		// unregistered.
		assertTrue("the closed screen stops listening", shadowOf(sensors).getListeners().isEmpty());
		shadowOf(add).receiveResult(started.intent, shadowOf(shake).getResultCode(), shadowOf(shake).getResultIntent());
		assertEquals("LGT000701LAMP", ((EditText) add.findViewById(R.id.add_edit_camera_id)).getText().toString());
		assertEquals("Porch light", ((EditText) add.findViewById(R.id.add_edit_camera_name)).getText().toString());
		assertEquals(text(R.string.type_light_str), ((TextView) add.findViewById(R.id.add_edit_dev_type)).getText().toString());
		// The form is retyped after the pick, so the saved device has the typed id and
		// credentials, not the lamp's.
		type(add, "Garden", "HSL000103GARDN", "owner", "garden1");
		save(main, add);
		DeviceModel saved = DeviceDao.getInstance(main).queryDevices().get(0);
		assertEquals("HSL000103GARDN owner garden1", saved.getDevID() + " " + saved.getUsername() + " " + saved.getPassword());
	}

	@Test
	public void chosenTypeShowsInTheFormAndIsSaved() throws Exception {
		MainActivity main = startApp();
		DeviceAddActivity add = openAddScreen(main);
		add.findViewById(R.id.select_device_type).performClick();
		IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
		DeviceTypeSelectActivity select = Robolectric.buildActivity(DeviceTypeSelectActivity.class, started.intent).setup().get();
		ListView types = (ListView) select.findViewById(R.id.list_device_type);
		assertTrue(visibleTexts(types), visibleTexts(types).contains(text(R.string.type_light_str)));
		// Position 5 chooses the light type. On the next open, its row carries the visible mark.
		shadowOf(types).performItemClick(5);
		shadowOf(add).receiveResult(started.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		add.findViewById(R.id.select_device_type).performClick();
		started = shadowOf(add).getNextStartedActivityForResult();
		select = Robolectric.buildActivity(DeviceTypeSelectActivity.class, started.intent).setup().get();
		types = (ListView) select.findViewById(R.id.list_device_type);
		// Child 5 is position 5 only while the list shows its first row at the top.
		assertTrue("the light's row is marked", types.getChildAt(5).findViewById(R.id.image).isShown());
		// Position 4 then chooses the doorbell, which the form shows as type_doorbell_str and the
		// database stores as device type 4.
		shadowOf(types).performItemClick(4);
		shadowOf(add).receiveResult(started.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals(text(R.string.type_doorbell_str), ((TextView) add.findViewById(R.id.add_edit_dev_type)).getText().toString());
		type(add, "Doorbell", "HSL000401DBELL", "admin", "bell01");
		save(main, add);
		assertEquals(4, DeviceDao.getInstance(main).queryDevices().get(0).getDeviceType());
	}

	@Test
	public void scannedQrCodeFillsTheDidAndCancelLeavesIt() throws Exception {
		DeviceAddActivity add = openAddScreen(startApp());
		EditText did = (EditText) add.findViewById(R.id.add_edit_camera_id);
		add.findViewById(R.id.scan_qr_code).performClick();
		IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
		CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		// Cancelling the scan returns nothing usable, and the id field stays empty.
		scan.findViewById(R.id.btn_cancel_scan).performClick();
		shadowOf(add).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		assertEquals("", did.getText().toString());

		add.findViewById(R.id.scan_qr_code).performClick();
		started = shadowOf(add).getNextStartedActivityForResult();
		scan = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		SurfaceView preview = (SurfaceView) scan.findViewById(R.id.preview_view);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			// surfaceCreated is called by hand on each registered callback. After that, the
			// scanner's camera field is read and fed preview frames.
			callback.surfaceCreated(preview.getHolder());
		}
		Field field = CaptureActivity.class.getDeclaredField("camera");
		// The scanner's camera is a non-public field, read by reflection.
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scan);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame has a luma plane of width*height bytes followed by width*height/2 chroma
		// bytes; for example, 640x480 gives 460800 bytes. A blank frame holds no code, so the
		// scanner stays open.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertFalse(scan.isFinishing());
		BitMatrix code = new QRCodeWriter().encode("HSL000101CAMRA", BarcodeFormat.QR_CODE, size.height, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// The code is drawn size.height pixels square in the top-left of the luma plane.
				// Dark modules are 0, and everything else, including columns past size.height, is
				// 255; the chroma bytes keep their initial 0.
				frame[y * size.width + x] = (byte) (x < size.height && code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// A frame containing the code finishes the scanner, and its result puts the id into the
		// form.
		assertTrue(scan.isFinishing());
		shadowOf(add).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		assertEquals("HSL000101CAMRA", did.getText().toString());
	}

	private static Device addCamera(MainActivity main, String did, String pwd, int deviceType) throws Exception {
		DeviceModel model = new DeviceModel();
		model.setDevID(did);
		model.setDevName(did);
		// Ids starting HSL000103 get user owner, all others admin. The device's name is its id,
		// which row() matches on.
		model.setUsername(did.startsWith("HSL000103") ? "owner" : "admin");
		model.setPassword(pwd);
		model.setDeviceType(deviceType);
		DeviceManager.getDeviceManager(main).saveDevice(model);
		Device device = DeviceManager.getDeviceManager(main).getDevice(did);
		// Polls at most 30 times at 100 ms until getStatus leaves 0, then settles 300 ms more. A
		// device that never changes status is still returned after the loop.
		for (int i = 0; i < 30 && device.getStatus() == 0; i++) {
			settle(100);
		}
		settle(300);
		return device;
	}

	/** The list row showing the device named did (child 0 is the pull-to-refresh header). */
	private static View row(MainActivity main, String did) {
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Matches on the start of the row's texts, so the first child whose texts begin with
			// did is returned.
			if (visibleTexts(list.getChildAt(i)).startsWith(did)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(did + " not in " + visibleTexts(list));
	}

	private static void touch(View view, int action, int y) {
		// Every event uses down time 0 and x 50, so a series of calls forms one vertical drag at
		// the given y values.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50, y, 0));
	}

	@Test
	public void listShowsStatusAndThumbnailAndRefreshesOnPullAndButton() throws Exception {
		MainActivity main = startApp();
		Device camera = addCamera(main, "HSL000101CAMRA", "cam123", 0);
		assertTrue(visibleTexts(row(main, "HSL000101CAMRA")).contains(text(R.string.pppp_status_online)));
		BitmapDrawable thumbnail = (BitmapDrawable) row(main, "HSL000101CAMRA").findViewById(R.id.device_img_item).getBackground();
		// assertSame checks that the row shows the very Bitmap the Device holds.
		assertSame(camera.getBitmap(), thumbnail.getBitmap());

		main.findViewById(R.id.refresh_btn).performClick();
		// The refresh button shows a progress view. 300 ms later the camera reads connecting, and
		// after 1200 ms more it is online again with the button back.
		assertTrue(main.findViewById(R.id.refresh_progress).isShown());
		settle(300);
		assertTrue(visibleTexts(row(main, "HSL000101CAMRA")).contains(text(R.string.pppp_status_connecting)));
		settle(1200);
		assertTrue(main.findViewById(R.id.refresh_btn).isShown());
		assertTrue(visibleTexts(row(main, "HSL000101CAMRA")).contains(text(R.string.pppp_status_online)));

		PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.list_devices);
		TextView tips = (TextView) list.findViewById(R.id.head_tipsTextView);
		touch(list, MotionEvent.ACTION_DOWN, 50);
		touch(list, MotionEvent.ACTION_MOVE, 150);
		// Dragging from y 50 down to 650 pulls the header far enough for the tip to read release.
		// Lifting there starts a refresh.
		touch(list, MotionEvent.ACTION_MOVE, 650);
		assertEquals(text(R.string.pull_to_refresh_release_label), tips.getText().toString());
		touch(list, MotionEvent.ACTION_UP, 650);
		assertEquals(text(R.string.pull_to_refresh_refreshing_label), tips.getText().toString());
		assertTrue(main.findViewById(R.id.refresh_progress).isShown());
		settle(300);
		// 300 ms into the pulled refresh the camera's status reads 0. After 1200 ms more the tip
		// is back to pull, the progress view is gone, and the camera is online.
		assertEquals(0, camera.getStatus());
		settle(1200);
		assertEquals(text(R.string.pull_to_refresh_pull_label), tips.getText().toString());
		assertFalse(main.findViewById(R.id.refresh_progress).isShown());
		assertTrue(visibleTexts(row(main, "HSL000101CAMRA")).contains(text(R.string.pppp_status_online)));
	}

	@Test
	public void armingToggleOfSmartCameraIsSentAndReadBack() throws Exception {
		MainActivity main = startApp();
		Device smart = addCamera(main, "HSL000301SMART", "smart1", 3);
		ImageView toggle = (ImageView) row(main, "HSL000301SMART").findViewById(R.id.smart_control_item);
		assertTrue(toggle.isShown());
		// A type 3 device shows the arming toggle in its row, starting with the unlock icon.
		assertEquals(R.drawable.wvr_unlock_icon, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		toggle.performClick();
		settle(300);
		// The settle, 3 s of idling and another settle let the arming request be answered before
		// the row is read again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		settle(600);
		// The row is looked up again, so the icon is read from the list's current view.
		toggle = (ImageView) row(main, "HSL000301SMART").findViewById(R.id.smart_control_item);
		assertEquals(1, smart.getZoneArming());
		assertEquals(R.drawable.wvr_lock_icon, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		toggle.performClick();
		settle(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		settle(600);
		// A second tap disarms, and the device's zone arming reads 0 again.
		assertEquals(0, smart.getZoneArming());
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void rowButtonsOpenTheDeviceSettingsOrAskForAPassword() throws Exception {
		MainActivity main = startApp();
		addCamera(main, "HSL000101CAMRA", "cam123", 0);
		addCamera(main, "WVR000201RECDR", "wvr123", 1);
		addCamera(main, "HSL000102OFFLN", "cam123", 0);
		row(main, "HSL000101CAMRA").findViewById(R.id.device_setting_item).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		// The camera's button opens DeviceSettingActivity, and the device with id prefix WVR opens
		// WvrDeviceSettingActivity; each carries its did.
		assertEquals(DeviceSettingActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("HSL000101CAMRA", started.getStringExtra("did"));
		row(main, "WVR000201RECDR").findViewById(R.id.device_setting_item).performClick();
		started = shadowOf(main).getNextStartedActivity();
		assertEquals(WvrDeviceSettingActivity.class.getName(), started.getComponent().getClassName());
		row(main, "HSL000102OFFLN").findViewById(R.id.device_setting_item).performClick();
		// The HSL000102OFFLN row only shows main_setting_prompt and starts nothing.
		assertEquals(text(R.string.main_setting_prompt), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// The app holds no password for the garden camera, which is online.
		Device garden = addCamera(main, "HSL000103GARDN", "garden1", 0);
		// Keeps user owner but stores an empty password, so the online camera's row shows
		// user_empty_pwd1_lable.
		DeviceManager.getDeviceManager(main).updateDeviceUserNameAndPasswd(garden, "owner", "");
		settle(300);
		assertTrue(visibleTexts(row(main, "HSL000103GARDN")).contains(text(R.string.user_empty_pwd1_lable)));
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		View gardenRow = row(main, "HSL000103GARDN");
		// Tapping the row asks for a password. The positive button opens SettingUserActivity for
		// that did once the looper has idled.
		list.performItemClick(gardenRow, list.getPositionForView(gardenRow), 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.user_empty_pwd_lable), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		started = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingUserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("HSL000103GARDN", started.getStringExtra("did"));
	}

	@Test
	public void editScreenClosesOnBackNotOnOtherKeys() throws Exception {
		DeviceEditActivity edit = Robolectric.buildActivity(DeviceEditActivity.class).setup().get();
		// Volume up leaves the edit screen open; back finishes it with RESULT_OK.
		edit.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(edit.isFinishing());
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	private static View editRow(DeviceEditActivity edit, String name) {
		ListView list = (ListView) edit.findViewById(R.id.list_edit_devices);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Same prefix match as row(), on the edit list's children.
			if (visibleTexts(list.getChildAt(i)).startsWith(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not in " + visibleTexts(list));
	}

	private static String field(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void editChangesACameraAndDeleteRemovesAnother() throws Exception {
		MainActivity main = startApp();
		Device front = addCamera(main, "HSL000101CAMRA", "cam123", 0);
		// The front camera's snapshot is saved as a picture before that camera is deleted.
		front.savePicture(main, front.getBitmap());
		addCamera(main, "HSL000103GARDN", "wrong", 0);
		main.findViewById(R.id.edit_btn).performClick();
		IntentForResult editRequest = shadowOf(main).getNextStartedActivityForResult();
		DeviceEditActivity edit = Robolectric.buildActivity(DeviceEditActivity.class, editRequest.intent).setup().get();
		// The garden camera was added with a wrong password, so its edit row shows the login
		// error.
		assertTrue(visibleTexts(editRow(edit, "HSL000103GARDN")).contains(text(R.string.pppp_status_connect_log_errer)));

		editRow(edit, "HSL000103GARDN").findViewById(R.id.edit_device_item).performClick();
		IntentForResult infoRequest = shadowOf(edit).getNextStartedActivityForResult();
		DeviceInfoEditActivity info = Robolectric.buildActivity(DeviceInfoEditActivity.class, infoRequest.intent).setup().get();
		// The info screen opens with the stored values, here the wrong password.
		assertEquals("wrong", field(info, R.id.add_edit_camera_pwd));
		type(info, "Garden", "HSL000103GARDN", "owner", "garden1");
		info.findViewById(R.id.select_device_type).performClick();
		IntentForResult typeRequest = shadowOf(info).getNextStartedActivityForResult();
		DeviceTypeSelectActivity select = Robolectric.buildActivity(DeviceTypeSelectActivity.class, typeRequest.intent).setup().get();
		// Position 3 picks the smart camera type, stored later as device type 3.
		shadowOf((ListView) select.findViewById(R.id.list_device_type)).performItemClick(3);
		shadowOf(info).receiveResult(typeRequest.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		info.findViewById(R.id.fun_item).performClick();
		assertTrue(info.isFinishing());
		shadowOf(edit).receiveResult(infoRequest.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		// The result is passed to the edit screen, and the looper is idled so the list shows the
		// new name Garden.
		shadowOf(Looper.getMainLooper()).idle();
		editRow(edit, "Garden").findViewById(R.id.edit_device_item).performClick();
		info = Robolectric.buildActivity(DeviceInfoEditActivity.class, shadowOf(edit).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("Garden", field(info, R.id.add_edit_camera_name));
		assertEquals("garden1", field(info, R.id.add_edit_camera_pwd));
		assertEquals(text(R.string.type_smart_camera_str), field(info, R.id.add_edit_dev_type));

		editRow(edit, "HSL000101CAMRA").findViewById(R.id.del_device_item).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.del_alert), shadowOf(ask).getMessage().toString());
		// Confirming del_alert deletes the front camera, and after 600 ms its id is gone from the
		// edit screen.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(600);
		assertFalse(visibleTexts(edit.getWindow().getDecorView()).contains("HSL000101CAMRA"));
		edit.findViewById(R.id.back_item).performClick();
		// Back returns the edit screen's result to MainActivity, which then lists Garden online
		// with its new password.
		shadowOf(main).receiveResult(editRequest.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		settle(600);
		String texts = visibleTexts(main.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Garden\n" + text(R.string.pppp_status_online)));
		assertFalse(texts, texts.contains("HSL000101CAMRA"));
		List<DeviceModel> saved = DeviceDao.getInstance(main).queryDevices();
		assertEquals(1, saved.size());
		assertEquals("Garden", saved.get(0).getDevName());
		assertEquals("garden1", saved.get(0).getPassword());
		assertEquals(3, saved.get(0).getDeviceType());
		// One device remains, stored with the new name, password and type, and the deleted camera
		// has no messages left in MessageDao.
		assertEquals(0, MessageDao.getInstance(main).queryMessage("HSL000101CAMRA").size());
	}
}
