/*
 * Edits the admin and operator accounts of one camera. On open it requests the user list and the
 * network parameters. userGetParamsResult fills the four fields through freshHandler, and
 * networkGetParamsResult keeps the network JSON in netobj. function() validates the input, sends
 * the new accounts and, when an admin password is set and network data is present, also writes the
 * network parameters with a random port. A successful user-set reply updates the stored
 * credentials, then after 5 s restarts the device connection and closes the screen.
 */
package hsl.p2pipcam.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.UserListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class SettingUserActivity extends BaseActivity implements UserListener,
		OnCheckedChangeListener {

	private EditText adminItem, adminPasswdItem, optItem, optPasswdItem;
	private CheckBox showAdmPasswdItem, showOptPasswdItem;
	private DeviceManager deviceManager;
	private Device device;
	private JSONObject netobj;
	private String adminUser, adminPasswd,optUser,optPasswd;
	/**
	 * Copied from the fields at submit time, so the success branch of message 2 stores the same
	 * values that were sent.
	 */
	private String adminName = "";
	private String adminPwd = "";
	@SuppressLint("HandlerLeak")
	private Handler freshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				adminItem.setText(adminUser);
				adminPasswdItem.setText(adminPasswd);
				optItem.setText(optUser);
				optPasswdItem.setText(optPasswd);
			}else if (msg.what == 2) {
				if (msg.arg1 == 0) {
					hideProgressDialog();
					showToast(getResources()
							.getString(R.string.alias_setting_failes));
				} else if (msg.arg1 == 1) {
					deviceManager.updateDeviceUserNameAndPasswd(device,
								adminName,adminPwd);
					
					freshHandler.sendEmptyMessageDelayed(3, 5000L);
				} 
			}else if(msg.what == 3){
				hideProgressDialog();
				
				showToast(getResources().getString(R.string.rebet_tishi));
				// Destroying and recreating the device runs off the main thread; afterwards event
				// 9 is passed to DeviceManager's CallBack_Event for this user id. finish() does
				// not wait for the task.
				new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... voids) {
						device.destoryDevice();
						device.reCreateDevice();
						deviceManager.CallBack_Event(device.getUserid(), 9);
						return null;
					}
					
				}.execute();
				
				finish();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_user_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setUserListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		// Without a device every later call would fail, so the screen closes before any view is
		// set up.
		if (device == null) {
			finish();
			return;
		}
		
		showProgressDialog(getResources().getString(R.string.user_getparams));
		device.getUserParam();
		// request network parameters
		device.getParams(8193);
		initView();
	}

	@Override
	protected void function() {
		adminName = adminItem.getText().toString();
		 adminPwd = adminPasswdItem.getText().toString();
		String operatorName = optItem.getText().toString();
		String operatorPwd = optPasswdItem.getText().toString();

		// Rejects input that contains any of the listed ASCII or full-width punctuation. The
		// checks run in order: characters, then identical admin and operator names, then an empty
		// admin name. Only the first check that fails shows a toast.
		String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		Pattern p = Pattern.compile(regEx);
		Matcher adminNameMatcher = p.matcher(adminName);
		Matcher adminPwdMatcher = p.matcher(adminPwd);

		Matcher operatorNameMatcher = p.matcher(operatorName);
		Matcher operatorPwdMatcher = p.matcher(operatorPwd);

		if (adminNameMatcher.find() || adminPwdMatcher.find() || operatorNameMatcher.find() ||
				operatorPwdMatcher.find()) {
			showToast(getResources().getString(R.string.user_pwd_no_show));
		} else {

			if (adminName.equals(operatorName)) {
				showToast(getResources().getString(R.string.user_optera_namesame));
			} else {

				if (TextUtils.isEmpty(adminName)) {

					showToast(getResources().getString(R.string.user_name_no_empty));
				} else {
					JSONObject obj = new JSONObject();
					try {
						// The admin account goes under user3/pwd3 and the operator under
						// user2/pwd2, the same keys userGetParamsResult reads.
						obj.put("user3", adminName);
						obj.put("pwd3", adminPwd);

						obj.put("user2", operatorName);
						obj.put("pwd2", operatorPwd);

						showProgressDialog(getStringText(R.string.setting_user));
						device.setUserParam(obj.toString());

						// netobj stays null until the network reply arrives, or if that reply
						// failed to parse, so in those cases the port change is skipped.
						if (!TextUtils.isEmpty(adminPwd) && netobj != null) {

							// move the device to a random port between 11000 and 19999
							int port = (int) (Math.random() * 9000) + 11000;
							System.out.println("set port ==" + port);
							netobj.put("port", port);
							System.out.println("set netobj ==" + netobj.toString());
							// write network parameters
							device.setParams(8192, netobj.toString());
						}

					} catch (JSONException e) {
						// A JSONException from the port step arrives after setUserParam has
						// already been sent.
						showToast(getResources().getString(R.string.user_set_failed));
						e.printStackTrace();
					}
				}
			}
		}

	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.user_setting));
		setBackText(getResources().getString(R.string.back));
		adminItem = (EditText) findViewById(R.id.edit_admin_name);
		adminPasswdItem = (EditText) findViewById(R.id.edit_admin_pwd);
		optItem = (EditText) findViewById(R.id.edit_operator_name);
		optPasswdItem = (EditText) findViewById(R.id.edit_operator_pwd);
		showAdmPasswdItem = (CheckBox) findViewById(R.id.cbox_show_admin_pwd);
		showOptPasswdItem = (CheckBox) findViewById(R.id.cbox_show_operator_pwd);
		showAdmPasswdItem.setOnCheckedChangeListener(this);
		showOptPasswdItem.setOnCheckedChangeListener(this);
	}

	/**
	 * Checking a box shows its own password field as plain text, and unchecking masks it again;
	 * each box affects only its own field.
	 */
	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		switch (v.getId()) {
		case R.id.cbox_show_admin_pwd:
			if (isChecked) {
				adminPasswdItem.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
			} else {
				adminPasswdItem.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}

			break;
		case R.id.cbox_show_operator_pwd:
			if (isChecked) {
				optPasswdItem.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
			} else {
				optPasswdItem.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void userGetParamsResult(long userid, String userParams) {
		System.out.println("--------------userParams received");
		if (userid == device.getUserid()) {
			try {
				JSONObject userList = new JSONObject(userParams);
				@SuppressWarnings("unused")
				String user1 = userList.getString("user1");
				@SuppressWarnings("unused")
				String pwd1 = userList.getString("pwd1");
				optUser = userList.getString("user2");
				optPasswd = userList.getString("pwd2");
				adminUser  = userList.getString("user3");
				adminPasswd = userList.getString("pwd3");
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void userSetParamsResult(long UserID, long nType, int nResult) {
		System.out.println("--------------setUserInfo nResult ===" + nResult);
		if (UserID == device.getUserid()) {
			// nResult travels as arg1 so the handler can branch on success or failure.
			Message msg = freshHandler.obtainMessage(2, nResult, 0);
			freshHandler.sendMessage(msg);
		}
	}

	@Override
	public void networkGetParamsResult(long userid, String netParams) {
		System.out.println("--------------networkGetParamsResult nResult ===" + netParams);
		if (userid == device.getUserid()) {
			try {
				netobj = new JSONObject(netParams);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only logged; the user-set reply alone decides success and the restart.
	 */
	@Override
	public void networkSetParamsResult(long UserID, long nType, int nResult) {
		 
		System.out.println("--------------networkSetParamsResult nResult ===" + nResult);
	}
}
