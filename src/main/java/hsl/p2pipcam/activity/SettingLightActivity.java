/*
 * Shows and edits a camera's light and motion settings, which it loads from the device and sends
 * back as one JSON object. onCreate finds the Device by the "did" intent extra, registers this
 * activity as the manager's SettingListener and requests the current parameters. getParamsResult
 * parses the reply and posts message 0 to freshHandler, which paints the selected buttons, delay
 * fields and slider. onClick and the slider update the fields, function validates and sends them,
 * and setParamsResult posts message 2 so the handler can report the outcome.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.SettingListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class SettingLightActivity extends BaseActivity implements
		View.OnClickListener, SettingListener {

	private TextView mTextView_auto_item;
	private EditText mEditText_hour_item;
	private EditText mEditText_min_item;
	private TextView mTextView_bright_one_item;
	private TextView mTextView_bright_two_item;
	private TextView mTextView_bright_three_item;
	private TextView mTextView_bright_four_item;
	private SeekBar mSeekBar_seekBar1;
	private TextView mTextView_high_item;
	private TextView mTextView_medium_item;
	private TextView mTextView_low_item;

	private TextView mTextView_on_item;
	private TextView mTextView_off_item;
	private Device device;
	private DeviceManager deviceManager;

	private int light_switch = 1; // 光照开关控制 0：自动控制 1：打开 2：关闭
	/**
	 * Manual delay; function accepts only 1 to 10 before sending.
	 */
	private int light_manul_time = 1;
	/**
	 * Auto delay; function accepts only 1 to 30 before sending.
	 */
	private int light_auto_time = 10;

	/**
	 * Holds a button index, not lux: function turns it into lux before sending and getParamsResult
	 * turns the device's lux back into the index.
	 */
	private int light_intensity = 4;// 光的强度 1~4 对应 25lux（微光）50lux（低光）100lux(中光）200lux（强光模式）

	/**
	 * Written only by the slider listener and by getParamsResult; the slider's maximum is set to
	 * 1023 to match this range.
	 */
	private int adc_value = 0;// 人为设置的亮度值 0~1023

	private int pir_intensity = 1;// 是人体灵敏感应 1：高 2：中 4：低
	@Override
	protected void function() {
		super.function();
		String manul_time = mEditText_hour_item.getText().toString();
		String auto_time = mEditText_min_item.getText().toString();
		if (TextUtils.isEmpty(manul_time)) {
			showToast("Please Input Manual On Delay");
			return;
		}

		if (TextUtils.isEmpty(auto_time)) {
			showToast("Please Input Auto On Delay");
			return;
		}
		light_manul_time = Integer.parseInt(manul_time);
		light_auto_time = Integer.parseInt(auto_time);

		// For example, 0 or 11 is rejected, while 10 passes.
		if (light_manul_time > 10 || light_manul_time <= 0) {
			showToast("Input 1-10 number");
			return;
		}

		if (light_auto_time > 30 || light_auto_time <= 0) {
			showToast("Input 1-30 number");
			return;
		}

		// Starts at 25 so an index outside 1 to 4 is sent as 25 lux; index 3, for example, is sent
		// as 100.
		int light_lux = 25;
		if (light_intensity == 1) {
			light_lux = 25;
		} else if (light_intensity == 2) {
			light_lux = 50;
		} else if (light_intensity == 3) {
			light_lux = 100;
		} else if (light_intensity == 4) {
			light_lux = 200;
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put("adc_value", adc_value);
			obj.put("light_auto_time", light_auto_time);
			obj.put("light_intensity", light_lux);
			obj.put("light_manul_time", light_manul_time);
			obj.put("light_switch", light_switch);
			obj.put("pir_intensity", pir_intensity);
			// The outcome is not returned here; it arrives later through setParamsResult.
			device.setIsmartParam(obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_light_sceen);
		initView();
		// The listener is registered before the request so that getParamsResult reaches this
		// activity.
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setSettingListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		// With no device for this id there is nothing to edit, so the screen closes.
		if (device != null) {
			device.getIsmartParam();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops later callbacks from reaching a destroyed activity and its views.
		deviceManager.setSettingListener(null);
	}

	private void initView() {

		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_light_lable));
		setBackText(getResources().getString(R.string.back));
		initActivity();
	}

	private void initActivity() {
		mTextView_on_item = (TextView) findViewById(R.id.on_item);
		mTextView_off_item = (TextView) findViewById(R.id.off_item);

		mTextView_auto_item = (TextView) findViewById(R.id.auto_item);
		mEditText_hour_item = (EditText) findViewById(R.id.hour_item);
		mEditText_min_item = (EditText) findViewById(R.id.min_item);
		mTextView_bright_one_item = (TextView) findViewById(R.id.bright_one_item);
		mTextView_bright_two_item = (TextView) findViewById(R.id.bright_two_item);
		mTextView_bright_three_item = (TextView) findViewById(R.id.bright_three_item);
		mTextView_bright_four_item = (TextView) findViewById(R.id.bright_four_item);
		mSeekBar_seekBar1 = (SeekBar) findViewById(R.id.seekBar1);

		// The slider range matches the 0 to 1023 brightness value.
		mSeekBar_seekBar1.setMax(1023);
		mTextView_high_item = (TextView) findViewById(R.id.high_item);
		mTextView_medium_item = (TextView) findViewById(R.id.medium_item);
		mTextView_low_item = (TextView) findViewById(R.id.low_item);

		mTextView_on_item.setOnClickListener(this);
		mTextView_off_item.setOnClickListener(this);
		mTextView_auto_item.setOnClickListener(this);
		mTextView_bright_one_item.setOnClickListener(this);
		mTextView_bright_two_item.setOnClickListener(this);
		mTextView_bright_three_item.setOnClickListener(this);
		mTextView_bright_four_item.setOnClickListener(this);
		mTextView_high_item.setOnClickListener(this);
		mTextView_medium_item.setOnClickListener(this);
		mTextView_low_item.setOnClickListener(this);

		mSeekBar_seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This also runs when freshHandler calls setProgress, so loading writes the loaded
				// value back unchanged.
				adc_value = progress;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Three independent groups: light mode, brightness and motion sensitivity. Each branch
		// sets one field and gives the tapped item its pressed drawable and the others in its
		// group their normal left, center or right drawable.
		int id = v.getId();
		if (id == R.id.on_item) {
			light_switch = 1;
			mTextView_on_item.setBackgroundResource(R.drawable.light_left_pressed);

			mTextView_off_item
					.setBackgroundResource(R.drawable.light_center_normal);
			mTextView_auto_item
					.setBackgroundResource(R.drawable.light_right_normal);

		} else if (id == R.id.off_item) {
			light_switch = 2;
			mTextView_on_item.setBackgroundResource(R.drawable.light_left_normal);
			mTextView_off_item.setBackgroundResource(R.drawable.light_center_pressed);
			mTextView_auto_item
					.setBackgroundResource(R.drawable.light_right_normal);

		}

		else if (id == R.id.auto_item) {
			light_switch = 0;
			mTextView_on_item.setBackgroundResource(R.drawable.light_left_normal);
			mTextView_off_item
					.setBackgroundResource(R.drawable.light_center_normal);
			mTextView_auto_item.setBackgroundResource(R.drawable.light_right_pressed);
		} else if (id == R.id.bright_one_item) {
			light_intensity = 1;
			mTextView_bright_one_item
					.setBackgroundResource(R.drawable.light_left_pressed);
			mTextView_bright_two_item
					.setBackgroundResource(R.drawable.light_center_normal);
			mTextView_bright_three_item
					.setBackgroundResource(R.drawable.light_center_normal);
			mTextView_bright_four_item
					.setBackgroundResource(R.drawable.light_right_normal);
		} else if (id == R.id.bright_two_item) {
			light_intensity = 2;
			mTextView_bright_one_item
					.setBackgroundResource(R.drawable.light_left_normal);
			mTextView_bright_two_item
					.setBackgroundResource(R.drawable.light_center_pressed);
			mTextView_bright_three_item
					.setBackgroundResource(R.drawable.light_center_normal);
			mTextView_bright_four_item
					.setBackgroundResource(R.drawable.light_right_normal);
		} else if (id == R.id.bright_three_item) {
			light_intensity = 3;
			mTextView_bright_one_item
					.setBackgroundResource(R.drawable.light_left_normal);
			mTextView_bright_two_item
					.setBackgroundResource(R.drawable.light_center_normal);
			mTextView_bright_three_item
					.setBackgroundResource(R.drawable.light_center_pressed);
			mTextView_bright_four_item
					.setBackgroundResource(R.drawable.light_right_normal);
		} else if (id == R.id.bright_four_item) {
			light_intensity = 4;
			mTextView_bright_one_item
					.setBackgroundResource(R.drawable.light_left_normal);
			mTextView_bright_two_item
					.setBackgroundResource(R.drawable.light_center_normal);
			mTextView_bright_three_item
					.setBackgroundResource(R.drawable.light_center_normal);
			mTextView_bright_four_item
					.setBackgroundResource(R.drawable.light_right_pressed);
		} else if (id == R.id.high_item) {
			pir_intensity = 1;
			mTextView_high_item.setBackgroundResource(R.drawable.light_left_pressed);
			mTextView_medium_item
					.setBackgroundResource(R.drawable.light_center_normal);
			mTextView_low_item.setBackgroundResource(R.drawable.light_right_normal);
		} else if (id == R.id.medium_item) {
			pir_intensity = 2;
			mTextView_high_item.setBackgroundResource(R.drawable.light_left_normal);
			mTextView_medium_item
					.setBackgroundResource(R.drawable.light_center_pressed);
			mTextView_low_item.setBackgroundResource(R.drawable.light_right_normal);
		} else if (id == R.id.low_item) {
			pir_intensity = 4;
			mTextView_high_item.setBackgroundResource(R.drawable.light_left_normal);
			mTextView_medium_item
					.setBackgroundResource(R.drawable.light_center_normal);
			mTextView_low_item.setBackgroundResource(R.drawable.light_right_pressed);
		}

	}

	@Override
	public void getParamsResult(long userid, String params) {
		System.out.println("params===" + params);
		try {
			JSONObject obj = new JSONObject(params);
			light_switch = obj.getInt("light_switch");
			light_manul_time = obj.getInt("light_manul_time");
			light_auto_time = obj.getInt("light_auto_time");
			light_intensity = obj.getInt("light_intensity");
			adc_value = obj.getInt("adc_value");
			pir_intensity = obj.getInt("pir_intensity");
			// device reports lux values; map them back to the 1~4 button index
			if (light_intensity == 25) {
				light_intensity = 1;
			} else if (light_intensity == 50) {
				light_intensity = 2;
			} else if (light_intensity == 100) {
				light_intensity = 3;
			} else if (light_intensity == 200) {
				light_intensity = 4;
			}

			// Message 0 takes the refresh branch of freshHandler.
			freshHandler.sendEmptyMessage(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void setParamsResult(long UserID, long nType, int nResult) {

		// Results for other user ids are ignored.
		if (UserID == device.getUserid()) {
			// The result code travels in arg1; what 2 marks it as a save result.
			Message msg = freshHandler.obtainMessage(2, nResult, 0);
			freshHandler.sendMessage(msg);
		}

	}

	/**
	 * Does two jobs: what 2 reports a save result, and every other message fills the views from
	 * the fields.
	 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 2) {
				// Result 0 shows a failure and keeps the screen open so the user can retry, 1
				// shows success and closes it, and any other code does nothing.
				if (msg.arg1 == 0) {

					showToast(getResources().getString(
							R.string.alias_setting_failes));
				} else if (msg.arg1 == 1) {
					showToast(getResources().getString(
							R.string.alias_setting_success));

					finish();
				}

			} else {

				// Only the item matching each loaded value gets its pressed drawable; the other
				// items are not changed here.
				if (light_switch == 1) {
					mTextView_on_item
							.setBackgroundResource(R.drawable.light_left_pressed);
				} else if (light_switch == 2) {
					mTextView_off_item
					.setBackgroundResource(R.drawable.light_center_pressed);
				}else if(light_switch == 0){
					mTextView_auto_item
					.setBackgroundResource(R.drawable.light_right_pressed);
				}

				// The ints are shown as text so function can parse them again when saving.
				mEditText_hour_item.setText(light_manul_time + "");
				mEditText_min_item.setText(light_auto_time + "");

				if (light_intensity == 1) {
					mTextView_bright_one_item
							.setBackgroundResource(R.drawable.light_left_pressed);
				} else if (light_intensity == 2) {
					mTextView_bright_two_item
							.setBackgroundResource(R.drawable.light_center_pressed);
				} else if (light_intensity == 3) {
					mTextView_bright_three_item
							.setBackgroundResource(R.drawable.light_center_pressed);
				} else if (light_intensity == 4) {
					mTextView_bright_four_item
							.setBackgroundResource(R.drawable.light_right_pressed);
				}

				mSeekBar_seekBar1.setProgress(adc_value);

				if (pir_intensity == 1) {
					mTextView_high_item
							.setBackgroundResource(R.drawable.light_left_pressed);
				} else if (pir_intensity == 2) {
					mTextView_medium_item
							.setBackgroundResource(R.drawable.light_center_pressed);
				} else if (pir_intensity == 4) {
					mTextView_low_item
							.setBackgroundResource(R.drawable.light_right_pressed);
				}
			}
		}
	};

}
