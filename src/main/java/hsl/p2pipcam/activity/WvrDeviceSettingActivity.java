/*
 * Settings menu for one recorder device. Each row opens its own settings screen and passes the
 * device's id under "did", and the restart row sends a restart command after confirmation. The
 * device is looked up from the intent's "did" in onCreate, and the screen closes if it is not
 * found. All rows share one click handler that dispatches on view id.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

import security.ipcam.R;

public class WvrDeviceSettingActivity extends BaseActivity implements View.OnClickListener{
	private DeviceManager deviceManager;
	private Device device;
	private LinearLayout wvr_info_item;
	private LinearLayout wvr_wifi_item;
	private LinearLayout wvr_ap_item;
	private LinearLayout wvr_user_item;
	private LinearLayout wvr_time_item;
	private LinearLayout wvr_mail_item;
	private LinearLayout wvr_record_item;
	private LinearLayout wvr_alerm_service_item;
	private LinearLayout wvr_smart_alarm_item;
	private LinearLayout wvr_restart_item;
	private LinearLayout wvr_tongdao_item;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_device_setting_screen);
		// Views and click listeners are set up before the device lookup; device is read only when
		// a row is clicked.
		initView();
		deviceManager = DeviceManager.getDeviceManager(WvrDeviceSettingActivity.this);
		String did = getIntent().getStringExtra("did");
		device  = deviceManager.getDevice(did);
		// finish() only schedules the close; onCreate still runs to its end, and nothing after
		// this uses device.
		if(device == null){
			finish();
		}
	}

	private void initView(){
		initHeaderView();
		hideFunction();
		setTitleText(getResources().getString(R.string.setting));
		setBackText(getResources().getString(R.string.back));
		
		wvr_info_item = (LinearLayout)findViewById(R.id.wvr_info_item);
		wvr_wifi_item = (LinearLayout)findViewById(R.id.wvr_wifi_item);
		wvr_ap_item = (LinearLayout)findViewById(R.id.wvr_ap_item);
		wvr_user_item = (LinearLayout)findViewById(R.id.wvr_user_item);
		wvr_time_item = (LinearLayout)findViewById(R.id.wvr_time_item);
		wvr_mail_item = (LinearLayout)findViewById(R.id.wvr_mail_item);
		wvr_record_item = (LinearLayout)findViewById(R.id.wvr_record_item);
		wvr_alerm_service_item = (LinearLayout)findViewById(R.id.wvr_alerm_service_item);
		wvr_smart_alarm_item = (LinearLayout)findViewById(R.id.wvr_smart_alarm_item);
		wvr_tongdao_item = (LinearLayout)findViewById(R.id.wvr_tongdao_item);
		wvr_restart_item = (LinearLayout)findViewById(R.id.wvr_restart_item);
		
		
		wvr_info_item.setOnClickListener(this);
		wvr_wifi_item.setOnClickListener(this);
		wvr_ap_item.setOnClickListener(this);
		wvr_user_item.setOnClickListener(this);
		wvr_time_item.setOnClickListener(this);
		wvr_mail_item.setOnClickListener(this);
		wvr_record_item.setOnClickListener(this);
		wvr_alerm_service_item.setOnClickListener(this);
		wvr_smart_alarm_item.setOnClickListener(this);
		wvr_tongdao_item.setOnClickListener(this);
		wvr_restart_item.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Dispatch by view id; a click on any other view does nothing.
		int id = v.getId();
		if(id == R.id.wvr_info_item){
			Intent info_item = new Intent(this,WvrDeviceInfoActivity.class);
			// Child screens receive the device model's own id under the same "did" key this screen
			// was opened with.
			info_item.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(info_item);
		} else if(id == R.id.wvr_wifi_item){
			Intent wifi_item = new Intent(this,WvrDeviceWifiSettingActivity.class);
			wifi_item.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(wifi_item);
		} else if(id == R.id.wvr_ap_item){
			Intent ap_item = new Intent(this,WvrDeviceApSettingActivity.class);
			ap_item.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(ap_item);
		} else if(id == R.id.wvr_user_item){
			Intent user_item = new Intent(this,WvrDeviceUserSettingActivity.class);
			user_item.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(user_item);
		} else if(id == R.id.wvr_time_item){
			Intent time_item = new Intent(this,WvrDeviceDateSettingActivity.class);
			time_item.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(time_item);
		} else if(id == R.id.wvr_mail_item){
			Intent mail_item = new Intent(this,WvrDeviceMailSettingActivity.class);
			mail_item.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(mail_item);
		}  else if(id == R.id.wvr_record_item){
			Intent record_item = new Intent(this,WvrRecordPlanSettingActivity.class);
			record_item.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(record_item);
		} else if(id == R.id.wvr_tongdao_item){
			Intent tongdao_item = new Intent(this, WvrDeviceChannelSettingActivity.class);
			tongdao_item.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(tongdao_item);
		} else if(id == R.id.wvr_alerm_service_item){
			Intent alerm_service_item = new Intent(this,WvrDeviceAlarmSettingActivity.class);
			alerm_service_item.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(alerm_service_item);
		} else if(id == R.id.wvr_smart_alarm_item){
			// The smart-alarm row opens WvrDeviceTerminalActivity.
			Intent smart_alarm_item = new Intent(this,WvrDeviceTerminalActivity.class);
			smart_alarm_item.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(smart_alarm_item);
		}  else if(id == R.id.wvr_restart_item){
			// Restart is sent only from the dialog's positive button.
			showRestartDialog();
		}
	}
	
	private void showRestartDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_restart_device);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The restart command goes out before the screen closes; the toast still shows
				// after finish(), since finish() only schedules the close.
				device.setWvrRestartCamera();
				finish();
				showToast(getResources().getString(R.string.restart_camera) + "...");
			}
		});
		// A null listener leaves the button to just dismiss the dialog, so cancelling sends
		// nothing.
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}
}
