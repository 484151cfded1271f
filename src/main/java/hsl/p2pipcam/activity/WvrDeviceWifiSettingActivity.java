/*
 * Shows and changes the Wi-Fi settings of the device named by the "did" intent extra. onCreate
 * registers as the manager's Wi-Fi listener and requests the current parameters;
 * WifiGetParamsResult fills the shared wifiModel and freshHandler's message 0 displays it. The
 * manage button starts a scan whose JSON result refills wifiList in place for the adapter (message
 * 1), and tapping a row makes that row the new wifiModel. function() sends the chosen network only
 * after a row was picked, and setWifiParamsResult reports the outcome through message 2.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import hsl.p2pipcam.activity.adapter.WifiAdapter;
import hsl.p2pipcam.bean.WifiModel;
import hsl.p2pipcam.component.MyListView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.WifiListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

// 设备 WIFI 设置
public class WvrDeviceWifiSettingActivity extends BaseActivity implements
		View.OnClickListener, WifiListener, AdapterView.OnItemClickListener {
	// UI
	private TextView wifiNameItem;
	private TextView wifiStatusItem;
	private LinearLayout sigalview;
	private TextView wifiSigalItem;
	private TextView wifiSafeItem;
	private EditText wifiChanalItem;
	private RelativeLayout manageWifiBtn;
	// wifiPwdView
	private LinearLayout wifiPwdView;
	private EditText wifiPwdItem;
	private CheckBox showItem;
	private ScrollView scrollView1;
	private DeviceManager deviceManager;
	// WIFILIST
	private MyListView wifiListView;
	private WifiAdapter wifiAdapter;
	// 安全方式
	private final int NO = 0;
	private final int WEP = 1;
	private final int WPA_PSK_AES = 2;
	private final int WPA_PSK_TKIP = 3;
	private final int WPA2_PSK_AES = 4;
	private final int WPA2_PSK_TKIP = 5;
	// 设备
	private Device device;
	/**
	 * Starts empty and is filled by the parameter reply; after a row tap it is that row object
	 * itself, shared with wifiList.
	 */
	private WifiModel wifiModel = new WifiModel();
	private List<WifiModel> wifiList = new ArrayList<WifiModel>();
	/**
	 * Set only by onItemClick, so function() refuses to send the device's current settings back
	 * unchanged.
	 */
	private boolean isSelectedWifi = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_device_wifi_setting_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setWifiListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		if (device == null) {
			deviceManager.setWifiListener(null);
			finish();
			return;
		}
		showProgressDialog(getResources().getString(R.string.wifi_getparams));
		// Requesting before initViews is fine because freshHandler's message cannot run until
		// onCreate has returned on the main thread.
		device.getWifiParam();
		initViews();
	}

	@Override
	protected void function() {
		if (!isSelectedWifi) {
			showToast(getResources().getString(R.string.wifi_setting_no_change));
		} else {
			// wifi 信道
			String channel = wifiChanalItem.getText().toString();
			// A non-numeric channel such as "abc" passes this check but makes parseInt throw,
			// which the catch below turns into the failure toast.
			if (TextUtils.isEmpty(channel)) {
				showToast(getResources().getString(R.string.wifi_channel_show));
			} else {
				// wifi 密码
				String pwd = wifiPwdItem.getText().toString().trim();
				// 密码不为空
				if (TextUtils.isEmpty(pwd) && wifiModel.getAuthtype() != NO) {
					showToast(getResources().getString(R.string.pwd_no_empty));
				} else {
					wifiModel
							.setWpa_psk(wifiPwdItem.getText().toString().trim());
					try {
						wifiModel.setChannel(Integer.parseInt(wifiChanalItem
								.getText().toString().trim()));
						// enable is always 1, and encrypt takes the security code of the picked
						// row.
						JSONObject obj = new JSONObject();
						obj.put("ssid", wifiModel.getSsid());
						obj.put("channel", wifiModel.getChannel());
						obj.put("mode", wifiModel.getMode());
						obj.put("enable", 1);
						obj.put("wpa_psk", wifiModel.getWpa_psk());
						obj.put("encrypt", wifiModel.getSecurity());
						// The activity stays open; the device's answer arrives in
						// setWifiParamsResult.
						device.setDeviceWifiParam(obj.toString());
					} catch (Exception e) {
						showToast(getResources().getString(
								R.string.wifi_set_failed));
						e.printStackTrace();
					}
				}

			}
		}
	}

	// 初始化视图
	private void initViews() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_wifi));
		setBackText(getResources().getString(R.string.back));
		scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
		wifiNameItem = (TextView) findViewById(R.id.wifi_tv_name);
		wifiStatusItem = (TextView) findViewById(R.id.wifi_tv_status);
		sigalview = (LinearLayout) findViewById(R.id.wifi_sigalview);
		wifiSigalItem = (TextView) findViewById(R.id.wifi_tv_sigal);
		wifiSafeItem = (TextView) findViewById(R.id.wifi_tv_safe);
		wifiChanalItem = (EditText) findViewById(R.id.wifi_chanal);
		manageWifiBtn = (RelativeLayout) findViewById(R.id.manager_wifi_btn);

		// wifipwd view
		wifiPwdView = (LinearLayout) findViewById(R.id.wifi_pwd_view);
		wifiPwdItem = (EditText) findViewById(R.id.wifi_edit_pwd);
		showItem = (CheckBox) findViewById(R.id.wifi_cbox_show_pwd);
		manageWifiBtn.setOnClickListener(this);
		// The show-password box uses a click listener and reads isChecked at click time.
		showItem.setOnClickListener(this);

		// wifiListView
		wifiListView = (MyListView) findViewById(R.id.wifi_listview);
		// The adapter holds this same list instance, so WifiScanResult must refill it in place
		// rather than replace it.
		wifiAdapter = new WifiAdapter(this, wifiList);
		wifiListView.setAdapter(wifiAdapter);
		wifiListView.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		isSelectedWifi = true;
		// Security is copied into authtype because the switch below and the password check in
		// function() read authtype.
		WifiModel model = (WifiModel) parent.getItemAtPosition(position);
		model.setAuthtype(model.getSecurity());
		wifiModel = model;
		wifiChanalItem.setText(model.getChannel() + "");
		if (!TextUtils.isEmpty(model.getSsid())) {
			wifiNameItem.setText(model.getSsid());
			wifiStatusItem.setText(getResources().getString(R.string.connected));
		} else {
			wifiNameItem.setText(getResources().getString(R.string.wifi_no_safe));
			wifiStatusItem.setText(getResources().getString(
					R.string.wifi_not_connected));
		}
		// Any code outside the six constants leaves the security label unchanged but still shows
		// the password box.
		switch (model.getAuthtype()) {
		case NO:
			wifiPwdView.setVisibility(View.GONE);
			wifiSafeItem.setText(getResources().getString(
					R.string.wifi_no_safe));
			break;
		case WEP:
			wifiSafeItem.setText("WEP");
			wifiPwdView.setVisibility(View.VISIBLE);
			break;
		case WPA_PSK_AES:
			wifiSafeItem.setText("WPA_PSK(AES)");
			wifiPwdView.setVisibility(View.VISIBLE);
			break;

		case WPA_PSK_TKIP:
			wifiSafeItem.setText("WPA_PSK(TKIP)");
			wifiPwdView.setVisibility(View.VISIBLE);
			break;
		case WPA2_PSK_AES:
			wifiSafeItem.setText("WPA2_PSK(AES)");
			wifiPwdView.setVisibility(View.VISIBLE);
			break;
		case WPA2_PSK_TKIP:
			wifiSafeItem.setText("WPA2_PSK(TKIP)");
			wifiPwdView.setVisibility(View.VISIBLE);
			break;

		default:
			wifiPwdView.setVisibility(View.VISIBLE);
			break;
		}
		// Jumps back to the top so the filled details are visible after tapping a row far down the
		// list.
		scrollView1.scrollTo(0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.manager_wifi_btn:
			// 刷新WIFI列表
			showProgressDialog(getResources().getString(R.string.wifi_scanning));
			// Results come back through WifiScanResult, which hides this dialog via message 1.
			device.getWifiList();
			break;
		case R.id.wifi_cbox_show_pwd:
			// 显示密码
			if (showItem.isChecked()) {
				wifiPwdItem
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else {
				wifiPwdItem
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			break;
		default:
			break;

		}
	}

	@Override
	public void WifiGetParamsResult(long userid, String wifiParams) {
		// Each getInt/getString throws on a missing key, leaving wifiModel partly updated and
		// message 0 unsent; ssid is read with get().toString(), so a non-string value is still
		// accepted.
		if (userid == device.getUserid()) {
			try {
				JSONObject object = new JSONObject(wifiParams);
				wifiModel.setChannel(object.getInt("channel"));
				wifiModel.setEnable(object.getInt("enable"));
				wifiModel.setEncryp(object.getInt("encrypt"));
				wifiModel.setSsid((object.get("ssid")).toString());
				wifiModel.setMode(object.getInt("mode"));
				wifiModel.setWpa_psk(object.getString("wpa_psk"));
				// Message 0 labels security from the encrypt value, not from authtype.
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void WifiScanResult(long userid, String wifiScanResult) {
		if (userid == device.getUserid()) {
			// The SDK calls from its own thread: the list is emptied and filled on the main thread.
			freshHandler.post(new Runnable() { public void run() {
			// If parsing fails partway, the list keeps the entries added before the error, and
			// message 1 is still sent to refresh it.
			wifiList.clear();
			try {
				JSONObject object = new JSONObject(wifiScanResult);
				JSONArray jsonArray = object.getJSONArray("ap_list");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					WifiModel bean = new WifiModel();
					bean.setSsid(jsonObject.getString("ssid"));
					bean.setChannel(jsonObject.getInt("channel"));
					bean.setSecurity(jsonObject.getInt("security"));
					bean.setDbm0(jsonObject.getString("dbm0"));
					bean.setMac(jsonObject.getString("mac"));
					bean.setMode(jsonObject.getInt("mode"));
					bean.setDbm1(jsonObject.getString("dbm1"));
					wifiList.add(bean);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			freshHandler.sendEmptyMessage(1);
			}});
		}

	}

	@Override
	public void setWifiParamsResult(long UserID, long nType, int nResult) {
		if (device.getUserid() == UserID) {
			// arg1 carries nResult and arg2 is set to 1, which the handler does not read.
			Message msg = freshHandler.obtainMessage(2, nResult, 1);
			freshHandler.sendMessage(msg);
		}

	}

	/**
	 * Built during activity construction, so it handles messages on the main thread; what 0 shows
	 * parameters, 1 refreshes the scan list, 2 reports the set result.
	 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				wifiChanalItem.setText(wifiModel.getChannel() + "");
				// 判断有效性
				if (!TextUtils.isEmpty(wifiModel.getSsid())) {
					wifiNameItem.setText(wifiModel.getSsid());
					wifiStatusItem.setText(getResources().getString(
							R.string.connected));
				} else {
					wifiNameItem.setText(getResources().getString(
							R.string.wifi_no_safe));
					wifiStatusItem.setText(getResources().getString(
							R.string.wifi_not_connected));
				}
				// An encrypt value outside the six constants leaves the previous security label in
				// place.
				switch (wifiModel.getEncryp()) {
				case NO:
					wifiSafeItem.setText(getResources().getString(
							R.string.wifi_no_safe));
					break;
				case WEP:
					wifiSafeItem.setText("WEP");
					break;
				case WPA_PSK_AES:
					wifiSafeItem.setText("WPA_PSK(AES)");
					break;
				case WPA_PSK_TKIP:
					wifiSafeItem.setText("WPA_PSK(TKIP)");
					break;
				case WPA2_PSK_AES:
					wifiSafeItem.setText("WPA2_PSK(AES)");
					break;
				case WPA2_PSK_TKIP:
					wifiSafeItem.setText("WPA2_PSK(TKIP)");
					break;

				default:
					break;
				}
			} else if (msg.what == 1) {
				hideProgressDialog();
				wifiAdapter.notifyDataSetChanged();
				wifiListView.setVisibility(View.VISIBLE);
			} else if (msg.what == 2) {
				// Only 1 (success, then close) and 0 (failure toast) are handled; any other result
				// shows nothing and keeps the screen open.
				if (msg.arg1 == 1) {
					showToast(getResources().getString(
							R.string.wifi_set_success));
					finish();
				} else if (msg.arg1 == 0) {
					showToast(getResources().getString(R.string.wifi_set_failed));
				}
			}

		}
	};

}
