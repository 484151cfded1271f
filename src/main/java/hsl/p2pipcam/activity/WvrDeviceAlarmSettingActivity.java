package hsl.p2pipcam.activity;

import android.os.Bundle;

import security.ipcam.R;

public class WvrDeviceAlarmSettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_device_alarm_setting_screen);
	}
}
