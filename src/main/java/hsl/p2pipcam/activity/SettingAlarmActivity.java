/*
 * Loads a camera's alarm settings into a form and writes them back. onCreate asks the device for
 * them. alarmGetParamsResult replaces alarmParams with the reply and has freshHandler fill the
 * check boxes, the interval and the four Choice fields on the UI thread. Each Choice writes its
 * picked value straight into alarmParams, and function adds the check boxes and interval before
 * sending the whole object, so keys this screen does not show go back as read. The reply to the
 * write arrives in setAlarmParamsResult and closes the screen on success.
 */
package hsl.p2pipcam.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AlarmListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

/**
 * Screen for a camera's alarm settings (get 8216, set 8215): motion and input alarm, and what the
 * camera does on an alarm. The values read are kept in alarmParams and sent back with the changes.
 */
public class SettingAlarmActivity extends BaseActivity implements AlarmListener,View.OnClickListener{
	/**
	 * The first four and uploadCheck also show or hide parts of the form; mail and record only set
	 * a value.
	 */
	private CheckBox motionCheck,ioCheck,ioMoveCheck,mailCheck,recordCheck,uploadCheck;
	private LinearLayout moveView,ioView,eventView,ioMoveView,uploadView;
	private EditText intervalItem;
	private Choice sensitiveChoice,triggerChoice,presetChoice,iooutChoice;
	private DeviceManager deviceManager;
	private Device device;
	/**
	 * Empty until the camera replies; until then every optInt read gives 0.
	 */
	private JSONObject alarmParams = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_alarm_screen);
		// initView comes first because each Choice looks up views of the layout set just above.
		initView();
		showProgressDialog(getResources().getString(R.string.alerm_getparams));
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registered before the request so the reply has a listener to reach.
		deviceManager.setAlarmListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		device.getParams(8216);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The manager stops calling this screen once it is gone.
		deviceManager.setAlarmListener(null);
	}

	private void initView(){
		initHeaderView();
		setTitleText(getResources().getString(R.string.alerm_setting));
		setBackText(getResources().getString(R.string.back));
		motionCheck = (CheckBox)findViewById(R.id.alerm_cbx_move_layout);
		ioCheck = (CheckBox)findViewById(R.id.alerm_cbx_io_layout);
		ioMoveCheck = (CheckBox)findViewById(R.id.alerm_cbx_io_move);
		mailCheck = (CheckBox)findViewById(R.id.alerm_cbx_mail);
		recordCheck = (CheckBox)findViewById(R.id.alerm_cbx_isrecord);
		uploadCheck = (CheckBox)findViewById(R.id.alerm_cbx_upload_picture);
		moveView = (LinearLayout)findViewById(R.id.alerm_moveview);
		ioView = (LinearLayout)findViewById(R.id.alerm_ioview);
		eventView = (LinearLayout)findViewById(R.id.alerm_eventview);
		ioMoveView = (LinearLayout)findViewById(R.id.alerm_io_move_view);
		uploadView = (LinearLayout)findViewById(R.id.alerm_uploadpicture_view);
		intervalItem = (EditText)findViewById(R.id.alerm_edit_picture_interval);
		motionCheck.setOnClickListener(this);
		ioCheck.setOnClickListener(this);
		ioMoveCheck.setOnClickListener(this);
		uploadCheck.setOnClickListener(this);
		// Sensitivity values start at 1, so sensitive_1 stands for 1 and sensitive_10 for 10; the
		// other three start at 0, so preset_no is 0 and preset_16 is 16.
		sensitiveChoice = new Choice("motion_sensitivity", 1, R.layout.alermsensitivepopwindow, R.id.alerm_tv_sensitivity, R.id.alerm_img_sensitive_drop,
				new int[]{R.id.sensitive_1,R.id.sensitive_2,R.id.sensitive_3,R.id.sensitive_4,R.id.sensitive_5,R.id.sensitive_6,R.id.sensitive_7,R.id.sensitive_8,R.id.sensitive_9,R.id.sensitive_10});
		triggerChoice = new Choice("ioin_level", 0, R.layout.alermtriggerpopwindow, R.id.alerm_tv_triggerlevel, R.id.alerm_img_leveldrop,
				new int[]{R.id.trigger_low,R.id.trigger_hight});
		presetChoice = new Choice("alarmpresetsit", 0, R.layout.alermpresetmovepopwindow, R.id.alerm_tv_preset, R.id.alerm_img_preset_drop,
				new int[]{R.id.preset_no,R.id.preset_1,R.id.preset_2,R.id.preset_3,R.id.preset_4,R.id.preset_5,R.id.preset_6,R.id.preset_7,R.id.preset_8,
				R.id.preset_9,R.id.preset_10,R.id.preset_11,R.id.preset_12,R.id.preset_13,R.id.preset_14,R.id.preset_15,R.id.preset_16});
		iooutChoice = new Choice("ioout_level", 0, R.layout.alermiooutpopwindow, R.id.alerm_tv_ioout_level_value, R.id.alerm_img_ioout_level_drop,
				new int[]{R.id.ioout_low,R.id.ioout_hight});
	}

	/**
	 * One value picked from a popup list: the item at index i of ids stands for the value first + i
	 * of key, and the text of the chosen item is shown in the screen's field.
	 */
	private class Choice implements View.OnClickListener{
		/**
		 * JSON key in alarmParams that this choice reads and writes.
		 */
		private String key;
		/**
		 * Value of the first item; the item at index i means first + i.
		 */
		private int first;
		private int[] ids;
		private LinearLayout layout;
		private TextView item;
		private ImageButton button;
		private PopupWindow popWindow;

		Choice(String key,int first,int layoutId,int itemId,int buttonId,int[] ids){
			this.key = key;
			this.first = first;
			this.ids = ids;
			// Inflated with no parent, since it is shown in the popup rather than in the screen.
			layout = (LinearLayout)LayoutInflater.from(SettingAlarmActivity.this).inflate(layoutId, null);
			// Looked up in the activity's layout, so a Choice can only be built after
			// setContentView.
			item = (TextView)findViewById(itemId);
			button = (ImageButton)findViewById(buttonId);
			button.setOnClickListener(this);
			for (int id : ids) {
				layout.findViewById(id).setOnClickListener(this);
			}
			popWindow = new PopupWindow(layout,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			// Focusable lets the popup take the back key; on older Android versions a background
			// is also needed for outside touches and the back key to close it.
			popWindow.setFocusable(true);
			popWindow.setOutsideTouchable(true);
			popWindow.setBackgroundDrawable(new ColorDrawable(0));
		}

		@Override
		public void onClick(View v) {
			// The drop button opens the list; any other view reaching here is one of the list's
			// items.
			if (v == button) {
				popWindow.showAsDropDown(button);
				return;
			}
			popWindow.dismiss();
			// The index of the tapped item gives the value: trigger_hight sits at index 1 with
			// first 0, so it stores 1.
			for (int i = 0; i < ids.length; i++) {
				if (v.getId() == ids[i]) {
					try {
						alarmParams.put(key, first + i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// show reads the value back from alarmParams to set the field's text.
					show();
				}
			}
		}

		/**
		 * A value outside the list leaves the field as it was and is sent back unchanged.
		 */
		void show(){
			// A missing key reads as 0; for sensitivity that gives index -1, which fails the range
			// check.
			int i = alarmParams.optInt(key) - first;
			if (i >= 0 && i < ids.length) {
				item.setText(((TextView)layout.findViewById(ids[i])).getText());
			}
		}
	}

	/**
	 * Only the four switches registered in initView reach here, and each click sets every part's
	 * visibility again.
	 */
	@Override
	public void onClick(View v) {
		freshViews();
	}

	/**
	 * Each part shows only while the switch above it is on; the alarm actions need motion or
	 * input alarm.
	 */
	private void freshViews(){
		moveView.setVisibility(motionCheck.isChecked() ? View.VISIBLE : View.GONE);
		ioView.setVisibility(ioCheck.isChecked() ? View.VISIBLE : View.GONE);
		eventView.setVisibility(motionCheck.isChecked() || ioCheck.isChecked() ? View.VISIBLE : View.GONE);
		ioMoveView.setVisibility(ioMoveCheck.isChecked() ? View.VISIBLE : View.GONE);
		uploadView.setVisibility(uploadCheck.isChecked() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void function() {
		try {
			// The switches are written into alarmParams itself, on top of the camera's other
			// values.
			alarmParams.put("motion_armed", motionCheck.isChecked() ? 1 : 0);
			alarmParams.put("input_armed", ioCheck.isChecked() ? 1 : 0);
			alarmParams.put("iolinkage", ioMoveCheck.isChecked() ? 1 : 0);
			alarmParams.put("mail", mailCheck.isChecked() ? 1 : 0);
			alarmParams.put("record", recordCheck.isChecked() ? 1 : 0);
			alarmParams.put("snapshot", uploadCheck.isChecked() ? 1 : 0);
			// Parsed after the switches are put, so a bad interval leaves them in alarmParams
			// unsent; the next press writes them again.
			alarmParams.put("upload_interval", Integer.parseInt(intervalItem.getText().toString().trim()));
			device.setParams(8215, alarmParams.toString());
		} catch (NumberFormatException e) {
			// an empty or non-numeric interval cannot be sent to the camera
			showToast(getResources().getString(R.string.alerm_set_failed));
		} catch (JSONException e) {
			showToast(getResources().getString(R.string.alerm_set_failed));
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the UI thread; what 0 means the settings arrived, any other value is the reply to a
	 * write with its result in arg1.
	 */
	private Handler freshHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				// A key missing from the reply reads as 0, which leaves its box unchecked.
				motionCheck.setChecked(alarmParams.optInt("motion_armed") == 1);
				ioCheck.setChecked(alarmParams.optInt("input_armed") == 1);
				ioMoveCheck.setChecked(alarmParams.optInt("iolinkage") == 1);
				mailCheck.setChecked(alarmParams.optInt("mail") == 1);
				recordCheck.setChecked(alarmParams.optInt("record") == 1);
				uploadCheck.setChecked(alarmParams.optInt("snapshot") == 1);
				// A missing interval shows as "0".
				intervalItem.setText(String.valueOf(alarmParams.optInt("upload_interval")));
				sensitiveChoice.show();
				triggerChoice.show();
				presetChoice.show();
				iooutChoice.show();
				// Called after the boxes are set, since visibility follows their checked state.
				freshViews();
			} else {
				// 1 means success; any other code keeps the screen open for another try.
				if (msg.arg1 == 1) {
					showToast(getResources().getString(R.string.setting_aler_sucess));
					finish();
				} else {
					showToast(getResources().getString(R.string.alerm_set_failed));
				}
			}
		};
	};

	@Override
	public void alarmGetParamsResult(long userid, String params) {
		if (userid == device.getUserid()) {
			try {
				// Replaced whole so the keys the screen does not show are kept for the write. A
				// reply that does not parse keeps the old object and leaves the dialog up, which
				// the back key can close.
				alarmParams = new JSONObject(params);
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setAlarmParamsResult(long userid, long nType, int nResult) {
		if (userid == device.getUserid()) {
			// The result rides in arg1; what 1 marks the message as a write reply.
			Message msg = freshHandler.obtainMessage(1, nResult, 0);
			freshHandler.sendMessage(msg);
		}
	}
}
