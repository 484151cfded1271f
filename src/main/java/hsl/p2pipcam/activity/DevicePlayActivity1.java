package hsl.p2pipcam.activity;

import android.os.Bundle;

import security.ipcam.R;

public class DevicePlayActivity1 extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_play_screen1);
	}
}
