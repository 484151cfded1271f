package hsl.p2pipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import hsl.p2pipcam.activity.DeviceSettingActivity;
import hsl.p2pipcam.activity.SettingAliasActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import security.ipcam.R;

/**
 * The camera settings screens, each opened from the settings icon of a camera in the device list:
 * they read the camera's values through the stand-in, send what the user typed, and show it again.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingTest {

	@Before
	public void freshProcess() throws Exception {
		Field instance = DeviceManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// the stand-in keeps what earlier tests wrote; each test starts from the factory values
		Field stored = DeviceSDK.class.getDeclaredField("stored");
		stored.setAccessible(true);
		((Map<?, ?>) stored.get(null)).clear();
	}

	private MainActivity main;
	private DeviceSettingActivity settings;

	/** Starts the app, adds the camera, and taps its settings icon in the device list. */
	private void openSettings(String did, String user, String pwd, int type) throws Exception {
		main = StartTest.startApp();
		DeviceModel model = new DeviceModel();
		model.setDevID(did);
		model.setDevName(did + " cam");
		model.setUsername(user);
		model.setPassword(pwd);
		model.setDeviceType(type);
		DeviceManager.getDeviceManager(main).saveDevice(model);
		StartTest.settle(1500);
		View row = find(main.getWindow().getDecorView(), did + " cam");
		while (row.findViewById(R.id.device_setting_item) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.device_setting_item).performClick();
		settings = next(DeviceSettingActivity.class);
	}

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
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(cls.getSimpleName() + " not started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Taps a settings entry, lets the camera answer, returns the screen. */
	private <T extends Activity> T open(int item, Class<T> cls) throws Exception {
		settings.findViewById(item).performClick();
		T screen = next(cls);
		StartTest.settle(800);
		return screen;
	}

	private static void save(Activity screen) throws Exception {
		screen.findViewById(R.id.fun_item).performClick();
		StartTest.settle(800);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static JSONObject held(String did, String code) throws Exception {
		Field stored = DeviceSDK.class.getDeclaredField("stored");
		stored.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> all = (Map<String, Map<String, String>>) stored.get(null);
		return new JSONObject(all.get(did).get(code));
	}

	private static String app(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static final String CAM = "HSL000101CAMRA";

	@Test
	public void aliasIsReadSentAndShownAgain() throws Exception {
		openSettings(CAM, "admin", "cam123", 0);
		SettingAliasActivity alias = open(R.id.setting_camera_alias, SettingAliasActivity.class);
		assertEquals("Front door camera", text(alias, R.id.camera_alias_edt));
		type(alias, R.id.camera_alias_edt, "Porch");
		save(alias);
		assertEquals(app(R.string.alias_setting_success), ShadowToast.getTextOfLatestToast());
		assertTrue(alias.isFinishing());
		assertEquals("Porch", held(CAM, "9985").getString("alias"));
		alias = open(R.id.setting_camera_alias, SettingAliasActivity.class);
		assertEquals("Porch", text(alias, R.id.camera_alias_edt));
	}
}
