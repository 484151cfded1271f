/*
 * Shows terminal rows named from R.array.terminal_arr and fills them from two device replies:
 * request 8449 gives four camera status values, and request 8474 gives zones and their sensors.
 * Row 0, when it carries the IPC label, lists the device's mounted cameras with those statuses;
 * rows 1 to 5 take zones 0 to 4. Zone replies are parsed on the main thread through the handler.
 * The row list is then copied into the device's own list and redrawn. A 10-second message 0
 * rebuilds row 0, copies the list and closes the dialog whether or not replies arrived.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ListView;

import hsl.p2pipcam.activity.adapter.WvrTerminalAdapter;
import hsl.p2pipcam.bean.SitModel;
import hsl.p2pipcam.bean.TerminalModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.MountDevice;
import hsl.p2pipcam.manager.listener.SmartAlarmSetListener;
import hsl.p2pipcam.manager.listener.WvrDeviceSettingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class WvrDeviceTerminalActivity extends BaseActivity implements
		SmartAlarmSetListener, WvrDeviceSettingListener {

	private Device device;
	private DeviceManager deviceManager;
	private WvrTerminalAdapter terminalAdapter;
	private ListView listView;
	private String[] array = null;
	private List<TerminalModel> listData = new ArrayList<TerminalModel>();
	/**
	 * These hold the last cam0status to cam3status values, which are applied to the mounted
	 * cameras keyed 0 to 3.
	 */
	private int cam0Status, cam1Status, cam2Status, cam3Status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wvr_device_terminal_screen);
		deviceManager = DeviceManager.getDeviceManager(this
				.getApplicationContext());
		deviceManager.setSmartAlarmSetListener(this);
		deviceManager.setWvrDeviceSettingListener(this);
		String did = this.getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		if (device != null) {
			initView();
			device.getWvrDeviceParam(8449);
			device.getWvrDeviceParam(8474);
			showProgressDialog1(this.getResources().getString(
					R.string.load_str));
			freshHandler.sendEmptyMessageDelayed(0, 10000);
		} else {
			deviceManager.setSmartAlarmSetListener(null);
			deviceManager.setWvrDeviceSettingListener(null);
			this.finish();
		}
	}

	private void initView() {
		initHeaderView();
		this.setTitleText(this.getResources().getString(
				R.string.terminal_lable));
		this.setBackText(this.getResources().getString(R.string.back));
		this.hideFunction();
		array = this.getResources().getStringArray(R.array.terminal_arr);

		for (int i = 0; i < array.length; i++) {
			TerminalModel model = new TerminalModel();
			model.setName(array[i]);
			if (!array[i].equals(this.getStringText(R.string.wvr_ipc_lable))) {
				// Every row except the IPC one maps its name to its index minus one, matching
				// fillRows, which writes zone i into row i + 1. With the IPC row first, row 3 maps
				// to zone 2.
				device.getWvrZoneMap().put(array[i], i - 1);
			}
			listData.add(model);
		}

		listView = (ListView) this.findViewById(R.id.terminal_list_view);
		terminalAdapter = new WvrTerminalAdapter(this, listData, device);
		listView.setAdapter(terminalAdapter);

	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String json) {
		// The SDK calls from its own thread: the rows are rebuilt on the main thread.
		freshHandler.post(new Runnable() { public void run() { fillRows(userid, json); }});
	}

	private void fillRows(long userid, String json) {
		if (this.device == null) {
			this.finish();
			return;
		}
		System.out.println("json===" + json);
		long uid = this.device.getUserid();
		try {
			if (userid == uid) {
				JSONObject obj = new JSONObject(json);
				// 获取防区列表
				JSONArray zones = obj.getJSONArray("zone");
				for (int i = 0; i < zones.length(); i++) {
					// At most five zones are read, filling rows 1 to 5; zones past the fifth are
					// ignored.
					if (i == 5) {
						break;
					}

					TerminalModel model = listData.get(i + 1);
					// Both maps are emptied on each reply so that sensors no longer reported don't
					// linger; only entries with code 2 are added back.
					model.getData().clear();
					model.getData1().clear();
					model.setIndex(i);
					JSONObject zone = zones.getJSONObject(i);
					int audioStatus = zone.getInt("alarm_audio");
					model.setAudioStatus(audioStatus);
					// 获取每个防区的传感器
					JSONArray sits = zone.getJSONArray("sit");
					for (int j = 0; j < sits.length(); j++) {

						// In zone 0, sensors are grouped by fours: positions 0-3 fill slot 0 of
						// getData, 4-7 slot 1, 8-11 slot 2 and 12-15 slot 3. Within a group, the
						// first code-2 sensor takes the slot, and a later one replaces it only
						// while the held sensor's getAlarm_bound() is 0. For example, sensor 5
						// with an empty alias lands in slot 1, named after the row plus "2".
						if (i == 0) {
							JSONObject sit = sits.getJSONObject(j);
							int code = sit.getInt("code");
							if (code == 2) {
								String alias = sit.getString("alias");
								int key = sit.getInt("key");
								int link_channel = sit.getInt("link_channel");
								int ptz = sit.getInt("ptz");
								SitModel sitModel = null;
								if (j < 4) {
									if (TextUtils.isEmpty(alias)) {
										alias = model.getName() + 1;
									}
									sitModel = new SitModel();
									sitModel.setCode(code);
									sitModel.setAlias(alias);
									sitModel.setKey(key);
									sitModel.setLink_channel(link_channel);
									sitModel.setPtz(ptz);
									sitModel.setSit(0);

									SitModel currentSitModel = (SitModel) model.getData()
											.get(0);

									if (currentSitModel == null) {
										model.getData().put(0, sitModel);
									} else if (currentSitModel.getAlarm_bound() == 0) {
										model.getData().put(0, sitModel);
									}

								} else if (j < 8) {
									if (TextUtils.isEmpty(alias)) {
										alias = model.getName() + 2;
									}
									sitModel = new SitModel();
									sitModel.setCode(code);
									sitModel.setAlias(alias);
									sitModel.setKey(key);
									sitModel.setLink_channel(link_channel);
									sitModel.setPtz(ptz);
									sitModel.setSit(1);

									SitModel currentSitModel = (SitModel) model.getData()
											.get(1);
									if (currentSitModel == null) {
										model.getData().put(1, sitModel);
									} else if (currentSitModel.getAlarm_bound() == 0) {
										model.getData().put(1, sitModel);
									}

								} else if (j < 12) {
									if (TextUtils.isEmpty(alias)) {
										alias = model.getName() + 3;
									}
									sitModel = new SitModel();
									sitModel.setCode(code);
									sitModel.setAlias(alias);
									sitModel.setKey(key);
									sitModel.setLink_channel(link_channel);
									sitModel.setPtz(ptz);
									sitModel.setSit(2);
									SitModel currentSitModel = (SitModel) model.getData()
											.get(2);
									if (currentSitModel == null) {
										model.getData().put(2, sitModel);
									} else if (currentSitModel.getAlarm_bound() == 0) {
										model.getData().put(2, sitModel);
									}

								} else if (j < 16) {
									if (TextUtils.isEmpty(alias)) {
										alias = model.getName() + 4;
									}
									sitModel = new SitModel();
									sitModel.setCode(code);
									sitModel.setAlias(alias);
									sitModel.setKey(key);
									sitModel.setLink_channel(link_channel);
									sitModel.setPtz(ptz);
									sitModel.setSit(3);
									SitModel currentSitModel = (SitModel) model.getData()
											.get(3);
									if (currentSitModel == null) {
										model.getData().put(3, sitModel);
									} else if (currentSitModel.getAlarm_bound() == 0) {
										model.getData().put(3, sitModel);
									}

								}
								// Every code-2 sensor in zone 0 is also kept in getData1 under its
								// own position j. For j of 16 or more, this is the only place it
								// is stored, and its alias is kept as sent.
								sitModel = new SitModel();
								sitModel.setCode(code);
								sitModel.setAlias(alias);
								sitModel.setKey(key);
								sitModel.setLink_channel(link_channel);
								sitModel.setPtz(ptz);
								sitModel.setSit(j);
								model.getData1().put(j, sitModel);
							}
						} else {
							// Other zones key each code-2 sensor by its position j, and an empty
							// alias becomes the row name followed by j; for example, the first
							// sensor gets the name plus "0".
							JSONObject sit = sits.getJSONObject(j);
							int code = sit.getInt("code");
							if (code == 2) {
								String alias = sit.getString("alias");
								int sit_key = sit.getInt("key");
								int link_Channel = sit.getInt("link_channel");
								int ptz = sit.getInt("ptz");
								if (TextUtils.isEmpty(alias)) {
									alias = model.getName() + j;
								}
								SitModel sitModel = new SitModel();
								sitModel.setCode(code);
								sitModel.setAlias(alias);
								sitModel.setKey(sit_key);
								sitModel.setLink_channel(link_Channel);
								sitModel.setPtz(ptz);
								sitModel.setSit(j);
								model.getData().put(j, sitModel);
							}

						}

					}

				}

				// Camera status values cam0Status to cam3Status come from the 8449 reply. If that reply has not
				// arrived yet, they are still the int default of 0.
				TerminalModel model = listData.get(0);
				if (model.getName().equals(
						this.getStringText(R.string.wvr_ipc_lable))) {
					model.getData().clear();
					// Row 0 is rebuilt from getWvrMountDeviceMap, keyed the same way. A mounted
					// camera keyed outside 0-3 is added with its status untouched.
					for (Map.Entry<Integer, MountDevice> entry : this.device
							.getWvrMountDeviceMap().entrySet()) {
						MountDevice d = entry.getValue();
						int index = entry.getKey();
						if (index == 0) {
							d.setStatus(this.cam0Status);
						} else if (index == 1) {
							d.setStatus(this.cam1Status);
						} else if (index == 2) {
							d.setStatus(this.cam2Status);
						} else if (index == 3) {
							d.setStatus(this.cam3Status);
						}
						model.getData().put(index, d);
					}
				}
				// The device's list is cleared and refilled with the same row objects, so later
				// changes to these rows are also seen through device.getListData().
				this.device.getListData().clear();
				this.device.getListData().addAll(listData);

				freshHandler.sendEmptyMessage(1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void setSmartAlarmCodeParamsResult(long userid, long type,
			int errorcode) {
	}

	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 0 is the 10-second fallback from onCreate. It repeats the row 0 rebuild and
			// list copy of fillRows, so the cameras show even without a zone reply. Message 1 only
			// redraws after a reply.
			if (msg.what == 0) {
				TerminalModel model = listData.get(0);
				if (model.getName().equals(
						WvrDeviceTerminalActivity.this
								.getStringText(R.string.wvr_ipc_lable))) {
					model.getData().clear();
					for (Map.Entry<Integer, MountDevice> entry : device
							.getWvrMountDeviceMap().entrySet()) {
						MountDevice d = entry.getValue();
						int index = entry.getKey();
						if (index == 0) {
							d.setStatus(cam0Status);
						} else if (index == 1) {
							d.setStatus(cam1Status);
						} else if (index == 2) {
							d.setStatus(cam2Status);
						} else if (index == 3) {
							d.setStatus(cam3Status);
						}
						model.getData().put(index, d);
					}
				}
				device.getListData().clear();
				device.getListData().addAll(listData);
				terminalAdapter.notifyDataSetChanged();
				hideProgressDialog();
			} else if (msg.what == 1) {
				hideProgressDialog();
				terminalAdapter.notifyDataSetChanged();
			}
		};
	};

	@Override
	public void callBackParams(int userid, String json, int type) {
		// Only 8449 replies for this device update cam0Status to cam3Status. Message 1 only redraws, so the new
		// statuses reach row 0 when the next zone reply or the timeout rebuilds it.
		if (userid == this.device.getUserid()
				&& type == 8449) {
			try {
				JSONObject obj = new JSONObject(json);
				// The four keys are read in order, since getInt throws on a missing key. A reply
				// missing one key keeps the values read before it, leaves the rest as they were
				// and sends no redraw.
				cam0Status = obj.getInt("cam0status");
				cam1Status = obj.getInt("cam1status");
				cam2Status = obj.getInt("cam2status");
				cam3Status = obj.getInt("cam3status");
				freshHandler.sendEmptyMessage(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void callBackSetResult(int userid, int result) {

	}

}
