package hsl.p2pipcam.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import hsl.p2pipcam.manager.DeviceManager;

/**
 * Keeps DeviceManager and the SDK running while the app is open or in the background, so alarms
 * still arrive.
 */
public class BridgeService extends Service {
	/**
	 * True once the app has gone to the background: alarms then only post a notification and
	 * start no screen.
	 */
	public static boolean isBackground = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// This is paired with destory in onDestroy: the SDK lives as long as the service.
		DeviceManager.getDeviceManager(this).initialize();
	}

	/**
	 * Extra "tag": 0 = app in front, 1 = app gone to background. A restart by the system brings
	 * no intent, so no screen is in front then.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This is static and is reset on every start command. A null intent counts as background.
		isBackground = intent == null || intent.getIntExtra("tag", 0) == 1;
		// START_STICKY makes the system restart a killed service with a null intent, which is why
		// the line above checks for null.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DeviceManager.getDeviceManager(this).destory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
