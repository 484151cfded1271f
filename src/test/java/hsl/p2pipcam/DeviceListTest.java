package hsl.p2pipcam;

import static hsl.p2pipcam.StartTest.settle;
import static hsl.p2pipcam.StartTest.startApp;
import static hsl.p2pipcam.StartTest.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import hsl.p2pipcam.activity.DeviceAddActivity;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.store.DatabaseHelper;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.store.MessageDao;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import security.ipcam.R;

/** The device list: adding, finding, editing and deleting cameras, as the user does it from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	/** Each test is a fresh process: the app's singletons start again on this test's database. */
	@Before
	public void freshProcess() throws Exception {
		reset(DeviceManager.class, "instance");
		reset(DeviceDao.class, "instance");
		reset(MessageDao.class, "instance");
		reset(DatabaseHelper.class, "mInstance");
	}

	private static void reset(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	private static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	private Intent request;

	/** Taps the list's add button and opens the add screen the fragment asked for. */
	private DeviceAddActivity openAddScreen(MainActivity main) {
		main.findViewById(R.id.add_devices).performClick();
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DeviceAddActivity.class.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(DeviceAddActivity.class, request).setup().get();
	}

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
		shadowOf(main).receiveResult(request, shadowOf(add).getResultCode(),
				shadowOf(add).getResultIntent());
	}

	@Test
	public void addCamerasByHandShowsTheirStatus() throws Exception {
		MainActivity main = startApp();
		DeviceAddActivity add = openAddScreen(main);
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
		assertTrue(texts, texts.contains("Front door\n" + text(R.string.pppp_status_online)));
		assertTrue(texts, texts.contains("Garden\n" + text(R.string.pppp_status_connect_log_errer)));
		assertTrue(texts, texts.contains("Nowhere\n" + text(R.string.pppp_status_invalid_id)));
		assertEquals(3, DeviceDao.getInstance(main).queryDevices().size());
	}

	@Test
	public void addChecksShowTheirMessageAndSaveNothing() throws Exception {
		MainActivity main = startApp();
		DeviceAddActivity add = openAddScreen(main);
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
		assertEquals(0, DeviceDao.getInstance(main).queryDevices().size());

		type(add, "Front door", "HSL000101CAMRA", "admin", "cam123");
		save(main, add);
		add = openAddScreen(main);
		type(add, "Again", "HSL000101CAMRA", "admin", "cam123");
		add.findViewById(R.id.fun_item).performClick();
		assertEquals(text(R.string.input_camera_all_include), ShadowToast.getTextOfLatestToast());
		assertEquals(1, DeviceDao.getInstance(main).queryDevices().size());
		assertEquals(1, DeviceManager.getDeviceManager(main).getDeviceList().size());
	}
}
