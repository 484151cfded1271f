/*
 * Reads a camera's clock settings, shows them, and writes back either the form's zone and NTP
 * choice or the phone's own time and zone. dateGetParamsResult stores the reply in now, tz,
 * ntpEnable and ntpServer, and freshHandler shows them on the UI thread. Picking a zone from the
 * popup sets tz and its field; picking an NTP server only fills the text field, which setDate
 * later reads. Both kinds of write go through setDate, and their result comes back through
 * setDateParamsResult.
 */
package hsl.p2pipcam.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.DateListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

/**
 * Screen for a camera's clock (get 8214, set 8213): its time and time zone, NTP on/off and server,
 * or the phone's time.
 */
public class SettingDateActivity extends BaseActivity implements DateListener,View.OnClickListener{
	/**
	 * The zones of the popup and their tz values: seconds west of GMT, as the camera counts them.
	 */
	private static final int[] ZONE_IDS = {R.id.date_zone_middle_island,R.id.date_zone_hawaii,R.id.date_zone_alaska,R.id.date_zone_pacific_time,
			R.id.date_zone_mountain_time,R.id.date_zone_middle_part_time,R.id.date_zone_eastern_time,R.id.date_zone_ocean_time,
			R.id.date_zone_newfoundland,R.id.date_zone_brasilia,R.id.date_zone_center_ocean,R.id.date_zone_cap_verde_island,
			R.id.date_zone_greenwich,R.id.date_zone_brussels,R.id.date_zone_athens,R.id.date_zone_nairobi,R.id.date_zone_teheran,
			R.id.date_zone_baku,R.id.date_zone_kebuer,R.id.date_zone_islamabad,R.id.date_zone_calcutta,R.id.date_zone_alamotu,
			R.id.date_zone_bangkok,R.id.date_zone_beijing,R.id.date_zone_seoul,R.id.date_zone_darwin,R.id.date_zone_guam,
			R.id.date_zone_soulumen,R.id.date_zone_auckland};
	/**
	 * Paired by index with ZONE_IDS, so both arrays must keep the same length and order:
	 * date_zone_beijing at index 23 is -28800, eight hours east of GMT. No value appears twice, so
	 * a tz matches at most one entry.
	 */
	private static final int[] ZONE_TZ = {39600,36000,32400,28800,25200,21600,18000,14400,12600,10800,7200,3600,0,-3600,-7200,-10800,
			-12600,-14400,-16200,-18000,-19800,-21600,-25200,-28800,-32400,-34200,-36000,-39600,-43200};
	/**
	 * NTP server items; the text of the picked one becomes the server name.
	 */
	private static final int[] NTP_IDS = {R.id.date_ntpserver_kriss,R.id.date_ntpserver_nist,R.id.date_ntpserver_nuri,R.id.date_ntpserver_windows};
	private TextView timeItem;
	private EditText zoneItem,ntpServerItem;
	private ImageButton zoneButton,ntpButton;
	private CheckBox ntpCheck;
	private LinearLayout ntpView;
	private Button phoneTimeButton;
	private PopupWindow zonePopWindow,ntpPopWindow;
	private LinearLayout zoneLayout;
	private DeviceManager deviceManager;
	private Device device;
	/**
	 * Camera time in seconds since the epoch, as read; it is only shown, never sent back.
	 */
	private long now;
	/**
	 * Zone in seconds west of GMT; set by the reply, then by a zone pick, and sent by
	 * setDate(false).
	 */
	private int tz;
	private int ntpEnable;
	private String ntpServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_date_screen);
		initView();
		showProgressDialog(getResources().getString(R.string.date_get_params));
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setDateListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		device.getParams(8214);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setDateListener(null);
	}

	private void initView(){
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_time));
		setBackText(getResources().getString(R.string.back));
		timeItem = (TextView)findViewById(R.id.date_tv_device_time);
		zoneItem = (EditText)findViewById(R.id.date_edit_timezone);
		zoneButton = (ImageButton)findViewById(R.id.date_img_timezone_down);
		ntpCheck = (CheckBox)findViewById(R.id.date_cbx_check);
		ntpView = (LinearLayout)findViewById(R.id.date_ntp_view);
		ntpServerItem = (EditText)findViewById(R.id.date_edit_ntp_server);
		ntpButton = (ImageButton)findViewById(R.id.date_img_ntp_server_down);
		phoneTimeButton = (Button)findViewById(R.id.date_btn_checkout);
		zoneButton.setOnClickListener(this);
		ntpButton.setOnClickListener(this);
		ntpCheck.setOnClickListener(this);
		phoneTimeButton.setOnClickListener(this);
		// Kept so freshHandler can take the label of the camera's zone from it.
		zoneLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.settingdate_timezone_popwindow, null);
		// The popup items share this activity's onClick and are handled in its default branch.
		zonePopWindow = newPopWindow(zoneLayout, ZONE_IDS);
		ntpPopWindow = newPopWindow((LinearLayout)LayoutInflater.from(this).inflate(R.layout.settingdate_ntpserver_popwindow, null), NTP_IDS);
	}

	private PopupWindow newPopWindow(LinearLayout layout,int[] ids){
		for (int id : ids) {
			layout.findViewById(id).setOnClickListener(this);
		}
		PopupWindow popWindow = new PopupWindow(layout,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Focusable and a background let outside touches and the back key close the popup.
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(true);
		popWindow.setBackgroundDrawable(new ColorDrawable(0));
		return popWindow;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.date_img_timezone_down:
			zonePopWindow.showAsDropDown(zoneButton);
			break;
		case R.id.date_img_ntp_server_down:
			ntpPopWindow.showAsDropDown(ntpButton);
			break;
		case R.id.date_cbx_check:
			// Only shows or hides the server part; the NTP state is sent when the form is saved.
			ntpView.setVisibility(ntpCheck.isChecked() ? View.VISIBLE : View.GONE);
			break;
		case R.id.date_btn_checkout:
			// The phone-time button writes at once instead of waiting for the header button.
			setDate(true);
			break;
		default:
			// Popup item ids have no case of their own, so they land here; each loop matches at
			// most one id.
			for (int i = 0; i < ZONE_IDS.length; i++) {
				if (v.getId() == ZONE_IDS[i]) {
					zonePopWindow.dismiss();
					tz = ZONE_TZ[i];
					// The field only shows the label; tz is what gets sent.
					zoneItem.setText(((TextView)v).getText());
				}
			}
			for (int id : NTP_IDS) {
				if (v.getId() == id) {
					ntpPopWindow.dismiss();
					ntpServerItem.setText(((TextView)v).getText());
				}
			}
			break;
		}
	}

	@Override
	protected void function() {
		setDate(false);
	}

	/**
	 * Sends the zone and NTP choice of the screen, or else the phone's time and zone.
	 */
	private void setDate(boolean phoneTime){
		JSONObject obj = new JSONObject();
		try {
			if (phoneTime) {
				long millis = System.currentTimeMillis();
				// The camera counts seconds, so the milliseconds are divided down.
				obj.put("now", millis / 1000);
				// getOffset gives milliseconds east of GMT at this moment, daylight time included;
				// negated and divided it becomes seconds west, so a phone at GMT+8 sends -28800.
				obj.put("tz", -TimeZone.getDefault().getOffset(millis) / 1000);
			} else {
				// The form path sends no time, only the zone and the NTP settings.
				obj.put("tz", tz);
				obj.put("ntp_enable", ntpCheck.isChecked() ? 1 : 0);
				obj.put("ntp_svr", ntpServerItem.getText().toString().trim());
			}
			device.setParams(8213, obj.toString());
		} catch (JSONException e) {
			showToast(getResources().getString(R.string.date_setting_failed));
			e.printStackTrace();
		}
	}

	private Handler freshHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				// the camera's time is shown in the camera's own zone
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// SimpleTimeZone takes milliseconds east, so tz -28800 becomes 28800000, a zone
				// eight hours ahead.
				format.setTimeZone(new SimpleTimeZone(-tz * 1000, ""));
				// now is in seconds while Date takes milliseconds.
				timeItem.setText(format.format(new Date(now * 1000)));
				// A tz not in ZONE_TZ matches nothing and leaves the field as it was.
				for (int i = 0; i < ZONE_TZ.length; i++) {
					if (ZONE_TZ[i] == tz) {
						zoneItem.setText(((TextView)zoneLayout.findViewById(ZONE_IDS[i])).getText());
					}
				}
				ntpCheck.setChecked(ntpEnable == 1);
				ntpView.setVisibility(ntpEnable == 1 ? View.VISIBLE : View.GONE);
				ntpServerItem.setText(ntpServer);
			} else {
				// 1 means success; otherwise the screen stays open.
				if (msg.arg1 == 1) {
					showToast(getResources().getString(R.string.date_setting_success));
					finish();
				} else {
					showToast(getResources().getString(R.string.date_setting_failed));
				}
			}
		};
	};

	@Override
	public void dateGetParamsResult(long userid, String params) {
		if (userid == device.getUserid()) {
			try {
				JSONObject obj = new JSONObject(params);
				// A missing key throws and skips the handler message, leaving the dialog up;
				// fields read before the throw keep their new values.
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
	public void setDateParamsResult(long userid, long nType, int nResult) {
		if (userid == device.getUserid()) {
			// arg1 carries the result; what 1 marks a write reply.
			Message msg = freshHandler.obtainMessage(1, nResult, 0);
			freshHandler.sendMessage(msg);
		}
	}
}
