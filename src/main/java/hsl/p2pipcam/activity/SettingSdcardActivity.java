/*
 * Shows a camera's SD card state, size and record options, saves those options, and can format the
 * card. sdCardGetParamsResult stores the reply in sdParams and freshHandler shows it.
 * setsdCardParamsResult passes the request type as the message code, so the handler can tell a
 * format reply (8228) from a settings reply. A successful format reads the card again and keeps
 * the screen open, while a successful save closes it.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.SdCardListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

/**
 * Screen for a camera's SD card: state and space (8225), record settings (8226) and format (8228).
 */
public class SettingSdcardActivity extends BaseActivity implements SdCardListener,View.OnClickListener{
	/**
	 * Text of each sd_status code the camera reports.
	 */
	private static final int[] STATES = {R.string.sdcard_no_inserted,R.string.sdcard_inserted,R.string.sdcard_2_inserted,R.string.sdcard_3_inserted,R.string.sdcard_4_inserted};
	private TextView stateItem,totalItem,remainItem;
	private CheckBox coverageCheck,recordTimeCheck,recordAudioCheck;
	private Button formatButton;
	private DeviceManager deviceManager;
	private Device device;
	/**
	 * Empty until the first reply; function reads record_timer from it, so saving before then
	 * shows the set-failed toast.
	 */
	private JSONObject sdParams = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_sdcard_screen);
		initView();
		showProgressDialog(getResources().getString(R.string.sdcard_getparams));
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setSdCardListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		device.getParams(8225);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setSdCardListener(null);
	}

	private void initView(){
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_sdcard));
		setBackText(getResources().getString(R.string.back));
		stateItem = (TextView)findViewById(R.id.sdstate);
		totalItem = (TextView)findViewById(R.id.tv_sd_total);
		remainItem = (TextView)findViewById(R.id.tv_sd_remain);
		coverageCheck = (CheckBox)findViewById(R.id.cbx_coverage);
		recordTimeCheck = (CheckBox)findViewById(R.id.cbx_record_time);
		recordAudioCheck = (CheckBox)findViewById(R.id.cbx_record_audio);
		formatButton = (Button)findViewById(R.id.set_sd_format);
		formatButton.setOnClickListener(this);
	}

	/**
	 * Only the format button is registered here, so each click asks to format, and the card is
	 * formatted only after the user confirms.
	 */
	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.set_sd_format_show);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				showProgressDialog(getResources().getString(R.string.sdcard_4_inserted));
				// A format needs no fields, so an empty JSON object is sent.
				device.setParams(8228, "{}");
			}
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}

	@Override
	protected void function() {
		try {
			// record_timer is not shown here; it goes back as the camera reported it.
			JSONObject obj = new JSONObject();
			obj.put("record_cover", coverageCheck.isChecked() ? 1 : 0);
			obj.put("record_timer", sdParams.getInt("record_timer"));
			obj.put("record_time_enable", recordTimeCheck.isChecked() ? 1 : 0);
			obj.put("record_audio", recordAudioCheck.isChecked() ? 1 : 0);
			device.setParams(8226, obj.toString());
		} catch (JSONException e) {
			showToast(getResources().getString(R.string.sdcard_set_failed));
			e.printStackTrace();
		}
	}

	private Handler freshHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 0 is the read reply, 8228 the format reply, and any other value a settings
			// reply.
			if (msg.what == 0) {
				hideProgressDialog();
				try {
					// sd_status indexes STATES, so codes 0 to 4 have a text. A missing key throws
					// and leaves the later fields as they were.
					stateItem.setText(STATES[sdParams.getInt("sd_status")]);
					totalItem.setText(sdParams.getInt("sdtotal") + " MB");
					remainItem.setText(sdParams.getInt("sdfree") + " MB");
					coverageCheck.setChecked(sdParams.getInt("record_cover") == 1);
					recordTimeCheck.setChecked(sdParams.getInt("record_time_enable") == 1);
					recordAudioCheck.setChecked(sdParams.getInt("record_audio") == 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == 8228) {
				hideProgressDialog();
				if (msg.arg1 == 1) {
					showToast(getResources().getString(R.string.sdcard_format_success));
					// the card's state and free space change with the format, so they are read again
					showProgressDialog(getResources().getString(R.string.sdcard_getparams));
					device.getParams(8225);
				} else {
					showToast(getResources().getString(R.string.sdcard_format_failed));
				}
			} else {
				// For any other type, 1 means the settings were saved.
				if (msg.arg1 == 1) {
					showToast(getResources().getString(R.string.sdcard_set_success));
					finish();
				} else {
					showToast(getResources().getString(R.string.sdcard_set_failed));
				}
			}
		};
	};

	@Override
	public void sdCardGetParamsResult(long userid, String params) {
		if (userid == device.getUserid()) {
			try {
				// Kept whole so function can copy record_timer, which the screen does not show.
				sdParams = new JSONObject(params);
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setsdCardParamsResult(long userid, long nType, int nResult) {
		if (userid == device.getUserid()) {
			// The long type becomes the message code; codes such as 8228 fit in an int.
			Message msg = freshHandler.obtainMessage((int) nType, nResult, 0);
			freshHandler.sendMessage(msg);
		}
	}
}
