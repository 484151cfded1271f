/*
 * Shows the settings menu for the device named by the "did" extra and routes each entry to its own
 * settings screen. The activity finishes at once if no such device exists. The smart alarm,
 * language and light entries are shown only for type codes 3, 0 or 4, and 7; every other entry is
 * always shown. Each entry passes the device's ID from its model as "did". Restart sends its
 * command only after the user confirms.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

import security.ipcam.R;

public class DeviceSettingActivity extends BaseActivity implements
		View.OnClickListener {
	private FrameLayout wifiSettingBtn;
	private FrameLayout ftpSettingBtn;
	private FrameLayout userSettingBtn;
	private FrameLayout alarmSettingBtn;
	private FrameLayout mailSettingBtn;
	private FrameLayout sdcardSettingBtn;
	private FrameLayout timeSettingBtn;
	private FrameLayout apSettingBtn;
	private FrameLayout smartAlarmSettingBtn;
	private FrameLayout ddnsSettingBtn;
	private FrameLayout aliasSettingBtn;
	private FrameLayout languageSettingBtn;
	private FrameLayout restartBtn;
	private FrameLayout setting_light;
	private FrameLayout setting_onvif;

	private DeviceManager deviceManager;
	private Device device;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_setting_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		// Finishing and returning keeps initSettingView from running, because it reads the device
		// model directly when picking which entries to show.
		if (device == null) {
			finish();
			return;
		}
		initSettingView();
	}

	private void initSettingView() {
		initHeaderView();
		hideFunction();
		if (device != null) {
			// The title is the device name followed by the localized word for settings.
			setTitleText(device.getDeviceModel().getDevName() + " "
					+ getResources().getString(R.string.setting));
		} else {
			setTitleText(getResources().getString(R.string.setting));
		}
		wifiSettingBtn = (FrameLayout) findViewById(R.id.setting_wifi);
		ftpSettingBtn = (FrameLayout) findViewById(R.id.setting_ftp);
		userSettingBtn = (FrameLayout) findViewById(R.id.setting_user);
		alarmSettingBtn = (FrameLayout) findViewById(R.id.setting_alerm);
		mailSettingBtn = (FrameLayout) findViewById(R.id.setting_mail);
		sdcardSettingBtn = (FrameLayout) findViewById(R.id.setting_sdcard);
		timeSettingBtn = (FrameLayout) findViewById(R.id.setting_time);
		apSettingBtn = (FrameLayout) findViewById(R.id.setting_ap);
		smartAlarmSettingBtn = (FrameLayout) findViewById(R.id.setting_smart_alarm);
		ddnsSettingBtn = (FrameLayout) findViewById(R.id.setting_ddns);
		aliasSettingBtn = (FrameLayout) findViewById(R.id.setting_camera_alias);
		languageSettingBtn = (FrameLayout) findViewById(R.id.setting_language);
		// Type 3 is the smart camera code that DeviceInfoEditActivity also stores, and only that
		// type offers the smart alarm entry.
		if (device.getDeviceModel().getDeviceType() == 3) {
			smartAlarmSettingBtn.setVisibility(View.VISIBLE);
		} else {
			smartAlarmSettingBtn.setVisibility(View.GONE);
		}

		// The language setting is offered for doorbells (4) and plain cameras (0).
		if (device.getDeviceModel().getDeviceType() == 4
				|| device.getDeviceModel().getDeviceType() == 0) {
			languageSettingBtn.setVisibility(View.VISIBLE);
		} else {
			languageSettingBtn.setVisibility(View.GONE);
		}

		restartBtn = (FrameLayout) findViewById(R.id.setting_restart);
		setting_light = (FrameLayout) findViewById(R.id.setting_light);
		// Light settings appear only for type 7, the code stored for the light type.
		if (device.getDeviceModel().getDeviceType() == 7) {
			setting_light.setVisibility(View.VISIBLE);
		} else {
			setting_light.setVisibility(View.GONE);
		}
		setting_onvif = (FrameLayout) findViewById(R.id.setting_onvif);
		setting_onvif.setOnClickListener(this);
		wifiSettingBtn.setOnClickListener(this);
		ftpSettingBtn.setOnClickListener(this);
		userSettingBtn.setOnClickListener(this);
		alarmSettingBtn.setOnClickListener(this);
		mailSettingBtn.setOnClickListener(this);
		sdcardSettingBtn.setOnClickListener(this);
		timeSettingBtn.setOnClickListener(this);
		apSettingBtn.setOnClickListener(this);
		// Listeners are set on hidden entries too. A GONE view gets no clicks, so those entries
		// stay inert until they are shown.
		smartAlarmSettingBtn.setOnClickListener(this);
		ddnsSettingBtn.setOnClickListener(this);
		aliasSettingBtn.setOnClickListener(this);
		languageSettingBtn.setOnClickListener(this);
		restartBtn.setOnClickListener(this);
		setting_light.setOnClickListener(this);
	}

	/**
	 * Every branch except restart starts one settings screen with the same "did" extra. That extra
	 * is taken from the model's ID rather than from the extra this screen received.
	 */
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.setting_onvif:
			intent = new Intent(this, SettingOnvifActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(intent);
			break;
		case R.id.setting_wifi:
			intent = new Intent(this, SettingWifiActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(intent);
			break;
		case R.id.setting_ftp:
			intent = new Intent(this, SettingFtpActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(intent);
			break;
		case R.id.setting_user:
			intent = new Intent(this, SettingUserActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(intent);
			break;
		case R.id.setting_alerm:
			intent = new Intent(this, SettingAlarmActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(intent);
			break;
		case R.id.setting_mail:
			intent = new Intent(this, SettingMailActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(intent);
			break;
		case R.id.setting_sdcard:
			intent = new Intent(this, SettingSdcardActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(intent);
			break;
		case R.id.setting_time:
			intent = new Intent(this, SettingDateActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(intent);
			break;
		case R.id.setting_ap:
			intent = new Intent(this, SettingApActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(intent);
			break;
		case R.id.setting_smart_alarm:
			intent = new Intent(this, SettingSmartAlarmActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(intent);
			break;
		case R.id.setting_ddns:
			intent = new Intent(this, SettingDDNSActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(intent);
			break;
		case R.id.setting_camera_alias:
			intent = new Intent(this, SettingAliasActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(intent);
			break;
		case R.id.setting_language:
			intent = new Intent(this, DoorbellLanguageSettingActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(intent);
			break;
		case R.id.setting_restart:
			showRestartDialog();
			break;
		case R.id.setting_light:
			intent = new Intent(this, SettingLightActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(intent);
			break;
		}
	}

	/**
	 * Confirming dismisses the dialog, sends the restart command, closes this screen and shows a
	 * toast. Cancel only closes the dialog.
	 */
	private void showRestartDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_restart_device);
		builder.setPositiveButton(R.string.str_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						device.setRestartCamera();
						finish();
						showToast(getResources().getString(
								R.string.restart_camera)
								+ "...");
					}
				});
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}
}
