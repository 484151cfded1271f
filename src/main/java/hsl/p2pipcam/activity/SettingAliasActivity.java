/*
 * Reads and changes a camera's alias. onCreate requests the current alias and shows a progress
 * dialog with a 5-second timeout. The device answers through aliasGetParamsResult and
 * setAliasParamsResult, which hand off to freshHandler so the views update on the main thread. The
 * function button sends the edited text as a JSON object with an "alias" key.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AliasListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class SettingAliasActivity extends BaseActivity implements AliasListener{
	private String aliasName="";
	private Device device;
	private DeviceManager deviceManager;
	private EditText aliasItem;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_camera_alias_screen);
		initView();
		String did=getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setAliasListener(this);
		device=deviceManager.getDevice(did);
		device.getAliasParam();
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		// Message 1 hides the dialog if no reply arrives within 5000 ms.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so later device callbacks no longer reach a closed activity.
		deviceManager.setAliasListener(null);
	}
	
	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.alias_setting_title));
		setBackText(getResources().getString(R.string.back));
		
		aliasItem=(EditText)findViewById(R.id.camera_alias_edt);
	}
	
	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 0 shows the fetched alias, 1 is the timeout, and 2 carries the set result in arg1: 0
			// failed, 1 succeeded and closes the screen.
			if (msg.what == 0) {
				hideProgressDialog();
				aliasItem.setText(aliasName);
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
	
	@Override
	protected void function() {
		
		String aliasParam=aliasItem.getText().toString();
		try {
			JSONObject obj=new JSONObject();
			obj.put("alias", aliasParam);
			device.setAliasParam(obj.toString(), this, aliasParam);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void aliasGetParamsResult(long userid, String AliasParam) {
		if (userid == device.getUserid()) {
			try {
				// A reply without an "alias" key throws, and the dialog then waits for the
				// timeout.
				aliasName=new JSONObject(AliasParam).getString("alias");
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void setAliasParamsResult(long userid, long type, int result) {
		// Only results for this device's user id are forwarded, with the result code as arg1.
		if(userid==device.getUserid()){
			Message msg=freshHandler.obtainMessage(2,result,0);
			freshHandler.sendMessage(msg);
		}
		
	}

}
