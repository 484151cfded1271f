/*
 * Tests three settings screens of one camera: alarm, date and time, and SD card, each started from
 * DeviceSettingActivity. openSettings must run first; it saves the camera, lets it connect, and
 * builds the settings activity that open then uses to start a screen from one menu entry. Each
 * test changes values, saves with the fun_item button, reads the toast, and opens the screen again
 * to see what the camera now reports. The default time zone is captured when the instance is built
 * and restored after every test, because the date test changes it.
 */
package hsl.p2pipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import hsl.p2pipcam.activity.DeviceSettingActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.DeviceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import security.ipcam.R;

/**
 * The camera's alarm, date and time, and SD card screens, opened from its settings menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
	/**
	 * JUnit builds a new instance for every test, so this holds the zone as it was before that
	 * test. The date test sets the default to Asia/Seoul, and restoreZone undoes that.
	 */
	private final TimeZone phoneZone = TimeZone.getDefault();
	/**
	 * Set by openSettings and read by open, so open throws NullPointerException if openSettings
	 * has not run.
	 */
	private DeviceSettingActivity settings;

	@Before
	public void freshProcess() throws Exception {
		StartTest.resetProcess();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(phoneZone);
	}

	/** The main screen with the online camera, then its settings button. */
	private void openSettings() throws Exception {
		MainActivity main = StartTest.startApp();
		DeviceModel model = new DeviceModel();
		model.setDevID(StartTest.CAMERA_DID);
		model.setDevName("Front door");
		model.setUsername("admin");
		model.setPassword(StartTest.CAMERA_PASSWORD);
		model.setDeviceType(0);
		DeviceManager.getDeviceManager(main).saveDevice(model);
		// The 1500 ms settle lets the camera come online before its settings button is used.
		StartTest.settle(1500);
		// Only one device is saved, so the first device_setting_item found in the window is this
		// camera's.
		main.getWindow().getDecorView().findViewById(R.id.device_setting_item).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		settings = Robolectric.buildActivity(DeviceSettingActivity.class, intent).setup().get();
	}

	/** Clicks an entry of the settings menu and shows the screen it starts once the camera answered. */
	private Activity open(int entry) throws Exception {
		settings.findViewById(entry).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		// The class comes from the started intent, so one helper serves every menu entry. The 800
		// ms settle lets the screen receive the camera's current values before the test reads
		// them.
		Activity screen = Robolectric.buildActivity(classOf(intent), intent).setup().get();
		StartTest.settle(800);
		return screen;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) throws Exception {
		// The cast is unchecked; Class.forName throws if the intent names a class that cannot be
		// loaded.
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	/** Opens a drop-down with its arrow and clicks one item of the list that popped up. */
	private static void pick(Activity screen, int arrow, int item) {
		screen.findViewById(arrow).performClick();
		// Idling the main looper attaches the popup the arrow opened, before its window is
		// searched.
		shadowOf(Looper.getMainLooper()).idle();
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		// The popup is taken to be the most recently added window, the last in getWindowViews. The
		// item is looked up there because it is not in the activity's own view tree.
		windows.get(windows.size() - 1).findViewById(item).performClick();
		// Idles again so the click's effect reaches the screen's fields before the test reads
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void save(Activity screen) throws Exception {
		// fun_item is the save button on these screens. The 800 ms lets the camera answer before
		// the toast is read.
		screen.findViewById(R.id.fun_item).performClick();
		StartTest.settle(800);
	}

	@Test
	public void alarmSettingsAreSavedAndReadBack() throws Exception {
		openSettings();
		Activity alarm = open(R.id.setting_alerm);
		// Before motion detection is ticked, the event area is hidden. Ticking it shows the motion
		// area, with a default sensitivity of 5.
		assertFalse(alarm.findViewById(R.id.alerm_eventview).isShown());
		((CheckBox) alarm.findViewById(R.id.alerm_cbx_move_layout)).performClick();
		assertTrue(alarm.findViewById(R.id.alerm_moveview).isShown());
		assertEquals("5", text(alarm, R.id.alerm_tv_sensitivity));
		pick(alarm, R.id.alerm_img_sensitive_drop, R.id.sensitive_8);
		alarm.findViewById(R.id.alerm_cbx_io_layout).performClick();
		// Ticking the IO box enables the trigger level and preset drop-downs. High and preset 3
		// are read back later as one run of texts.
		pick(alarm, R.id.alerm_img_leveldrop, R.id.trigger_hight);
		pick(alarm, R.id.alerm_img_preset_drop, R.id.preset_3);
		alarm.findViewById(R.id.alerm_cbx_io_move).performClick();
		pick(alarm, R.id.alerm_img_ioout_level_drop, R.id.ioout_hight);
		alarm.findViewById(R.id.alerm_cbx_mail).performClick();
		alarm.findViewById(R.id.alerm_cbx_isrecord).performClick();
		alarm.findViewById(R.id.alerm_cbx_upload_picture).performClick();
		((EditText) alarm.findViewById(R.id.alerm_edit_picture_interval)).setText("30");
		save(alarm);
		assertEquals("Alarm settings saved", ShadowToast.getTextOfLatestToast());
		assertTrue(alarm.isFinishing());

		Activity again = open(R.id.setting_alerm);
		// Dropping the "Choose" labels makes the expected texts adjacent. For example, "High\nOn
		// alarm\nTurn to preset\n3\n" checks the trigger level, action and preset in that order.
		String texts = StartTest.visibleTexts(again.getWindow().getDecorView()).replace("Choose\n", "");
		assertTrue(texts, texts.contains("8\n") && texts.contains("High\nOn alarm\nTurn to preset\n3\n") && texts.contains("Output level\nHigh\n"));
		for (int id : new int[] { R.id.alerm_cbx_move_layout, R.id.alerm_cbx_io_layout, R.id.alerm_cbx_io_move, R.id.alerm_cbx_mail,
				R.id.alerm_cbx_isrecord, R.id.alerm_cbx_upload_picture }) {
			// Every box ticked before saving must come back checked from the camera.
			assertTrue(((CheckBox) again.findViewById(id)).isChecked());
		}
		assertEquals("30", text(again, R.id.alerm_edit_picture_interval));
	}

	@Test
	public void alarmWithoutUploadIntervalSendsNothing() throws Exception {
		openSettings();
		Activity alarm = open(R.id.setting_alerm);
		CheckBox motion = (CheckBox) alarm.findViewById(R.id.alerm_cbx_move_layout);
		// The box's state is remembered so the test can show that the failed save left it
		// unchanged on the camera.
		boolean armed = motion.isChecked();
		motion.performClick();
		((EditText) alarm.findViewById(R.id.alerm_edit_picture_interval)).setText("");
		save(alarm);
		// An empty upload interval makes the save fail. The screen stays open, and on reopening
		// the motion box still has its earlier state.
		assertEquals("Saving the alarm settings failed", ShadowToast.getTextOfLatestToast());
		assertFalse(alarm.isFinishing());
		Activity again = open(R.id.setting_alerm);
		assertEquals(armed, ((CheckBox) again.findViewById(R.id.alerm_cbx_move_layout)).isChecked());
	}

	@Test
	public void dateShowsCameraTimeAndSetsZoneNtpAndPhoneTime() throws Exception {
		openSettings();
		Activity date = open(R.id.setting_time);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Only the day is compared, formatted in GMT+08:00, which is the zone the camera reports
		// before any change. A full time would already differ by the seconds that pass.
		day.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		assertTrue(text(date, R.id.date_tv_device_time).startsWith(day.format(new Date())));
		assertEquals("(GMT+08:00) Beijing", text(date, R.id.date_edit_timezone));
		assertEquals("pool.ntp.org", text(date, R.id.date_edit_ntp_server));
		// Brussels and the NIST server are picked and saved, then read back as "(GMT+01:00)
		// Brussels" and "time.nist.gov".
		pick(date, R.id.date_img_timezone_down, R.id.date_zone_brussels);
		pick(date, R.id.date_img_ntp_server_down, R.id.date_ntpserver_nist);
		save(date);
		assertEquals("Date and time saved", ShadowToast.getTextOfLatestToast());

		date = open(R.id.setting_time);
		assertEquals("(GMT+01:00) Brussels", text(date, R.id.date_edit_timezone));
		assertEquals("time.nist.gov", text(date, R.id.date_edit_ntp_server));
		// Unticking date_cbx_check hides the NTP area. Once saved, the box reads unchecked on the
		// next open.
		date.findViewById(R.id.date_cbx_check).performClick();
		assertFalse(date.findViewById(R.id.date_ntp_view).isShown());
		save(date);
		date = open(R.id.setting_time);
		assertFalse(((CheckBox) date.findViewById(R.id.date_cbx_check)).isChecked());

		// The JVM default zone is changed just before date_btn_checkout, which makes the screen
		// send the phone's zone. The camera then reports "(GMT+09:00) Seoul", and the screen
		// finishes.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		date.findViewById(R.id.date_btn_checkout).performClick();
		StartTest.settle(800);
		assertTrue(date.isFinishing());
		date = open(R.id.setting_time);
		assertEquals("(GMT+09:00) Seoul", text(date, R.id.date_edit_timezone));
	}

	@Test
	public void sdcardShowsSpaceSavesRecordingAndFormats() throws Exception {
		openSettings();
		Activity sd = open(R.id.setting_sdcard);
		String texts = StartTest.visibleTexts(sd.getWindow().getDecorView());
		// The camera reports a ready card with 7580 MB total and 3120 MB free.
		assertTrue(texts, texts.contains("State\nReady\nTotal space\n7580 MB\nFree space\n3120 MB\n"));
		// Each box is clicked once. On reopening, coverage reads unchecked and the other two
		// checked, so the clicks flipped coverage off and the other two on.
		sd.findViewById(R.id.cbx_coverage).performClick();
		sd.findViewById(R.id.cbx_record_time).performClick();
		sd.findViewById(R.id.cbx_record_audio).performClick();
		save(sd);
		assertEquals("SD card settings saved", ShadowToast.getTextOfLatestToast());

		sd = open(R.id.setting_sdcard);
		assertFalse(((CheckBox) sd.findViewById(R.id.cbx_coverage)).isChecked());
		assertTrue(((CheckBox) sd.findViewById(R.id.cbx_record_time)).isChecked());
		assertTrue(((CheckBox) sd.findViewById(R.id.cbx_record_audio)).isChecked());
		sd.findViewById(R.id.set_sd_format).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog formats the card. Free space then reads the full 7580 MB, and the
		// screen stays open.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTest.settle(1000);
		assertEquals("SD card formatted", ShadowToast.getTextOfLatestToast());
		assertEquals("7580 MB", text(sd, R.id.tv_sd_remain));
		assertFalse(sd.isFinishing());
	}
}
