/*
 * Settings screen for alarm alerts: three checkboxes switch sound, vibration and a dialog on or
 * off, and a text field sets how long the alarm bell plays. Every value lives in the
 * "AlarmBellSet" SharedPreferences file; onCreate loads it, initView fills the widgets from it,
 * and each click or text edit writes back at once through one shared editor. Tapping the
 * surrounding layout opens BellSettingActivity.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import security.ipcam.R;

public class SystemSetActivity extends BaseActivity implements View.OnClickListener {
	private SharedPreferences share;
	/**
	 * One editor is kept for the activity's life and committed after each change.
	 */
	private SharedPreferences.Editor editor;

	private View view;
	private CheckBox setSoundItem;
	private CheckBox setVibrationItem;
	private CheckBox setDilogItem;
	private EditText setPlayTime;
	
	// 报警铃声的默认播放时长
    private int alarm_bell_len = 30;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_setting_screen);

		// 从SharedPreferences对象中取得时长
		share = getSharedPreferences("AlarmBellSet", MODE_MULTI_PROCESS);
		editor = share.edit();
		// The default 30 matches the field's initial value, so with nothing stored the field shows
		// 30.
		alarm_bell_len = share.getInt("alarm_bell_len", 30);

		initView();
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.system_set_str));
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		view = findViewById(R.id.system_set_layout);
		setSoundItem = (CheckBox) findViewById(R.id.set_onoff_sound);
		setVibrationItem = (CheckBox) findViewById(R.id.set_onoff_vibration);
		setDilogItem = (CheckBox) findViewById(R.id.set_onoff_dialog);
		setPlayTime = (EditText) findViewById(R.id.set_play_time_et);
		setPlayTime.setText("" + alarm_bell_len);

		// The false initial values are overwritten below; missing keys default to true, so all
		// three alerts start checked.
		boolean sound_on_off = false;
		boolean vibration_on_off = false;
		boolean dialog_on_off = false;
		// 从SharedPreferences对象中取得默认值
		sound_on_off = share.getBoolean("alarm_bell_on_off", true);
		vibration_on_off = share.getBoolean("alarm_vibration_on_off", true);
		dialog_on_off = share.getBoolean("alarm_dialog_on_off", true);
		setSoundItem.setChecked(sound_on_off);
		setVibrationItem.setChecked(vibration_on_off);
		setDilogItem.setChecked(dialog_on_off);

		view.setOnClickListener(this);
		setSoundItem.setOnClickListener(this);
		setVibrationItem.setOnClickListener(this);
		setDilogItem.setOnClickListener(this);
		// Added after setText above, so filling in the stored value does not write it back.
		setPlayTime.addTextChangedListener(new TextWatcher() {
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }
            
            public void afterTextChanged(Editable s) {
                // Clearing the field writes nothing, so the stored length keeps its last value;
                // every other edit is committed at once, e.g. typing 4 then 5 stores 4 and then
                // 45.
                if(setPlayTime.getText().length() > 0){
                	String text = setPlayTime.getText().toString().trim();
                	int seconds = Integer.parseInt(text);
                	// 将设定的时长存入SharedPreferences对象中
                	editor.putInt("alarm_bell_len", seconds);
                	editor.commit();
                }
            }
        });
	}

	/**
	 * The checkbox state read here is already toggled by the click, so the stored boolean matches
	 * what the user now sees.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.system_set_layout) {
			Intent intent = new Intent(SystemSetActivity.this, BellSettingActivity.class);
			startActivity(intent);
		} else if (id == R.id.set_onoff_sound) {
			if (setSoundItem.isChecked()) {
				editor.putBoolean("alarm_bell_on_off", true);
			} else {
				editor.putBoolean("alarm_bell_on_off", false);
			}
			editor.commit();
		} else if (id == R.id.set_onoff_vibration) {
			if (setVibrationItem.isChecked()) {
				editor.putBoolean("alarm_vibration_on_off", true);
			} else {
				editor.putBoolean("alarm_vibration_on_off", false);
			}
			editor.commit();
		} else if (id == R.id.set_onoff_dialog) {
			if (setDilogItem.isChecked()) {
				editor.putBoolean("alarm_dialog_on_off", true);
			} else {
				editor.putBoolean("alarm_dialog_on_off", false);
			}
			editor.commit();
		}
	}
}
