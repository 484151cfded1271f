/*
 * Loads and saves a recorder's alarm settings. onCreate asks for them and sets a four second limit
 * on the progress dialog. callBackParams passes the JSON text to freshHandler, which parses it on
 * the UI thread and fills the form. function checks the duration and sends the form, and the reply
 * in callBackSetResult closes the screen on success.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.WvrDeviceSettingListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

/**
 * The recorder's alarm service: alarm on, alarm sound, mail notice and alarm duration, read with
 * 8454 and written with 8198.
 */
public class WvrDeviceAlarmSettingActivity extends BaseActivity implements WvrDeviceSettingListener {
	private DeviceManager deviceManager;
	private Device device;
	private CheckBox alarmItem;
	private CheckBox audioItem;
	private CheckBox mailItem;
	private EditText timeItem;

	/**
	 * Message codes: 0 carries the reply text in obj, 1 is the time limit, 2 is a write result in
	 * arg1.
	 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				try {
					// A missing key throws and leaves the later fields as they were; the dialog is
					// already closed.
					JSONObject obj = new JSONObject((String) msg.obj);
					alarmItem.setChecked(obj.getInt("alarm_enable") == 1);
					audioItem.setChecked(obj.getInt("alarm_audio") == 1);
					mailItem.setChecked(obj.getInt("mail") == 1);
					timeItem.setText(String.valueOf(obj.getInt("alarm_time")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == 1) {
				// Only closes the dialog; if the reply came first it is already gone and this does
				// nothing.
				hideProgressDialog();
			} else if (msg.what == 2) {
				if (msg.arg1 == 1) {
					showToast(getResources().getString(R.string.alias_setting_success));
					finish();
				} else {
					showToast(getResources().getString(R.string.alias_setting_failes));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_device_alarm_setting_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setWvrDeviceSettingListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		showProgressDialog(getResources().getString(R.string.get_wvr_device_param_lable));
		device.getWvrDeviceParam(8454);
		// After four seconds the dialog closes even with no reply, leaving the form at its layout
		// defaults.
		freshHandler.sendEmptyMessageDelayed(1, 4000);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.wvr_device_alarm_service_lable));
		setBackText(getResources().getString(R.string.back));
		alarmItem = (CheckBox) findViewById(R.id.alarm_msg_item);
		audioItem = (CheckBox) findViewById(R.id.alerm_audio);
		mailItem = (CheckBox) findViewById(R.id.alarm_mail_notice_item);
		timeItem = (EditText) findViewById(R.id.wvr_alarm_time_item);
	}

	@Override
	protected void function() {
		String time = timeItem.getText().toString().trim();
		// An empty duration is stopped here, before any parsing.
		if (TextUtils.isEmpty(time)) {
			showToast(getResources().getString(R.string.wvr_alarm_time_empty));
			return;
		}
		try {
			JSONObject obj = new JSONObject();
			obj.put("alarm_enable", alarmItem.isChecked() ? 1 : 0);
			obj.put("alarm_audio", audioItem.isChecked() ? 1 : 0);
			obj.put("mail", mailItem.isChecked() ? 1 : 0);
			obj.put("alarm_time", Integer.parseInt(time));
			device.setWvrDeviceParam(8198, obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void callBackParams(int userid, String json, int type) {
		// Replies of other types or for other devices are ignored.
		if (userid == device.getUserid() && type == 8454) {
			freshHandler.obtainMessage(0, json).sendToTarget();
		}
	}

	@Override
	public void callBackSetResult(int userid, int result) {
		if (userid == device.getUserid()) {
			// The result goes in both args; the handler reads only arg1.
			freshHandler.obtainMessage(2, result, result).sendToTarget();
		}
	}
}
