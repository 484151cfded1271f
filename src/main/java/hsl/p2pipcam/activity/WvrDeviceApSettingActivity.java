/*
 * Loads a device's access-point settings as JSON, shows them in form fields and two popup menus,
 * and sends the edited object back. onCreate asks the device for parameters with code 8461 and
 * schedules a 4-second message 1 that hides the progress dialog if no reply comes. callBackParams
 * passes replies for this device's userid to freshHandler as message 0, which parses them into obj
 * and fills the views. Checkbox and popup choices write enable, mode and encrypt into obj as soon
 * as they are made. The text fields are copied in only when function() sends obj with code 8201,
 * and callBackSetResult posts message 2 to report the outcome.
 */
package hsl.p2pipcam.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.WvrDeviceSettingListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class WvrDeviceApSettingActivity extends BaseActivity implements WvrDeviceSettingListener,
		View.OnClickListener {
	private DeviceManager deviceManager;
	private PopupWindow authoModePopWindow = null;
	private PopupWindow modePopWindow = null;
	private Device device;
	private FrameLayout mode_view;
	private CheckBox routing_model_item;
	private EditText wvr_device_ssid_item;
	private TextView wvr_device_channel_item;
	private TextView wvr_network_type_item;
	private FrameLayout wvr_validation_view;
	private TextView wvr_validation_model_item;
	private EditText wvr_share_key_item;
	private EditText wvr_rout_address_item;
	private EditText wvr_start_rout_address_item;
	private EditText wvr_end_rout_address_item;
	private EditText wvr_rout_mask_item;
	/**
	 * Last JSON reply from the device; every edit is put into it, so it is null until the first
	 * reply arrives, or after one that lacks a key, and edits made then are ignored.
	 */
	private JSONObject obj;
	
	/**
	 * Message codes: 0 carries the reply JSON string in msg.obj, 1 is the 4-second timeout from
	 * onCreate, and 2 carries the set result in arg1.
	 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				String json = (String) msg.obj;
				try {
					obj = new JSONObject(json);
					// getInt and getString throw JSONException when a key is missing, so one
					// absent key skips every view update after it.
					int enable = obj.getInt("enable");
					// Any nonzero enable ticks the box. If that changes the box, the listener from
					// initView writes enable back into obj as 0 or 1, so a reply with enable 2
					// would then be sent as 1.
					if(enable == 0){
						routing_model_item.setChecked(false);
					}else{
						routing_model_item.setChecked(true);
					}
					wvr_device_ssid_item.setText(obj.getString("ssid"));
					wvr_device_channel_item.setText(obj.getString("channel"));
					int mode = obj.getInt("mode");
					// A mode other than 0 or 1 leaves the label as it was, while obj keeps the
					// received value.
					if(mode ==0){
						wvr_network_type_item.setText("Infra  ");
					}else if(mode == 1){
						wvr_network_type_item.setText("Adhoc  ");
					}
					int encrypt = obj.getInt("encrypt");
					// Codes 0 to 5 use the same labels, trailing spaces included, as the six popup
					// buttons handled in onClick, so a label always matches the code it sets.
					// Other codes leave the label unchanged.
					if(encrypt == 0){
						wvr_validation_model_item.setText("WEP-NONE  ");
					}else if(encrypt ==1){
						wvr_validation_model_item.setText("WEP  ");
					}else if(encrypt == 2){
						wvr_validation_model_item.setText("WPA-PSK/AES  ");
					}else if(encrypt == 3){
						wvr_validation_model_item.setText("WPA-PSK/TKIP  ");
					}else if(encrypt == 4){
						wvr_validation_model_item.setText("WPA2-PSK/AES  ");
					}else if(encrypt == 5){
						wvr_validation_model_item.setText("WPA2-PSK/TKIP  ");
					}
					wvr_share_key_item.setText(obj.getString("psk"));
					wvr_rout_address_item.setText(obj.getString("ipaddr"));
					wvr_start_rout_address_item.setText(obj.getString("startip"));
					wvr_end_rout_address_item.setText(obj.getString("endip"));
					wvr_rout_mask_item.setText(obj.getString("mask"));
				} catch (JSONException e) {
					e.printStackTrace();
					// The fields after the missing key are blank: without obj nothing writes them over
					// the device's values.
					obj = null;
				}

				// The dialog is hidden whether or not parsing succeeded.
				hideProgressDialog();
			} else if (msg.what == 1) {
				// This timeout message is never removed, so it also fires after a reply has
				// already hidden the dialog.
				hideProgressDialog();
			} else if (msg.what == 2) {
				// Only arg1 values 0 and 1 are handled; any other result shows nothing and keeps
				// the screen open.
				if (msg.arg1 == 0) {
					showToast(getResources().getString(R.string.alias_setting_failes));
				} else if (msg.arg1 == 1) {
					showToast(getResources().getString(R.string.alias_setting_success));
					finish();
				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wvr_device_ap_setting_screen);
		// initView builds both popups, so it must run before any click can reach onClick, which
		// dereferences them.
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setWvrDeviceSettingListener(this);
		// an unknown did closes the screen at once
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		if (device == null) {
			// The listener is detached before finishing so the manager does not call back into a
			// closed screen.
			deviceManager.setWvrDeviceSettingListener(null);
			finish();
			return;
		}
		// ask the device for its AP parameters; the reply arrives in callBackParams
		device.getWvrDeviceParam(8461);
		showProgressDialog(getResources().getString(R.string.get_wvr_device_param_lable));
		// If no reply comes within 4000 ms, the dialog is hidden and obj stays null, so the
		// popups, checkbox and send all do nothing.
		freshHandler.sendEmptyMessageDelayed(1, 4000);
	}

	/**
	 * Binds the views and builds both popups without showing them; the two row frames open the
	 * popups through onClick.
	 */
	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.wvr_device_ap_lable));
		setBackText(getResources().getString(R.string.back));
		showModePopWindow();
		showAuthoModePopWindow();
		
		routing_model_item = (CheckBox) findViewById(R.id.routing_model_item);
		wvr_device_ssid_item = (EditText) findViewById(R.id.wvr_device_ssid_item);
		wvr_device_channel_item = (TextView) findViewById(R.id.wvr_device_channel_item);
		mode_view = (FrameLayout) findViewById(R.id.mode_view);
		wvr_network_type_item = (TextView) findViewById(R.id.wvr_network_type_item);
		wvr_validation_view = (FrameLayout) findViewById(R.id.wvr_validation_view);
		wvr_validation_model_item = (TextView) findViewById(R.id.wvr_validation_model_item);
		wvr_share_key_item = (EditText) findViewById(R.id.wvr_share_key_item);
		wvr_rout_address_item = (EditText) findViewById(R.id.wvr_rout_address_item);
		wvr_start_rout_address_item = (EditText) findViewById(R.id.wvr_start_rout_address_item);
		wvr_end_rout_address_item = (EditText) findViewById(R.id.wvr_end_rout_address_item);
		wvr_rout_mask_item = (EditText) findViewById(R.id.wvr_rout_mask_item);
		mode_view.setOnClickListener(this);
		wvr_validation_view.setOnClickListener(this);
		routing_model_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (obj == null) {
					return;
				}
				try {
					if(isChecked){
						obj.put("enable", 1);
					}else{
						obj.put("enable", 0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}

	/**
	 * Copies the six text fields into obj and sends the whole object. Keys set by the checkbox and
	 * popups are kept, as are keys such as channel that this screen does not edit, which go back
	 * with their received values.
	 */
	@Override
	protected void function() {
		if (obj == null) {
			return;
		}
		String ssid = wvr_device_ssid_item.getText().toString();
		String psk = wvr_share_key_item.getText().toString();
		String ipaddr = wvr_rout_address_item.getText().toString();
		String startip = wvr_start_rout_address_item.getText().toString();
		String endip = wvr_end_rout_address_item.getText().toString();
		String mask = wvr_rout_mask_item.getText().toString();
		
		try{
			obj.put("ssid", ssid);
			obj.put("psk", psk);
			obj.put("ipaddr", ipaddr);
			obj.put("startip", startip);
			obj.put("endip", endip);
			obj.put("mask", mask);
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		// send the edited AP parameters back to the device
		device.setWvrDeviceParam(8201, obj.toString());
	}
	
	/**
	 * Handles both the two row frames and the eight popup buttons. Any click first closes an open
	 * popup, so picking an item closes its menu, and tapping a row while a menu is open closes it
	 * before reopening.
	 */
	@Override
	public void onClick(View v) {
		if (modePopWindow != null && modePopWindow.isShowing()) {
			modePopWindow.dismiss();
		}
		if(authoModePopWindow != null && authoModePopWindow.isShowing()){
			authoModePopWindow.dismiss();
		}
		// With no reply loaded the rows do not open and choices are not recorded, because there is
		// no obj to hold them.
		if (obj == null) {
			return;
		}
		
		int id = v.getId();
		if (id == R.id.mode_view) {
			// The offsets shift the drop-down 75 px left of the anchor and 10 px below it; the
			// authentication menu uses 15 px.
			modePopWindow.showAsDropDown(wvr_network_type_item, -75, 10);
		}else if(id == R.id.wvr_validation_view){
			authoModePopWindow.showAsDropDown(wvr_validation_model_item, -75, 15);
		} else if (id == R.id.infra_item) {
			wvr_network_type_item.setText("Infra  ");
			try {
				obj.put("mode", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == R.id.adhoc_item) {
			wvr_network_type_item.setText("Adhoc  ");
			try {
				obj.put("mode", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == R.id.nas_apwifi_WEP_NONE) {
			wvr_validation_model_item.setText("WEP-NONE  ");
			try {
				obj.put("encrypt", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == R.id.nas_apwifi_WEP) {
			wvr_validation_model_item.setText("WEP  ");
			try {
				obj.put("encrypt", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == R.id.nas_apwifi_WPS_PSK_AES) {
			wvr_validation_model_item.setText("WPA-PSK/AES  ");
			try {
				obj.put("encrypt", 2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == R.id.nas_apwifi_WPS_PSK_TKIP) {
			wvr_validation_model_item.setText("WPA-PSK/TKIP  ");
			try {
				obj.put("encrypt", 3);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == R.id.nas_apwifi_WPS2_PSK_AES) {
			wvr_validation_model_item.setText("WPA2-PSK/AES  ");
			try {
				obj.put("encrypt", 4);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == R.id.nas_apwifi_WPS2_PSK_TKIP) {
			wvr_validation_model_item.setText("WPA2-PSK/TKIP  ");
			try {
				obj.put("encrypt", 5);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the Infra/Adhoc menu, which puts mode 0 or 1 into obj through onClick. A transparent
	 * ColorDrawable(0) background with focus and outside-touch enabled lets a tap outside the menu
	 * close it.
	 */
	private void showModePopWindow() {
		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.wvr_setting_apwifi_mode_popwindow, null);
		Button infra_item = (Button) view.findViewById(R.id.infra_item);
		Button adhoc_item = (Button) view.findViewById(R.id.adhoc_item);
		infra_item.setOnClickListener(this);
		adhoc_item.setOnClickListener(this);
		modePopWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		modePopWindow.setFocusable(true);
		modePopWindow.setOutsideTouchable(true);
		modePopWindow.setBackgroundDrawable(new ColorDrawable(0));
		modePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				modePopWindow.dismiss();
			}
		});
		modePopWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The event is not consumed here (false is returned), so the popup's own handling
				// still runs after the dismiss.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					modePopWindow.dismiss();
					return false;
				}
				return false;
			}
		});
	}
	
	/**
	 * Builds the six-item authentication menu, whose buttons map in order to encrypt codes 0 to 5
	 * in onClick.
	 */
	private void showAuthoModePopWindow() {
		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.wvr_setting_apwifi_authomode_popwindow, null);
		Button WepNone = (Button) view.findViewById(R.id.nas_apwifi_WEP_NONE);
		Button WEP = (Button) view.findViewById(R.id.nas_apwifi_WEP);
		Button WPS_PSK_AES = (Button) view.findViewById(R.id.nas_apwifi_WPS_PSK_AES);
		Button WPS_PSK_TKIP = (Button) view.findViewById(R.id.nas_apwifi_WPS_PSK_TKIP);
		Button WPS2_PSK_AES = (Button) view.findViewById(R.id.nas_apwifi_WPS2_PSK_AES);
		Button WPS2_PSK_TKIP = (Button) view.findViewById(R.id.nas_apwifi_WPS2_PSK_TKIP);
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
		authoModePopWindow.setBackgroundDrawable(new ColorDrawable(0));
		authoModePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				authoModePopWindow.dismiss();
			}
		});
		authoModePopWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					authoModePopWindow.dismiss();
					return false;
				}
				return false;
			}
		});
	}

	/**
	 * The type argument is not checked, so any parameter reply for this device's userid is parsed
	 * as AP settings. The reply is handed to freshHandler, which was created with the activity, so
	 * the views are updated on that handler's thread.
	 */
	@Override
	public void callBackParams(int userid, String json, int type) {
		if(userid == device.getUserid()){
			Message msg = freshHandler.obtainMessage(0, json);
			freshHandler.sendMessage(msg);
		}
	}

	@Override
	public void callBackSetResult(int userid, int result) {
		// The result goes into both arg1 and arg2, and only arg1 is read. Unlike callBackParams,
		// there is no userid check here.
		Message msg = freshHandler.obtainMessage(2, result, result);
		freshHandler.sendMessage(msg);
	}
}
