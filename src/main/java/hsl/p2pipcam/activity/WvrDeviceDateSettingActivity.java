/*
 * Shows and edits a recorder's clock settings. onCreate registers this screen as the date
 * listener, looks up the device named by the "did" extra, requests block 8453 and schedules a
 * fallback that closes the progress dialog after 4 seconds. dateGetParamsResult parses the
 * device's reply and setDateParamsResult forwards its write result; both post a message to
 * freshHandler, which updates the views or reports the outcome. The zone picker and NTP checkbox
 * only change local state. function sends the zone and NTP settings, and the sync button sends the
 * phone's current time, both through setWvrDeviceParam with 8197.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.DateListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

/**
 * The recorder's date and time, read with 8453 and written with 8197: "now" the device time in
 * seconds, "tz" its zone in seconds west of GMT, "ntp_enable" and "ntp_svr".
 */
public class WvrDeviceDateSettingActivity extends BaseActivity implements DateListener,
		View.OnClickListener {
	private DeviceManager deviceManager;
	private Device device;
	private TextView timeItem;
	private TextView timezoneItem;
	private CheckBox ntpCheck;
	private LinearLayout ntpView;
	private EditText ntpServerItem;
	private Button checkoutBtn;
	/**
	 * Device time in seconds since the epoch, as last read; it is multiplied by 1000 before
	 * display.
	 */
	private long now;
	/**
	 * Zone offset in seconds west of GMT. It is read from the device, replaced by any picker
	 * choice, and sent by function.
	 */
	private int tz;
	/**
	 * Only 1 counts as enabled; any other value leaves the checkbox clear and the server row
	 * hidden.
	 */
	private int ntpEnable;
	private String ntpServer;

	/**
	 * Runs on the thread that built the activity, so the listener callbacks hand work over with
	 * messages. Message 0 fills the views from the fields just parsed, 1 is the 4-second fallback
	 * that only closes the dialog, and 2 reports a write result in arg1.
	 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Formats in the device's zone, not the phone's: now 0 with tz -28800 gives zone
				// GMT+08:00 and shows 1970-01-01 08:00:00.
				format.setTimeZone(TimeZone.getTimeZone(zoneName(tz)));
				timeItem.setText(format.format(new Date(now * 1000)));
				timezoneItem.setText(zoneName(tz));
				ntpCheck.setChecked(ntpEnable == 1);
				ntpView.setVisibility(ntpEnable == 1 ? View.VISIBLE : View.GONE);
				ntpServerItem.setText(ntpServer);
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				// 1 means the write succeeded and the screen closes; any other result leaves it
				// open for another try.
				if (msg.arg1 == 1) {
					showToast(getResources().getString(R.string.alias_setting_success));
					finish();
				} else {
					showToast(getResources().getString(R.string.alias_setting_failes));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_device_date_setting_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Set before the request goes out, so the reply has a listener to reach.
		deviceManager.setDateListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		showProgressDialog(getResources().getString(R.string.get_wvr_device_param_lable));
		device.getWvrDeviceParam(8453);
		// If no reply parses within 4 seconds, the dialog still closes and the views keep their
		// layout defaults; a reply that arrives later still fills them.
		freshHandler.sendEmptyMessageDelayed(1, 4000);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.wvr_date_setting_lable));
		setBackText(getResources().getString(R.string.back));
		timeItem = (TextView) findViewById(R.id.date_tv_device_time);
		timezoneItem = (TextView) findViewById(R.id.date_edit_timezone);
		ntpCheck = (CheckBox) findViewById(R.id.date_cbx_check);
		ntpView = (LinearLayout) findViewById(R.id.date_ntp_view);
		ntpServerItem = (EditText) findViewById(R.id.date_edit_ntp_server);
		checkoutBtn = (Button) findViewById(R.id.date_btn_checkout);
		timezoneItem.setOnClickListener(this);
		ntpCheck.setOnClickListener(this);
		checkoutBtn.setOnClickListener(this);
	}

	/** "GMT+08:00" for tz -28800. */
	private static String zoneName(int tz) {
		// Drops the sign first and rebuilds it from tz, with positive tz shown as minus. 18000
		// gives 300 minutes and GMT-05:00, -19800 gives 330 minutes and GMT+05:30, and 0 gives
		// GMT+00:00.
		int minutes = Math.abs(tz) / 60;
		return String.format("GMT%s%02d:%02d", tz > 0 ? "-" : "+", minutes / 60, minutes % 60);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.date_edit_timezone) {
			// whole-hour zones from GMT-12:00 to GMT+13:00
			final String[] zones = new String[26];
			for (int i = 0; i < zones.length; i++) {
				// Index i maps to tz (12 - i) * 3600, so entry 0 is 43200 seconds west (GMT-12:00)
				// and entry 25 is -46800 (GMT+13:00).
				zones[i] = zoneName((12 - i) * 3600);
			}
			new AlertDialog.Builder(this).setItems(zones, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Same mapping as the list; the choice stays local until function sends it.
					tz = (12 - which) * 3600;
					timezoneItem.setText(zones[which]);
				}
			}).show();
		} else if (id == R.id.date_cbx_check) {
			// Only shows or hides the server row; ntp_enable is read from the checkbox when
			// function sends.
			ntpView.setVisibility(ntpCheck.isChecked() ? View.VISIBLE : View.GONE);
		} else if (id == R.id.date_btn_checkout) {
			try {
				JSONObject obj = new JSONObject();
				// Sends the phone's clock and zone without NTP fields; the outcome comes back
				// through setDateParamsResult as message 2.
				long time = System.currentTimeMillis();
				obj.put("now", time / 1000);
				// getOffset includes daylight saving and is in milliseconds east of UTC, so it is
				// negated and divided into seconds west: a phone at UTC+8 sends tz -28800.
				obj.put("tz", -TimeZone.getDefault().getOffset(time) / 1000);
				device.setWvrDeviceParam(8197, obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void function() {
		String server = ntpServerItem.getText().toString().trim();
		// With NTP on, an empty or blank server stops the write with a toast. With NTP off, the
		// trimmed text is sent as it stands, empty or not.
		if (ntpCheck.isChecked() && TextUtils.isEmpty(server)) {
			showToast(getResources().getString(R.string.wvr_date_ntp_server_empty));
			return;
		}
		try {
			JSONObject obj = new JSONObject();
			obj.put("tz", tz);
			obj.put("ntp_enable", ntpCheck.isChecked() ? 1 : 0);
			obj.put("ntp_svr", server);
			device.setWvrDeviceParam(8197, obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dateGetParamsResult(long userid, String json) {
		// Replies carry the user id of the answering device; replies for any other device are
		// dropped.
		if (userid == device.getUserid()) {
			try {
				JSONObject obj = new JSONObject(json);
				// A missing or mistyped key throws before message 0 is sent, so the views stay
				// unfilled and only the 4-second fallback closes the dialog.
				now = obj.getLong("now");
				tz = obj.getInt("tz");
				ntpEnable = obj.getInt("ntp_enable");
				ntpServer = obj.getString("ntp_svr");
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setDateParamsResult(long userid, long type, int result) {
		if (userid == device.getUserid()) {
			// The result goes into both arg1 and arg2; the handler reads only arg1.
			freshHandler.obtainMessage(2, result, result).sendToTarget();
		}
	}
}
