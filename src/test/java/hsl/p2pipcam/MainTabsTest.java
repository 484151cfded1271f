/*
 * Robolectric tests of the main screen's tabs and what they lead to: the about tab's screens, the
 * system and bell settings whose choices end up in the "AlarmBellSet" preferences and then in the
 * alarm notification, the scene grid, fragment reuse across tab switches and recreation, the timed
 * double back press and the menu exit. A click queues an intent on the shadow activity, and open
 * pops it, checks its class and builds that screen from it. Alarms are raised through
 * DeviceSDK.raiseAlarm and observed as notification 1514 and as started activities.
 */
package hsl.p2pipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.p2pipcam.activity.BaseActivity;
import hsl.p2pipcam.activity.BellSettingActivity;
import hsl.p2pipcam.activity.DevicePlayActivity1;
import hsl.p2pipcam.activity.FunctionIntroduceActivity;
import hsl.p2pipcam.activity.MailFeedbackActivity;
import hsl.p2pipcam.activity.SoftHelpActivity;
import hsl.p2pipcam.activity.SoftVersionActivity;
import hsl.p2pipcam.activity.SystemSetActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.service.BridgeService;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import security.ipcam.R;

/** The main screen's tabs, the about tab's screens, the alarm sound settings and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	@Before
	public void freshProcess() throws Exception {
		// Each test depends on the process being reset first, so preferences and static flags such
		// as isBackgroundRunning start fresh.
		StartTest.resetProcess();
	}

	private static <T extends Activity> T open(Activity from, Class<T> expected) {
		// Pops the next intent started from the given screen; if the click started nothing, this
		// is null and the test fails at getComponent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static void tab(MainActivity main, int id) {
		main.findViewById(id).performClick();
		// Idling the main looper runs the posted fragment work of the tab switch before the caller
		// looks at any views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aboutTabOpensVersionHelpIntroductionAndFeedback() throws Exception {
		MainActivity main = StartTest.startApp();
		tab(main, R.id.setting_layout);

		main.findViewById(R.id.soft_version_layout).performClick();
		SoftVersionActivity version = open(main, SoftVersionActivity.class);
		assertEquals("1.0", ((TextView) version.findViewById(R.id.tvVersionName)).getText().toString());

		main.findViewById(R.id.soft_help_layout).performClick();
		SoftHelpActivity help = open(main, SoftHelpActivity.class);
		String url = shadowOf((WebView) help.findViewById(R.id.aboutid)).getLastLoadedUrl().trim();
		help.getAssets().open(url.substring("file:///android_asset/".length())).close();

		main.findViewById(R.id.new_func_layout).performClick();
		FunctionIntroduceActivity intro = open(main, FunctionIntroduceActivity.class);
		ViewGroup indicator = (ViewGroup) intro.findViewById(R.id.screen_indicator);
		// Index 3 is the last page: the first click moves to it, and a second click on it closes
		// the screen.
		indicator.getChildAt(3).performClick();
		assertFalse(intro.isFinishing());
		indicator.getChildAt(3).performClick();
		assertTrue("the last page reached again closes the introduction", intro.isFinishing());

		main.findViewById(R.id.email_feedback_layout).performClick();
		MailFeedbackActivity feedback = open(main, MailFeedbackActivity.class);
		feedback.findViewById(R.id.back_item).performClick();
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void alarmSoundSettingsAreWhatTheNotificationUses() throws Exception {
		MainActivity main = StartTest.startApp();
		tab(main, R.id.setting_layout);
		main.findViewById(R.id.system_set_layout).performClick();
		SystemSetActivity system = open(main, SystemSetActivity.class);
		((CheckBox) system.findViewById(R.id.set_onoff_vibration)).performClick();
		((CheckBox) system.findViewById(R.id.set_onoff_dialog)).performClick();
		((EditText) system.findViewById(R.id.set_play_time_et)).setText("12");
		// Bell settings are opened from the system settings screen, so that screen is the one
		// whose started intent is popped.
		system.findViewById(R.id.system_set_layout).performClick();
		BellSettingActivity bell = open(system, BellSettingActivity.class);
		bell.findViewById(R.id.three_item).performClick();

		SharedPreferences share = main.getSharedPreferences("AlarmBellSet", Context.MODE_MULTI_PROCESS);
		// The defaults passed here differ from the expected values (true, 30 and 0), so a key that
		// was never written fails the check.
		assertFalse(share.getBoolean("alarm_vibration_on_off", true));
		assertEquals(12, share.getInt("alarm_bell_len", 30));
		assertEquals(R.raw.alarm, share.getInt("alarm_bell", 0));

		saveCamera(main);
		DeviceSDK.raiseAlarm(StartTest.CAMERA_DID, 32);
		StartTest.settle(300);
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1514);
		// The notification's sound URI must end in the chosen raw resource id, and with vibration
		// off its vibrate pattern is null.
		assertTrue(notification.sound.toString().endsWith("/" + R.raw.alarm));
		assertNull(notification.vibrate);
		assertNull("the alarm dialog is off", shadowOf(main.getApplication()).getNextStartedActivity());
	}

	private static void saveCamera(Context context) throws InterruptedException {
		DeviceModel model = new DeviceModel();
		model.setDevID(StartTest.CAMERA_DID);
		model.setDevName("Front door");
		model.setUsername("admin");
		model.setPassword(StartTest.CAMERA_PASSWORD);
		model.setDeviceType(0);
		DeviceManager.getDeviceManager(context).saveDevice(model);
		// The wait gives the saved camera time to connect before alarms are raised or the camera
		// is shown.
		StartTest.settle(1200);
	}

	@Test
	public void sceneTabShowsCamerasAndOpensLiveView() throws Exception {
		MainActivity main = StartTest.startApp();
		saveCamera(main);
		// The second device has only an id and a name, with no credentials.
		DeviceModel offline = new DeviceModel();
		offline.setDevID("HSL000102OFFLN");
		offline.setDevName("Shed");
		DeviceManager.getDeviceManager(main).saveDevice(offline);
		tab(main, R.id.scene_layout);
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// Measuring and laying out the grid at 480×800 makes it create its cells; without this,
		// getChildAt(0) would return null.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		assertEquals(2, grid.getCount());
		View cell = grid.getChildAt(0);
		assertEquals("Front door", ((TextView) cell.findViewById(R.id.device_name_item)).getText().toString());
		ImageView snapshot = (ImageView) cell.findViewById(R.id.device_img_item);
		assertNotNull(snapshot.getDrawable());
		// Binding the first cell to position 1 reuses it for the second device, and it must not
		// keep the first camera's snapshot.
		grid.getAdapter().getView(1, cell, grid);
		assertNull("a recycled cell shows no other camera's snapshot", snapshot.getDrawable());
		// The cell is rebound to position 0 before the click, so the click opens "Front door".
		grid.getAdapter().getView(0, cell, grid);
		grid.performItemClick(cell, 0, 0);
		Intent live = shadowOf(main).getNextStartedActivity();
		assertEquals(DevicePlayActivity1.class.getName(), live.getComponent().getClassName());
		assertEquals(StartTest.CAMERA_DID, live.getStringExtra("did"));
	}

	@Test
	public void tabsKeepTheirFragmentsAndBackTwiceGoesToBackground() throws Exception {
		MainActivity main = StartTest.startApp();
		// The device list view is captured before switching tabs, so the later assertSame can show
		// the same fragment view came back.
		View devices = main.findViewById(R.id.list_devices);
		tab(main, R.id.message_layout);
		assertFalse(devices.isShown());
		tab(main, R.id.device_layout);
		assertSame("the device tab keeps its fragment", devices, main.findViewById(R.id.list_devices));
		assertTrue(devices.isShown());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(main.getString(R.string.main_show_back), ShadowToast.getTextOfLatestToast());
		// Waiting 4100 ms puts the second press outside the window the app allows, so it only
		// counts as a new first press. The third press comes at once and sends the app to the
		// background.
		Thread.sleep(4100);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse("too slow: only a new first press", DeviceManager.isBackgroundRunning);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(DeviceManager.isBackgroundRunning);
	}

	@Test
	public void recreatedMainScreenShowsOneTab() throws Exception {
		tab(StartTest.startApp(), R.id.message_layout);
		// The main screen is recreated while the message tab is selected; afterwards the content
		// must hold one child, and it is the device list.
		MainActivity main = StartTest.main.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("only the device tab's fragment", 1, ((ViewGroup) main.findViewById(R.id.content)).getChildCount());
		assertTrue(main.findViewById(R.id.list_devices).isShown());
	}

	@Test
	public void exitFinishesScreensAndAlarmsStillArriveInTheBackground() throws Exception {
		MainActivity main = StartTest.startApp();
		saveCamera(main);
		tab(main, R.id.setting_layout);
		main.findViewById(R.id.system_set_layout).performClick();
		BaseActivity system = open(main, SystemSetActivity.class);

		// The menu key brings up the exit confirmation, and its positive button finishes the main
		// screen.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// Runs the services the exit started; BridgeService must then report that it is in the
		// background.
		StartTest.runStartedServices(main);
		assertTrue(BridgeService.isBackground);
		StartTest.main.pause().stop().destroy();
		// Destroying the main screen must also finish the settings screen that was opened from it.
		assertTrue(system.isFinishing());

		// Earlier intents are cleared so the null check below sees only what this alarm starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		DeviceSDK.raiseAlarm(StartTest.CAMERA_DID, 32);
		StartTest.settle(300);
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1514);
		assertNull("no screen is opened in the background", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The notification's content intent carries the alarmed camera's id.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(StartTest.CAMERA_DID, open.getStringExtra("did"));
	}
}
