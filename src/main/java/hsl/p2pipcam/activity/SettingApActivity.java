/*
 * Edits a camera's access-point settings: encryption mode, SSID, key, IP address, mask and the
 * start and end addresses. onCreate builds the encryption popup, registers as the AP listener,
 * requests the current settings and shows a progress dialog with a 5-second timeout.
 * apGetParamsResult parses the JSON reply into apModel and posts message 0 so freshHandler fills
 * the fields on the main thread. Choosing a mode in the popup updates apModel's encrypt code, and
 * the function button copies the fields into apModel and sends them back as JSON.
 * setApParamsResult routes the outcome through message 2.
 */
package hsl.p2pipcam.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import hsl.p2pipcam.bean.ApModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.ApListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class SettingApActivity extends BaseActivity implements ApListener,
		View.OnClickListener {
	private EditText authenModeItem, ssidItem, passwdItem, ipAddressItem,
			subnetItem, startAddressItem, endAddressItem;
	private ImageButton authenModeBtn;
	private CheckBox showPasswdItem;
	private PopupWindow authoModePopWindow = null;
	private Device device;
	private DeviceManager deviceManager;
	/**
	 * Holds the values last fetched or edited; its encrypt code comes from the reply or from the
	 * last popup choice, because the mode field has no text parsing back.
	 */
	private ApModel apModel=new ApModel();

	@Override
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_ap_screen);
		initView();
		showAuthoModePopWindow();
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setApListener(this);
		device = deviceManager.getDevice(did);
		device.getApParam();
		showProgressDialog(getResources().getString(
				R.string.having_get_alias_info));
		// Message 1 hides the dialog if no reply arrives within 5000 ms.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so device callbacks stop reaching a closed activity.
		deviceManager.setApListener(null);
	}
	
	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.ap_setting_lable));
		setBackText(getResources().getString(R.string.back));
		authenModeItem=(EditText)findViewById(R.id.nas_apwifi_authen_mode_edt);
		authenModeBtn=(ImageButton)findViewById(R.id.nas_apwifi_authen_mode_edt_down);
		ssidItem=(EditText)findViewById(R.id.nas_apwifi_ssid_edt);
		passwdItem=(EditText)findViewById(R.id.nas_apwifi_pwd_edt);
		showPasswdItem=(CheckBox)findViewById(R.id.nas_wpwifi_pwd_show_chx);
		ipAddressItem=(EditText)findViewById(R.id.nas_apwifi_ip_addr_edt);
		subnetItem=(EditText)findViewById(R.id.nas_apwifi_subnet_edt);
		startAddressItem=(EditText)findViewById(R.id.nas_apwifi_start_addr_edt);
		endAddressItem=(EditText)findViewById(R.id.nas_apwifi_end_addr_edt);

		authenModeBtn.setOnClickListener(this);
		showPasswdItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				// Checked shows the key as plain text; unchecked masks it again.
				if(isChecked){
					passwdItem.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else{
					passwdItem.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				
			}
		});
		
		
		
	}
	
	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				// Encrypt codes 0 to 5 map to mode labels; any other code leaves the field
				// unchanged.
				switch (apModel.getApencrypt()) {
				case 0:
					authenModeItem.setText("WEP-NONE ");
					break;
				case 1:
					authenModeItem.setText("WEP");
					break;
				case 2:
					authenModeItem.setText("WPA-PSK TKIP");
					break;
				case 3:
					authenModeItem.setText("WPA-PSK AES");
					break;
				case 4:
					authenModeItem.setText("WPA2-PSK TKIP");
					break;
				case 5:
					authenModeItem.setText("WPA2-PSK AES");
					break;
				default:
					break;
				}
				ssidItem.setText(apModel.getApssid());
				passwdItem.setText(apModel.getApSharekey());
				ipAddressItem.setText(apModel.getIpAddr());
				subnetItem.setText(apModel.getApmask());
				startAddressItem.setText(apModel.getStartIp());
				endAddressItem.setText(apModel.getEndIp());
				
			}else if (msg.what == 1) {
				hideProgressDialog();
			}else if(msg.what==2){
				if(msg.arg1==0){
				showToast(getResources().getString(R.string.alias_setting_failes));
				}else if(msg.arg1==1){
					showToast(getResources().getString(R.string.alias_setting_success));
					finish();
				}
			}
		}
	};
	
	private void showAuthoModePopWindow() {
		// The popup is built once in onCreate and reused; each button routes to onClick, which
		// sets the encrypt code and closes it.
		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.setting_apwifi_authomode_popwindow, null);

		Button WepNone = (Button) view.findViewById(R.id.nas_apwifi_WEP_NONE);
		Button WEP = (Button) view.findViewById(R.id.nas_apwifi_WEP);
		Button WPS_PSK_AES = (Button) view
				.findViewById(R.id.nas_apwifi_WPS_PSK_AES);
		Button WPS_PSK_TKIP = (Button) view
				.findViewById(R.id.nas_apwifi_WPS_PSK_TKIP);
		Button WPS2_PSK_AES = (Button) view
				.findViewById(R.id.nas_apwifi_WPS2_PSK_AES);
		Button WPS2_PSK_TKIP = (Button) view
				.findViewById(R.id.nas_apwifi_WPS2_PSK_TKIP);

		WepNone.setOnClickListener(this);
		WEP.setOnClickListener(this);
		WPS_PSK_AES.setOnClickListener(this);
		WPS_PSK_TKIP.setOnClickListener(this);
		WPS2_PSK_AES.setOnClickListener(this);
		WPS2_PSK_TKIP.setOnClickListener(this);

		authoModePopWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		authoModePopWindow.setFocusable(true);
		authoModePopWindow.setOutsideTouchable(true);
		// A background drawable is set so that outside touches and the back key can dismiss the
		// popup.
		authoModePopWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

		authoModePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				authoModePopWindow.dismiss();
			}
		});

		authoModePopWindow.setTouchInterceptor(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Outside touches close the popup; returning false lets the normal touch handling
				// continue.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					authoModePopWindow.dismiss();
				}
				return false;
			}
		});
	}

	@Override
	protected void function() {
		// Fields are trimmed before being stored, so leading or trailing spaces never reach the
		// device.
		String ssid=ssidItem.getText().toString().trim();
		String passwd=passwdItem.getText().toString().trim();
		String ipAddress=ipAddressItem.getText().toString().trim();
		String subnet=subnetItem.getText().toString().trim();
		String startAddress=startAddressItem.getText().toString().trim();
		String endAddress=endAddressItem.getText().toString().trim();
		apModel.setApssid(ssid);
		apModel.setApSharekey(passwd);
		apModel.setIpAddr(ipAddress);
		apModel.setApmask(subnet);
		apModel.setStartIp(startAddress);
		apModel.setEndIp(endAddress);
		try {
			JSONObject obj=new JSONObject();
			obj.put("encrypt", apModel.getApencrypt());
			// Port is always sent as 0, whatever value was fetched.
			obj.put("port", 0);
			obj.put("ssid", apModel.getApssid());
			obj.put("key", apModel.getApSharekey());
			obj.put("ipaddr", apModel.getIpAddr());
			obj.put("mask", apModel.getApmask());
			obj.put("startip", apModel.getStartIp());
			obj.put("endip", apModel.getEndIp());
			// The outcome arrives later through setApParamsResult, not from this call.
			device.setApParam(obj.toString());
		} catch (JSONException e) {
			showToast(getResources().getString(R.string.alias_setting_failes));
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.nas_apwifi_authen_mode_edt_down) {
			// A second tap on the arrow closes an open popup; otherwise it opens below the button,
			// shifted 160 px left and 4 px down.
			if (authoModePopWindow != null && authoModePopWindow.isShowing()) {
				authoModePopWindow.dismiss();
			} else {
				authoModePopWindow.showAsDropDown(authenModeBtn, -160, 4);
			}
		} else if (id == R.id.nas_apwifi_WEP_NONE) {
			authenModeItem.setText("WEP-NONE");
			apModel.setApencrypt(0);
			authoModePopWindow.dismiss();
		} else if (id == R.id.nas_apwifi_WEP) {
			authenModeItem.setText("WEP");
			apModel.setApencrypt(1);
			authoModePopWindow.dismiss();
		} else if (id == R.id.nas_apwifi_WPS_PSK_AES) {
			authenModeItem.setText("WPA-PSK TKIP");
			apModel.setApencrypt(2);
			authoModePopWindow.dismiss();
		} else if (id == R.id.nas_apwifi_WPS_PSK_TKIP) {
			authenModeItem.setText("WPA-PSK AES");
			apModel.setApencrypt(3);
			authoModePopWindow.dismiss();
		} else if (id == R.id.nas_apwifi_WPS2_PSK_AES) {
			authenModeItem.setText("WPA2-PSK TKIP");
			apModel.setApencrypt(4);
			authoModePopWindow.dismiss();
		} else if (id == R.id.nas_apwifi_WPS2_PSK_TKIP) {
			authenModeItem.setText("WPA2-PSK AES");
			apModel.setApencrypt(5);
			authoModePopWindow.dismiss();
		}
	}

	@Override
	public void apGetParamsResult(long userid, String APParam) {
		if(userid == device.getUserid()){
			try {
				JSONObject obj=new JSONObject(APParam);
				// Any missing key throws, skipping the rest, and the dialog then waits for the
				// timeout; the port value is stored as the channel.
				apModel.setApencrypt(obj.getInt("encrypt"));
				apModel.setApchannel(obj.getInt("port"));
				apModel.setApssid(obj.getString("ssid"));
				apModel.setApSharekey(obj.getString("key"));
				apModel.setIpAddr(obj.getString("ipaddr"));
				apModel.setApmask(obj.getString("mask"));
				apModel.setStartIp(obj.getString("startip"));
				apModel.setEndIp(obj.getString("endip"));
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
					e.printStackTrace();
			}
		}
		
	}
	@Override
	public void setApParamsResult(long UserID, long type, int result) {
		// Only results for this device's user id are forwarded, with the result code as arg1.
		if(UserID==device.getUserid()){
			Message msg=freshHandler.obtainMessage(2,result,0);
			freshHandler.sendMessage(msg);
		}
		
	}

}
