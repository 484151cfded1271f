/*
 * Lets the user view and change the Wi-Fi settings of one camera device, chosen by the "did"
 * extra. On creation it asks the device for its current Wi-Fi parameters, the scan button asks for
 * nearby networks, tapping a list entry fills the form, and the header's function action sends the
 * chosen settings back. The device answers through the WifiListener callbacks, which parse JSON
 * into WifiModel objects and post codes 0x00, 0x01 or 0x02 to freshHandler, where views are
 * updated. wifiModel is the shared record: first filled from the current parameters, then replaced
 * by the tapped scan entry.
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

public class SwitchWifiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, WifiListener {
	/**
	 * Security codes compared against authtype; each maps to a label in freshHandler and
	 * onItemClick, and NO (0) also hides the password row and lets an empty password pass in
	 * function.
	 */
	private final int NO = 0;
	private final int WEP = 1;
	private final int WPA_PSK_AES = 2;
	private final int WPA_PSK_TKIP = 3;
	private final int WPA2_PSK_AES = 4;
	private final int WPA2_PSK_TKIP = 5;

	private DeviceManager deviceManager;
	private Device device;
	private MyListView wifiListView;
	private WifiAdapter wifiAdapter;
	private TextView wifiNameItem;
	private TextView wifiStatusItem;
	private LinearLayout sigalview;
	private TextView wifiSigalItem;
	private TextView wifiSafeItem;
	private EditText wifiChanalItem;
	private LinearLayout wifiPwdView;
	private EditText wifiPwdItem;
	private CheckBox showItem;
	private RelativeLayout manageWifiBtn;

	/**
	 * Holds the settings being shown and sent; onItemClick swaps it for the tapped list element.
	 */
	private WifiModel wifiModel = new WifiModel();
	/**
	 * Shared with wifiAdapter, so scan results added here appear after notifyDataSetChanged.
	 */
	private List<WifiModel> wifiList = new ArrayList<WifiModel>();
	/**
	 * Set only by onItemClick; function refuses to send until it is true.
	 */
	private boolean isSelectedWifi = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_wifi_screen);

		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registered before getWifiParam is requested, so the reply callback reaches this
		// activity.
		deviceManager.setWifiListener(this);

		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);

		showProgressDialog(getResources().getString(R.string.wifi_getparams));
		// The views are bound after the request; this works because replies reach the views only
		// through freshHandler, whose messages run after onCreate returns.
		device.getWifiParam();
		initViews();
	}

	@Override
	protected void function() {
		// Runs only after a scanned network was picked. The channel must be non-empty and the
		// trimmed password non-empty, unless the picked network is open and its password field hidden.
		if (!isSelectedWifi) {
			showToast(getResources().getString(R.string.wifi_setting_no_change));
		} else {
			String chanal = wifiChanalItem.getText().toString();
			if (TextUtils.isEmpty(chanal)) {
				showToast(getResources().getString(R.string.wifi_channel_show));
			} else {
				String passwd = wifiPwdItem.getText().toString().trim();
				if (TextUtils.isEmpty(passwd) && wifiModel.getAuthtype() != NO) {
					showToast(getResources().getString(R.string.pwd_no_empty));
				} else {
					wifiModel.setWpa_psk(passwd);
					// The field takes at most three digits and is not empty here, so parseInt cannot
					// fail, although it runs outside the try block below.
					wifiModel.setChannel(Integer.parseInt(wifiChanalItem.getText().toString().trim()));
					try {
						JSONObject obj = new JSONObject();
						obj.put("ssid", wifiModel.getSsid());
						obj.put("channel", wifiModel.getChannel());
						obj.put("mode", wifiModel.getMode());
						// enable is always sent as 1, and encrypt takes the picked network's
						// security code.
						obj.put("enable", 1);
						obj.put("wpa_psk", wifiModel.getWpa_psk());
						obj.put("encrypt", wifiModel.getSecurity());
						device.setDeviceWifiParam(obj.toString());
					} catch (Exception e) {
						showToast(getResources().getString(R.string.wifi_set_failed));
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void initViews() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_wifi));
		setBackText(getResources().getString(R.string.back));
		wifiNameItem = (TextView) findViewById(R.id.wifi_tv_name);
		wifiStatusItem = (TextView) findViewById(R.id.wifi_tv_status);
		sigalview = (LinearLayout) findViewById(R.id.wifi_sigalview);
		wifiSigalItem = (TextView) findViewById(R.id.wifi_tv_sigal);
		wifiSafeItem = (TextView) findViewById(R.id.wifi_tv_safe);
		wifiChanalItem = (EditText) findViewById(R.id.wifi_chanal);
		manageWifiBtn = (RelativeLayout) findViewById(R.id.manager_wifi_btn);
		wifiPwdView = (LinearLayout) findViewById(R.id.wifi_pwd_view);
		wifiPwdItem = (EditText) findViewById(R.id.wifi_edit_pwd);
		showItem = (CheckBox) findViewById(R.id.wifi_cbox_show_pwd);
		manageWifiBtn.setOnClickListener(this);
		showItem.setOnClickListener(this);
		wifiListView = (MyListView) findViewById(R.id.wifi_listview);
		wifiAdapter = new WifiAdapter(SwitchWifiActivity.this, wifiList);
		wifiListView.setAdapter(wifiAdapter);
		wifiListView.setOnItemClickListener(this);
	}

	/**
	 * Created with the no-argument Handler constructor while the activity is constructed, so
	 * messages run on that thread's looper; what 0x00 shows current parameters, 0x01 a finished
	 * scan, 0x02 a save result carried in arg1.
	 */
	private Handler freshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0x00) {
				hideProgressDialog();
				// The channel is shown as a plain number; for example channel 6 becomes "6".
				wifiChanalItem.setText(wifiModel.getChannel() + "");
				// An empty SSID is shown as not connected, with the no-security text as its name.
				if (!TextUtils.isEmpty(wifiModel.getSsid())) {
					wifiNameItem.setText(wifiModel.getSsid());
					wifiStatusItem.setText(getResources().getString(R.string.connected));
				} else {
					wifiNameItem.setText(getResources().getString(R.string.wifi_no_safe));
					wifiStatusItem.setText(getResources().getString(R.string.wifi_not_connected));
				}
				// Unknown codes hit default and leave the previous security label in place.
				switch (wifiModel.getAuthtype()) {
				case NO:
					wifiSafeItem.setText(getResources().getString(R.string.wifi_no_safe));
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
			} else if (msg.what == 0x01) {
				hideProgressDialog();
				wifiAdapter.notifyDataSetChanged();
				wifiListView.setVisibility(View.VISIBLE);
			} else if (msg.what == 0x02) {
				// arg1 carries nResult: 1 shows a success toast and closes the screen, 0 shows
				// failure, and any other value is ignored with the screen left open.
				if (msg.arg1 == 1) {
					showToast(getResources().getString(R.string.wifi_set_success));
					finish();
				} else if (msg.arg1 == 0) {
					showToast(getResources().getString(R.string.wifi_set_failed));
				}
			}
		}
	};

	/**
	 * Makes the tapped scan entry the pending choice: its security code is copied into authtype so
	 * function and the switch below read one field, and wifiModel then points at the same object
	 * held in wifiList.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		isSelectedWifi = true;
		WifiModel model = (WifiModel) parent.getItemAtPosition(position);
		model.setAuthtype(model.getSecurity());
		wifiModel = model;
		wifiChanalItem.setText(model.getChannel() + "");
		if (!TextUtils.isEmpty(model.getSsid())) {
			wifiNameItem.setText(model.getSsid());
			wifiStatusItem.setText(getResources().getString(R.string.connected));
		} else {
			wifiNameItem.setText(getResources().getString(R.string.wifi_no_safe));
			wifiStatusItem.setText(getResources().getString(R.string.wifi_not_connected));
		}
		switch (model.getAuthtype()) {
		case NO:
			wifiPwdView.setVisibility(View.GONE);
			wifiSafeItem.setText(getResources().getString(R.string.wifi_no_safe));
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
			// Unrecognized security codes keep the password row visible without changing the
			// label, so function will require a password.
			wifiPwdView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * The scan button opens a dialog that freshHandler hides on code 0x01; the checkbox swaps the
	 * password field between plain and masked text, reading the state after the click has toggled
	 * it.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.manager_wifi_btn) {
			showProgressDialog(getResources().getString(R.string.wifi_scanning));
			device.getWifiList();
		} else if (id == R.id.wifi_cbox_show_pwd) {
			if (showItem.isChecked()) {
				wifiPwdItem.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				wifiPwdItem.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		}
	}

	@Override
	public void WifiGetParamsResult(long userid, String wifiParams) {
		// Replies for every device arrive through this listener and are filtered by userid.
		if (userid == device.getUserid()) {
			try {
				JSONObject object = new JSONObject(wifiParams);
				wifiModel.setChannel(object.getInt("channel"));
				wifiModel.setEnable(object.getInt("enable"));
				wifiModel.setEncryp(object.getInt("encrypt"));
				// The security shown comes from authtype, so it takes the reply's encrypt.
				wifiModel.setAuthtype(wifiModel.getEncryp());
				wifiModel.setSsid(object.get("ssid").toString());
				wifiModel.setMode(object.getInt("mode"));
				wifiModel.setWpa_psk(object.getString("wpa_psk"));
				freshHandler.sendEmptyMessage(0x00);
			} catch (JSONException e) {
				// A parse error posts no message, so the view stays as it was.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void WifiScanResult(long userid, String wifiScanResult) {
		if (userid == device.getUserid()) {
			try {
				JSONArray jsonArray = new JSONArray(wifiScanResult);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					WifiModel bean = new WifiModel();
					String ssid = jsonObject.getString("ssid");
					bean.setSsid(ssid);
					bean.setChannel(jsonObject.getInt("channel"));
					bean.setSecurity(jsonObject.getInt("security"));
					bean.setDbm0(jsonObject.getString("dbm0"));
					bean.setMac(jsonObject.getString("mac"));
					bean.setMode(jsonObject.getInt("mode"));
					bean.setDbm1(jsonObject.getString("dbm1"));
					// Entries are appended to the list the adapter already holds, after any from
					// earlier scans.
					wifiList.add(bean);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Posted outside the try, so even after a parse error the dialog closes and the
			// entries parsed before it are shown.
			freshHandler.sendEmptyMessage(0x01);
		}
	}

	@Override
	public void setWifiParamsResult(long UserID, long nType, int nResult) {
		if (device.getUserid() == UserID) {
			// obtainMessage(what, arg1, arg2) puts nResult in arg1 for freshHandler; arg2 is set
			// to 1 and not read.
			Message msg = freshHandler.obtainMessage(0x02, nResult, 1);
			freshHandler.sendMessage(msg);
		}
	}

}
