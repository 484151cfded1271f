package hsl.p2pipcam.activity;

import android.os.Bundle;

import security.ipcam.R;

public class SettingDateActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_date_screen);
	}
}
