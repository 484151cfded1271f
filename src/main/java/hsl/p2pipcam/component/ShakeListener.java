package hsl.p2pipcam.component;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer from construction on and reports a shake when the acceleration
 * changes fast enough, at most once a second. It stops listening once the screen that made it is
 * finishing.
 */
public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	// Acceleration change per 10 s that counts as a shake
	private static final int SPEED_THRESHOLD = 3000;
	// Samples closer together than this are skipped
	private static final int UPDATE_INTERVAL = 70;
	/**
	 * Shortest time in ms between two reported shakes.
	 */
	private static final int SHAKE_INTERVAL = 1000;

	private final Context context;
	private final SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	private float lastX, lastY, lastZ;
	private long lastUpdateTime, lastShakeTime;

	public ShakeListener(Context context) {
		this.context = context;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Listening starts here. The only place that unregisters is onSensorChanged, after the
		// activity is finishing.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// This check runs only when a sensor event arrives.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			sensorManager.unregisterListener(this);
			return;
		}
		long now = SystemClock.uptimeMillis();
		// On the first event lastUpdateTime is 0, so the interval is the whole uptime and the
		// computed speed is small.
		long interval = now - lastUpdateTime;
		if (interval < UPDATE_INTERVAL) {
			return;
		}
		lastUpdateTime = now;
		float dx = event.values[0] - lastX;
		float dy = event.values[1] - lastY;
		float dz = event.values[2] - lastZ;
		lastX = event.values[0];
		lastY = event.values[1];
		lastZ = event.values[2];
		// Example: a change of 21 m/s² over 70 ms gives 21 / 70 * 10000 = 3000, which reaches the
		// threshold.
		double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / interval * 10000;
		if (speed >= SPEED_THRESHOLD && now - lastShakeTime > SHAKE_INTERVAL && onShakeListener != null) {
			lastShakeTime = now;
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
