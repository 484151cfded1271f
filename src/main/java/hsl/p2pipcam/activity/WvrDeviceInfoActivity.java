/*
 * Shows read-only information about a WVR device. onCreate registers as the device-setting
 * listener, leaves if no device matches the "did" extra, then requests type 8449 behind a progress
 * dialog with a 4 s timeout (message 1). callBackParams passes this device's reply text to
 * freshHandler as message 0, which parses it and fills eight text fields. onDestroy passes null to
 * the manager to unregister.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.WvrDeviceSettingListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

/**
 * 
 * Description:WVR设备设备信息
 * 
 */
public class WvrDeviceInfoActivity extends BaseActivity implements WvrDeviceSettingListener{
	private Device device;
	private DeviceManager deviceManager;
	
	private TextView visionItem;
	private TextView nameItem;
	private TextView numberItem;
	private TextView alarmStatusItem;
	private TextView macItem;
	private TextView wifiMacItem;
	private TextView diskItem;
	private TextView diskZoneItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_device_info_screen);
		initView();
		
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setWvrDeviceSettingListener(this);
		device = deviceManager.getDevice(did);
		// An unknown "did" closes the screen before any request is sent; deviceManager is already
		// assigned, so onDestroy can still use it.
		if (device == null) {
			finish();
			return;
		}
		
		device.getWvrDeviceParam(8449);
		showProgressDialog(getResources().getString(
				R.string.get_wvr_device_param_lable));
		// If no reply arrives in 4000 ms the dialog is hidden and the fields keep their layout
		// defaults.
		freshHandler.sendEmptyMessageDelayed(1, 4 * 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setWvrDeviceSettingListener(null);
	}

	private void initView() {
		initHeaderView();
		hideFunction();
		setTitleText(getResources().getString(R.string.wvr_device_info_lable));
		setBackText(getResources().getString(R.string.back));

		visionItem = (TextView) findViewById(R.id.wvr_device_vision_item);
		nameItem = (TextView) findViewById(R.id.wvr_device_name_item);
		numberItem = (TextView) findViewById(R.id.wvr_device_number_item);
		alarmStatusItem = (TextView) findViewById(R.id.wvr_alarm_status_item);
		macItem = (TextView) findViewById(R.id.wvr_mac_item);
		wifiMacItem = (TextView) findViewById(R.id.wvr_wifi_mac_item);
		diskItem = (TextView) findViewById(R.id.wvr_disk_item);
		diskZoneItem = (TextView) findViewById(R.id.wvr_disk_zone_item);
	}

	@Override
	public void callBackParams(int userid, String json, int type) {
		// Every parameter reply for this device is treated as device info; the type is not
		// checked.
		if (userid == device.getUserid()) {
			Message msg = freshHandler.obtainMessage(0, json);
			freshHandler.sendMessage(msg);
		}
	}
	
	private Handler freshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every value is read as a string; the first missing key stops the filling, so earlier
			// fields stay set and later ones keep their defaults.
			if(msg.what == 0) {
				hideProgressDialog();
				String json = (String) msg.obj;
				try {
					JSONObject obj = new JSONObject(json);
					visionItem.setText(obj.getString("sys_ver"));
					nameItem.setText(obj.getString("alias"));
					numberItem.setText(obj.getString("deviceid"));
					alarmStatusItem.setText(obj.getString("alarm_status"));
					macItem.setText(obj.getString("mac"));
					wifiMacItem.setText(obj.getString("wifimac"));
					diskItem.setText(obj.getString("harddiskstatus"));
					diskZoneItem.setText(obj.getString("hdpartitionnum"));
				} catch(JSONException e) {
					e.printStackTrace();
				}
			} else if(msg.what == 1){
				hideProgressDialog();
			}
		}
	};

	@Override
	public void callBackSetResult(int userid, int result) {
		
	}

}
