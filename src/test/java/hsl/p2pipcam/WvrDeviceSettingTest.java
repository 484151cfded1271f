/*
 * Tests the recorder's settings screens. Each test starts the app, saves the recorder and opens
 * its settings from its row in the device list. It then opens one sub-screen and checks the values
 * it loads, edits and saves them, and reopens the screen to read them back. Saving goes through
 * save(), which clicks the header button and returns the latest toast, so the toast text is the
 * outcome being checked. open() and next() build each screen from the intent the previous screen
 * started. param and setParam read and seed the recorder's parameter JSON kept in DeviceSDK, and
 * recorderSilent closes the recorder's handle so that screens wait for replies that do not come.
 */
package hsl.p2pipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import hsl.p2pipcam.activity.WvrDeviceSettingActivity;
import hsl.p2pipcam.activity.WvrDeviceUserSettingActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.WvrSearchDeviceModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.manager.WvrDeviceManager;
import hsl.p2pipcam.manager.WvrDeviceSDK;
import hsl.p2pipcam.store.DeviceDao;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import security.ipcam.R;

/**
 * The recorder's settings screens, each opened from the device list's settings icon of the
 * recorder and run on the WvrDeviceSDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WvrDeviceSettingTest {

	@Before
	public void freshProcess() throws Exception {
		StartTest.resetProcess();
	}

	/** Starts the app, adds the recorder and opens its settings from the device list. */
	static WvrDeviceSettingActivity openRecorderSettings() throws Exception {
		// The recorder is saved with device type 1, unlike the camera's 0, and with the ID, name
		// and login the later assertions expect.
		MainActivity main = StartTest.startApp();
		DeviceModel model = new DeviceModel();
		model.setDevID("WVR000201RECDR");
		model.setDevName("Home recorder");
		model.setUsername("admin");
		model.setPassword("wvr123");
		model.setDeviceType(1);
		DeviceManager.getDeviceManager(main).saveDevice(model);
		StartTest.settle(1200);
		// Only rows that are laid out are children, so the recorder is found among the visible
		// rows. The last row whose text contains its name is kept.
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (StartTest.visibleTexts(child).contains("Home recorder")) {
				row = child;
			}
		}
		// The row's settings icon starts the settings screen. The cast throws if it started some
		// other activity.
		row.findViewById(R.id.device_setting_item).performClick();
		return (WvrDeviceSettingActivity) next(main);
	}

	/** Builds the screen the activity started last. */
	static Activity next(Activity from) {
		// Unlike WifiPairingTest.next, the class comes from the intent itself. asSubclass throws
		// ClassCastException if the named class is not an Activity.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Clicks an item of the recorder's settings menu and waits for the screen's values. */
	static Activity open(Activity settings, int item) throws Exception {
		// The 600 ms settle gives the screen's parameter request time to be answered and posted
		// back, so its fields are filled before they are read.
		settings.findViewById(item).performClick();
		Activity screen = next(settings);
		StartTest.settle(600);
		return screen;
	}

	/**
	 * Casting to TextView also covers the EditText fields, since EditText extends TextView.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void setText(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static boolean checked(Activity screen, int id) {
		return ((CheckBox) screen.findViewById(id)).isChecked();
	}

	/** Clicks the header's function button and waits for the stand-in's answer. */
	static String save(Activity screen) throws Exception {
		// The reset makes a null return mean that the click showed no toast. Tests use that to
		// check that nothing was reported while the recorder is silent.
		ShadowToast.reset();
		screen.findViewById(R.id.fun_item).performClick();
		StartTest.settle(600);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void deviceInfoShowsRecorder() throws Exception {
		// Version and MAC come from the recorder's reply, while name and number match the saved
		// device model.
		Activity info = open(openRecorderSettings(), R.id.wvr_info_item);
		assertEquals("2.1.0.8", text(info, R.id.wvr_device_vision_item));
		assertEquals("Home recorder", text(info, R.id.wvr_device_name_item));
		assertEquals("WVR000201RECDR", text(info, R.id.wvr_device_number_item));
		assertEquals("02:7f:00:00:00:15", text(info, R.id.wvr_mac_item));
	}

	@Test
	public void usersSavedAndReadBack() throws Exception {
		WvrDeviceSettingActivity settings = openRecorderSettings();
		Activity users = open(settings, R.id.wvr_user_item);
		assertEquals("admin", text(users, R.id.edit_admin_name));
		assertEquals("wvr123", text(users, R.id.edit_admin_pwd));
		assertEquals("guest", text(users, R.id.edit_operator_name));

		// An operator name with '!' is refused with the user_pwd_no_show message, and reusing the
		// admin name is refused too. Both leave the screen open.
		setText(users, R.id.edit_operator_name, "view!");
		assertEquals(users.getString(R.string.user_pwd_no_show), save(users));
		setText(users, R.id.edit_operator_name, "admin");
		assertEquals(users.getString(R.string.user_optera_namesame), save(users));
		assertFalse(users.isFinishing());

		setText(users, R.id.edit_operator_name, "viewer");
		setText(users, R.id.edit_operator_pwd, "view123");
		// Changing the admin password is also written to the app's stored device, as the following
		// assertion checks.
		setText(users, R.id.edit_admin_pwd, "wvr456");
		assertEquals(users.getString(R.string.alias_setting_success), save(users));
		assertTrue(users.isFinishing());
		assertEquals("the app logs in with the new password", "wvr456",
				DeviceDao.getInstance(users).queryDevices().get(0).getPassword());
		StartTest.settle(1000); // the recorder's connection is made again with the new login
		// Reopened from the same settings screen, so the values come from a new load, not from the
		// closed screen.
		Activity again = open(settings, R.id.wvr_user_item);
		assertEquals("viewer", text(again, R.id.edit_operator_name));
		assertEquals("view123", text(again, R.id.edit_operator_pwd));
		assertEquals("admin", text(again, R.id.edit_admin_name));
		// Confirms a restart, then waits 4.5 s. Status 100 is asserted afterwards, whereas
		// restartAfterConfirmReconnectsRecorder asserts 0 right after confirming.
		settings.findViewById(R.id.wvr_restart_item).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTest.settle(4500);
		assertEquals("the connection logs in with the new password after a restart", 100,
				DeviceManager.getDeviceManager(settings).getDevice("WVR000201RECDR").getStatus());
	}

	@Test
	public void wifiPickedFromScanSavedAndReadBack() throws Exception {
		WvrDeviceSettingActivity settings = openRecorderSettings();
		Activity wifi = open(settings, R.id.wvr_wifi_item);
		assertEquals("HomeNet", text(wifi, R.id.wifi_tv_name));
		assertEquals("6", text(wifi, R.id.wifi_chanal));
		assertEquals("WPA2_PSK(AES)", text(wifi, R.id.wifi_tv_safe));

		wifi.findViewById(R.id.manager_wifi_btn).performClick();
		StartTest.settle(600);
		ListView list = (ListView) wifi.findViewById(R.id.wifi_listview);
		assertEquals(2, list.getAdapter().getCount());
		// A real row view is passed because the click handler may read the row. Network 0 with an
		// empty password is refused with pwd_no_empty.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		setText(wifi, R.id.wifi_edit_pwd, "");
		assertEquals(wifi.getString(R.string.pwd_no_empty), save(wifi));

		wifi.findViewById(R.id.manager_wifi_btn).performClick();
		StartTest.settle(600);
		// Scanning again must replace the list rather than append to it: two networks stay two,
		// not four.
		assertEquals("a rescan lists each network once", 2, list.getAdapter().getCount());
		View guest = list.getAdapter().getView(1, null, list);
		assertEquals("Guest", ((TextView) guest.findViewById(R.id.wifi_ssid)).getText().toString());
		// Picking Guest fills its channel, and because it is an open network the save succeeds
		// without a password.
		list.performItemClick(guest, 1, 1);
		assertEquals("11", text(wifi, R.id.wifi_chanal));
		assertEquals("an open network needs no password", wifi.getString(R.string.wifi_set_success), save(wifi));
		assertTrue(wifi.isFinishing());
		Activity again = open(settings, R.id.wvr_wifi_item);
		assertEquals("Guest", text(again, R.id.wifi_tv_name));
		assertEquals("11", text(again, R.id.wifi_chanal));
		// Read back, an open network shows the wifi_no_safe text as its security.
		assertEquals(again.getString(R.string.wifi_no_safe), text(again, R.id.wifi_tv_safe));
	}

	@Test
	public void mailSavedAndReadBack() throws Exception {
		WvrDeviceSettingActivity settings = openRecorderSettings();
		Activity mail = open(settings, R.id.wvr_mail_item);
		assertEquals("25", text(mail, R.id.mail_edit_smtp_port));

		// An empty port is refused with mail_setting_failed, and the screen stays open.
		setText(mail, R.id.mail_edit_smtp_port, "");
		assertEquals(mail.getString(R.string.mail_setting_failed), save(mail));
		assertFalse(mail.isFinishing());

		setText(mail, R.id.mail_edit_sender, "recorder@example.com");
		setText(mail, R.id.mail_edit_smtp_server, "smtp.example.com");
		setText(mail, R.id.mail_edit_smtp_port, "587");
		setText(mail, R.id.mail_edit_receiver1, "me@example.com");
		// The check box is visible before the SMTP login is set; clicking it reveals the user
		// field.
		assertTrue(mail.findViewById(R.id.mail_cbx_check).isShown());
		mail.findViewById(R.id.mail_cbx_check).performClick();
		assertTrue(mail.findViewById(R.id.mail_edit_smtp_user).isShown());
		setText(mail, R.id.mail_edit_smtp_user, "recorder");
		setText(mail, R.id.mail_edit_smtp_pwd, "secret");
		assertEquals(mail.getString(R.string.mail_setting_success), save(mail));
		assertTrue(mail.isFinishing());
		Activity again = open(settings, R.id.wvr_mail_item);
		assertEquals("smtp.example.com", text(again, R.id.mail_edit_smtp_server));
		assertEquals("587", text(again, R.id.mail_edit_smtp_port));
		assertEquals("me@example.com", text(again, R.id.mail_edit_receiver1));
		assertTrue(checked(again, R.id.mail_cbx_check));
		assertEquals("recorder", text(again, R.id.mail_edit_smtp_user));
	}

	@Test
	public void accessPointSavedAndReadBack() throws Exception {
		WvrDeviceSettingActivity settings = openRecorderSettings();
		Activity ap = open(settings, R.id.wvr_ap_item);
		assertEquals("WVR_AP", text(ap, R.id.wvr_device_ssid_item));
		assertEquals("192.168.10.1", text(ap, R.id.wvr_rout_address_item));
		assertFalse(checked(ap, R.id.routing_model_item));

		// Toggles routing mode, which starts unchecked, then sets the access point's name and key
		// before saving.
		ap.findViewById(R.id.routing_model_item).performClick();
		setText(ap, R.id.wvr_device_ssid_item, "Recorder AP");
		setText(ap, R.id.wvr_share_key_item, "appass12");
		assertEquals(ap.getString(R.string.alias_setting_success), save(ap));
		assertTrue(ap.isFinishing());
		Activity again = open(settings, R.id.wvr_ap_item);
		assertEquals("Recorder AP", text(again, R.id.wvr_device_ssid_item));
		assertEquals("appass12", text(again, R.id.wvr_share_key_item));
		assertTrue(checked(again, R.id.routing_model_item));
	}

	/** Shaking on channel 1's shake page searches the recorder's LAN; the camera picked replaces the mounted one. */
	@Test
	public void channelMountsCameraFoundByShaking() throws Exception {
		// The accelerometer is registered before any screen is built, so the shake page finds a
		// sensor when it registers its listener.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		WvrDeviceSettingActivity settings = openRecorderSettings();
		Activity channels = open(settings, R.id.wvr_tongdao_item);
		// tongdao0 holds the currently mounted camera, with the IP and the same password as
		// StartTest.CAMERA_PASSWORD.
		channels.findViewById(R.id.wvr_tongdao0_item).performClick();
		assertEquals("127.0.0.11", text(channels, R.id.input_ip_item));
		assertEquals("cam123", text(channels, R.id.input_pwd_item));

		channels.findViewById(R.id.yyy_item).performClick();
		// A rest reading, then 100 ms of looper time later a large reading on all three axes. The
		// following 2000 ms lets the resulting search run.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 0 }).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 30, 30, 30 }).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		StartTest.settle(600);
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter cameras = found.getListView().getAdapter();
		int smart = -1;
		for (int i = 0; i < cameras.getCount(); i++) {
			if ("127.0.0.31".equals(((WvrSearchDeviceModel) cameras.getItem(i)).getIpaddr())) {
				smart = i;
			}
		}
		View row = cameras.getView(smart, null, found.getListView());
		assertEquals("Smart alarm camera", ((TextView) row.findViewById(R.id.name_item)).getText().toString());
		// Picking a result fills the channel form. add_btn then mounts it into the channel and
		// shows add_suc_lable.
		shadowOf(found).clickOnItem(smart);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("127.0.0.31", text(channels, R.id.input_ip_item));
		channels.findViewById(R.id.add_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(channels.getString(R.string.add_suc_lable), ShadowToast.getTextOfLatestToast());

		assertEquals(channels.getString(R.string.alias_setting_success), save(channels));
		assertTrue(channels.isFinishing());
		Activity again = open(settings, R.id.wvr_tongdao_item);
		again.findViewById(R.id.wvr_tongdao0_item).performClick();
		assertEquals("127.0.0.31", text(again, R.id.input_ip_item));
		// The login read back is the one that came with the found camera, not one typed by the
		// user.
		assertEquals("admin", text(again, R.id.input_user_item));
		assertEquals("smart1", text(again, R.id.input_pwd_item));
	}

	@Test
	public void recordPlanShowsDiskAndSavesWeeklyPlan() throws Exception {
		WvrDeviceSettingActivity settings = openRecorderSettings();
		Activity plan = open(settings, R.id.wvr_record_item);
		// Disk capacity and status come from the recorder's reply; overwrite recording starts
		// checked and timed recording unchecked.
		assertEquals("32G", text(plan, R.id.wvr_device_capacity_item));
		assertEquals(plan.getString(R.string.wvr_record_toast_2_lable), text(plan, R.id.disk_status_item));
		assertTrue(checked(plan, R.id.record_cover_item));
		assertFalse(checked(plan, R.id.time_video_item));

		// Turns on voice recording and timed recording, selects all days and clicks two_camera
		// before saving.
		plan.findViewById(R.id.record_voice_item).performClick();
		plan.findViewById(R.id.time_video_item).performClick();
		plan.findViewById(R.id.selected_all_item).performClick();
		plan.findViewById(R.id.two_camera_item).performClick();
		assertEquals(plan.getString(R.string.alias_setting_success), save(plan));
		assertTrue(plan.isFinishing());
		Activity again = open(settings, R.id.wvr_record_item);
		assertTrue(checked(again, R.id.record_voice_item));
		assertTrue(checked(again, R.id.time_video_item));
		assertTrue(checked(again, R.id.selected_all_item));
		// After the round trip one_camera reads checked and two_camera unchecked.
		assertTrue(checked(again, R.id.one_camera_item));
		assertFalse(checked(again, R.id.two_camera_item));
	}

	@Test
	public void dateZoneAndNtpSavedAndReadBack() throws Exception {
		WvrDeviceSettingActivity settings = openRecorderSettings();
		Activity date = open(settings, R.id.wvr_time_item);
		assertEquals("GMT+08:00", text(date, R.id.date_edit_timezone));
		assertTrue(text(date, R.id.date_tv_device_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(checked(date, R.id.date_cbx_check));
		assertEquals("pool.ntp.org", text(date, R.id.date_edit_ntp_server));

		// An empty NTP server is refused with its own message while NTP is enabled.
		setText(date, R.id.date_edit_ntp_server, "");
		assertEquals(date.getString(R.string.wvr_date_ntp_server_empty), save(date));
		assertFalse(date.isFinishing());

		// The zone chooser is a list dialog whose item 13 is GMT+01:00, as the next assertion
		// shows.
		date.findViewById(R.id.date_edit_timezone).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(13);
		assertEquals("GMT+01:00", text(date, R.id.date_edit_timezone));
		// Unchecking NTP hides the server fields, and the new zone plus NTP off are saved and read
		// back.
		date.findViewById(R.id.date_cbx_check).performClick();
		assertFalse(date.findViewById(R.id.date_ntp_view).isShown());
		assertEquals(date.getString(R.string.alias_setting_success), save(date));
		assertTrue(date.isFinishing());
		Activity again = open(settings, R.id.wvr_time_item);
		assertEquals("GMT+01:00", text(again, R.id.date_edit_timezone));
		assertFalse(checked(again, R.id.date_cbx_check));

		ShadowToast.reset();
		// The checkout button sets the recorder to the phone's zone, checked by reopening the time
		// screen.
		again.findViewById(R.id.date_btn_checkout).performClick();
		StartTest.settle(600);
		assertEquals(again.getString(R.string.alias_setting_success), ShadowToast.getTextOfLatestToast());
		// The expected zone is built from the JVM default zone's current offset in minutes,
		// including daylight saving. For example, -330 gives "-" and 5:30, so GMT-05:30; 60 gives
		// GMT+01:00; 0 gives GMT+00:00.
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		String phoneZone = String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
		assertEquals(phoneZone, text(open(settings, R.id.wvr_time_item), R.id.date_edit_timezone));
	}

	@Test
	public void alarmServiceSavedAndReadBack() throws Exception {
		WvrDeviceSettingActivity settings = openRecorderSettings();
		Activity alarm = open(settings, R.id.wvr_alerm_service_item);
		assertFalse(checked(alarm, R.id.alarm_msg_item));
		assertTrue(checked(alarm, R.id.alerm_audio));
		assertEquals("30", text(alarm, R.id.wvr_alarm_time_item));

		// An empty alarm time is refused with wvr_alarm_time_empty, and the screen stays open.
		setText(alarm, R.id.wvr_alarm_time_item, "");
		assertEquals(alarm.getString(R.string.wvr_alarm_time_empty), save(alarm));
		assertFalse(alarm.isFinishing());

		// Turns on alarm messages and mail notice and sets a 60 s alarm time.
		alarm.findViewById(R.id.alarm_msg_item).performClick();
		alarm.findViewById(R.id.alarm_mail_notice_item).performClick();
		setText(alarm, R.id.wvr_alarm_time_item, "60");
		assertEquals(alarm.getString(R.string.alias_setting_success), save(alarm));
		assertTrue(alarm.isFinishing());
		Activity again = open(settings, R.id.wvr_alerm_service_item);
		assertTrue(checked(again, R.id.alarm_msg_item));
		assertTrue(checked(again, R.id.alarm_mail_notice_item));
		assertEquals("60", text(again, R.id.wvr_alarm_time_item));
	}

	@Test
	public void restartAfterConfirmReconnectsRecorder() throws Exception {
		WvrDeviceSettingActivity settings = openRecorderSettings();
		settings.findViewById(R.id.wvr_restart_item).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation shows the sure_restart_device message, and its positive button closes
		// the settings screen.
		assertEquals(settings.getString(R.string.sure_restart_device), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the confirm click posted before the finish and toast are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
		assertEquals(settings.getString(R.string.restart_camera) + "...", ShadowToast.getTextOfLatestToast());
		StartTest.settle(600);
		// Right after the restart the recorder's status in the manager is 0.
		assertEquals(0, DeviceManager.getDeviceManager(settings).getDevice("WVR000201RECDR").getStatus());
	}

	/** The recorder stops answering: its handle in the stand-in is closed, the app still sees it online. */
	private static void recorderSilent(Activity screen) {
		WvrDeviceSDK.closeDevice(DeviceManager.getDeviceManager(screen).getDevice("WVR000201RECDR").getUserid());
	}

	/** A parameter of the stand-in recorder: what was written last, else its factory value. */
	static JSONObject param(String key) throws Exception {
		// Calls DeviceSDK's private static param(did, key). The JSON is parsed into a new object,
		// so edits to it do not change what is stored until setParam writes it back.
		Method param = DeviceSDK.class.getDeclaredMethod("param", String.class, String.class);
		param.setAccessible(true);
		return new JSONObject((String) param.invoke(null, "WVR000201RECDR", key));
	}

	@SuppressWarnings("unchecked")
	static void setParam(String key, JSONObject value) throws Exception {
		// stored(did) gives the map of written parameters for that device; put replaces any
		// earlier value under the key. Tests call this after the @Before reset, which empties the
		// map, and before the recorder is opened, so the screens load the seeded values.
		Method stored = DeviceSDK.class.getDeclaredMethod("stored", String.class);
		stored.setAccessible(true);
		((Map<String, String>) stored.invoke(null, "WVR000201RECDR")).put(key, value.toString());
	}

	@Test
	public void accessPointEditsBeforeReplyDoNotCrash() throws Exception {
		WvrDeviceSettingActivity settings = openRecorderSettings();
		// The handle is closed before the screen opens, so the load gets no reply.
		recorderSilent(settings);
		Activity ap = open(settings, R.id.wvr_ap_item);
		StartTest.settle(4000); // the load's timeout hides the progress dialog
		// Toggling the routing mode opens a popup, reached through the private modePopWindow
		// field, and its infra item is clicked.
		ap.findViewById(R.id.routing_model_item).performClick();
		Field mode = ap.getClass().getDeclaredField("modePopWindow");
		mode.setAccessible(true);
		((PopupWindow) mode.get(ap)).getContentView().findViewById(R.id.infra_item).performClick();
		// No toast and no finish: a save made before any reply reports nothing.
		assertEquals(null, save(ap));
		assertFalse(ap.isFinishing());
	}

	@Test
	public void accessPointReplyWithoutAKeyKeepsTheRecorderAddresses() throws Exception {
		// The stored 8461 reply is seeded without its "mode" key before the app starts.
		JSONObject reply = param("8461");
		reply.remove("mode");
		setParam("8461", reply);
		Activity ap = open(openRecorderSettings(), R.id.wvr_ap_item);
		// With that key missing, the router address field loads empty.
		assertEquals("", text(ap, R.id.wvr_rout_address_item));
		save(ap);
		// Saving that screen leaves the recorder's stored ipaddr as it was.
		assertEquals("192.168.10.1", param("8461").getString("ipaddr"));
	}

	@Test
	public void wifiSaveWaitsForRecorderAndRefusesBadChannel() throws Exception {
		WvrDeviceSettingActivity settings = openRecorderSettings();
		Activity wifi = open(settings, R.id.wvr_wifi_item);
		wifi.findViewById(R.id.manager_wifi_btn).performClick();
		StartTest.settle(600);
		ListView list = (ListView) wifi.findViewById(R.id.wifi_listview);
		// Picks Guest, the open network at index 1, so the password check does not interfere with
		// the channel check.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// Eleven digits exceed the int range, and the save is refused with wifi_set_failed.
		setText(wifi, R.id.wifi_chanal, "99999999999");
		assertEquals(wifi.getString(R.string.wifi_set_failed), save(wifi));
		assertFalse(wifi.isFinishing());

		// With a valid channel but a silent recorder, no success is reported and the screen stays
		// open.
		setText(wifi, R.id.wifi_chanal, "11");
		recorderSilent(wifi);
		assertEquals("no success before the recorder confirms", null, save(wifi));
		assertFalse(wifi.isFinishing());
	}

	@Test
	public void recordPlanKeepsRecorderScheduleSlots() throws Exception {
		JSONObject plan = param("8455");
		// Seeds the 8455 parameters with timed recording on, -1 in a Saturday slot and 5 in a
		// Monday slot.
		plan.put("time_record_enable", 1);
		plan.put("schedule_sat_0", -1);
		plan.put("schedule_mon_0", 5);
		setParam("8455", plan);
		WvrDeviceSettingActivity settings = openRecorderSettings();
		Activity screen = open(settings, R.id.wvr_record_item);
		// The seeded plan loads with all days selected; after saving, the Monday slot must still
		// hold 5.
		assertTrue(checked(screen, R.id.selected_all_item));
		assertEquals(screen.getString(R.string.alias_setting_success), save(screen));
		assertEquals(5, param("8455").getInt("schedule_mon_0"));
	}

	@Test
	public void failedDiskFormatClosesItsProgressDialog() throws Exception {
		WvrDeviceSettingActivity settings = openRecorderSettings();
		Activity plan = open(settings, R.id.wvr_record_item);
		// The recorder is silent, so the format request gets no reply and its progress dialog
		// stays showing.
		recorderSilent(plan);
		plan.findViewById(R.id.format_item).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// the recorder reports that the format failed
		Field wvr = DeviceManager.class.getDeclaredField("wvrDeviceManager");
		wvr.setAccessible(true);
		int userid = (int) DeviceManager.getDeviceManager(plan).getDevice("WVR000201RECDR").getUserid();
		((WvrDeviceManager) wvr.get(DeviceManager.getDeviceManager(plan))).CallBack_SetParam(userid, 8206, 0);
		// That reply shows sdcard_format_failed and closes the progress dialog.
		StartTest.settle(300);
		assertEquals(plan.getString(R.string.sdcard_format_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void channelMountsTypedAndEditedCameras() throws Exception {
		WvrDeviceSettingActivity settings = openRecorderSettings();
		Activity channels = open(settings, R.id.wvr_tongdao_item);
		// Fills the tongdao2 channel by hand; the toast is reset so the checked toast comes from
		// this add.
		channels.findViewById(R.id.wvr_tongdao2_item).performClick();
		setText(channels, R.id.input_name_item, "Porch camera");
		setText(channels, R.id.input_ip_item, "127.0.0.31");
		setText(channels, R.id.input_mac_item, "02:7f:00:00:00:1f");
		setText(channels, R.id.input_http_port_item, "81");
		setText(channels, R.id.input_user_item, "admin");
		setText(channels, R.id.input_pwd_item, "smart1");
		ShadowToast.reset();
		channels.findViewById(R.id.add_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(channels.getString(R.string.add_suc_lable), ShadowToast.getTextOfLatestToast());
		// Changes tongdao0's password and mounts it again, so one save carries a new camera and an
		// edited one.
		channels.findViewById(R.id.wvr_tongdao0_item).performClick();
		setText(channels, R.id.input_pwd_item, "cam456");
		channels.findViewById(R.id.add_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(channels.getString(R.string.alias_setting_success), save(channels));
		Activity again = open(settings, R.id.wvr_tongdao_item);
		again.findViewById(R.id.wvr_tongdao2_item).performClick();
		// Both channels read back with their typed values after reopening the screen.
		assertEquals("Porch camera", text(again, R.id.input_name_item));
		assertEquals("127.0.0.31", text(again, R.id.input_ip_item));
		assertEquals("smart1", text(again, R.id.input_pwd_item));
		again.findViewById(R.id.wvr_tongdao0_item).performClick();
		assertEquals("cam456", text(again, R.id.input_pwd_item));
	}

	@Test
	public void usersScreenForUnknownRecorderCloses() throws Exception {
		MainActivity main = StartTest.startApp();
		// The did names a recorder that was never saved, so the screen finishes during setup.
		Intent intent = new Intent(main, WvrDeviceUserSettingActivity.class);
		intent.putExtra("did", "WVR000299GONE0");
		assertTrue(Robolectric.buildActivity(WvrDeviceUserSettingActivity.class, intent).setup().get().isFinishing());
	}
}
