/*
 * Drives the add-camera flows screen by screen: smart connection with a scanned ID, sound wave
 * alone, an empty password, SmartConnectionActivity returning its result, and screens left in the
 * middle of a round. Each test first puts the phone on a network with phoneOnWifi. It then builds
 * every following screen from the intent the previous one started, using next(). waitSeconds lets
 * timers and background answers run, and the new camera is picked from the found list by its ID.
 * State is reset before and after each test through StartTest.resetProcess. The custom runner lets
 * the sound-wave screens start without their native library.
 */
package hsl.p2pipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mediatek.elian.ElianNative;

import hsl.p2pipcam.activity.DeviceAddActivity;
import hsl.p2pipcam.activity.SmartConnectionActivity;
import hsl.p2pipcam.activity.VoiceBindActivity;
import hsl.p2pipcam.activity.VoiceConnectionActivity;
import hsl.p2pipcam.activity.WifiBindActivity;
import hsl.p2pipcam.activity.WifiConnectionActivity;
import hsl.p2pipcam.activity.WifiToastActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.zxingtwodimensioncode.CaptureActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import security.ipcam.R;

import voice.encoder.VoicePlayer;
import voice.encoder.VoicePlayerListener;

/**
 * Wi-Fi pairing of a new camera: the stand-in's camera HSL000104NEWCM waits for the home network
 * (HomeNet / homenet123) and shows up on the LAN once smart connection or sound wave sent it.
 */
@RunWith(WifiPairingTest.Runner.class)
public class WifiPairingTest {

