/*
 * Collects the Wi-Fi name and password to send to a camera, prefilling the name with the SSID of
 * the network the phone is connected to. onCreate registers this screen in voiceConnetActivits so
 * VoiceBindActivity can close it once a device is chosen. The configure button passes both fields
 * as the wifi_name and wifi_pwd extras to VoiceBindActivity. The checkbox toggles whether the
 * password is readable.
 */
package hsl.p2pipcam.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import security.ipcam.R;

/**
 * 手动设置连接WiFi页面
 */
public class VoiceConnectionActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	private WifiManager mWifiManager;
	private EditText wifi_name,wifi_pwd;
	private CheckBox password_check;
	private Button config_btn;
    private String    mConnectedSsid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voiceconnection_screen);
		// initViews must run first, because initNetWorkParam writes into the wifi_name field it
		// finds.
		initViews();
		initNetWorkParam();
		voiceConnetActivits.add(this);
	}
	
	private void initNetWorkParam() {
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off, the name field is left empty for the user to fill in.
		if (mWifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			mConnectedSsid = wifiInfo.getSSID();
			int iLen = mConnectedSsid.length();
			if (iLen != 0) {
				// Android's getSSID wraps a readable name in double quotes. For example,
				// "\"Home\"" (length 6) becomes substring(1, 5), which is Home.
				if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\"")) {
					mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);
				}
				wifi_name.setText(mConnectedSsid);
			}
		}
	}
	
	private void initViews() {
		initHeaderView();
		hideFunction();
		setTitleText(getResources().getString(R.string.voiceconnection_title));
		setBackText(getResources().getString(R.string.back));
		wifi_name = (EditText) findViewById(R.id.wifi_name_item);
		wifi_pwd = (EditText) findViewById(R.id.wifi_pwd_item);
		password_check = (CheckBox) findViewById(R.id.password_enable);
		password_check.setOnCheckedChangeListener(this);
		config_btn = (Button)findViewById(R.id.config_btn);
		config_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VoiceConnectionActivity.this, VoiceBindActivity.class);
				// Both fields are passed as typed, including an empty password.
				intent.putExtra("wifi_name", wifi_name.getText().toString());
				intent.putExtra("wifi_pwd", wifi_pwd.getText().toString());
				startActivity(intent);
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		switch (v.getId()) {
		case R.id.password_enable:
			// Checked shows the password as plain text; unchecked masks it again.
			if(isChecked){
				wifi_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}else{
				wifi_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			break;
		}
	}
}
