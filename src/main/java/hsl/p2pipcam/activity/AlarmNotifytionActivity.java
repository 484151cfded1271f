/*
 * Shows a full-screen alarm alert for one device. onCreate reads the device id, time, message,
 * channel and zone type from the launching intent, fills the views and schedules an automatic
 * dismissal after 30 seconds. Device callbacks (a snapshot, and for type 1 devices a zone
 * parameter reply) only store data and post a message to mHandler, which does every view update
 * and navigation step. The slider is handed mHandler too: message 0 opens the live view, while
 * message 1 and the close icon dismiss the alert, each cancelling notification 1514 first.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.p2pipcam.bean.SitModel;
import hsl.p2pipcam.bean.TerminalModel;
import hsl.p2pipcam.component.MySliderRelativeLayout1;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AlarmNotityListener;
import hsl.p2pipcam.manager.listener.SmartAlarmSetListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class AlarmNotifytionActivity extends BaseActivity implements
		View.OnClickListener, AlarmNotityListener, SmartAlarmSetListener {

	private TextView nameItem;
	private TextView timeItem;
	private ImageView snapItem;
	private ImageView getup_finish_ico;
	private TextView message_item;
	private MySliderRelativeLayout1 slider_layout;
	private ImageView imgView_getup_arrow = null;
	private AnimationDrawable animArrowDrawable = null;
	private NotificationManager notifyManager;

	private String time;

	private Device device;

	private DeviceManager deviceManager;

	private int channel;

	private String message;
	private Bitmap image;
	/**
	 * Maps a zone index from the parsed reply to its stored sits. It is rebuilt on each reply for
	 * this device and read only by handler case 3.
	 */
	private Map<Integer, TerminalModel> channelMap = new HashMap<Integer, TerminalModel>();
 
	/**
	 * Defaults to 0 when the intent lacks it, which falls to the default branch of case 3 and
	 * shows the intent message.
	 */
	private int type; // 防区类型

	/**
	 * The no-arg constructor binds the handler to the thread that creates the activity, so posted
	 * view updates run on the UI thread.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0) {
				Intent intent;
				// Type 1 opens WvrDevicePlayActivity with tag 1 and the alarm channel, which is -1
				// if the intent had none. Other types open DevicePlayActivity1 with only the
				// device id.
				if (device.getDeviceModel().getDeviceType() == 1) { // 来自wvr
					intent = new Intent(AlarmNotifytionActivity.this,
							WvrDevicePlayActivity.class);
					intent.putExtra("tag", 1);
					intent.putExtra("channel", channel);
				} else {

					intent = new Intent(AlarmNotifytionActivity.this,
							DevicePlayActivity1.class);

				}
				intent.putExtra("did", device.getDeviceModel().getDevID());
				// CLEAR_TOP reuses a play screen already in the task and drops activities above it
				// instead of stacking a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(intent);

				notifyManager.cancel(1514);
				finish();
			} else if (msg.what == 1) {

				notifyManager.cancel(1514);
				finish();

				// If the app was in the background when the alert came, its task is moved back
				// behind other apps after the alert closes.
				if(DeviceManager.isBackgroundRunning){
					moveTaskToBack(true);
				}
			} else if (msg.what == 2) {
				if (image != null)
					snapItem.setImageBitmap(image);
			} else if (msg.what == 3) { // wvr
				String aliasName = null;
				SitModel sitModel = null;
				TerminalModel terminalModel = null;

				// Codes 0x44 to 0x53 run four per zone: zone = (type - 0x44) / 4 + 1 and sit index
				// = (type - 0x44) % 4. For example, 0x49 gives 5 / 4 + 1 = zone 2 and 5 % 4 = sit
				// 1. Zone 0 is never looked up, and the parse leaves it empty.
				switch (type) {
				case 0x44:
					terminalModel = channelMap.get(1);
					if (null != terminalModel) {
						// get returns null when that sit index was not stored (its code was not
						// 2), so sitModel stays null.
						sitModel = (SitModel) terminalModel.getData().get(0);
					}
					break;
				case 0x45:
					terminalModel = channelMap.get(1);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(1);
					}
					break;
				case 0x46:
					terminalModel = channelMap.get(1);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(2);
					}
					break;
				case 0x47:
					terminalModel = channelMap.get(1);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(3);
					}
					break;

				case 0x48:
					terminalModel = channelMap.get(2);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(0);
					}
					break;
				case 0x49:
					terminalModel = channelMap.get(2);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(1);
					}
					break;
				case 0x4A:
					terminalModel = channelMap.get(2);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(2);
					}
					break;
				case 0x4B:
					terminalModel = channelMap.get(2);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(3);
					}
					break;
				case 0x4C:
					terminalModel = channelMap.get(3);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(0);
					}
					break;

				case 0x4D:
					terminalModel = channelMap.get(3);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(1);
					}
					break;

				case 0x4E:
					terminalModel = channelMap.get(3);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(2);
					}
					break;

				case 0x4F:
					terminalModel = channelMap.get(3);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(3);
					}
					break;
				case 0x50:
					terminalModel = channelMap.get(4);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(0);
					}
					break;
				case 0x51:
					terminalModel = channelMap.get(4);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(1);
					}
					break;
				case 0x52:
					terminalModel = channelMap.get(4);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(2);
					}
					break;
				case 0x53:
					terminalModel = channelMap.get(4);
					if (null != terminalModel) {
						sitModel = (SitModel) terminalModel.getData().get(3);
					}
					break;
				default:
					message_item.setText(message);
					break;
				}
				// The alias plus a localized suffix replaces the text. For an in-range type with
				// no stored sit, the text is left as it was.
				if (null != sitModel) {
					aliasName = sitModel.getAlias()+getStringText(R.string.wvr_channel_alarm);
					message_item.setText(aliasName);
				}

			}
		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_notifytion_screen);

		initView();

		notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String did = getIntent().getStringExtra("did");
		time = getIntent().getStringExtra("time");

		message = getIntent().getStringExtra("message");
		// A missing channel becomes -1, and it is forwarded as is in case 0.
		channel = getIntent().getIntExtra("channel", -1);
		type = getIntent().getIntExtra("type", 0);

		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registers this activity on the shared manager so snapshot callbacks reach
		// callBack_SnapShot.
		deviceManager.setAlarmNotityListener(this);

		device = deviceManager.getDevice(did);

		if (null != device) {
			if (device.getDeviceModel().getDeviceType() == 1) {
				deviceManager.setSmartAlarmSetListener(this);
				// Asks the device for parameter 8474. The reply comes back through
				// smartAlarmCodeGetParamsResult, which builds channelMap.
				device.getWvrDeviceParam(8474);
			}
			setValue();
			// Posts the dismissal message (what 1) to run 30 seconds from now.
			mHandler.sendEmptyMessageDelayed(1, 30 * 1000);

		} else {
			// If the id is unknown, the alert closes at once and no timer is scheduled.
			finish();
		}

	}

	/**
	 * For type 1 devices only the name is set here. The message text is filled by handler case 3
	 * once zone aliases arrive.
	 */
	private void setValue() {
		timeItem.setText(time);
		if (device.getBitmap() != null) {
			snapItem.setImageBitmap(device.getBitmap());
		}
		if (device.getDeviceModel().getDeviceType() == 3) {
			nameItem.setText(device.getDeviceModel().getDevName());
			message_item.setText(message);
		}

		if (device.getDeviceModel().getDeviceType() == 1) { // wvr
			nameItem.setText(device.getDeviceModel().getDevName());
		} else {
			nameItem.setText(device.getDeviceModel().getDevName());
			message_item.setText(message);
		}
	}

	private void initView() {

		timeItem = (TextView) findViewById(R.id.alarm_date);
		snapItem = (ImageView) findViewById(R.id.image_alarm);
		nameItem = (TextView) findViewById(R.id.device_name);
		message_item = (TextView) findViewById(R.id.message_item);
		slider_layout = (MySliderRelativeLayout1) findViewById(R.id.slider_layout);
		// Gives the slider the same handler, so its messages go through the what-code dispatch
		// above.
		slider_layout.setMainHandler(mHandler);

		imgView_getup_arrow = (ImageView) findViewById(R.id.getup_arrow);
		animArrowDrawable = (AnimationDrawable) imgView_getup_arrow
				.getBackground();
		// The arrow's background must be an AnimationDrawable for this cast to work.
		animArrowDrawable.start(); 
		getup_finish_ico = (ImageView) findViewById(R.id.getup_finish_ico);
		getup_finish_ico.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.getup_finish_ico:
			notifyManager.cancel(1514);
			finish();
			if(DeviceManager.isBackgroundRunning){
				moveTaskToBack(true);
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void callBack_SnapShot(Bitmap bitmap) {
		image = bitmap;
		// Stores the bitmap and leaves the ImageView update to handler case 2.
		mHandler.sendEmptyMessage(2);
	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String params) { // wvr
		// Replies whose userid differs from this device's are ignored entirely.
		long deviceId = device.getUserid();
		try {
			if (userid == deviceId) {
				// Clearing first means only zones from the latest reply remain.
				channelMap.clear();
				JSONObject obj = new JSONObject(params);

				JSONArray zones = obj.getJSONArray("zone");
				for (int i = 0; i < zones.length(); i++) {
					JSONObject zone = zones.getJSONObject(i);
					JSONArray sits = zone.getJSONArray("sit");
					TerminalModel model = new TerminalModel();
					for (int j = 0; j < sits.length(); j++) {
						// Zone 0 is skipped, but an empty model is still stored under key 0.
						if (i != 0) { // 第一个SOS数据不要
							JSONObject sit = sits.getJSONObject(j);
							int code = sit.getInt("code");

							// Only sits with code 2 are stored, keyed by their index j, so a
							// zone's indices can have gaps.
							if (code == 2) { // 进行设防的code判断
								String alias = sit.getString("alias");
								int key = sit.getInt("key");
								int link_channel = sit
										.getInt("link_channel");
								int ptz = sit.getInt("ptz");

								SitModel sitModel = new SitModel();
								sitModel.setCode(code);
								sitModel.setAlias(alias);
								sitModel.setKey(key);
								sitModel.setLink_channel(link_channel);
								sitModel.setPtz(ptz);
								sitModel.setSit(j);

								model.getData().put(j, sitModel);
							}
						}

					}
					channelMap.put(i, model);
				}

				// View changes are left to handler case 3, which reads the map built here.
				mHandler.sendEmptyMessage(3); // 消息处理设置设防
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Results of parameter-set requests are not used by this screen.
	 */
	@Override
	public void setSmartAlarmCodeParamsResult(long userid, long nType,
			int nResult) {

	}
}
