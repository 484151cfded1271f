/*
 * Collects the Wi-Fi name, password and an optional key for the device, then hands them to
 * WifiBindActivity. On open it prefills the name from the phone's current connection and the
 * password saved for that name in the "wlan" preferences. The key can be typed or filled in by
 * scanning a code with CaptureActivity. Pressing configure saves the password under the entered
 * name and starts the bind screen. The activity adds itself to voiceConnetActivits so the bind
 * screen can close it once a device is chosen.
 */
package hsl.p2pipcam.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import hsl.p2pipcam.zxingtwodimensioncode.CaptureActivity;

import security.ipcam.R;

public class WifiConnectionActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	private EditText wifi_name, wifi_pwd;

	private CheckBox password_check;
	private Button config_btn ,scan_item;
	private SharedPreferences sPre;
	private SharedPreferences.Editor edit;

	private int type;
	private String mConnectedSsid;
	private WifiManager mWifiManager;
	private EditText wifi_key_item;
	/**
	 * Key sent to the bind screen. A scan result sets it; on configure it is taken from the key
	 * field, falling back to a fixed 16-character default when that field is empty.
	 */
	private String key = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_connection_screen);// 设置布局
		sPre =getSharedPreferences("wlan", MODE_MULTI_PROCESS);
		edit = sPre.edit();
		type = this.getIntent().getIntExtra("type", 0);
		initViews();
		initNetWorkParam();

		voiceConnetActivits.add(this);
	}

	/**
	 * Runs only when Wi-Fi is on. Android reports a named SSID wrapped in double quotes, so the
	 * quotes are stripped, for example "\"Home\"" becomes Home. That is the form a password would
	 * have been saved under.
	 */
	private void initNetWorkParam() {
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (mWifiManager.isWifiEnabled()) {
			// wifi已开启
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			mConnectedSsid = wifiInfo.getSSID();
			int iLen = mConnectedSsid.length();
			// An empty SSID leaves both fields blank.
			if (iLen == 0) {
				return;
			}
			if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\"")) {

				mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);

			}
			wifi_name.setText(mConnectedSsid);
			String passwd = sPre.getString(mConnectedSsid, "");
			wifi_pwd.setText(passwd);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the scanner (request code 1) is used; its "result" extra
		// becomes the key.
		if (resultCode == RESULT_OK && requestCode == 1) {
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			key = scanResult;
			wifi_key_item.setText(scanResult);
		}
	}

	private void initViews() {
		initHeaderView();
		hideFunction();
		setTitleText(getResources().getString(R.string.wifi_add));
		setBackText(this.getResources().getString(R.string.back));

		wifi_name = (EditText) findViewById(R.id.wifi_name_item);
		wifi_pwd = (EditText) findViewById(R.id.wifi_pwd_item);
		password_check = (CheckBox) findViewById(R.id.password_enable);
		password_check.setOnCheckedChangeListener(this);
		wifi_key_item = (EditText) findViewById(R.id.wifi_key_item);
		scan_item = (Button) findViewById(R.id.scan_item);
		scan_item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WifiConnectionActivity.this,CaptureActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		config_btn = (Button) findViewById(R.id.config_btn);
		config_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(WifiConnectionActivity.this,
						WifiBindActivity.class);
				intent.putExtra("wifi_name", wifi_name.getText()
						.toString());
				intent.putExtra("wifi_pwd", wifi_pwd.getText()
						.toString());
				intent.putExtra("type", type);
				String k = wifi_key_item.getText().toString();
				// An empty key field falls back to the fixed default, so the bind screen always
				// receives a key.
				if (TextUtils.isEmpty(k)) {
					k = "0123456789012345";
				}
				key = k;
				intent.putExtra("key", key);
				// The password is saved under the trimmed name, so the next visit prefills it only
				// when the connected SSID matches that name exactly.
				edit.putString(wifi_name.getText().toString().trim(), wifi_pwd
						.getText().toString().trim());
				edit.commit();
				startActivity(intent);
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.password_enable) {
			if (isChecked) {
				wifi_pwd.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
			} else {
				wifi_pwd.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}
		}
	}
}
