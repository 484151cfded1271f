/*
 * Drives the app under Robolectric from the device list into each device settings screen, then
 * checks what each screen shows, what it sends and what it keeps. Each test starts from
 * StartTest.resetProcess, saves a DeviceModel through DeviceManager, taps the settings icon in
 * that device's list row, and builds the activity the tap started from its recorded intent. Sent
 * values are read back by reflection from DeviceSDK's static stored map, keyed by device id and
 * then by a numeric code string, and parsed as JSON. Reopening a screen after a save then proves
 * that its fields are filled from that same map. Pauses through StartTest.settle and main-looper
 * idling come after each action that waits on the device's reply.
 */
package hsl.p2pipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hsl.p2pipcam.activity.DeviceSettingActivity;
import hsl.p2pipcam.activity.DoorbellLanguageSettingActivity;
import hsl.p2pipcam.activity.SettingAliasActivity;
import hsl.p2pipcam.activity.SettingApActivity;
import hsl.p2pipcam.activity.SettingDDNSActivity;
import hsl.p2pipcam.activity.SettingFtpActivity;
import hsl.p2pipcam.activity.SettingLightActivity;
import hsl.p2pipcam.activity.SettingMailActivity;
import hsl.p2pipcam.activity.SettingOnvifActivity;
import hsl.p2pipcam.activity.SettingSmartAlarmActivity;
import hsl.p2pipcam.activity.SettingUserActivity;
import hsl.p2pipcam.activity.SettingWifiActivity;
import hsl.p2pipcam.activity.SwitchWifiActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;

import hsl.p2pipcam.store.DeviceDao;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import security.ipcam.R;

