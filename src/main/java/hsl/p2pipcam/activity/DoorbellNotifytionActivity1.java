/*
 * Shows the incoming-call screen for a doorbell whose id arrives in the "did" extra, with its
 * name, cached snapshot and looping animations. The user answers with the open button or handler
 * message 0, which opens DoorbellPlayActivity and finishes. The user rejects with the close
 * button, the back key or message 1, which finishes after optional busy signalling. A message 3
 * queued in onCreate ends the call after 30 s unless isFinish was set first. Snapshots from the
 * AlarmNotityListener callback reach the views through message 2, and onDestroy drops the device
 * from DeviceManager.doorBellAlarmMap.
 */
package hsl.p2pipcam.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.p2pipcam.component.MySliderRelativeLayout1;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AlarmNotityListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import security.ipcam.R;

public class DoorbellNotifytionActivity1 extends BaseActivity implements
		AlarmNotityListener, View.OnClickListener {

	/**
	 * Read from the "tag" extra, defaulting to 0; only when it is 1 does rejecting the call invoke
	 * device.setDoorBellBusy().
	 */
	private int tag;

	private ImageView snap_image_item;
	private ImageView closeItem;
	private ImageView openItem;
	private ImageView ringItem;
	/**
	 * Last bitmap delivered by callBack_SnapShot; only tested for null before message 2 redraws
	 * the snapshot.
	 */
	private Bitmap image;
	private Device device;
	private MySliderRelativeLayout1 slider_layout;
	private DeviceManager deviceManager;

	private NotificationManager notifyManager;

	private AnimationDrawable animationDrawable;

	private ImageView leftItem;
	private ImageView rightItem;

	private AnimationDrawable leftAnimationDrawable;
	private AnimationDrawable rightAnimationDrawable;

	/**
	 * Parses the full "time" extra so initDate can reduce it to hours and minutes; for example, a
	 * value ending in 08:05:30 becomes 08:05.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private Date date;
	private String time;

	/**
	 * Set by every answer or reject path so that a message 3 which is already being handled does
	 * not finish or move the task again.
	 */
	public boolean isFinish = false;

	private TextView title_item;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_notifytion_screen1);
		notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// The activity registers itself before looking up the device, so snapshot callbacks come
		// here.
		deviceManager.setAlarmNotityListener(this);
		tag = getIntent().getIntExtra("tag", 0);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		// An unknown id ends the screen before any view is bound. onDestroy's null check covers
		// this early exit.
		if (device == null) {
			finish();
			return;
		}
		time = getIntent().getStringExtra("time").toString();
		initDate();
		initView();
		// Close the call screen automatically after 30 seconds
		handler.sendEmptyMessageDelayed(3, 30 * 1000);
	}

	private void initDate() {
		// On a parse failure, time keeps the raw extra and date stays null; the exception is only
		// printed.
		try {
			date = dateTimeFormat.parse(time);
			time = timeFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		title_item = (TextView) findViewById(R.id.title_item);
		title_item.setText(device.getDeviceModel().getDevName());
		slider_layout = (MySliderRelativeLayout1) findViewById(R.id.door_slider_layout);
		// The slider gets this activity's handler, so it can post messages to the same message
		// codes used below.
		slider_layout.setMainHandler(handler);
		snap_image_item = (ImageView) findViewById(R.id.snap_image_item);
		// Shows the snapshot already cached on the device; later snapshots arrive through message
		// 2.
		if (device.getBitmap() != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(),
					device.getBitmap());
			snap_image_item.setBackground(bd);
		}
		closeItem = (ImageView) findViewById(R.id.close_doorbell_item);
		openItem = (ImageView) findViewById(R.id.open_doorbell_item);
		ringItem = (ImageView) findViewById(R.id.door_slider_icon);
		startAnimation();
		leftItem = (ImageView) findViewById(R.id.left_item);
		rightItem = (ImageView) findViewById(R.id.right_item);
		startLeftAnimation();
		startRightAnimation();

		closeItem.setOnClickListener(this);
		openItem.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (device != null) {
			DeviceManager.doorBellAlarmMap.remove(device.getDeviceModel().getDevID());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back acts like the close button: it cancels the timeout, vibrates, cancels notification
		// 1514, finishes, and returns true to consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isFinish = true;
			handler.removeMessages(3);
			if (tag == 1) {
				device.setDoorBellBusy();
			}
			virbate();
			notifyManager.cancel(1514);
			finish();
			// When DeviceManager reports the app running in the background, the task is pushed
			// behind other apps rather than revealing an earlier screen.
			if (DeviceManager.isBackgroundRunning) {
				moveTaskToBack(true);
			}
			DeviceManager.isDoorBellCalling = false;
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Answering leaves isDoorBellCalling set; DoorbellPlayActivity clears it when it exits.
		if (id == R.id.open_doorbell_item) {
			isFinish = true;
			handler.removeMessages(3);
			Intent intent = new Intent(this, DoorbellPlayActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			notifyManager.cancel(1514);
			virbate();
			finish();

		} else if (id == R.id.close_doorbell_item) {
			DeviceManager.isDoorBellCalling = false;
			isFinish = true;
			handler.removeMessages(3);
			if (tag == 1) {
				device.setDoorBellBusy();
			}
			virbate();
			notifyManager.cancel(1514);
			finish();
			DeviceManager.isDoorBellCalling = false;
			if (DeviceManager.isBackgroundRunning) {
				moveTaskToBack(true);
			}

		}
	}

	// 0: answer, 1: reject, 2: snapshot arrived, 3: call timed out
	private Handler handler = new Handler() {
		// The handler was created with the activity, so it runs on the main thread and can touch
		// views for callbacks from other threads.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0) {
				isFinish = true;
				handler.removeMessages(3);
				Intent intent = new Intent(DoorbellNotifytionActivity1.this,
						DoorbellPlayActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				notifyManager.cancel(1514);
				finish();
			} else if (msg.what == 1) {
				DeviceManager.isDoorBellCalling = false;
				isFinish = true;
				handler.removeMessages(3);
				if (tag == 1) {
					device.setDoorBellBusy();
				}
				notifyManager.cancel(1514);
				finish();
				if (DeviceManager.isBackgroundRunning) {
					moveTaskToBack(true);
				}
			} else if (msg.what == 2) {
				if (image != null) {
					BitmapDrawable bd = new BitmapDrawable(getResources(),
							device.getBitmap());
					snap_image_item.setBackground(bd);
				}
			} else if (msg.what == 3) {
				// The calling flag is cleared even when isFinish is set; the finish and
				// move-to-back steps run only if no user choice was made.
				DeviceManager.isDoorBellCalling = false;
				if (!isFinish) {
					notifyManager.cancel(1514);
					finish();
					if (DeviceManager.isBackgroundRunning) {
						moveTaskToBack(true);
					}
				}
			}
		};
	};

	private void startAnimation() {
		ringItem.setImageResource(R.drawable.ring_alarm_anim);
		animationDrawable = (AnimationDrawable) ringItem.getDrawable();
		animationDrawable.start();
	}

	private void startLeftAnimation() {
		leftItem.setImageResource(R.drawable.left_anim);
		leftAnimationDrawable = (AnimationDrawable) leftItem.getDrawable();
		leftAnimationDrawable.start();
	}

	private void startRightAnimation() {
		rightItem.setImageResource(R.drawable.right_anim);
		rightAnimationDrawable = (AnimationDrawable) rightItem.getDrawable();
		rightAnimationDrawable.start();
	}

	@Override
	public void callBack_SnapShot(Bitmap bitmap) {
		image = bitmap;
		handler.sendEmptyMessage(2);
	}

	private void virbate() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}
}
