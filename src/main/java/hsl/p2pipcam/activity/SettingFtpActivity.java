/*
 * Lets the user view and edit a camera's FTP upload settings. onCreate registers this activity as
 * the FTP listener and requests the parameters; FtpGetParamsResult parses the JSON reply into
 * ftpModel and posts message 0, which fills the fields. Text watchers on every field copy each
 * edit straight into ftpModel, so function() sends the model, not the views, as JSON. A message 2
 * sent after 4 s reports failure if no reply has come, setFtpParamsResult posts the save outcome,
 * and onDestroy clears the listener.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import hsl.p2pipcam.bean.FtpModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.FtpListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class SettingFtpActivity extends BaseActivity implements FtpListener{
	
	private EditText serverItem;
	private EditText portItem;
	private EditText userItem;
	private EditText passwdItem;
	private EditText timeItem;
	private DeviceManager deviceManager;
	private Device device;
	private FtpModel ftpModel=new FtpModel();
	/**
	 * Set once a reply for this device arrives; the 4 s timeout message reads it to decide whether
	 * to report a failed fetch.
	 */
	private boolean isGetSuc=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_ftp_screen);
		initView();
		showProgressDialog(getResources().getString(R.string.ftp_getparams));
		deviceManager=DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setFtpListener(this);
		String did=getIntent().getStringExtra("did");
		device=deviceManager.getDevice(did);
		device.getDeviceFtpParam();
		freshHandler.sendEmptyMessageDelayed(2, 4000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setFtpListener(null);
	}

	@Override
	protected void function() {
		// dir and mode have no field on this screen, so they are sent back exactly as the device
		// reported them.
		JSONObject obj=new JSONObject();
		try {
			obj.put("server", ftpModel.getServer());
			obj.put("upload_interval", ftpModel.getUpload_interval());
			obj.put("user", ftpModel.getUser());
			obj.put("pwd", ftpModel.getPasswd());
			obj.put("port", ftpModel.getPort());
			obj.put("dir", ftpModel.getDir());
			obj.put("mode", ftpModel.getMode());
			device.setDeviceFtpParam(obj.toString());
		} catch (JSONException e) {
			showToast(getResources().getString(R.string.ftp_setting_failed));
			e.printStackTrace();
		}
	}
	
	private void initView(){
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_ftp));
		setBackText(getResources().getString(R.string.back));
		serverItem=(EditText) findViewById(R.id.ftp_edit_server);
		portItem=(EditText) findViewById(R.id.ftp_edit_port);
		userItem=(EditText) findViewById(R.id.ftp_edit_user);
		passwdItem=(EditText) findViewById(R.id.ftp_edit_pwd);
		timeItem=(EditText) findViewById(R.id.ftp_edit_upload_interval_time);
		serverItem.addTextChangedListener(new MyTextWitch(R.id.ftp_edit_server));
		portItem.addTextChangedListener(new MyTextWitch(R.id.ftp_edit_port));
		userItem.addTextChangedListener(new MyTextWitch(R.id.ftp_edit_user));
		passwdItem.addTextChangedListener(new MyTextWitch(R.id.ftp_edit_pwd));
		timeItem.addTextChangedListener(new MyTextWitch(R.id.ftp_edit_upload_interval_time));
	}
	
	/**
	 * Each watcher keeps the id of its field so one class can route every edit to the matching
	 * ftpModel setter.
	 */
	private class MyTextWitch implements TextWatcher{
		private int id;
		public MyTextWitch(int id){
			this.id=id;
		}

		@Override
		public void afterTextChanged(Editable s) {
			String result=s.toString();
			switch (id) {
			case R.id.ftp_edit_server:
				ftpModel.setServer(result);
				break;
			case R.id.ftp_edit_user:
				ftpModel.setUser(result);
				break;
			case R.id.ftp_edit_pwd:
				ftpModel.setPasswd(result);
				break;
			case R.id.ftp_edit_port:
				// An empty port field means 21, the same default applied when the device reports
				// port 0.
				if (!TextUtils.isEmpty(result)) {
					ftpModel.setPort(Integer.parseInt(result));
				}else {
					ftpModel.setPort(21);
				}
				break;
			case R.id.ftp_edit_upload_interval_time:
				String uploadInterval = s.toString();
				if (!TextUtils.isEmpty(uploadInterval)) {
					int interval = Integer.parseInt(uploadInterval);
					// Example: typing 4000 exceeds the 3600 limit, so the field is cleared; that
					// setText runs this watcher again with an empty string, which sets the
					// interval to 0.
					if (interval <= 3600) {
						ftpModel.setUpload_interval(interval);
					}else {
						timeItem.setText("");
						showToast(getResources().getString(R.string.alerm_uploadinterval_toolong1));
					}
				}else {
					ftpModel.setUpload_interval(0);
				}
			default:
				break;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
	}
	
	private Handler freshHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				// Each setText here fires the matching watcher, which writes the same value back
				// into ftpModel.
				serverItem.setText(ftpModel.getServer());
				portItem.setText(ftpModel.getPort()+"");
				userItem.setText(ftpModel.getUser());
				passwdItem.setText(ftpModel.getPasswd());
				timeItem.setText(ftpModel.getUpload_interval()+"");
			}else if (msg.what == 1) {
				// Any non-zero result counts as success and closes the screen.
				if (msg.arg1 == 0) {
					showToast(getResources().getString(R.string.ftp_setting_failed));
				}else {
					showToast(getResources().getString(R.string.ftp_setting_success));
					finish();
				}
			} else if (msg.what == 2) {
				if (!isGetSuc) {
					hideProgressDialog();
					showToast(getResources().getString(R.string.wifi_getparams_failed));
				}
			}
		};
	};

	@Override
	public void FtpGetParamsResult(long userid, String ftpParam) {
		if (userid == device.getUserid()) {
			isGetSuc=true;
			try {
				JSONObject obj=new JSONObject(ftpParam);
				ftpModel.setServer(obj.getString("server"));
				ftpModel.setUpload_interval(obj.getInt("upload_interval"));
				ftpModel.setUser(obj.getString("user"));
				ftpModel.setPasswd(obj.getString("pwd"));
				// A reported port of 0 is stored as 21, so the form never shows port 0.
				if (obj.getInt("port") == 0) {
					ftpModel.setPort(21);
				}else {
					ftpModel.setPort(obj.getInt("port"));
				}
				ftpModel.setDir(obj.getString("dir"));
				ftpModel.setMode(obj.getInt("mode"));
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setFtpParamsResult(long UserID, long nType, int nResult) {
		if (UserID == device.getUserid()) {
			// nResult goes into arg1 for the what=1 branch of freshHandler; arg2 is not read.
			Message msg=freshHandler.obtainMessage(1, nResult, 1);
			freshHandler.sendMessage(msg);
		}
	}

}