/**
 * The camera settings screens, each opened from the settings icon of a camera in the device list:
 * they read the camera's values through the stand-in, send what the user typed, and show it again.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingTest {

	/**
	 * Runs before every test, because DeviceSDK's stored map is static (it is read with get(null))
	 * and would otherwise carry sent values from one test into the next.
	 */
	@Before
	public void freshProcess() throws Exception {
		StartTest.resetProcess();
	}

	/**
	 * The device list activity, set by tapSettingsIcon and then used as the Context for
	 * DeviceManager and DeviceDao lookups.
	 */
	private MainActivity main;
	/**
	 * The settings menu built by openSettings; open taps its entries, so open needs openSettings
	 * first, and tests that start from tapSettingsIcon leave it unset.
	 */
	private DeviceSettingActivity settings;

	/** Starts the app, adds the camera, and taps its settings icon in the device list. */
	private void openSettings(String did, String user, String pwd, int type) throws Exception {
		tapSettingsIcon(did, user, pwd, type);
		// The tap only records an intent; next checks that the intent names DeviceSettingActivity
		// and builds that screen.
		settings = next(DeviceSettingActivity.class);
	}

	/**
	 * Stops short of building the next screen, so the caller chooses which activity the tap must
	 * start; device type 2 starts SwitchWifiActivity rather than the settings menu, as the switch
	 * tests show.
	 */
	private void tapSettingsIcon(String did, String user, String pwd, int type) throws Exception {
		main = StartTest.startApp();
		DeviceModel model = new DeviceModel();
		model.setDevID(did);
		model.setDevName(did + " cam");
		model.setUsername(user);
		model.setPassword(pwd);
		model.setDeviceType(type);
		DeviceManager.getDeviceManager(main).saveDevice(model);
		// Gives the list time to show the newly saved device before its row is searched.
		StartTest.settle(1500);
		// The row is found by its visible name, which was set above as the id plus " cam".
		View row = find(main.getWindow().getDecorView(), did + " cam");
		// If the row is missing, the failure message lists every visible text in the window, so it
		// shows what the list held instead.
		assertNotNull(StartTest.visibleTexts(main.getWindow().getDecorView()), row);
		// Climbs from the name TextView up through its parents until it reaches the view that
		// holds the settings icon.
		while (row.findViewById(R.id.device_setting_item) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.device_setting_item).performClick();
	}

	/**
	 * Depth-first search that returns the first TextView whose whole text equals the given string,
	 * or null; a partial match does not count.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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

	private static <T extends Activity> T next(Class<T> cls) {
		// Each call consumes one recorded intent, so calls must follow their taps in the same
		// order.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(cls.getSimpleName() + " not started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The activity is built with the recorded intent itself, so any extras the tap put in
		// reach the new screen.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Taps a settings entry, lets the camera answer, returns the screen. */
	private <T extends Activity> T open(int item, Class<T> cls) throws Exception {
		// Needs settings, which only openSettings sets.
		settings.findViewById(item).performClick();
		T screen = next(cls);
		// The pause after building lets the screen receive the device's current values before the
		// test reads its fields.
		StartTest.settle(800);
		return screen;
	}

	/**
	 * Every screen here uses fun_item as its save button; on the smart alarm screen the same tap
	 * opens a drop-down instead, which pick then answers.
	 */
	private static void save(Activity screen) throws Exception {
		screen.findViewById(R.id.fun_item).performClick();
		StartTest.settle(800);
	}

	/**
	 * Casts to TextView, so it also reads EditText fields.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly, without focus or key events; text watchers on the field still run,
	 * which the FTP interval check relies on.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Returns the JSON last stored for the device under the given code, or null when the device
	 * has no entry or the code was never stored; tests use null to prove that nothing was sent.
	 */
	private static JSONObject held(String did, String code) throws Exception {
		// Reads a private field by reflection; get(null) works only because the field is static.
		Field stored = DeviceSDK.class.getDeclaredField("stored");
		stored.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> all = (Map<String, Map<String, String>>) stored.get(null);
		String value = all.containsKey(did) ? all.get(did).get(code) : null;
		// new JSONObject throws on text that is not JSON, so held cannot be used on a code broken
		// by breakReply.
		return value == null ? null : new JSONObject(value);
	}

	/** Makes the camera's answer to the given get code text that is not JSON. */
	@SuppressWarnings("unchecked")
	private static void breakReply(String did, String code) throws Exception {
		Field stored = DeviceSDK.class.getDeclaredField("stored");
		stored.setAccessible(true);
		Map<String, Map<String, String>> all = (Map<String, Map<String, String>>) stored.get(null);
		// computeIfAbsent creates the device's map if nothing is stored yet; after this, reads of
		// that code get text that does not parse as JSON.
		all.computeIfAbsent(did, d -> new HashMap<String, String>()).put(code, "unreadable");
	}

	/** The phone's own Wi-Fi scan finds one network; the screen lists it and it is picked. */
	private static void pickLocal(SettingWifiActivity wifi, String ssid, String capabilities, int frequency) {
		// A ScanResult is built by hand and its public fields are set; frequency is in MHz, and
		// the screen derives the channel from it.
		ScanResult network = new ScanResult();
		network.SSID = ssid;
		network.capabilities = capabilities;
		network.frequency = frequency;
		network.level = -50;
		WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		manager.setWifiEnabled(true);
		// The shadow WifiManager hands these results to the phone-side scan that the screen runs.
		shadowOf(manager).setScanResults(Arrays.asList(network));
		// The local scan button fills wifi_listview from the phone's results, and clicking
		// position 0 picks the single network added above.
		wifi.findViewById(R.id.local_manager_wifi_btn).performClick();
		((ListView) wifi.findViewById(R.id.wifi_listview)).performItemClick(null, 0, 0);
	}

	/** Taps an entry of the drop-down list the screen just opened. */
	private static void pick(int id) {
		// Only the most recent popup window is searched, so the tap that opens the list must come
		// right before this; an id not in that popup gives null and a NullPointerException.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/**
	 * An ImageView counts as ticked when it shows a BitmapDrawable with a bitmap; any other
	 * drawable, or none, counts as not ticked.
	 */
	private static boolean ticked(Activity screen, int id) {
		Drawable tick = ((ImageView) screen.findViewById(id)).getDrawable();
		return tick instanceof BitmapDrawable && ((BitmapDrawable) tick).getBitmap() != null;
	}

	/**
	 * Returns the text of the latest toast only, so each check must follow the action that shows
	 * it; an action that shows no toast leaves the earlier text in place.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Resolves a string resource through the application, so assertions follow the app's strings
	 * rather than fixed text.
	 */
	private static String app(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * The plain camera id, saved as device type 0 by most tests; the other device ids are declared
	 * at the end of the class.
	 */
	static final String CAM = "HSL000101CAMRA";

	@Test
	public void aliasIsReadSentAndShownAgain() throws Exception {
		openSettings(CAM, "admin", "cam123", 0);
		SettingAliasActivity alias = open(R.id.setting_camera_alias, SettingAliasActivity.class);
		// The first read shows the alias the device reports before any change.
		assertEquals("Front door camera", text(alias, R.id.camera_alias_edt));
		type(alias, R.id.camera_alias_edt, "Porch");
		save(alias);
		assertEquals(app(R.string.alias_setting_success), ShadowToast.getTextOfLatestToast());
		assertTrue(alias.isFinishing());
		// The new alias is held as JSON under code 9985 for this device.
		assertEquals("Porch", held(CAM, "9985").getString("alias"));
		// Reopening builds a fresh screen, so "Porch" here can only come from the stored value.
		alias = open(R.id.setting_camera_alias, SettingAliasActivity.class);
		assertEquals("Porch", text(alias, R.id.camera_alias_edt));
	}

	@Test
	public void changedPasswordIsSentStoredAndReconnects() throws Exception {
		openSettings(GARDEN, "owner", "garden1", 0);
		SettingUserActivity user = open(R.id.setting_user, SettingUserActivity.class);
		assertEquals("owner", text(user, R.id.edit_admin_name));
		assertEquals("garden1", text(user, R.id.edit_admin_pwd));
		assertEquals("guest", text(user, R.id.edit_operator_name));
		type(user, R.id.edit_admin_pwd, "garden2");
		save(user);
		// The new password is sent under code 8195 as pwd3; the other fields of that JSON are not
		// checked.
		assertEquals("garden2", held(GARDEN, "8195").getString("pwd3"));
		// The network reply under 8193 must carry a port from 11000 up to, but not including,
		// 20000.
		int port = held(GARDEN, "8193").getInt("port");
		assertTrue("port " + port, port >= 11000 && port < 20000);
		// The local store is updated too; get(0) relies on GARDEN being the only device saved
		// after resetProcess.
		assertEquals("garden2", DeviceDao.getInstance(main).queryDevices().get(0).getPassword());
		// Five seconds of main-looper time let a delayed step run, which shows the rebet_tishi
		// toast and closes the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(app(R.string.rebet_tishi), toast());
		assertTrue(user.isFinishing());
		StartTest.settle(1500);
		// After the reconnect time, the device's status must read 100.
		assertEquals(100, DeviceManager.getDeviceManager(main).getDevice(GARDEN).getStatus());
	}

	@Test
	public void userChecksShowTheirMessageAndSendNothing() throws Exception {
		openSettings(GARDEN, "owner", "garden1", 0);
		SettingUserActivity user = open(R.id.setting_user, SettingUserActivity.class);
		// A '#' in the password fails the first check.
		type(user, R.id.edit_admin_pwd, "gar#den");
		save(user);
		assertEquals(app(R.string.user_pwd_no_show), toast());
		type(user, R.id.edit_admin_pwd, "garden2");
		// With a valid password, an operator name equal to the admin name fails next.
		type(user, R.id.edit_operator_name, "owner");
		save(user);
		assertEquals(app(R.string.user_optera_namesame), toast());
		// Then an empty admin name fails; each failing save shows its own toast.
		type(user, R.id.edit_admin_name, "");
		type(user, R.id.edit_operator_name, "guest");
		save(user);
		assertEquals(app(R.string.user_name_no_empty), toast());
		// No attempt reached the device: nothing is held under 8195, and the screen stays open.
		assertNull(held(GARDEN, "8195"));
		assertFalse(user.isFinishing());
	}

	@Test
	public void passwordIsSentWhenTheNetworkReplyWasUnreadable() throws Exception {
		openSettings(GARDEN, "owner", "garden1", 0);
		// The 8193 reply is made unreadable before the screen opens and reads it; the save must
		// still send the password under 8195.
		breakReply(GARDEN, "8193");
		SettingUserActivity user = open(R.id.setting_user, SettingUserActivity.class);
		type(user, R.id.edit_admin_pwd, "garden2");
		save(user);
		assertEquals("garden2", held(GARDEN, "8195").getString("pwd3"));
	}

	@Test
	public void refusedUserChangeClosesTheProgressDialog() throws Exception {
		openSettings(GARDEN, "owner", "garden1", 0);
		SettingUserActivity user = open(R.id.setting_user, SettingUserActivity.class);
		long userid = DeviceManager.getDeviceManager(main).getDevice(GARDEN).getUserid();
		// the stand-in answers nothing once its link is closed; the refusal is reported as the SDK does
		DeviceSDK.closeDevice(userid);
		// The save opens a progress dialog that stays up, because no reply comes back.
		save(user);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Calls the result callback by hand with code 8194 and result 0, which the screen must
		// treat as a refusal: a failure toast and a dismissed dialog.
		DeviceManager.getDeviceManager(main).CallBack_SetParam(userid, 8194, 0);
		// Idling runs whatever the callback left for the main thread before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app(R.string.alias_setting_failes), toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void wifiListsScannedNetworksAndSendsThePickedOne() throws Exception {
		openSettings(CAM, "admin", "cam123", 0);
		SettingWifiActivity wifi = open(R.id.setting_wifi, SettingWifiActivity.class);
		// The current network comes from the device's reply.
		assertEquals("HomeNet", text(wifi, R.id.wifi_tv_name));
		save(wifi);
		// Saving with nothing changed is refused with a no-change toast.
		assertEquals(app(R.string.wifi_setting_no_change), toast());
		// The device-side scan button lists the networks the device reports; two rows are
		// expected.
		wifi.findViewById(R.id.manager_wifi_btn).performClick();
		StartTest.settle(600);
		ListView list = (ListView) wifi.findViewById(R.id.wifi_listview);
		assertEquals(2, list.getAdapter().getCount());
		// getView builds row 1 straight from the adapter, without layout, so its texts can be
		// read.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Guest", ((TextView) row.findViewById(R.id.wifi_ssid)).getText().toString());
		assertEquals("55%", ((TextView) row.findViewById(R.id.wifi_signal_strong)).getText().toString());
		// The click passes position 0, which selects the first listed network; that is why
		// HomeNet, not Guest, is sent below.
		list.performItemClick(row, 0, 0);
		assertEquals("WPA2_PSK(AES)", text(wifi, R.id.wifi_tv_safe));
		save(wifi);
		// A WPA2 network with an empty key is refused.
		assertEquals(app(R.string.pwd_no_empty), toast());
		type(wifi, R.id.wifi_edit_pwd, "newkey99");
		save(wifi);
		assertEquals(app(R.string.wifi_set_success), toast());
		assertEquals("HomeNet", held(CAM, "8211").getString("ssid"));
		assertEquals("newkey99", held(CAM, "8211").getString("wpa_psk"));
	}

	@Test
	public void pickedNetworkKeepsTheCameraWifiSettings() throws Exception {
		openSettings(CAM, "admin", "cam123", 0);
		SettingWifiActivity wifi = open(R.id.setting_wifi, SettingWifiActivity.class);
		wifi.findViewById(R.id.manager_wifi_btn).performClick();
		StartTest.settle(600);
		((ListView) wifi.findViewById(R.id.wifi_listview)).performItemClick(null, 1, 1);
		// Saving right after picking position 1 sends Guest without a typed key, and the enable
		// flag in the same JSON must be 1.
		save(wifi);
		assertEquals(app(R.string.wifi_set_success), toast());
		assertEquals("Guest", held(CAM, "8211").getString("ssid"));
		assertEquals(1, held(CAM, "8211").getInt("enable"));
	}

	@Test
	public void phoneScanGivesTheChannelNotTheFrequency() throws Exception {
		openSettings(CAM, "admin", "cam123", 0);
		SettingWifiActivity wifi = open(R.id.setting_wifi, SettingWifiActivity.class);
		// 2437 MHz is channel 6 in the 2.4 GHz numbering, since (2437 - 2407) / 5 = 6; the screen
		// must show and send 6, not 2437.
		pickLocal(wifi, "Office", "[WPA2-PSK-CCMP][ESS]", 2437);
		assertEquals("6", text(wifi, R.id.wifi_chanal));
		type(wifi, R.id.wifi_edit_pwd, "office99");
		save(wifi);
		assertEquals(6, held(CAM, "8211").getInt("channel"));
	}

	@Test
	public void phoneScanWepNetworkAsksForItsKey() throws Exception {
		openSettings(CAM, "admin", "cam123", 0);
		SettingWifiActivity wifi = open(R.id.setting_wifi, SettingWifiActivity.class);
		// "[WEP]" in the capabilities string makes the screen show WEP and the password row.
		pickLocal(wifi, "OldNet", "[WEP][ESS]", 2412);
		assertEquals("WEP", text(wifi, R.id.wifi_tv_safe));
		assertTrue(wifi.findViewById(R.id.wifi_pwd_view).isShown());
		save(wifi);
		assertEquals(app(R.string.pwd_no_empty), toast());
		type(wifi, R.id.wifi_edit_pwd, "12345");
		save(wifi);
		// The WEP key is sent as key1, together with authtype 1.
		assertEquals("12345", held(CAM, "8211").getString("key1"));
		assertEquals(1, held(CAM, "8211").getInt("authtype"));
	}

	@Test
	public void switchSendsThePickedNetwork() throws Exception {
		// Device type 2 opens SwitchWifiActivity straight from the settings icon, so next is
		// called here instead of openSettings.
		tapSettingsIcon("SWT000501PLUG", "admin", "plug01", 2);
		SwitchWifiActivity wifi = next(SwitchWifiActivity.class);
		StartTest.settle(600);
		assertEquals("HomeNet", text(wifi, R.id.wifi_tv_name));
		assertEquals("WPA2_PSK(AES)", text(wifi, R.id.wifi_tv_safe));
		wifi.findViewById(R.id.manager_wifi_btn).performClick();
		StartTest.settle(600);
		ListView list = (ListView) wifi.findViewById(R.id.wifi_listview);
		list.performItemClick(null, 1, 1);
		assertEquals("Guest", text(wifi, R.id.wifi_tv_name));
		save(wifi);
		assertEquals(app(R.string.wifi_set_success), toast());
		assertEquals("Guest", held("SWT000501PLUG", "8451").getString("ssid"));
		// The picked network is sent under code 8451 rather than 8211, with channel 11.
		assertEquals(11, held("SWT000501PLUG", "8451").getInt("channel"));
	}

	@Test
	public void switchChannelTakesNoOverlongNumber() throws Exception {
		tapSettingsIcon("SWT000501PLUG", "admin", "plug01", 2);
		SwitchWifiActivity wifi = next(SwitchWifiActivity.class);
		StartTest.settle(600);
		wifi.findViewById(R.id.manager_wifi_btn).performClick();
		StartTest.settle(600);
		((ListView) wifi.findViewById(R.id.wifi_listview)).performItemClick(null, 1, 1);
		// Eleven digits are typed into the channel field; after the save, the field must hold only
		// the first three, and the save still succeeds.
		type(wifi, R.id.wifi_chanal, "11111111111");
		save(wifi);
		assertEquals("111", text(wifi, R.id.wifi_chanal));
		assertEquals(app(R.string.wifi_set_success), toast());
	}

	@Test
	public void mailAlertSettingsAreSentAndShownAgain() throws Exception {
		openSettings(CAM, "admin", "cam123", 0);
		SettingMailActivity mail = open(R.id.setting_mail, SettingMailActivity.class);
		assertEquals("25", text(mail, R.id.mail_edit_smtp_port));
		// A port containing a letter makes the save fail with a toast and sends nothing under
		// 8201.
		type(mail, R.id.mail_edit_smtp_port, "2x5");
		save(mail);
		assertEquals(app(R.string.mail_setting_failed), toast());
		assertNull(held(CAM, "8201"));
		// After the Gmail and SSL picks, the reopened screen shows smtp.gmail.com with port 465,
		// although no port was typed.
		mail.findViewById(R.id.mail_img_smtp_down).performClick();
		pick(R.id.mail_gmail);
		mail.findViewById(R.id.mail_img_ssl_down).performClick();
		pick(R.id.mail_ssl_ssl);
		type(mail, R.id.mail_edit_sender, "cam@example.com");
		// The receiver is typed with spaces around it; it must come back trimmed.
		type(mail, R.id.mail_edit_receiver1, " me@example.com ");
		// The box starts unticked and is ticked here; the reopened screen must show it ticked.
		mail.findViewById(R.id.mail_cbx_check).performClick();
		type(mail, R.id.mail_edit_smtp_user, "cam");
		type(mail, R.id.mail_edit_smtp_pwd, "secret");
		save(mail);
		assertEquals(app(R.string.mail_setting_success), toast());
		assertTrue(mail.isFinishing());
		mail = open(R.id.setting_mail, SettingMailActivity.class);
		assertEquals("smtp.gmail.com", text(mail, R.id.mail_edit_smtp_server));
		assertEquals("465", text(mail, R.id.mail_edit_smtp_port));
		assertEquals("SSL", text(mail, R.id.mail_edit_ssl));
		assertEquals("me@example.com", text(mail, R.id.mail_edit_receiver1));
		assertEquals("cam", text(mail, R.id.mail_edit_smtp_user));
		assertTrue(((CheckBox) mail.findViewById(R.id.mail_cbx_check)).isChecked());
	}

	@Test
	public void ftpSettingsAreSentAndShownAgain() throws Exception {
		openSettings(CAM, "admin", "cam123", 0);
		SettingFtpActivity ftp = open(R.id.setting_ftp, SettingFtpActivity.class);
		assertEquals("21", text(ftp, R.id.ftp_edit_port));
		// Typing 4000 into the interval is rejected as it is typed, with no save: a toast, and the
		// field is emptied.
		type(ftp, R.id.ftp_edit_upload_interval_time, "4000");
		assertEquals(app(R.string.alerm_uploadinterval_toolong1), toast());
		assertEquals("", text(ftp, R.id.ftp_edit_upload_interval_time));
		type(ftp, R.id.ftp_edit_server, "ftp.example.com");
		type(ftp, R.id.ftp_edit_port, "2121");
		type(ftp, R.id.ftp_edit_user, "cam");
		type(ftp, R.id.ftp_edit_pwd, "up123");
		type(ftp, R.id.ftp_edit_upload_interval_time, "60");
		save(ftp);
		assertEquals(app(R.string.ftp_setting_success), toast());
		// The port is sent as a number under 8199.
		assertEquals(2121, held(CAM, "8199").getInt("port"));
		ftp = open(R.id.setting_ftp, SettingFtpActivity.class);
		assertEquals("ftp.example.com", text(ftp, R.id.ftp_edit_server));
		assertEquals("cam", text(ftp, R.id.ftp_edit_user));
		assertEquals("60", text(ftp, R.id.ftp_edit_upload_interval_time));
	}

	@Test
	public void ddnsSettingsAreSentAndShownAgain() throws Exception {
		openSettings(CAM, "admin", "cam123", 0);
		SettingDDNSActivity ddns = open(R.id.setting_ddns, SettingDDNSActivity.class);
		// The device's reply starts with the DDNS service off.
		assertEquals(app(R.string.forbid_ddns_service), text(ddns, R.id.nas_ddns_servernum));
		ddns.findViewById(R.id.nas_ddns_servernum_imgbtn).performClick();
		// Picking the 3322 entry sends service 8, and the reopened screen shows "3322(dyndns)".
		pick(R.id.nas_ddns_ssee_dyndns);
		type(ddns, R.id.nas_ddns_username_edt, "home");
		type(ddns, R.id.nas_ddns_pwd_edt, "dd123");
		type(ddns, R.id.nas_ddns_second_leval_domain_edt, "home.3322.org");
		type(ddns, R.id.nas_ddns_port_edt, "8080");
		save(ddns);
		assertEquals(app(R.string.alias_setting_success), toast());
		assertEquals(8, held(CAM, "8197").getInt("service"));
		ddns = open(R.id.setting_ddns, SettingDDNSActivity.class);
		assertEquals("3322(dyndns)", text(ddns, R.id.nas_ddns_servernum));
		assertEquals("home.3322.org", text(ddns, R.id.nas_ddns_second_leval_domain_edt));
		assertEquals("8080", text(ddns, R.id.nas_ddns_port_edt));
	}

	@Test
	public void onvifAndRtspAreSentAndShownAgain() throws Exception {
		openSettings(CAM, "admin", "cam123", 0);
		SettingOnvifActivity onvif = open(R.id.setting_onvif, SettingOnvifActivity.class);
		assertTrue(((CheckBox) onvif.findViewById(R.id.cbx_onvif_open)).isChecked());
		assertEquals("554", text(onvif, R.id.nas_rtsp_port_edt));
		// Both boxes start ticked, so each click unticks one, and 9993 and 9995 are each sent with
		// enable 0.
		onvif.findViewById(R.id.cbx_onvif_open).performClick();
		onvif.findViewById(R.id.cbx_rtsp_allow).performClick();
		save(onvif);
		assertEquals(app(R.string.alias_setting_success), toast());
		assertEquals(0, held(CAM, "9993").getInt("enable"));
		assertEquals(0, held(CAM, "9995").getInt("enable"));
		onvif = open(R.id.setting_onvif, SettingOnvifActivity.class);
		assertFalse(((CheckBox) onvif.findViewById(R.id.cbx_onvif_open)).isChecked());
		assertFalse(((CheckBox) onvif.findViewById(R.id.cbx_rtsp_allow)).isChecked());
		assertEquals("554", text(onvif, R.id.nas_rtsp_port_edt));
	}

	@Test
	public void onvifSaveWithoutTheRtspReplySendsNothing() throws Exception {
		openSettings(CAM, "admin", "cam123", 0);
		// With the 9995 reply unreadable, the save must fail as a whole: a failure toast, nothing
		// under 9993, and the screen stays open.
		breakReply(CAM, "9995");
		SettingOnvifActivity onvif = open(R.id.setting_onvif, SettingOnvifActivity.class);
		save(onvif);
		assertEquals(app(R.string.alias_setting_failes), toast());
		assertNull(held(CAM, "9993"));
		assertFalse(onvif.isFinishing());
	}

	@Test
	public void accessPointIsSentAndShownAgain() throws Exception {
		openSettings(CAM, "admin", "cam123", 0);
		SettingApActivity ap = open(R.id.setting_ap, SettingApActivity.class);
		assertEquals("IPCAM_AP", text(ap, R.id.nas_apwifi_ssid_edt));
		ap.findViewById(R.id.nas_apwifi_authen_mode_edt_down).performClick();
		// The entry with id nas_apwifi_WPS2_PSK_TKIP sends encrypt 5 and is shown as "WPA2-PSK
		// AES" when reopened.
		pick(R.id.nas_apwifi_WPS2_PSK_TKIP);
		// The trailing space in the SSID is dropped before it is sent.
		type(ap, R.id.nas_apwifi_ssid_edt, "PorchCam ");
		type(ap, R.id.nas_apwifi_pwd_edt, "apkey123");
		save(ap);
		assertEquals(app(R.string.alias_setting_success), toast());
		assertEquals(5, held(CAM, "9987").getInt("encrypt"));
		ap = open(R.id.setting_ap, SettingApActivity.class);
		assertEquals("PorchCam", text(ap, R.id.nas_apwifi_ssid_edt));
		assertEquals("apkey123", text(ap, R.id.nas_apwifi_pwd_edt));
		assertEquals("WPA2-PSK AES", text(ap, R.id.nas_apwifi_authen_mode_edt));
	}

	@Test
	public void lightSettingsAreCheckedSentAndShownAgain() throws Exception {
		openSettings(LAMP, "admin", "light1", 7);
		SettingLightActivity light = open(R.id.setting_light, SettingLightActivity.class);
		// Checks run in order: empty hour, then an hour outside 1 to 10, then minutes outside 1 to
		// 30; each one stops the save.
		type(light, R.id.hour_item, "");
		save(light);
		assertEquals("Please Input Manual On Delay", toast());
		type(light, R.id.hour_item, "11");
		save(light);
		assertEquals("Input 1-10 number", toast());
		type(light, R.id.hour_item, "5");
		type(light, R.id.min_item, "31");
		save(light);
		assertEquals("Input 1-30 number", toast());
		// None of the failed saves sent anything under 10031.
		assertNull(held(LAMP, "10031"));
		type(light, R.id.min_item, "20");
		// Taps on off_item, bright_three_item and low_item must send light_switch 2,
		// light_intensity 100 and pir_intensity 4.
		light.findViewById(R.id.off_item).performClick();
		light.findViewById(R.id.bright_three_item).performClick();
		light.findViewById(R.id.low_item).performClick();
		save(light);
		assertEquals(app(R.string.alias_setting_success), toast());
		JSONObject held = held(LAMP, "10031");
		assertEquals(2, held.getInt("light_switch"));
		assertEquals(100, held.getInt("light_intensity"));
		assertEquals(4, held.getInt("pir_intensity"));
		light = open(R.id.setting_light, SettingLightActivity.class);
		assertEquals("5", text(light, R.id.hour_item));
		assertEquals("20", text(light, R.id.min_item));
	}

	@Test
	public void lightDelayTakesNoOverlongNumber() throws Exception {
		openSettings(LAMP, "admin", "light1", 7);
		SettingLightActivity light = open(R.id.setting_light, SettingLightActivity.class);
		// Eleven digits exceed the int range; the check must still answer with its range message
		// and send nothing.
		type(light, R.id.hour_item, "55555555555");
		save(light);
		assertEquals("Input 1-10 number", toast());
		type(light, R.id.hour_item, "5");
		type(light, R.id.min_item, "99999999999");
		save(light);
		assertEquals("Input 1-30 number", toast());
		assertNull(held(LAMP, "10031"));
	}

	@Test
	public void smartAlarmPairsSensorsSetsAudioAndClears() throws Exception {
		openSettings(SMART, "admin", "smart1", 3);
		SettingSmartAlarmActivity smart = open(R.id.setting_smart_alarm, SettingSmartAlarmActivity.class);
		ListView rooms = (ListView) smart.findViewById(R.id.room_list_view);
		// Row positions are offset by the header views, so first is the position of the first room
		// row.
		int first = rooms.getHeaderViewsCount();
		View remote = rooms.getAdapter().getView(first, null, rooms);
		// Clicking room_view, then rebuilding the row with getView and the old view, shows the
		// room's slot texts.
		remote.findViewById(R.id.room_view).performClick();
		remote = rooms.getAdapter().getView(first, remote, rooms);
		assertEquals(app(R.string.smart_protection_lable), slot(remote, R.id.contect_item1));
		View hall = rooms.getAdapter().getView(first + 2, null, rooms);
		hall.findViewById(R.id.room_view).performClick();
		hall = rooms.getAdapter().getView(first + 2, hall, rooms);
		// The room at first + 2 lists slot 2 as unconnected; tapping it starts pairing and shows
		// the connecting label.
		assertEquals("2-" + app(R.string.smart_no_connect_lable), slot(hall, R.id.contect_item2));
		hall.findViewById(R.id.contect_item2).performClick();
		hall = rooms.getAdapter().getView(first + 2, hall, rooms);
		assertEquals("2-" + app(R.string.smart_connectting_lable), slot(hall, R.id.contect_item2));
		StartTest.settle(600);
		// After settling, zone 2 in the stored zone array holds code 1 at sit index 1, the slot
		// that was tapped.
		assertEquals(1, held(SMART, "10003").getJSONArray("zone").getJSONObject(2).getJSONArray("sit").getJSONObject(1).getInt("code"));

		// Here save opens a drop-down; audio_close_item sends alarm_audio 0, which is read from
		// zone 7.
		save(smart);
		pick(R.id.audio_close_item);
		StartTest.settle(600);
		assertEquals(0, held(SMART, "10003").getJSONArray("zone").getJSONObject(7).getInt("alarm_audio"));

		// clear_item needs two seconds of looper time plus settling before the success toast;
		// afterwards zone 0, sit 0 holds code 0, and the paired slot shows unconnected again.
		save(smart);
		pick(R.id.clear_item);
		StartTest.settle(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		StartTest.settle(600);
		assertEquals(app(R.string.smart_clear_suc_lable), toast());
		assertEquals(0, held(SMART, "10003").getJSONArray("zone").getJSONObject(0).getJSONArray("sit").getJSONObject(0).getInt("code"));
		hall = rooms.getAdapter().getView(first + 2, hall, rooms);
		assertEquals("2-" + app(R.string.smart_no_connect_lable), slot(hall, R.id.contect_item2));
	}

	@Test
	public void doorbellLanguageIsSentAndShownAgain() throws Exception {
		openSettings(BELL, "admin", "bell01", 4);
		DoorbellLanguageSettingActivity language = open(R.id.setting_language, DoorbellLanguageSettingActivity.class);
		// The device's reply ticks jingyin_item at first.
		assertTrue(ticked(language, R.id.jingyin_item));
		language.findViewById(R.id.en_view).performClick();
		save(language);
		assertEquals(app(R.string.alias_setting_success), toast());
		// Choosing en_view sends language 2, and reopening moves the tick from jingyin_item to
		// en_item.
		assertEquals(2, held(BELL, "10012").getInt("language"));
		language = open(R.id.setting_language, DoorbellLanguageSettingActivity.class);
		assertTrue(ticked(language, R.id.en_item));
		assertFalse(ticked(language, R.id.jingyin_item));
	}

	@Test
	public void restartAfterConfirmReconnectsTheCamera() throws Exception {
		openSettings(CAM, "admin", "cam123", 0);
		settings.findViewById(R.id.setting_restart).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button of the confirm dialog sends the restart.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The toast is the restart_camera string followed by three dots, and the settings menu
		// closes.
		assertEquals(app(R.string.restart_camera) + "...", toast());
		assertTrue(settings.isFinishing());
		StartTest.settle(600);
		Device camera = DeviceManager.getDeviceManager(main).getDevice(CAM);
		// After settling, the camera's status reads 0.
		assertEquals(0, camera.getStatus());
	}

	/**
	 * Same as text, but searches a list row, which is not an Activity.
	 */
	private static String slot(View room, int id) {
		return ((TextView) room.findViewById(id)).getText().toString();
	}

	/**
	 * GARDEN is saved as type 0 with its own user and password; SMART is saved as type 3, BELL as
	 * type 4 and LAMP as type 7.
	 */
	static final String GARDEN = "HSL000103GARDN";
	static final String SMART = "HSL000301SMART";
	static final String BELL = "HSL000401DBELL";
	static final String LAMP = "LGT000701LAMP";
}
