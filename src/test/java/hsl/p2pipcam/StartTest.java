/*
 * Boots the app under Robolectric the way a phone would and checks that a saved camera appears
 * online on the main screen. resetProcess empties static singletons and SDK state by reflection so
 * that a test does not inherit an earlier test's devices, database or flags. startApp then builds
 * the welcome screen and runs the BridgeService it requested through runStartedServices. It
 * accepts the policy dialog, follows the started intent to MainActivity and calls settle so work
 * posted by background threads reaches the main looper. visibleTexts and these static helpers are
 * reused by the other test classes, which call resetProcess and startApp the same way.
 */
package hsl.p2pipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hsl.p2pipcam.activity.BaseActivity;
import hsl.p2pipcam.activity.WelcomeActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.manager.WvrDeviceSDK;
import hsl.p2pipcam.service.BridgeService;
import hsl.p2pipcam.store.DatabaseHelper;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.store.MessageDao;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as its host would: the launcher screen, the service it asks for, the first-run
 * policy accepted, then MainActivity. `mvn test -Dtest=StartTest` is the README's start command:
 * it prints the visible screen's texts and saves target/main_screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/** Each test is a fresh start of the app: its singletons, database and the stand-ins' network as new. */
	@Before
	public void freshProcess() throws Exception {
		resetProcess();
	}

	/**
	 * Public and static so the other test classes can call it from their own setup. Static fields
	 * outlive a single test in the same JVM, so without this a later test would see earlier
	 * devices, DAOs and a database helper bound to an old database, or leftover doorbell alarm
	 * state.
	 */
	public static void resetProcess() throws Exception {
		// Both SDK layers are torn down before their manager and DAO singletons are dropped below.
		DeviceSDK.unInitialize();
		WvrDeviceSDK.unInitLibWvr();
		clear(DeviceManager.class, "instance");
		clear(DeviceDao.class, "instance");
		clear(MessageDao.class, "instance");
		clear(DatabaseHelper.class, "mInstance");
		clear(DeviceSDK.class, "data");
		// The stored map is emptied rather than nulled. WvrDeviceSettingTest.setParam writes
		// recorder parameters into it, so clearing it makes DeviceSDK.param fall back to factory
		// values again.
		Field stored = DeviceSDK.class.getDeclaredField("stored");
		stored.setAccessible(true);
		((Map<?, ?>) stored.get(null)).clear();
		BaseActivity.activitys.clear();
		DeviceManager.isDoorBellCalling = false;
		DeviceManager.doorBellAlarmMap.clear();
		// The host: a mounted SD card for pictures and records, and a media player that plays the app's sounds.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Without a provider, ShadowMediaPlayer has no MediaInfo for a data source and setting one
		// fails. Returning an empty MediaInfo for any source lets the app's sound players prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	/**
	 * Works only on static fields, because the target object passed is null. A wrong field name
	 * throws NoSuchFieldException, which fails the setup instead of leaving stale state in place.
	 */
	static void clear(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Shared between calls so that several intents reach one service instance. startApp nulls it,
	 * so each app start creates a new BridgeService.
	 */
	private static ServiceController<BridgeService> service;
	/** The last started MainActivity's controller, to pause or destroy it. */
	public static ActivityController<MainActivity> main;

	/** Plays the host: runs the BridgeService that the activity asked for, created once, with each intent. */
	public static void runStartedServices(Activity activity) {
		Intent intent;
		// Each getNextStartedService call removes one intent from the activity's queue, so the
		// loop drains every start request made so far. The service is created on the first request
		// and every request, including the first, is delivered through startCommand with flags 0
		// and start id 1.
		while ((intent = shadowOf(activity).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(BridgeService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/** Lets the stand-ins' threads answer and the main looper deliver what they posted. */
	public static void settle(long millis) throws InterruptedException {
		// Background threads run in real time while the paused main looper only moves when idled,
		// so the loop alternates 20 ms of looper time with a 20 ms real sleep. For example,
		// settle(1200) runs at most about 60 rounds. The do-while runs at least once even for 0
		// ms. The final idle delivers whatever was posted during the last sleep.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static MainActivity startApp() throws Exception {
		service = null;
		// setup() takes the activity through create, start and resume. The policy dialog is
		// expected to be the latest dialog shown.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		runStartedServices(welcome);
		AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
		policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted, so the welcome screen has started MainActivity
		// before its intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// MainActivity is built from the welcome screen's own intent so any extras it carries
		// reach onCreate. Its own service requests are then run as well.
		main = Robolectric.buildActivity(MainActivity.class, next).setup();
		runStartedServices(main.get());
		settle(1200);
		return main.get();
	}

	/**
	 * Walks the view tree depth first and writes one line per shown TextView with text, which
	 * includes buttons and edit fields. isShown also checks ancestors, so children of hidden
	 * groups are visited but add nothing.
	 */
	public static String visibleTexts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	@Test
	public void startShowsMainScreenWithSavedCameraOnline() throws Exception {
		MainActivity main = startApp();
		View screen = main.getWindow().getDecorView();
		System.out.println("== Visible texts of " + main.getClass().getSimpleName() + ":\n" + visibleTexts(screen));
		// createBitmap needs the decor view to be laid out with a nonzero size. The NATIVE
		// graphics mode makes draw() produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory; under Maven that is the
		// project root.
		File png = new File("target/main_screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== Screen saved to " + png.getAbsolutePath());

		// Device type 0 with the camera's ID and password is saved through the manager, as the add
		// form would do. settle then gives the connection time to report its status.
		DeviceModel model = new DeviceModel();
		model.setDevID(CAMERA_DID);
		model.setDevName("Front door");
		model.setUsername("admin");
		model.setPassword(CAMERA_PASSWORD);
		model.setDeviceType(0);
		DeviceManager.getDeviceManager(main).saveDevice(model);
		settle(1500);
		String texts = visibleTexts(main.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Front door"));
		// The expected status text is read from the app's resources, so the check follows the
		// resource values instead of a hard-coded phrase.
		assertTrue(texts, texts.contains(RuntimeEnvironment.getApplication().getString(security.ipcam.R.string.pppp_status_online)));
	}

	/**
	 * Also used by WifiPairingTest, which expects this camera to be found on the LAN during
	 * pairing.
	 */
	static final String CAMERA_DID = "HSL000101CAMRA";
	static final String CAMERA_PASSWORD = "cam123";
}
