package hsl.p2pipcam;

import static hsl.p2pipcam.StartTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import hsl.p2pipcam.activity.DevicePlayActivity1;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import security.ipcam.R;

/** Live views opened from the device list, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {

	@Before
	public void freshProcess() throws Exception {
		Field instance = DeviceManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Starts the app with one saved device and returns it once it is online. */
	static MainActivity startWith(String did, String user, String password, int type) throws Exception {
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
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Device && ((Device) item).getDeviceModel().getDevID().equals(did)) {
				list.performItemClick(null, i, i);
			}
		}
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static Device device(String did) {
		return DeviceManager.getDeviceManager(RuntimeEnvironment.getApplication()).getDevice(did);
	}

	/** A field of the stand-in's connection for the device. */
	static Object standIn(Device device, String name) throws Exception {
		Field handles = DeviceSDK.class.getDeclaredField("handles");
		handles.setAccessible(true);
		Object handle = ((Map<?, ?>) handles.get(null)).get(device.getUserid());
		Field field = handle.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(handle);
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = startWith(CAMERA, "admin", "cam123", 0);
		DevicePlayActivity1 play = openFromList(main, CAMERA, DevicePlayActivity1.class);
		Device camera = device(CAMERA);
		settle(600);
		assertTrue(standIn(camera, "render") != null);
		assertEquals(View.GONE, play.findViewById(R.id.progressLayout).getVisibility());

		play.findViewById(R.id.laba_voice_change_btn).performClick();
		assertTrue((Boolean) standIn(camera, "audio"));
		play.findViewById(R.id.laba_voice_change_btn).performClick();
		assertFalse((Boolean) standIn(camera, "audio"));
		play.findViewById(R.id.maike_voice_change_btn).performClick();
		settle(200);
		assertTrue((Boolean) standIn(camera, "talking"));
		assertTrue((Long) standIn(camera, "talkBytes") > 0);
		play.findViewById(R.id.maike_voice_change_btn).performClick();
		assertFalse((Boolean) standIn(camera, "talking"));

		play.findViewById(R.id.ptz_takepic).performClick();
		settle(600);
		assertEquals(play.getString(R.string.ptz_takepic_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(message(CAMERA, 1).getPath()).length() > 0);

		play.findViewById(R.id.ptz_takevideo).performClick();
		settle(800);
		play.findViewById(R.id.ptz_takevideo).performClick();
		assertTrue(new File(message(CAMERA, 2).getPath()).length() > 0);
	}

	static final String CAMERA = "HSL000101CAMRA";
}
