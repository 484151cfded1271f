package hsl.p2pipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hsl.p2pipcam.activity.WvrDeviceSettingActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.DeviceManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import security.ipcam.R;

/**
 * The recorder's settings screens, each opened from the device list's settings icon of the
 * recorder and run on the WvrDeviceSDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WvrDeviceSettingTest {

	@Before
	public void freshProcess() throws Exception {
		Field instance = DeviceManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Starts the app, adds the recorder and opens its settings from the device list. */
	static WvrDeviceSettingActivity openRecorderSettings() throws Exception {
		MainActivity main = StartTest.startApp();
		DeviceModel model = new DeviceModel();
		model.setDevID("WVR000201RECDR");
		model.setDevName("Home recorder");
		model.setUsername("admin");
		model.setPassword("wvr123");
		model.setDeviceType(1);
		DeviceManager.getDeviceManager(main).saveDevice(model);
		StartTest.settle(1200);
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (StartTest.visibleTexts(child).contains("Home recorder")) {
				row = child;
			}
		}
		row.findViewById(R.id.device_setting_item).performClick();
		return (WvrDeviceSettingActivity) next(main);
	}

	/** Builds the screen the activity started last. */
	static Activity next(Activity from) {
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
		settings.findViewById(item).performClick();
		Activity screen = next(settings);
		StartTest.settle(600);
		return screen;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void deviceInfoShowsRecorder() throws Exception {
		Activity info = open(openRecorderSettings(), R.id.wvr_info_item);
		assertEquals("2.1.0.8", text(info, R.id.wvr_device_vision_item));
		assertEquals("Home recorder", text(info, R.id.wvr_device_name_item));
		assertEquals("WVR000201RECDR", text(info, R.id.wvr_device_number_item));
		assertEquals("02:7f:00:00:00:15", text(info, R.id.wvr_mac_item));
	}
}
