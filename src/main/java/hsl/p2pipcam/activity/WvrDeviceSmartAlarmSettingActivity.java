/*
 * Shows one row per room name from a string resource and fills each row's alarm settings from the
 * device's reply to request 8474. onCreate, pull-to-refresh and the handler's messages 1 and 2 all
 * send that same request. The reply callback copies zone data into the shared row list, then posts
 * message 0 to redraw. A 4-second delayed message 0 also closes the progress dialog and ends the
 * refresh when no reply comes. The function button sends a clear-all request and, after a fixed
 * 2-second wait, re-reads the settings.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.AbsListView;

import hsl.p2pipcam.activity.adapter.WvrRoomAdapter;
import hsl.p2pipcam.bean.RoomModel;
import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.SmartAlarmSetListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class WvrDeviceSmartAlarmSettingActivity extends BaseActivity implements
		SmartAlarmSetListener, PullToRefreshListView.OnRefreshListener {

	private DeviceManager deviceManager;
	private Device device;
	private PullToRefreshListView roomListView;
	private WvrRoomAdapter roomAdapter;
	/**
	 * Rows follow the order of R.array.room_arr, and the adapter is given this same list. The
	 * reply's zone at index i is written into the row at the same index.
	 */
	private List<RoomModel> listData = new ArrayList<RoomModel>();
	private String[] roomArr = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting_smart_alarm_screen);
		String did = this.getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(this
				.getApplicationContext());
		// The listener is registered before the device lookup and cleared in onDestroy, also when
		// the activity finishes at once for an unknown did.
		deviceManager.setSmartAlarmSetListener(this);
		device = deviceManager.getDevice(did);
		if (device == null) {
			this.finish();
			return;
		}
		initView();
		// The 4-second message 0 below closes the dialog and ends the refresh even if the reply
		// never arrives. A reply that comes earlier posts its own message 0, so the redraw can run
		// twice.
		this.device.getWvrDeviceParam(8474);
		showProgressDialog(this.getResources().getString(
				R.string.having_get_alias_info));
		freshHandler.sendEmptyMessageDelayed(0, 4000);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setSmartAlarmSetListener(null);
	}

	private void initData() {

		roomArr = this.getResources().getStringArray(R.array.room_arr);
		for (int i = 0; i < roomArr.length; i++) {
			RoomModel model = new RoomModel();
			model.setName(roomArr[i]);
			listData.add(model);
		}
	}

	private void initView() {
		initData();
		initHeaderView();
		this.setTitleText(this.getResources().getString(R.string.alerm_setting));
		this.setBackText(this.getResources().getString(R.string.back));
		this.setfunctionText(this.getResources().getString(
				R.string.smart_clear_lable));
		roomListView = (PullToRefreshListView) this
				.findViewById(R.id.room_list_view);
		roomAdapter = new WvrRoomAdapter(this, listData, device);
		roomListView.setAdapter(roomAdapter);
		roomAdapter.setHandler(freshHandler);
		roomListView.setonRefreshListener(this);

	}

	@Override
	protected void function() {
		showClearDialog();
	}

	private void showClearDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(
				R.string.wvr_clear_lable));
		builder.setPositiveButton(R.string.str_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						try {
							dialog.dismiss();
							showProgressDialog(WvrDeviceSmartAlarmSettingActivity.this
									.getResources().getString(
											R.string.smart_clear_toast_lable));
							JSONObject json = new JSONObject();
							json.put("clearAll", 1);
							device.setWvrDeviceParam(8215, json.toString());
							// The success toast comes from this 2-second timer through message 2,
							// not from any reply to request 8215.
							WvrDeviceSmartAlarmSettingActivity.this.freshHandler
									.sendEmptyMessageDelayed(2, 2000);
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();

	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String json) {
		long uid = device.getUserid();
		try {
			if (userid == uid) {
				JSONObject obj = new JSONObject(json);
				// Zone i updates listData row i, setting its channel and audio status. The first
				// four entries of each zone's "sit" array set status1 to status4 from their code,
				// in order, and entries past the fourth are read but not stored. For example, a
				// zone with sits coded 1, 0, 2 sets status1=1, status2=0 and status3=2, and leaves
				// status4 as it was.
				JSONArray zones = obj.getJSONArray("zone");
				for (int i = 0; i < zones.length(); i++) {
					RoomModel model = listData.get(i);
					JSONObject zone = zones.getJSONObject(i);
					int audioStatus = zone.getInt("alarm_audio");
					int channel = zone.getInt("alarm_link_channel");
					model.setChannel(channel);
					model.setAudioStatus(audioStatus);
					JSONArray sits = zone.getJSONArray("sit");
					for (int j = 0; j < sits.length(); j++) {
						JSONObject sit = sits.getJSONObject(j);
						int code = sit.getInt("code");
						if (j == 0) {
							model.setStatus1(code);
						} else if (j == 1) {
							model.setStatus2(code);
						} else if (j == 2) {
							model.setStatus3(code);
						} else if (j == 3) {
							model.setStatus4(code);
						}
					}
				}
				freshHandler.sendEmptyMessage(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setSmartAlarmCodeParamsResult(long userid, long type,
			int errorcode) {
		if (userid == this.device.getUserid()) {
			// A result of type 8217 triggers an immediate re-read through message 1; any other
			// type waits 6 seconds before re-reading.
			if (type == 8217L) {
				freshHandler.sendEmptyMessage(1);
			} else {
				freshHandler.sendEmptyMessageDelayed(1, 6000);
			}
		}
	}

	@Override
	public void onListViewTouch() {

	}

	@Override
	public void onScrollStateChanged(AbsListView view,
			int scrollState) {
		
	}

	@Override
	public void onRefresh() {
		// Sends the same request with the same 4-second fallback as onCreate, but without the
		// progress dialog.
		this.device.getWvrDeviceParam(8474);
		freshHandler.sendEmptyMessageDelayed(0, 4000);
	}

	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 0 redraws after data or the timeout, message 1 only re-reads the settings,
			// and message 2 follows a clear-all.
			if (msg.what == 0) {
				hideProgressDialog();
				roomListView.onRefreshComplete();
				roomAdapter.notifyDataSetChanged();
			} else if (msg.what == 1) {
				device.getWvrDeviceParam(8474);
			} else if (msg.what == 2) {
				hideProgressDialog();
				device.getWvrDeviceParam(8474);
				showToast(WvrDeviceSmartAlarmSettingActivity.this.getResources()
						.getString(R.string.smart_clear_suc_lable));
			}
		};
	};
}
