/*
 * Lets the user view and change the admin and operator accounts of the device named by the "did"
 * intent extra. onCreate registers this activity as the manager's user listener and asks the
 * device for its user parameters. userGetParamsResult parses the JSON reply into the four string
 * fields and sends message 0, so freshHandler fills the edit boxes on the main thread. function()
 * checks the typed values, records the new admin login with the manager and sends a JSON object to
 * the device. userSetParamsResult then rebuilds the device connection when the reply reports
 * success.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.UserListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

// 设备用户设置Activity
public class WvrDeviceUserSettingActivity extends BaseActivity implements
		UserListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Shared manager from the application context; this activity is its user listener until
	 * another listener is set.
	 */
	private DeviceManager deviceManager;
	// 设备
	private Device device;
	// UI
	private EditText adminItem;
	private EditText adminPasswdItem;
	private EditText optItem;
	private EditText optPasswdItem;
	private CheckBox showAdmPasswdItem;
	private CheckBox showOptPasswdItem;
	// 用户
	private String adminUser;
	private String adminPasswd;
	private String optUser;
	private String optPasswd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_device_user_setting_screen);
		initView();
		// 设备对象
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setUserListener(this);
		// Without a known device there is nothing to edit, so the listener is cleared first and
		// the activity closes before any request is sent.
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		if (device == null) {
			deviceManager.setUserListener(null);
			finish();
			return;
		}
		showProgressDialog(getResources().getString(R.string.user_getparams));
		// The reply arrives asynchronously in userGetParamsResult; the progress dialog stays up
		// until freshHandler handles message 0.
		device.getWvrDeviceParam(8466);
	}

	@Override
	protected void function() {
		// Checks run in order (forbidden characters, equal names, empty admin name), and the first
		// one that fails shows its toast and nothing is sent.
		String optName = optItem.getText().toString();
		String optPwd = optPasswdItem.getText().toString();
		String adminName = adminItem.getText().toString();
		String adminPwd = adminPasswdItem.getText().toString();
		// One character from this ASCII and full-width punctuation class anywhere in any of the
		// four fields rejects the input, e.g. "adm!n" fails while "admin_1" passes because the
		// underscore is not in the class.
		String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		Pattern p = Pattern.compile(regEx);
		Matcher adminNameMatcher = p.matcher(adminName);
		Matcher adminPwdMatcher = p.matcher(adminPwd);
		Matcher operatorNameMatcher = p.matcher(optName);
		Matcher operatorPwdMatcher = p.matcher(optPwd);
		if (adminNameMatcher.find() || adminPwdMatcher.find() || operatorNameMatcher.find() || operatorPwdMatcher.find()) {
			showToast(getResources().getString(R.string.user_pwd_no_show));
		} else {
			// The comparison is case-sensitive and also matches two empty names, so an empty admin
			// name with an empty operator name gets this toast, not the empty-name one.
			if (adminName.equals(optName)) {
				showToast(getResources()
						.getString(R.string.user_optera_namesame));
			} else {
				// 用户不能为空
				if (TextUtils.isEmpty(adminName)) {
					showToast(getResources().getString(
							R.string.user_name_no_empty));
				} else {
					// JSON对象
					JSONObject obj = new JSONObject();
					try {
						// Keys match the ones userGetParamsResult reads: user3/pwd3 for the admin,
						// user2/pwd2 for the operator.
						obj.put("user3", adminName);
						obj.put("pwd3", adminPwd);
						obj.put("user2", optName);
						obj.put("pwd2", optPwd);
						// The stored admin name and password change first; once the recorder confirms,
						// userSetParamsResult reconnects with them.
						deviceManager.updateDeviceUserNameAndPasswd(device, adminName, adminPwd);
						// 发给设备
						device.setWvrDeviceParam(8193, obj.toString());
						// Success is shown and the activity closes right after sending, without
						// waiting for userSetParamsResult.
						showToast(getResources().getString(
								R.string.alias_setting_success));
						finish();
					} catch (JSONException e) {
						showToast(getResources().getString(
								R.string.user_set_failed));
						e.printStackTrace();
					}
				}
			}
		}
	}

	// 初始化页面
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
		// Both checkboxes share onCheckedChanged, which tells them apart by view id.
		showAdmPasswdItem.setOnCheckedChangeListener(this);
		showOptPasswdItem.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		switch (v.getId()) {
		case R.id.cbox_show_admin_pwd:
			if (isChecked) {
				adminPasswdItem
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else {
				adminPasswdItem
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			break;
		case R.id.cbox_show_operator_pwd:
			if (isChecked) {
				optPasswdItem
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else {
				optPasswdItem
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void userGetParamsResult(long userid, String userParams) {
		// Replies for other devices are ignored. getString throws on any missing key, user1 and
		// pwd1 included, so then no field is updated and message 0 is not sent.
		if (userid == device.getUserid()) {
			try {
				JSONObject userList = new JSONObject(userParams);
				userList.getString("user1");
				userList.getString("pwd1");
				optUser = userList.getString("user2");
				optPasswd = userList.getString("pwd2");
				adminUser = userList.getString("user3");
				adminPasswd = userList.getString("pwd3");
				// The UI is touched only from freshHandler, which runs on the main thread.
				freshHandler.sendEmptyMessage(0);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void userSetParamsResult(long UserID, long nType, int nResult) {
		// On the SDK's thread, as the camera's SettingUserActivity does off the main thread:
		// the open connection still holds the old login, so it is made again.
		if (UserID == device.getUserid() && nResult == 1) {
			// Only a result of 1 rebuilds the connection; the old one is destroyed before the new
			// one is created.
			device.destoryDevice();
			device.reCreateDevice();
		}
	}

	/**
	 * Created during activity construction with the no-argument constructor, so messages are
	 * handled on the main thread.
	 */
	private Handler freshHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 显示获取到的用户信息
			if (msg.what == 0) {
				hideProgressDialog();
				adminItem.setText(adminUser);
				adminPasswdItem.setText(adminPasswd);
				optItem.setText(optUser);
				optPasswdItem.setText(optPasswd);
			}
		};
	};

	/**
	 * Required by UserListener; network results are not used here.
	 */
	@Override
	public void networkGetParamsResult(long userid, String userParams) {
	}

	@Override
	public void networkSetParamsResult(long UserID, long nType, int nResult) {
	}
}
