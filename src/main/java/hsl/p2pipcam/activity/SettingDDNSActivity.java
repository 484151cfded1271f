/*
 * Lets the user read and change a camera's DDNS settings. onCreate looks up the device by the
 * "did" extra, registers this activity as the manager's DDNS listener and asks the device for its
 * parameters. The JSON reply arrives in ddnsGetParamsResult, is copied into the shared ddnsModel
 * and is posted to freshHandler, which fills the form. A dropdown popup sets the service code, and
 * function() merges the edited fields into ddnsModel and sends them back as JSON. The device's
 * save result comes back through setDdnsParamsResult and is routed through freshHandler, which
 * closes the screen on success.
 */
package hsl.p2pipcam.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import hsl.p2pipcam.bean.DdnsModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.DdnsListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class SettingDDNSActivity extends BaseActivity implements
		DdnsListener, OnClickListener {
	private EditText ddnsServerNumItem;
	private EditText ddnsUserItem;
	private EditText ddnsPasswdItem;
	private EditText doMainItem;
	private EditText proxyServerItem;
	private EditText proxyPortItem;
	private ImageButton ddnsServerNumBtn;
	
	private DeviceManager deviceManager;
	private Device device;
	private PopupWindow servicePopWindow = null;
	/**
	 * Shared by the device callbacks, the popup choices and function(); it is the only place the
	 * numeric service code is kept, since ddnsServerNumItem holds just a display label.
	 */
	private DdnsModel ddnsModel = new DdnsModel();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_nas_ddns_screen);
		initView();
		// The popup must exist before any click, because onClick calls
		// servicePopWindow.showAsDropDown without a null check.
		showServicePopWindow();
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setDdnsListener(this);
		device = deviceManager.getDevice(did);
		//开始获取DDNS参数信息
		device.getDdnsParam();
		//显示插圈
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		// Message 1 only hides the spinner after 5 s, so if the device never answers the form
		// stays empty; if the reply came first, this second hide repeats one already done.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.ddns_setting_lable));
		setBackText(getResources().getString(R.string.back));
		ddnsServerNumBtn = (ImageButton) findViewById(R.id.nas_ddns_servernum_imgbtn);
		ddnsServerNumItem = (EditText) findViewById(R.id.nas_ddns_servernum);
		ddnsUserItem = (EditText) findViewById(R.id.nas_ddns_username_edt);
		ddnsPasswdItem = (EditText) findViewById(R.id.nas_ddns_pwd_edt);
		doMainItem = (EditText) findViewById(R.id.nas_ddns_second_leval_domain_edt);
		proxyServerItem = (EditText) findViewById(R.id.nas_ddns_server_edt);
		proxyPortItem = (EditText) findViewById(R.id.nas_ddns_port_edt);
		ddnsServerNumBtn.setOnClickListener(this);
	}

	@Override
	protected void function() {
		String user = ddnsUserItem.getText().toString();
		String passwd = ddnsPasswdItem.getText().toString();
		String domain = doMainItem.getText().toString();
		String proxyServer = proxyServerItem.getText().toString();
		String proxyPort = proxyPortItem.getText().toString();
		ddnsModel.setDdnsUserName(user);
		ddnsModel.setDdnsPwd(passwd);
		ddnsModel.setHostname(domain);
		ddnsModel.setDdnsServer(proxyServer);
		// Only the port is guarded: an empty port field keeps whatever port the model already
		// held, while the other four fields are copied even when empty.
		if (!TextUtils.isEmpty(proxyPort)) {
			ddnsModel.setDdnsPort(Integer.valueOf(proxyPort));
		}
		try {
			// Keys match those parsed in ddnsGetParamsResult except ddns_status, which is read but
			// not sent; the service value comes from the popup choice or the device reply, not
			// from the label text.
			JSONObject obj = new JSONObject();
			obj.put("service", ddnsModel.getDdnsservice());
			obj.put("user", ddnsModel.getDdnsUserName());
			obj.put("pwd", ddnsModel.getDdnsPwd());
			obj.put("host", ddnsModel.getHostname());
			obj.put("proxy_svr", ddnsModel.getDdnsServer());
			obj.put("proxy_port", ddnsModel.getDdnsPort());
			device.setDdnsParam(obj.toString());
		} catch (JSONException e) {
			showToast(getResources().getString(R.string.alias_setting_failes));
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// One listener serves both the dropdown toggle and the nine popup buttons, because
		// showServicePopWindow registers this activity on each button.
		int id = v.getId();
		if (id == R.id.nas_ddns_servernum_imgbtn) {
			if (servicePopWindow != null && servicePopWindow.isShowing()) {
				servicePopWindow.dismiss();
			}else {
				// The offsets shift the popup 160 px left and 4 px down from the image button's
				// lower-left corner.
				servicePopWindow.showAsDropDown(ddnsServerNumBtn, -160, 4);
			}
		}
		// Each popup button writes a label and a numeric code; for example, choosing 3322(statdns)
		// shows that label and stores 9, which function() later sends as "service": 9. Codes 6 and
		// 7 have no button, so they can only come from the device.
		if (id == R.id.nas_ddns_forbid_server) {
			ddnsServerNumItem.setText(getResources().getString(R.string.forbid_ddns_service));
			ddnsModel.setDdnsservice(0);
			servicePopWindow.dismiss();
		}else if(id == R.id.nas_ddns_peanut_shell){
			ddnsServerNumItem.setText(getResources().getString(R.string.peanut_shell_not_allow));
			ddnsModel.setDdnsservice(1);
			servicePopWindow.dismiss();
		}else if(id == R.id.nas_ddns_DynDns_dyndns){
			ddnsServerNumItem.setText("NOIP");
			ddnsModel.setDdnsservice(2);
			servicePopWindow.dismiss();
		}else if(id == R.id.nas_ddns_DynDns_statdns){
			ddnsServerNumItem.setText("DynDns.org(statdns)");
			ddnsModel.setDdnsservice(3);
			servicePopWindow.dismiss();
		}else if(id == R.id.nas_ddns_DynDns_custom){
			ddnsServerNumItem.setText("DynDns.org(custom)");
			ddnsModel.setDdnsservice(4);
			servicePopWindow.dismiss();
		}else if(id == R.id.nas_ddns_retain01){
			ddnsServerNumItem.setText(getResources().getString(R.string.ddns_remain_note));
			ddnsModel.setDdnsservice(5);
			servicePopWindow.dismiss();
		}else if(id == R.id.nas_ddns_ssee_dyndns){
			ddnsServerNumItem.setText("3322(dyndns)");
			ddnsModel.setDdnsservice(8);
			servicePopWindow.dismiss();
		}else if(id == R.id.nas_ddns_ssee_statdns){
			ddnsServerNumItem.setText("3322(statdns)");
			ddnsModel.setDdnsservice(9);
			servicePopWindow.dismiss();
		}else if(id == R.id.nas_ddns_jejj){
			ddnsServerNumItem.setText("9299");
			ddnsModel.setDdnsservice(10);
			servicePopWindow.dismiss();
		}
	}

	private void showServicePopWindow(){
		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.setting_nas_ddns_popwindow, null);
		Button forbidBtn = (Button) view.findViewById(R.id.nas_ddns_forbid_server);
		Button peanutShellBtn = (Button) view.findViewById(R.id.nas_ddns_peanut_shell);
		Button DynDns_dyndns = (Button) view.findViewById(R.id.nas_ddns_DynDns_dyndns);
		Button DynDns_statdns = (Button) view.findViewById(R.id.nas_ddns_DynDns_statdns);
		Button DynDns_custom = (Button) view.findViewById(R.id.nas_ddns_DynDns_custom);
		Button retain01 = (Button) view.findViewById(R.id.nas_ddns_retain01);
		Button dyndns = (Button) view.findViewById(R.id.nas_ddns_ssee_dyndns);
		Button statdns = (Button) view.findViewById(R.id.nas_ddns_ssee_statdns);
		Button jiuer = (Button) view.findViewById(R.id.nas_ddns_jejj);
		
		forbidBtn.setOnClickListener(this);
		peanutShellBtn.setOnClickListener(this);
		DynDns_dyndns.setOnClickListener(this);
		DynDns_statdns.setOnClickListener(this);
		DynDns_custom.setOnClickListener(this);
		retain01.setOnClickListener(this);
		dyndns.setOnClickListener(this);
		statdns.setOnClickListener(this);
		jiuer.setOnClickListener(this);
		
		// Being focusable and outside-touchable with a non-null background lets a tap outside the
		// popup or the back key dismiss it.
		servicePopWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		servicePopWindow.setFocusable(true);
		servicePopWindow.setOutsideTouchable(true);
		servicePopWindow.setBackgroundDrawable(new ColorDrawable(0));
		servicePopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				servicePopWindow.dismiss();
			}
		});
		// Returning false after dismissing lets the popup go on handling the touch in its normal
		// way.
		servicePopWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
	                servicePopWindow.dismiss();
	            }
	            return false;
			}
		});
	}
	
	/**
	 * Message 0 means parameters were parsed, so the form is filled; 1 is the fetch timeout and
	 * only hides the spinner; 2 carries the save result in arg1, where 1 finishes the activity, 0
	 * shows a failure toast and any other value is ignored.
	 */
	private Handler freshHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				setValueView();
			}else if (msg.what == 1) {
				hideProgressDialog();
			}else if (msg.what == 2) {
				if (msg.arg1 == 0) {
					showToast(getResources().getString(R.string.alias_setting_failes));
				}else if (msg.arg1 == 1) {
					showToast(getResources().getString(R.string.alias_setting_success));
					finish();
				}
			}
		};
	};
	
	private void setValueView(){
		ddnsUserItem.setText(ddnsModel.getDdnsUserName());
		ddnsPasswdItem.setText(ddnsModel.getDdnsPwd());
		doMainItem.setText(ddnsModel.getHostname());
		proxyServerItem.setText(ddnsModel.getDdnsServer());
		// Concatenating with an empty string shows the int port as text, so a port of 0 appears as
		// "0".
		proxyPortItem.setText(ddnsModel.getDdnsPort()+"");
		
		// Mirrors the labels set in onClick; 5, 6 and 7 share the reserved note, and a code
		// outside 0 to 10 shows the disabled-service label while ddnsModel keeps the raw code.
		switch (ddnsModel.getDdnsservice()) {
		case 0:
			ddnsServerNumItem.setText(getResources().getString(R.string.forbid_ddns_service));
			break;
		case 1:
			ddnsServerNumItem.setText(getResources().getString(R.string.peanut_shell_not_allow));
			break;
		case 2:
			ddnsServerNumItem.setText("NOIP");
			break;
		case 3:
			ddnsServerNumItem.setText("DynDns.org(statdns)");
			break;
		case 4:
			ddnsServerNumItem.setText("DynDns.org(custom)");
			break;
		case 5:
			ddnsServerNumItem.setText(getResources().getString(R.string.ddns_remain_note));
			break;
		case 6:
			ddnsServerNumItem.setText(getResources().getString(R.string.ddns_remain_note));
			break;
		case 7:
			ddnsServerNumItem.setText(getResources().getString(R.string.ddns_remain_note));
			break;
		case 8:
			ddnsServerNumItem.setText("3322(dyndns)");
			break;
		case 9:
			ddnsServerNumItem.setText("3322(statdns)");
			break;
		case 10:
			ddnsServerNumItem.setText("9299");
			break;
		default:
			ddnsServerNumItem.setText(getResources().getString(R.string.forbid_ddns_service));
			break;
		}
		
	}
	
	@Override
	public void ddnsGetParamsResult(long userid, String params) {
		// The manager's listener can report for any device, so a reply is used only when its user
		// id matches this screen's device.
		if (userid == device.getUserid()) {
			try {
				// All seven keys are required; a missing key or a wrong type throws JSONException
				// before message 0 is sent, leaving the form unfilled until the timeout hides the
				// spinner.
				JSONObject obj = new JSONObject(params);
				ddnsModel.setDdnsservice(obj.getInt("service"));
				ddnsModel.setDdnsUserName(obj.getString("user"));
				ddnsModel.setDdnsPwd(obj.getString("pwd"));
				ddnsModel.setHostname(obj.getString("host"));
				ddnsModel.setDdnsServer(obj.getString("proxy_svr"));
				ddnsModel.setDdnsPort(obj.getInt("proxy_port"));
				ddnsModel.setDdnsStatus(obj.getInt("ddns_status"));
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setDdnsParamsResult(long userid, long nType, int nResult) {
		if (userid == device.getUserid()) {
			// The device result goes into arg1 of a what=2 message, so the toast and finish() run
			// on freshHandler rather than in this callback.
			Message msg = freshHandler.obtainMessage(2, nResult, 0);
			freshHandler.sendMessage(msg);
		}
	}

}
