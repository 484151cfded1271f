/*
 * Lets the user view and change a camera's Wi‑Fi configuration. On creation it registers as the
 * device manager's WifiListener, shows a progress dialog and asks the device for its current Wi‑Fi
 * parameters. Replies arrive through the listener callbacks, which parse JSON into the shared
 * wifiModel or wifiList and post a message to freshHandler, where the views are updated. A network
 * list comes either from the camera's own scan or from the phone's WifiManager scan, and picking
 * an entry copies its ssid, channel and security into wifiModel. function() checks the channel and
 * password, serialises wifiModel to JSON and sends it to the device, and a success reply closes
 * the screen.
 */
package hsl.p2pipcam.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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

public class SettingWifiActivity extends BaseActivity implements
		View.OnClickListener, WifiListener, AdapterView.OnItemClickListener {
	private RelativeLayout manageWifiBtn;
	private RelativeLayout localManageWifiBtn;
	private ScrollView scrollView1;
	private TextView wifiNameItem;
	private TextView wifiStatusItem;
	private LinearLayout sigalview;
	private TextView wifiSigalItem;
	private TextView wifiSafeItem;
	private LinearLayout wifiPwdView;
	private EditText wifiChanalItem;
	private EditText wifiPwdItem;
	private CheckBox showItem;
	private MyListView wifiListView;
	private WifiAdapter wifiAdapter;

	private DeviceManager deviceManager;
	private Device device;
	/**
	 * Authentication codes shared by the device's authtype and security values and by the labels
	 * chosen in onItemClick and freshHandler; only NO hides the password field.
	 */
	private final int NO = 0;
	private final int WEP = 1;
	private final int WPA_PSK_AES = 2;
	private final int WPA_PSK_TKIP = 3;
	private final int WPA2_PSK_AES = 4;
	private final int WPA2_PSK_TKIP = 5;

	/**
	 * Filled by WifiGetParamsResult, partly overwritten by onItemClick and serialised whole by
	 * function(), so fields the user never touches go back to the device unchanged.
	 */
	private WifiModel wifiModel = new WifiModel();

	private List<WifiConfiguration> mWifiConfiguration;
	private WifiManager mWifiManager;
	private WifiInfo mWifiInfo;
	private List<ScanResult> mWifiList;

	/**
	 * List behind the adapter; both scan paths clear and refill it, then call
	 * notifyDataSetChanged.
	 */
	private List<WifiModel> wifiList = new ArrayList<WifiModel>();
	/**
	 * Set only by onItemClick, so function() sends nothing until a network has been picked.
	 */
	private boolean isSelectedWifi = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_wifi_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// The listener is registered before getWifiParam is called, so a reply arriving through
		// the manager finds this activity registered.
		deviceManager.setWifiListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		showProgressDialog(getResources().getString(R.string.wifi_getparams));
		device.getWifiParam();
		initViews();
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiInfo = mWifiManager.getConnectionInfo();
	}

	@Override
	protected void function() {
		if (!isSelectedWifi) {
			showToast(getResources()
					.getString(R.string.wifi_setting_no_change));
		} else {

			String chanal = wifiChanalItem.getText().toString();
			if (TextUtils.isEmpty(chanal)) {
				showToast(getResources().getString(R.string.wifi_channel_show));
				return;
			}
			String passwd = wifiPwdItem.getText().toString();
			if (wifiModel.getAuthtype() == NO) {
				wifiModel.setWpa_psk("");
				wifiModel.setKey1("");
			} else {
				if (TextUtils.isEmpty(passwd)) {
					showToast(getResources().getString(R.string.pwd_no_empty));
					return;
				}
				if (wifiModel.getAuthtype() == WEP) {
					wifiModel.setKey1(passwd);
				} else {
					wifiModel.setWpa_psk(passwd);
				}
			}
			wifiModel.setChannel(Integer.parseInt(wifiChanalItem.getText()
					.toString().trim()));
			try {
				// Keys match those read in WifiGetParamsResult; the device's answer comes back
				// later through setWifiParamsResult, not from this call.
				JSONObject obj = new JSONObject();
				obj.put("enable", wifiModel.getEnable());
				obj.put("ssid", wifiModel.getSsid());
				obj.put("channel", wifiModel.getChannel());
				obj.put("mode", wifiModel.getMode());
				obj.put("authtype", wifiModel.getAuthtype());
				obj.put("encrypt", wifiModel.getEncryp());
				obj.put("keyformat", wifiModel.getKeyformat());
				obj.put("defkey", wifiModel.getDefkey());
				obj.put("key1", wifiModel.getKey1());
				obj.put("key2", wifiModel.getKey2());
				obj.put("key3", wifiModel.getKey3());
				obj.put("key4", wifiModel.getKey4());
				obj.put("key1_bits", wifiModel.getKey1_bits());
				obj.put("key2_bits", wifiModel.getKey2_bits());
				obj.put("key3_bits", wifiModel.getKey3_bits());
				obj.put("key4_bits", wifiModel.getKey4_bits());
				obj.put("wpa_psk", wifiModel.getWpa_psk());
				device.setDeviceWifiParam(obj.toString());
			} catch (Exception e) {
				showToast(getResources().getString(R.string.wifi_set_failed));
				e.printStackTrace();
			}
		}
	}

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
		localManageWifiBtn = (RelativeLayout) findViewById(R.id.local_manager_wifi_btn);
		wifiPwdView = (LinearLayout) findViewById(R.id.wifi_pwd_view);
		wifiPwdItem = (EditText) findViewById(R.id.wifi_edit_pwd);
		showItem = (CheckBox) findViewById(R.id.wifi_cbox_show_pwd);
		manageWifiBtn.setOnClickListener(this);
		localManageWifiBtn.setOnClickListener(this);
		showItem.setOnClickListener(this);
		wifiListView = (MyListView) findViewById(R.id.wifi_listview);
		// The adapter is given wifiList, which both scan paths refill before notifying it.
		wifiAdapter = new WifiAdapter(this, wifiList);
		wifiListView.setAdapter(wifiAdapter);
		wifiListView.setOnItemClickListener(this);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		isSelectedWifi = true;
		WifiModel model = (WifiModel) parent.getItemAtPosition(position);
		// Scan entries carry their type in security; copying it into authtype lets the switch
		// below and wifiModel use one field.
		model.setAuthtype(model.getSecurity());
		// The picked entry's name, channel and security go into the model read from the device;
		// fields the scan does not fill, such as enable, keyformat or key2..key4, keep its values.
		wifiModel.setSsid(model.getSsid());
		wifiModel.setChannel(model.getChannel());
		wifiModel.setAuthtype(model.getAuthtype());
		wifiChanalItem.setText(String.valueOf(model.getChannel()));
		// An entry with an empty SSID is labelled with wifi_no_safe and shown as not connected.
		if (!TextUtils.isEmpty(model.getSsid())) {
			wifiNameItem.setText(model.getSsid());
			wifiStatusItem.setText(getResources().getString(
					R.string.connected));
		} else {
			wifiNameItem
					.setText(getResources().getString(R.string.wifi_no_safe));
			wifiStatusItem.setText(getResources().getString(
					R.string.wifi_not_connected));
		}
		// Only NO hides the password field; any other code, including one not listed, shows it,
		// and an unknown code leaves the previous security label.
		switch (model.getAuthtype()) {
		case NO:
			wifiPwdView.setVisibility(View.GONE);
			wifiSafeItem.setText(getResources()
					.getString(R.string.wifi_no_safe));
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
		// Returns the form to its top so the refreshed fields are in view after a pick further
		// down the list.
		scrollView1.scrollTo(0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clears the list and asks the camera to scan; the list view is only refreshed when
		// WifiScanResult posts message 1.
		case R.id.manager_wifi_btn:
			showProgressDialog(getResources().getString(R.string.wifi_scanning));
			wifiList.clear();
			device.getWifiList();
			break;
		case R.id.local_manager_wifi_btn:
			getLocalWifiList();
			break;
		case R.id.wifi_cbox_show_pwd:
			if (showItem.isChecked()) {
				wifiPwdItem.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
			} else {
				wifiPwdItem.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}
			break;
		}
	}

	/**
	 * Does nothing if the phone's Wi‑Fi is off. startScan only requests a new scan, so
	 * getScanResults returns the most recent results the system already holds, and the list is
	 * built synchronously.
	 */
	private void getLocalWifiList() {
		if (mWifiManager.isWifiEnabled()) {
			wifiList.clear();
			showProgressDialog(getResources().getString(R.string.wifi_getparams));
			mWifiManager.startScan();
			mWifiList = mWifiManager.getScanResults();
			mWifiConfiguration = mWifiManager.getConfiguredNetworks();
			int len = mWifiList.size();
			for (int i = 0; i < len; i++) {
				ScanResult s = mWifiList.get(i);
				WifiModel bean = new WifiModel();
				bean.setDid(device.getDeviceModel().getDevID());
				bean.setSsid(s.SSID);
				// Converts frequency in MHz to a channel: 2484 gives 14; above 5000, 5180 gives
				// (5180-5000)/5 = 36; otherwise 2437 gives (2437-2407)/5 = 6.
				bean.setChannel(s.frequency == 2484 ? 14 : (s.frequency - (s.frequency > 5000 ? 5000 : 2407)) / 5);
				// Maps the RSSI onto 0..99 and stores it as text in dbm0, the field the camera
				// scan fills from its own dbm0.
				int level = WifiManager.calculateSignalLevel(s.level, 100);
				bean.setDbm0(String.valueOf(level));
				bean.setMac(s.BSSID);
				// First match wins, so CCMP beats TKIP and WPA2 beats WPA:
				// "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives WPA2_PSK_AES, while "[WPA-PSK-TKIP+CCMP]"
				// contains neither CCMP string and gives WPA_PSK_TKIP. Anything unmatched, such as
				// "[WPA2-EAP-CCMP]", stays NO.
				int security = NO;
				if (s.capabilities.contains("WPA2-PSK-CCMP")) {
					security = WPA2_PSK_AES;
				} else if (s.capabilities.contains("WPA-PSK-CCMP")) {
					security = WPA_PSK_AES;
				} else if (s.capabilities.contains("WPA2-PSK-TKIP")) {
					security = WPA2_PSK_TKIP;
				} else if (s.capabilities.contains("WPA-PSK-TKIP")) {
					security = WPA_PSK_TKIP;
				} else if (s.capabilities.contains("WEP")) {
					security = WEP;
				}
				bean.setSecurity(security);
				wifiList.add(bean);
			}
			// Built on the calling thread, so the adapter is notified directly rather than through
			// freshHandler.
			wifiAdapter.notifyDataSetChanged();
			hideProgressDialog();
			wifiListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void WifiGetParamsResult(long userid, String wifiParams) {
		// Replies whose userid differs from this device's are ignored.
		if (userid == device.getUserid()) {
			try {
				// A missing key throws JSONException, leaving wifiModel partly filled and message
				// 0 unsent, so the progress dialog stays open.
				JSONObject object = new JSONObject(wifiParams);
				wifiModel.setEncryp(object.getInt("encrypt"));
				wifiModel.setKeyformat(object.getInt("keyformat"));
				wifiModel.setDefkey(object.getInt("defkey"));
				wifiModel.setEnable(object.getInt("enable"));
				wifiModel.setSsid(object.get("ssid").toString());
				wifiModel.setChannel(object.getInt("channel"));
				wifiModel.setMode(object.getInt("mode"));
				wifiModel.setAuthtype(object.getInt("authtype"));
				wifiModel.setKey1(object.getString("key1"));
				wifiModel.setWpa_psk(object.getString("wpa_psk"));
				wifiModel.setKey2(object.getString("key2"));
				wifiModel.setKey3(object.getString("key3"));
				wifiModel.setKey4(object.getString("key4"));
				wifiModel.setKey1_bits((object.getInt("key1_bits")));
				wifiModel.setKey2_bits((object.getInt("key2_bits")));
				wifiModel.setKey3_bits((object.getInt("key3_bits")));
				wifiModel.setKey4_bits((object.getInt("key4_bits")));
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void WifiScanResult(long userid, String wifiScanResult) {
		// Entries are appended to wifiList; a malformed entry stops parsing but keeps earlier
		// ones, and message 1 is still posted so the dialog closes.
		if (userid == device.getUserid()) {
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(wifiScanResult);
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
		}
	}

	@Override
	public void setWifiParamsResult(long UserID, long nType, int nResult) {
		if (device.getUserid() == UserID) {
			// arg1 carries nResult for the handler; arg2 is set to 1 but not read there, and nType
			// is not used.
			Message msg = freshHandler.obtainMessage(2, nResult, 1);
			freshHandler.sendMessage(msg);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler freshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				wifiChanalItem.setText(wifiModel.getChannel() + "");
				if (!TextUtils.isEmpty(wifiModel.getSsid())) {
					wifiNameItem.setText(wifiModel.getSsid());
				} else {
					wifiNameItem.setText(getResources().getString(
							R.string.wifi_no_safe));
				}
				// An authtype outside the six codes leaves the security label as it was.
				switch (wifiModel.getAuthtype()) {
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
				}
			} else if (msg.what == 1) {
				hideProgressDialog();
				wifiAdapter.notifyDataSetChanged();
				wifiListView.setVisibility(View.VISIBLE);
			} else if (msg.what == 2) {
				// arg1 carries the device's result: 1 success, 0 failure
				int msgSuccess = msg.arg1;
				if (msgSuccess == 1) {
					showToast(getResources().getString(R.string.wifi_set_success));
					finish();
				} else if (msgSuccess == 0) {
					showToast(getResources().getString(R.string.wifi_set_failed));
				}
			}
		};
	};
}
