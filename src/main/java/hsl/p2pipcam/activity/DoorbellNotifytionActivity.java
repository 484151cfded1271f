/*
 * Full-screen incoming doorbell call. It shows the device name, the ring time as HH:mm, a snapshot
 * and a ringing animation, and lets the user answer or decline. Answering, by the open button or
 * by message 0 on the handler given to the slider layout, starts DoorbellPlayActivity1 with the
 * device id and tag. Declining, by the close button, the back key or message 1, clears
 * DeviceManager.isDoorBellCalling, calls setDoorBellBusy when tag is 1 and may move the task to
 * the background. Each answer or decline cancels notification 1514, sets isFinish and removes
 * message 3, which otherwise closes the screen 30 seconds after start.
 */
package hsl.p2pipcam.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class DoorbellNotifytionActivity extends BaseActivity implements
		AlarmNotityListener, View.OnClickListener
{

	private TextView title_item, nameItem, timeItem;

	private ImageView closeItem, openItem, ringItem, snap_image_item;

	private MySliderRelativeLayout1 slider_layout;

	private Device device;
	private DeviceManager deviceManager;

	private NotificationManager notifyManager;

	private AnimationDrawable animationDrawable;

	private String time;
	private Date date;
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * This value is passed on to DoorbellPlayActivity1. When it is 1, a decline also calls
	 * setDoorBellBusy on the device.
	 */
	private int tag;

	/**
	 * Latest snapshot from callBack_SnapShot, kept so that handling message 2 can put it on
	 * screen.
	 */
	private Bitmap image;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_notifytion_screen);
		notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setAlarmNotityListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		if (device == null)
		{
			finish();
			return;
		}
		// initDate reformats this value. If it doesn't match yyyy-MM-dd HH:mm:ss, parsing fails
		// and the raw string is shown unchanged.
		time = getIntent().getStringExtra("time").toString();
		tag = getIntent().getIntExtra("tag", 0);
		initDate();
		initView();
		// Auto-dismiss after 30 seconds unless the user answers or declines first.
		handler.sendEmptyMessageDelayed(3, 30000);
	}

	private void initDate()
	{
		try
		{
			// For example, a time part of 14:05:33 is shown as 14:05, and the date part is dropped
			// from the display.
			date = dateTimeFormat.parse(time);
			time = timeFormat.format(date);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}

	private void initView()
	{

		title_item = (TextView) findViewById(R.id.title_item);
		if (device != null && device.getDeviceModel() != null)
		{
			title_item.setText(device.getDeviceModel().getDevName());
		}
		slider_layout = (MySliderRelativeLayout1) findViewById(R.id.door_slider_layout);
		slider_layout.setMainHandler(handler);

		snap_image_item = (ImageView) findViewById(R.id.snap_image_item);
		if (device.getBitmap() != null)
		{
			snap_image_item.setImageBitmap(device.getBitmap());
		}
		nameItem = (TextView) findViewById(R.id.name_item);
		timeItem = (TextView) findViewById(R.id.time_item);

		nameItem.setText(device.getDeviceModel().getDevName());
		timeItem.setText(time);

		closeItem = (ImageView) findViewById(R.id.close_doorbell_item);
		openItem = (ImageView) findViewById(R.id.open_doorbell_item);
		ringItem = (ImageView) findViewById(R.id.door_slider_icon);

		startAnimation();

		closeItem.setOnClickListener(this);
		openItem.setOnClickListener(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (device != null)
		{
			// This runs however the screen closed, including the 30-second timeout, so the shared
			// map loses this device's entry each time.
			DeviceManager.doorBellAlarmMap.remove(device.getDeviceModel().getDevID());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back key is treated as a decline and repeats the close button's steps.
			isFinish = true;
			handler.removeMessages(3);
			if(tag == 1){
				device.setDoorBellBusy();
			}
			virbate();
			notifyManager.cancel(1514);
			finish();
			DeviceManager.isDoorBellCalling = false;
			// When DeviceManager reports background running, the whole task is moved back instead
			// of leaving an earlier screen of it in front.
			if (DeviceManager.isBackgroundRunning)
			{
				moveTaskToBack(true);
			}
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Set by each answer or decline so that the timeout branch does not finish the screen again.
	 */
	public boolean isFinish = false;

	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			if (msg.what == 0)
			{
				isFinish = true;
				// Same steps as the open button, without the vibration.
				handler.removeMessages(3);
				Intent intent = new Intent(DoorbellNotifytionActivity.this,
						DoorbellPlayActivity1.class);
				intent.putExtra("tag", tag);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				notifyManager.cancel(1514);
				finish();
			}
			else if(msg.what == 1){
				// Same steps as the close button, without the vibration.
				DeviceManager.isDoorBellCalling = false;
				isFinish = true;
				handler.removeMessages(3);
				if(tag == 1){
					device.setDoorBellBusy();
				}
				notifyManager.cancel(1514);
				finish();
				if(DeviceManager.isBackgroundRunning){
					moveTaskToBack(true);
				}
			}
			else if(msg.what == 2){
				if(image != null){
					snap_image_item.setImageBitmap(image);
				}
			}else if(msg.what == 3){
				DeviceManager.isDoorBellCalling = false;
				if(!isFinish){
					notifyManager.cancel(1514);
					finish();
					if(DeviceManager.isBackgroundRunning){
						moveTaskToBack(true);
					}
				}
			}
		};
	};

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.open_doorbell_item)
		{
			isFinish = true;
			handler.removeMessages(3);
			Intent intent = new Intent(this, DoorbellPlayActivity1.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			// With CLEAR_TOP, an existing play screen in the task has the activities above it
			// removed and is reused rather than stacked a second time.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("tag", tag);
			startActivity(intent);
			notifyManager.cancel(1514);
			virbate();
			finish();
		}
		else if (id == R.id.close_doorbell_item)
		{
			DeviceManager.isDoorBellCalling = false;
			isFinish = true;
			handler.removeMessages(3);
			if(tag == 1){
				device.setDoorBellBusy();
			}
			virbate();
			notifyManager.cancel(1514);
			finish();
			if (DeviceManager.isBackgroundRunning)
			{
				moveTaskToBack(true);
			}
		}
	}

	private void startAnimation()
	{
		ringItem.setImageResource(R.drawable.ring_anim);
		// The cast holds only because ring_anim is a frame animation, which makes getDrawable
		// return an AnimationDrawable.
		animationDrawable = (AnimationDrawable) ringItem.getDrawable();
		animationDrawable.start();
	}

	@Override
	public void callBack_SnapShot(Bitmap bitmap)
	{
		image = bitmap;
		handler.sendEmptyMessage(2);
	}

	private void virbate()
	{
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// A 200 ms vibration as feedback when the user answers or declines.
		vibrator.vibrate(200);
	}
}