	/**
	 * The sound-wave screens load the vendor's native library voiceRecog, whose work the Java
	 * stand-ins in voice.encoder do: on this host System.loadLibrary does nothing.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		/**
		 * Starts from the default configuration and adds to it. Robolectric applies method
		 * interception only inside instrumented classes, so the two bind activities are listed.
		 * Their System.loadLibrary calls are then routed through Robolectric's interceptors
		 * instead of the JVM.
		 */
		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.addInstrumentedClass(WifiBindActivity.class.getName())
					.addInstrumentedClass(VoiceBindActivity.class.getName())
					.addInterceptedMethod(new MethodRef(System.class, "loadLibrary")).build();
		}
	}

	/**
	 * Used both as the result of the scan screen and as the ID the result lists are searched for.
	 */
	static final String NEW_DID = "HSL000104NEWCM";

	/**
	 * Running the reset after each test as well keeps this class's SDK and singleton state from
	 * reaching tests that run later in the same JVM.
	 */
	@Before
	@After
	public void freshProcess() throws Exception {
		StartTest.resetProcess();
	}

	/** The phone is on the given Wi-Fi network. */
	static void phoneOnWifi(String ssid) {
		// The SSID is set both in the connection info and in a single WPA2 scan result. Screens
		// that read either the current connection or the scan list therefore see the same network.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		ScanResult network = new ScanResult();
		network.SSID = ssid;
		network.capabilities = "[WPA2-PSK-CCMP][ESS]";
		shadowOf(wifi).setScanResults(Arrays.asList(network));
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Pops the activity's next started intent; if nothing was started the intent is null and
		// the call throws. Building with that same intent passes extras such as the typed network
		// on to the next screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lets the pairing screens' timers run for the given seconds while the stand-ins answer. */
	static void waitSeconds(int seconds) throws InterruptedException {
		// Each round advances looper time by 250 ms but sleeps only 30 ms in real time. For
		// example, waitSeconds(25) runs 100 rounds: 25 s of timer time for the screens, and about
		// 3 s of real time for background threads.
		for (int i = 0; i < seconds * 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(30);
		}
	}

	/** Position of the device with the given ID in the list, -1 when it is not listed. */
	static int position(ListView list, String did) {
		// Walks adapter positions through getItemAtPosition and skips items that are not
		// DeviceModel. A match returns the first position whose ID equals did.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof DeviceModel && did.equals(((DeviceModel) item).getDevID())) {
				return i;
			}
		}
		return -1;
	}

	static void clickDevice(ListView list, String did) {
		int i = position(list, did);
		assertTrue(did + " not listed", i >= 0);
		// Passes a null view, with the position doubling as the row id. This only works for click
		// handlers that take the device by position and do not read the row view.
		list.performItemClick(null, i, i);
	}

	@Test
	public void smartConnectionAndSoundWaveAddTheNewCamera() throws Exception {
		// The network is set before any screen is built, because the connection screen fills the
		// network name from it when created.
		phoneOnWifi("HomeNet");
		MainActivity main = StartTest.startApp();
		main.findViewById(R.id.add_devices).performClick();
		DeviceAddActivity add = next(main, DeviceAddActivity.class);
		add.findViewById(R.id.add_device_wifi_item).performClick();
		WifiToastActivity toast = next(add, WifiToastActivity.class);
		toast.findViewById(R.id.next_btn).performClick();
		WifiConnectionActivity connection = next(toast, WifiConnectionActivity.class);
		assertEquals("HomeNet", ((EditText) connection.findViewById(R.id.wifi_name_item)).getText().toString());
		((EditText) connection.findViewById(R.id.wifi_pwd_item)).setText("homenet123");
		connection.findViewById(R.id.scan_item).performClick();
		// The scanner screen is never run. Its reply is delivered directly, with the ID under the
		// "result" key as the connection screen reads it.
		Intent scan = shadowOf(connection).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		shadowOf(connection).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", NEW_DID));
		connection.findViewById(R.id.config_btn).performClick();
		WifiBindActivity bind = next(connection, WifiBindActivity.class);

		// 25 s of looper time covers the sending rounds and the LAN search that follows.
		waitSeconds(25);
		// ElianNative keeps the last values it was asked to send: the typed network and password,
		// with the scanned ID as the custom field.
		assertEquals("HomeNet", ElianNative.lastSsid);
		assertEquals("homenet123", ElianNative.lastPassword);
		assertEquals(NEW_DID, ElianNative.lastCustom);
		ListView list = (ListView) bind.findViewById(R.id.list_devices);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Another ID must not appear in the result list.
		assertEquals(-1, position(list, "HSL000103GARDN"));
		clickDevice(list, NEW_DID);
		// Picking the device closes every pairing screen at once, so the back stack returns to the
		// main screen.
		assertTrue(toast.isFinishing() && connection.isFinishing() && bind.isFinishing());

		DeviceAddActivity form = next(bind, DeviceAddActivity.class);
		assertEquals(NEW_DID, ((EditText) form.findViewById(R.id.add_edit_camera_id)).getText().toString());
		// Saves the form; the new entry must then show on the main screen together with the online
		// status text.
		form.findViewById(R.id.fun_item).performClick();
		StartTest.settle(1200);
		String texts = StartTest.visibleTexts(main.getWindow().getDecorView());
		assertTrue(texts, texts.contains("New camera"));
		assertTrue(texts, texts.contains(main.getString(R.string.pppp_status_online)));
	}

	@Test
	public void soundWaveAloneAddsTheNewCamera() throws Exception {
		phoneOnWifi("HomeNet");
		// The add screen is built directly, without startApp, so no MainActivity or saved device
		// exists in this test.
		DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
		add.findViewById(R.id.add_device_onekey_item).performClick();
		VoiceConnectionActivity connection = next(add, VoiceConnectionActivity.class);
		assertEquals("HomeNet", ((EditText) connection.findViewById(R.id.wifi_name_item)).getText().toString());
		((EditText) connection.findViewById(R.id.wifi_pwd_item)).setText("homenet123");
		connection.findViewById(R.id.config_btn).performClick();
		VoiceBindActivity bind = next(connection, VoiceBindActivity.class);

		waitSeconds(12);
		ListView list = (ListView) bind.findViewById(R.id.list_devices);
		assertEquals(View.VISIBLE, list.getVisibility());
		clickDevice(list, NEW_DID);
		assertTrue(connection.isFinishing() && bind.isFinishing());
		DeviceAddActivity form = next(bind, DeviceAddActivity.class);
		form.findViewById(R.id.fun_item).performClick();
		StartTest.settle(800);
		// The device list is empty after the reset, so the newly saved camera is expected at index
		// 0.
		assertEquals(NEW_DID, DeviceManager.getDeviceManager(form).getDeviceList().get(0).getDeviceModel().getDevID());
	}

	/** The code sends an empty password as typed; the camera then stays off the network and unlisted. */
	@Test
	public void emptyPasswordLeavesTheCameraWaiting() throws Exception {
		phoneOnWifi("HomeNet");
		// No password is typed, so the empty field is what gets sent.
		VoiceConnectionActivity connection = Robolectric.buildActivity(VoiceConnectionActivity.class).setup().get();
		connection.findViewById(R.id.config_btn).performClick();
		VoiceBindActivity bind = next(connection, VoiceBindActivity.class);

		// Waits longer than the other sound-wave test so that any later rounds have time to run
		// too.
		waitSeconds(35);
		ListView list = (ListView) bind.findViewById(R.id.list_devices);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The already networked camera is found, which shows that the search itself ran while the
		// new camera stayed off the list.
		assertTrue(position(list, StartTest.CAMERA_DID) >= 0);
		assertEquals(-1, position(list, NEW_DID));
	}

	/** Nothing in the app starts SmartConnectionActivity; it returns the camera as DeviceAddActivity's request 3 expects. */
	@Test
	public void iotSmartConnectionListsTheNewCamera() throws Exception {
		phoneOnWifi("HomeNet");
		DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
		// Both screens are built directly, and neither one started the other.
		SmartConnectionActivity smart = Robolectric.buildActivity(SmartConnectionActivity.class).setup().get();
		assertEquals("HomeNet", ((EditText) smart.findViewById(R.id.onekey_wifi_name)).getText().toString());
		((EditText) smart.findViewById(R.id.onekey_pwd)).setText("homenet123");
		smart.findViewById(R.id.fun_item).performClick();

		waitSeconds(14);
		// Search results are shown as a list dialog, and the item for the new camera is clicked by
		// its position in that dialog's list.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(position(dialog.getListView(), NEW_DID));
		assertTrue(smart.isFinishing());
		Intent result = shadowOf(smart).getResultIntent();
		// The result is handed over by hand because the add screen never started this activity.
		shadowOf(add).callOnActivityResult(3, shadowOf(smart).getResultCode(), result);
		assertEquals(NEW_DID, ((EditText) add.findViewById(R.id.add_edit_camera_id)).getText().toString());
		add.findViewById(R.id.fun_item).performClick();
		StartTest.settle(800);
		assertEquals(NEW_DID, DeviceManager.getDeviceManager(add).getDeviceList().get(0).getDeviceModel().getDevID());
	}

	@Test
	public void smartConnectionLeftDuringARoundShowsNoResults() throws Exception {
		phoneOnWifi("HomeNet");
		// The controller is kept so the activity can be taken through pause, stop and destroy.
		ActivityController<SmartConnectionActivity> controller = Robolectric.buildActivity(SmartConnectionActivity.class).setup();
		SmartConnectionActivity smart = controller.get();
		((EditText) smart.findViewById(R.id.onekey_pwd)).setText("homenet123");
		smart.findViewById(R.id.fun_item).performClick();
		// Captures the dialog shown while sending, so that any newer dialog can be detected later.
		AlertDialog sending = ShadowAlertDialog.getLatestAlertDialog();
		// 8 s of looper time puts the back press in the middle of a round.
		waitSeconds(8);
		smart.findViewById(R.id.back_item).performClick();
		controller.pause().stop().destroy();
		// Gives the round time to finish after destruction; assertSame then proves that no result
		// dialog replaced the sending one.
		waitSeconds(10);
		assertSame("no result dialog on the closed screen", sending, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Older platforms give no SSID for Wi-Fi that is on but not connected; the typed network is sent. */
	@Test
	public void smartConnectionWithoutConnectedWifiSendsTheTypedNetwork() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// An anonymous WifiInfo whose getSSID returns null, so the network name must come from the
		// typed field.
		shadowOf(wifi).setConnectionInfo(new WifiInfo() {
			@Override
			public String getSSID() {
				return null;
			}
		});
		SmartConnectionActivity smart = Robolectric.buildActivity(SmartConnectionActivity.class).setup().get();
		((EditText) smart.findViewById(R.id.onekey_wifi_name)).setText("HomeNet");
		((EditText) smart.findViewById(R.id.onekey_pwd)).setText("homenet123");
		smart.findViewById(R.id.fun_item).performClick();
		waitSeconds(14);
		assertTrue(position(ShadowAlertDialog.getLatestAlertDialog().getListView(), NEW_DID) >= 0);
	}

	/** The sound's end reported after the screen is left, as the player may do on stop. */
	@Test
	public void soundWaveEndAfterLeavingSearchesNoMore() throws Exception {
		// Carries the extras the connection screen passes on, under the keys "wifi_name" and
		// "wifi_pwd".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceBindActivity.class)
				.putExtra("wifi_name", "HomeNet").putExtra("wifi_pwd", "homenet123");
		ActivityController<VoiceBindActivity> controller = Robolectric.buildActivity(VoiceBindActivity.class, intent).setup();
		VoiceBindActivity bind = controller.get();
		// A real sleep gives the player's thread time to start before the screen is left.
		Thread.sleep(300);
		bind.findViewById(R.id.back_item).performClick();
		controller.pause().stop().destroy();
		// The player and its listener are reached through private fields, so the end-of-sound
		// callback can be fired after destroy.
		Field field = VoiceBindActivity.class.getDeclaredField("player");
		field.setAccessible(true);
		VoicePlayer player = (VoicePlayer) field.get(bind);
		field = VoicePlayer.class.getDeclaredField("listener");
		field.setAccessible(true);
		((VoicePlayerListener) field.get(player)).onPlayEnd(player);
		waitSeconds(10);
		// No search result reached the adapter of the destroyed screen.
		assertEquals(0, ((ListView) bind.findViewById(R.id.list_devices)).getAdapter().getCount());
	}
}
