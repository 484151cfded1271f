/*
 * Shows a countdown while polling a device for bound alarm devices, then moves on to
 * WvrSearchTerminalActivity. onCreate sends request 8477, and each one-second message 0 lowers
 * num, updates the label, schedules the next tick and polls with 8478. callBackParams posts
 * message 1 as soon as an 8478 reply lists at least one alarm device, and the search screen opens
 * at once. If no device appears, the screen opens anyway when the countdown ends. onPause stops
 * the ticks and detaches the listener, and onResume restarts both from the current num.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.WvrDeviceSettingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class WvrDeviceBindActivity extends BaseActivity implements
		WvrDeviceSettingListener {
	private DeviceManager deviceManager;
	private Device device;
	private ImageView loading;
	/**
	 * Seconds left on screen. Starting at 15, ticks lower it to 1 with 14 polls, and the fifteenth
	 * tick, at about 15 s, opens the search screen.
	 */
	private int num = 15;
	private TextView num_item;
	private AnimationDrawable animationDrawable;
	private String name;
	private int selected = 0;
	private int sit = 0;

	private Handler freshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Message 0 is a countdown tick; the other branch handles message 1, which
			// callBackParams sends once a bound device is found.
			if (msg.what == 0) {
				if (num == 1) {
					Intent intent = new Intent(WvrDeviceBindActivity.this,
							WvrSearchTerminalActivity.class);
					intent.putExtra("did", device.getDeviceModel().getDevID());
					// The type and sit extras are only added when name equals the remote-control
					// label; did and name are always passed.
					if (name.equals(getResources().getString(
							R.string.remote_control_lable))) {
						intent.putExtra("type", 2);
						intent.putExtra("sit", sit);
					}
					intent.putExtra("name", name);
					startActivity(intent);
					finish();
				} else {
					num = num - 1;
					num_item.setText(new StringBuilder(String.valueOf(num))
							.toString());
					// The next tick is scheduled before polling, so the countdown keeps running
					// even if no reply comes.
					freshHandler.sendEmptyMessageDelayed(0, 1000);
					// poll the alarm device list once per countdown tick
					device.getWvrDeviceParam(8478);
				}

			} else {
				Intent intent = new Intent(WvrDeviceBindActivity.this,
						WvrSearchTerminalActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				if (name.equals(getResources().getString(
						R.string.remote_control_lable))) {
					intent.putExtra("type", 2);
					intent.putExtra("sit", sit);
				}
				intent.putExtra("name", name);
				startActivity(intent);
				finish();
				// Clearing the pending tick stops it from opening the search screen a second time
				// after this one has started it.
				freshHandler.removeMessages(0);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wvr_bind_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setWvrDeviceSettingListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		if (device == null) {
			finish();
			return;
		}
		name = getIntent().getStringExtra("name");
		selected = getIntent().getIntExtra("selected", 0);
		sit = getIntent().getIntExtra("sit", 0);
		// Only 8478 replies are acted on in callBackParams, so the reply to this request is
		// ignored there.
		device.getWvrDeviceParam(8477);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		freshHandler.removeMessages(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		freshHandler.removeMessages(0);
		// The listener is cleared on pause, so replies arriving while paused are dropped and the
		// countdown waits for onResume.
		deviceManager.setWvrDeviceSettingListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		deviceManager.setWvrDeviceSettingListener(this);
		freshHandler.removeMessages(0);
		// onResume also runs right after onCreate, so this remove-then-send replaces the tick
		// queued by initView and keeps a single chain of ticks.
		freshHandler.sendEmptyMessageDelayed(0, 1000);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.bind_terminal_lable));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		loading = (ImageView) findViewById(R.id.loading);
		loading.setImageResource(R.drawable.loading_anim);
		animationDrawable = (AnimationDrawable) loading.getDrawable();
		animationDrawable.start();
		num_item = (TextView) findViewById(R.id.num_item);
		num_item.setText(new StringBuilder(String.valueOf(num)).toString());
		freshHandler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	public void callBackParams(int userid, String json, int type) {
		if (userid == device.getUserid()) {
			if (type == 8478) {
				try {
					JSONObject obj = new JSONObject(json);
					// getJSONArray throws, and the exception is caught, when the key is missing or
					// not an array. An empty list just returns and waits for the next poll.
					JSONArray arr = obj.getJSONArray("alarm_device_list");
					if(arr == null || arr.length() <= 0){
						return;
					}
					freshHandler.sendEmptyMessage(1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Set results do not affect this screen.
	 */
	@Override
	public void callBackSetResult(int userid, int result) {
	}
}
