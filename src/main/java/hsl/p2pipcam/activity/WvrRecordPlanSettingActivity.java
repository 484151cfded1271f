/*
 * Shows and edits a video recorder's recording plan and disk state. onCreate asks the device for
 * two parameter sets, and the listener callbacks post each JSON reply to freshHandler. The handler
 * fills the checkboxes and disk labels and keeps the parsed plan in obj and arr. Checkbox
 * listeners write user changes back into obj and arr, and function() sends the whole plan with
 * type 8199. The format button sends type 8206, and isFormating decides how the next set result
 * (message 3) is reported.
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
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.WvrDeviceSettingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class WvrRecordPlanSettingActivity extends BaseActivity implements
		WvrDeviceSettingListener {

	private CheckBox one_camera_item;
	private CheckBox two_camera_item;
	private CheckBox three_camera_item;
	private CheckBox four_camera_item;
	private Device device;
	private DeviceManager deviceManager;
	private CheckBox record_cover_item;
	private CheckBox selected_all_item;
	private FrameLayout selected_all_view;
	/**
	 * Plan JSON from the last 8455 reply; it stays null until then, and every plan listener checks
	 * for null so it stores nothing before the first reply.
	 */
	private JSONObject obj;
	/**
	 * The "camera_record_enable" array taken from obj; the camera listeners edit its entries in
	 * place, and function() puts it back into obj before sending.
	 */
	private JSONArray arr;
	private CheckBox time_video_item;
	private CheckBox record_voice_item;
	private TextView wvr_device_capacity_item;
	private TextView disk_status_item;
	private Button format_item;
	/**
	 * Set once a format request is sent, so that message 3 is read as the format result instead of
	 * the plan-save result.
	 */
	private boolean isFormating = false;

	/**
	 * Message codes: 0 carries plan JSON, 1 is the load timeout, 2 carries disk JSON, and 3
	 * carries a set result in arg1. A Handler built without a Looper binds to the thread that
	 * creates it, so this runs on the activity's thread.
	 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				String json = (String) msg.obj;
				try {
					// obj is assigned before any box is set because setChecked fires the
					// checked-change listeners, which write into obj; with obj in place they only
					// write back the values just read.
					obj = new JSONObject(json);
					int cover_enable = obj.getInt("cover_enable");
					if (cover_enable == 0) {
						record_cover_item.setChecked(false);
					} else {
						record_cover_item.setChecked(true);
					}
					int audio_record_enable = obj.getInt("audio_record_enable");
					if (audio_record_enable == 0) {
						record_voice_item.setChecked(false);
					} else {
						record_voice_item.setChecked(true);
					}
					// arr is assigned before the loop, so the channel listeners fired by
					// setChecked already find it; entries whose channel is outside 0 to 3 are
					// ignored, e.g. {"channel":2,"enable":1} checks three_camera_item.
					arr = obj.getJSONArray("camera_record_enable");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject cobj = arr.getJSONObject(i);
						int channel = cobj.getInt("channel");
						int enable = cobj.getInt("enable");
						if (channel == 0) {
							if (enable == 0) {
								one_camera_item.setChecked(false);
							} else {
								one_camera_item.setChecked(true);
							}
						} else if (channel == 1) {
							if (enable == 0) {
								two_camera_item.setChecked(false);
							} else {
								two_camera_item.setChecked(true);
							}
						} else if (channel == 2) {
							if (enable == 0) {
								three_camera_item.setChecked(false);
							} else {
								three_camera_item.setChecked(true);
							}
						} else if (channel == 3) {
							if (enable == 0) {
								four_camera_item.setChecked(false);
							} else {
								four_camera_item.setChecked(true);
							}
						}
					}
					// Besides the box, this shows or hides the schedule block, as the time_video
					// listener does on a user change.
					int time_record_enable = obj.getInt("time_record_enable");
					if (time_record_enable == 0) {
						time_video_item.setChecked(false);
						selected_all_view.setVisibility(View.GONE);
					} else {
						time_video_item.setChecked(true);
						selected_all_view.setVisibility(View.VISIBLE);
					}
					// Only the first Saturday slot decides the all-selected box; any nonzero
					// value, such as the -1 the listener writes, counts as checked.
					int schedule_sat_0 = obj.getInt("schedule_sat_0");
					if (schedule_sat_0 == 0) {
						selected_all_item.setChecked(false);
					} else {
						selected_all_item.setChecked(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == 1) {
				// Timeout from onCreate; it hides the progress dialog whether or not the plan
				// reply came.
				hideProgressDialog();
			} else if (msg.what == 2) {
				// Disk info does not close the progress dialog; only the plan reply or the timeout
				// does.
				String json = (String) msg.obj;
				try {
					JSONObject jObj;
					jObj = new JSONObject(json);
					int sdtotal = jObj.getInt("sdtotal");
					// The total is shown with "G" appended, e.g. 500 becomes "500G".
					wvr_device_capacity_item.setText(sdtotal + "G");
					int harddiskstatus = jObj.getInt("harddisk0status");
					// Status codes 0, 1, 2 and 10 map to four labels; any other value leaves the
					// previous text.
					if (harddiskstatus == 0) {
						disk_status_item
								.setText(R.string.wvr_record_toast_1_lable);
					} else if (harddiskstatus == 1) {
						disk_status_item
								.setText(R.string.wvr_record_toast_2_lable);
					} else if (harddiskstatus == 2) {
						disk_status_item
								.setText(R.string.wvr_record_toast_3_lable);
					} else if (harddiskstatus == 10) {
						disk_status_item
								.setText(R.string.wvr_record_toast_4_lable);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == 3) {
				// arg1 is 1 for success, which toasts and closes the screen, or 0 for failure;
				// other values show nothing.
				if (isFormating) {
					hideProgressDialog();
					if (msg.arg1 == 0) {
						showToast(getResources().getString(
								R.string.sdcard_format_failed));
					} else if (msg.arg1 == 1) {
						showToast(getResources().getString(
								R.string.rebet_tishi));
						finish();
					}
				} else {
					if (msg.arg1 == 0) {
						showToast(getResources().getString(
								R.string.alias_setting_failes));
					} else if (msg.arg1 == 1) {
						showToast(getResources().getString(
								R.string.alias_setting_success));
						finish();
					}
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_device_record_plan_setting_screen);

		initView();

		// The listener is registered before the device lookup, so it is removed again when the
		// device is missing, before finishing.
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setWvrDeviceSettingListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		if (device == null) {
			deviceManager.setWvrDeviceSettingListener(null);
			finish();
			return;
		}
		// 8449: disk info, 8455: record plan parameters
		device.getWvrDeviceParam(8449);
		device.getWvrDeviceParam(8455);
		showProgressDialog(getResources().getString(
				R.string.get_wvr_device_param_lable));
		// Hides the progress dialog after 4 seconds if no plan reply came before then.
		freshHandler.sendEmptyMessageDelayed(1, 1000 * 4);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(
				R.string.wvr_device_record_plan_lable));
		setBackText(getResources().getString(R.string.back));

		wvr_device_capacity_item = (TextView) findViewById(R.id.wvr_device_capacity_item);
		disk_status_item = (TextView) findViewById(R.id.disk_status_item);
		format_item = (Button) findViewById(R.id.format_item);

		record_cover_item = (CheckBox) findViewById(R.id.record_cover_item);
		record_voice_item = (CheckBox) findViewById(R.id.record_voice_item);
		one_camera_item = (CheckBox) findViewById(R.id.one_camera_item);
		two_camera_item = (CheckBox) findViewById(R.id.two_camera_item);
		three_camera_item = (CheckBox) findViewById(R.id.three_camera_item);
		four_camera_item = (CheckBox) findViewById(R.id.four_camera_item);
		time_video_item = (CheckBox) findViewById(R.id.time_video_item);
		selected_all_item = (CheckBox) findViewById(R.id.selected_all_item);
		selected_all_view = (FrameLayout) findViewById(R.id.selected_all_view);

		record_cover_item
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						try {
							// Before the plan arrives, toggling changes only the box and stores
							// nothing.
							if (obj != null) {
								if (isChecked) {
									obj.put("cover_enable", 1);
								} else {
									obj.put("cover_enable", 0);
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		record_voice_item
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						try {
							if (obj != null) {
								if (isChecked) {
									obj.put("audio_record_enable", 1);
								} else {
									obj.put("audio_record_enable", 0);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		// The same toggle also shows or hides the schedule block, so it stays in step with
		// time_record_enable.
		time_video_item
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						try {
							if (obj != null) {
								if (isChecked) {
									obj.put("time_record_enable", 1);
									selected_all_view
											.setVisibility(View.VISIBLE);
								} else {
									obj.put("time_record_enable", 0);
									selected_all_view.setVisibility(View.GONE);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		selected_all_item
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						try {
							// Loading the plan sets the box to what "schedule_sat_0" holds; only a
							// change from that rewrites the slots, so the device's own ones stay.
							if (obj != null && isChecked == (obj.optInt("schedule_sat_0") != 0)) {
								return;
							}
							// time_schedule_enable follows the box only when it differs from the
							// loaded slot state.
							if (obj != null) {
								if (isChecked) {
									obj.put("time_schedule_enable", 1);

								} else {
									obj.put("time_schedule_enable", 0);

								}
							}
							if (obj == null) {
								return;
							}
							// Checked writes -1 to all 21 slots (seven days by three), and
							// unchecked writes 0; schedule_sat_0 is among them, so a later load
							// reads the box back the same way.
							if (isChecked) {
								obj.put("schedule_fri_0", -1);
								obj.put("schedule_fri_1", -1);
								obj.put("schedule_fri_2", -1);
								obj.put("schedule_mon_0", -1);
								obj.put("schedule_mon_1", -1);
								obj.put("schedule_mon_2", -1);
								obj.put("schedule_sat_0", -1);
								obj.put("schedule_sat_1", -1);
								obj.put("schedule_sat_2", -1);
								obj.put("schedule_sun_0", -1);
								obj.put("schedule_sun_1", -1);
								obj.put("schedule_sun_2", -1);
								obj.put("schedule_thu_0", -1);
								obj.put("schedule_thu_1", -1);
								obj.put("schedule_thu_2", -1);
								obj.put("schedule_tue_0", -1);
								obj.put("schedule_tue_1", -1);
								obj.put("schedule_tue_2", -1);
								obj.put("schedule_wed_0", -1);
								obj.put("schedule_wed_1", -1);
								obj.put("schedule_wed_2", -1);
							} else {
								obj.put("schedule_fri_0", 0);
								obj.put("schedule_fri_1", 0);
								obj.put("schedule_fri_2", 0);
								obj.put("schedule_mon_0", 0);
								obj.put("schedule_mon_1", 0);
								obj.put("schedule_mon_2", 0);
								obj.put("schedule_sat_0", 0);
								obj.put("schedule_sat_1", 0);
								obj.put("schedule_sat_2", 0);
								obj.put("schedule_sun_0", 0);
								obj.put("schedule_sun_1", 0);
								obj.put("schedule_sun_2", 0);
								obj.put("schedule_thu_0", 0);
								obj.put("schedule_thu_1", 0);
								obj.put("schedule_thu_2", 0);
								obj.put("schedule_tue_0", 0);
								obj.put("schedule_tue_1", 0);
								obj.put("schedule_tue_2", 0);
								obj.put("schedule_wed_0", 0);
								obj.put("schedule_wed_1", 0);
								obj.put("schedule_wed_2", 0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		// Unlike the other cameras, this uses a click listener, so setChecked from the handler
		// never fires it; it reads isChecked after the tap has toggled the box. Without a loaded
		// arr, the tap is undone.
		one_camera_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					if (arr != null) {
						// Only the first entry with a matching channel is updated, then the loop
						// stops.
						for (int i = 0; i < arr.length(); i++) {
							JSONObject o = arr.getJSONObject(i);
							if (o.getInt("channel") == 0) {
								if (one_camera_item.isChecked()) {
									o.put("enable", 1);
								} else {
									o.put("enable", 0);
								}
								break;
							}
						}
					} else {
						one_camera_item.setChecked(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// A checked-change listener, so it also runs when the handler sets the box and then writes
		// back the same enable value. Without arr it clears the box; that re-fires the listener
		// once, which finds nothing left to change.
		two_camera_item
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						try {
							if (arr != null) {
								for (int i = 0; i < arr.length(); i++) {
									JSONObject o = arr.getJSONObject(i);
									if (o.getInt("channel") == 1) {
										if (isChecked) {
											o.put("enable", 1);
										} else {
											o.put("enable", 0);
										}
										break;
									}
								}
							} else {
								two_camera_item.setChecked(false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		three_camera_item
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						try {
							if (arr != null) {
								for (int i = 0; i < arr.length(); i++) {
									JSONObject o = arr.getJSONObject(i);
									if (o.getInt("channel") == 2) {
										if (isChecked) {
											o.put("enable", 1);
										} else {
											o.put("enable", 0);
										}
										break;
									}
								}
							} else {
								three_camera_item.setChecked(false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		four_camera_item
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						try {
							if (arr != null) {
								for (int i = 0; i < arr.length(); i++) {
									JSONObject o = arr.getJSONObject(i);
									if (o.getInt("channel") == 3) {
										if (isChecked) {
											o.put("enable", 1);
										} else {
											o.put("enable", 0);
										}
										break;
									}
								}
							} else {
								four_camera_item.setChecked(false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		format_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showFormatDialog();
			}
		});
	}

	/**
	 * Sends nothing until a plan has loaded. The device's answer comes back through
	 * callBackSetResult as message 3.
	 */
	@Override
	protected void function() {
		super.function();
		if (obj == null) {
			return;
		}
		try {
			// arr is the array already held by obj and edited in place; putting it again keeps the
			// key pointing at it before serialising.
			obj.put("camera_record_enable", arr);
			device.setWvrDeviceParam(8199, obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void callBackParams(int userid, String json, int type) {
		// Only replies for this device's user id are used; posting to freshHandler moves the view
		// updates to the handler's thread.
		if (device.getUserid() == userid) {
			if (type == 8455) {
				Message msg = freshHandler.obtainMessage(0, json);
				freshHandler.sendMessage(msg);
			} else if (type == 8449) {
				Message msg = freshHandler.obtainMessage(2, json);
				freshHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void callBackSetResult(int userid, int result) {
		// Not filtered by user id; the result goes in both arg1 and arg2, and the handler reads
		// arg1.
		Message msg = freshHandler.obtainMessage(3, result, result);
		freshHandler.sendMessage(msg);
	}

	/**
	 * Asks for confirmation before sending the format request; Cancel only closes the dialog.
	 */
	private void showFormatDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.wvr_format_sdcard_lable));
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// This local object shadows the plan field, so the loaded plan is left
					// untouched by formatting.
					JSONObject obj = new JSONObject();
					obj.put("InitDisk", 1);
					obj.put("Partition", 0);
					obj.put("CreateRecordFile", 0);
					showProgressDialog(getResources()
							.getString(R.string.sdcard_4_inserted));
					device.setWvrDeviceParam(8206, obj.toString());
					// Set after sending, so the reply reported through callBackSetResult is shown
					// with the format messages.
					isFormating = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}

}
