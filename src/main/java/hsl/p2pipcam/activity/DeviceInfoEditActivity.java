/*
 * Edits a stored device's name, ID, username, password and type, starting from the record that
 * DeviceManager returns for the "did" extra. onCreate loads the device, binds the views, then
 * fills them in setValue. The type row opens DeviceTypeSelectActivity, and its result updates the
 * shown type and device_type_select_pos. function checks the fields and writes them back. The help
 * icons open one of three tip dialogs built in onCreateDialog, and the type codes stored here (0
 * to 4 and 7) are the ones DeviceSettingActivity tests.
 */
package hsl.p2pipcam.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

import security.ipcam.R;

public class DeviceInfoEditActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText nameItem;
	private EditText didItem;
	private EditText usernameItem;
	private EditText passwdItem;
	private LinearLayout typeItem;
	private DeviceManager deviceManager;
	private Device device;
	private ImageView didHelpItem;
	private ImageView uNameHelpItem;
	private ImageView pwHelpItem;
	/**
	 * Type code saved with the device. It starts at 0 (camera) and is replaced by setValue and by
	 * each result from the type selector.
	 */
	private int device_type_select_pos = 0;
	private TextView devType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_info_edit_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// If no device has this ID, device stays null, so the fields stay empty and function saves
		// nothing.
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		initViews();
		setValue();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request code 2 is the one onClick uses to open the type selector, so other results
			// are ignored.
			if (requestCode == 2) {
				// The selector returns its row in "postion", and a missing extra reads as 0, which
				// falls back to camera. A value outside 0 to 5 leaves both the shown type and the
				// code unchanged.
				if (data.getIntExtra("postion", 0) == 0) {
					devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_ipc), null, null, null);
					devType.setText(R.string.type_camera_str);
					device_type_select_pos = 0;
				} else if (data.getIntExtra("postion", 0) == 1) {
					devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_wvr), null, null, null);
					devType.setText(R.string.type_wvr_str);
					device_type_select_pos = 1;
				} else if (data.getIntExtra("postion", 0) == 2) {
					devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_switch), null, null, null);
					devType.setText(R.string.type_switch_str);
					device_type_select_pos = 2;
				} else if (data.getIntExtra("postion", 0) == 3) {
					devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_smart_icon_ipc), null, null, null);
					devType.setText(R.string.type_smart_camera_str);
					device_type_select_pos = 3;
				} else if (data.getIntExtra("postion", 0) == 4) {
					devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_doorbell), null, null, null);
					devType.setText(R.string.type_doorbell_str);
					device_type_select_pos = 4;
				} else if (data.getIntExtra("postion", 0) == 5) {
					devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.light__type_icon), null, null, null);
					devType.setText(R.string.type_light_str);
					// Row 5 is stored as type code 7, not 5, because 7 is the code setValue
					// recognises for the light. This is the only entry where the list row and the
					// saved code differ.
					device_type_select_pos = 7;
				}
			}
		}
	}

	private void initViews() {

		initHeaderView();
		setTitleText(getResources().getString(R.string.add_device_str));
		nameItem = (EditText) findViewById(R.id.add_edit_camera_name);
		didItem = (EditText) findViewById(R.id.add_edit_camera_id);
		usernameItem = (EditText) findViewById(R.id.add_edit_camera_username);
		passwdItem = (EditText) findViewById(R.id.add_edit_camera_pwd);
		typeItem = (LinearLayout) findViewById(R.id.select_device_type);
		didHelpItem = (ImageView) findViewById(R.id.img_devId);
		uNameHelpItem = (ImageView) findViewById(R.id.img_username);
		pwHelpItem = (ImageView) findViewById(R.id.img_pwd);
		devType = (TextView) findViewById(R.id.add_edit_dev_type);

		// Only the type row and the three help icons take clicks here; saving runs through
		// function, not through onClick.
		typeItem.setOnClickListener(this);
		didHelpItem.setOnClickListener(this);
		uNameHelpItem.setOnClickListener(this);
		pwHelpItem.setOnClickListener(this);
	}

	private void setValue() {
		// Copies the model into the fields. A stored type code other than 0 to 4 or 7 keeps the
		// code but leaves the type label as the layout set it.
		if (device != null) {

			nameItem.setText(device.getDeviceModel().getDevName());
			didItem.setText(device.getDeviceModel().getDevID());
			usernameItem.setText(device.getDeviceModel().getUsername());
			passwdItem.setText(device.getDeviceModel().getPassword());
			device_type_select_pos = device.getDeviceModel().getDeviceType();
			if (device_type_select_pos == 0) {
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_ipc), null, null, null);
				devType.setText(R.string.type_camera_str);
				device_type_select_pos = 0;
			} else if (device_type_select_pos == 1) {
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_wvr), null, null, null);
				devType.setText(R.string.type_wvr_str);
				device_type_select_pos = 1;
			} else if (device_type_select_pos == 2) {
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_switch), null, null, null);
				devType.setText(R.string.type_switch_str);
				device_type_select_pos = 2;
			} else if (device_type_select_pos == 3) {
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_smart_icon_ipc), null, null, null);
				devType.setText(R.string.type_smart_camera_str);
				device_type_select_pos = 3;
			} else if (device_type_select_pos == 4) {
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_doorbell), null, null, null);
				devType.setText(R.string.type_doorbell_str);
				device_type_select_pos = 4;
			} else if (device_type_select_pos == 7) {
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.light__type_icon), null, null, null);
				devType.setText(R.string.type_light_str);
				device_type_select_pos = 7;
			}
		}
	}

	protected void back() {
		super.back();
	}

	/**
	 * Saves the edited fields back into the same Device. Name and ID must be non-empty after
	 * trimming, while username and password may be empty. The ID is accepted only if a digit
	 * appears among its first 8 characters.
	 */
	protected void function() {
		String name = nameItem.getText().toString().trim();
		String did = didItem.getText().toString().trim();
		String username = usernameItem.getText().toString().trim();
		String password = passwdItem.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			showToast(getResources().getString(R.string.input_camera_name));
			return;
		}

		if (TextUtils.isEmpty(did)) {
			showToast(getResources().getString(R.string.input_camera_id));
			return;
		}

		String check_did;
		// Only the first 8 characters are checked. For example, "ABCDEFGH12" becomes "ABCDEFGH",
		// finds no digit and is rejected, while "AB1" is checked whole and accepted.
		if (did.length() > 8) {
			check_did = did.substring(0, 8);
		} else {
			check_did = did;
		}
		boolean hasDigit = false;
		for (int i = 0; i < check_did.length(); i++) {
			if (check_did.charAt(i) >= 48 && check_did.charAt(i) <= 57) { //在0-9的ASCII码之间为数字，不在之间为字母
				hasDigit = true;
				break;
			}
		}
		if (hasDigit == false) {
			showToast(getResources().getString(R.string.add_camer_invi));
			return;
		}

		// With no loaded device the input is still checked, but nothing is stored and the screen
		// stays open.
		if (device != null) {
			device.getDeviceModel().setDeviceType(device_type_select_pos);
			device.getDeviceModel().setDevID(did);
			device.getDeviceModel().setDevName(name);
			device.getDeviceModel().setUsername(username);
			device.getDeviceModel().setPassword(password);
			// The model is updated and persisted before the device is destroyed and created again,
			// so the re-creation happens with the new ID, credentials and type already in the
			// model.
			deviceManager.updateDevice(device);
			device.destoryDevice();
			device.createDevice();
			// RESULT_OK tells the caller that the device was changed.
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * The type row opens the selector with the current code as "select_pos". The help icons show
	 * dialog 2 for the ID, 0 for the username and 1 for the password.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_device_type:
			Intent intent = new Intent(this, DeviceTypeSelectActivity.class);
			intent.putExtra("select_pos", device_type_select_pos);
			this.startActivityForResult(intent, 2);
			break;
		case R.id.img_devId:
			this.showDialog(2);
			break;
		case R.id.img_username:
			this.showDialog(0);
			break;
		case R.id.img_pwd:
			this.showDialog(1);
			break;
		}
	}

	/**
	 * Builds a tip dialog from tips_dialog_view for showDialog ids 0 to 2. Activity keeps the
	 * dialog it gets for each id, so each one is built only the first time it is shown. Touching
	 * outside the dialog closes it.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = new Dialog(this, R.style.custom_Dialog);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.tips_dialog_view, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView note_message = (TextView) view
				.findViewById(R.id.note_message);

		switch (id) {
		case 0:
			title.setText(R.string.dev_note_username);
			note_message.setText(R.string.dev_note_username_details);
			break;
		case 1:
			title.setText(R.string.dev_note_password);
			note_message.setText(R.string.dev_note_password_details);
			break;
		case 2:
			title.setText(R.string.dev_note_id);
			note_message.setText(R.string.dev_note_id_details);
			break;
		}
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}
