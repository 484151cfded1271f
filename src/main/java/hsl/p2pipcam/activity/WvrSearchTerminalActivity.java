/*
 * Lets the user search for devices attached to a WVR device and then either mount found cameras
 * onto its channels or pair and name alarm devices in zone slots. onCreate reads the did, type,
 * name and sit extras, looks up the Device through DeviceManager, registers itself as the WVR
 * listener and sends the first parameter requests. Replies arrive in callBackParams, which refills
 * listData (the same list the adapter reads) and posts message 0 so the handler refreshes the
 * view. Confirming a choice sends a JSON set request, 8202 from function() or 8220 from the rename
 * dialog. callBackSetResult then posts message 2, whose success branch opens the next screen and
 * finishes this one.
 */
package hsl.p2pipcam.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hsl.p2pipcam.activity.adapter.WvrSearchTerminalAdapter;
import hsl.p2pipcam.bean.SitModel;
import hsl.p2pipcam.bean.TerminalModel;
import hsl.p2pipcam.bean.WvrSearchDeviceModel;
import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.MountDevice;
import hsl.p2pipcam.manager.listener.WvrDeviceSettingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

/**
 * Acts as the WVR setting listener for request replies and as the pull-to-refresh listener; the
 * type extra picks the mode for the whole screen.
 */
public class WvrSearchTerminalActivity extends BaseActivity implements
		WvrDeviceSettingListener, PullToRefreshListView.OnRefreshListener {
	private DeviceManager deviceManager;
	private Device device;
	/**
	 * 1 means multi-select camera mounting, 2 means editing the one slot given by controlSit, and
	 * any other value pairs into the first free slot of the zone. callBackParams has a parameter
	 * with the same name, so that method reaches this field as this.type.
	 */
	private int type;
	/**
	 * Used both as the key into the device's zone map and as the default alias prefix for found
	 * alarm devices.
	 */
	private String name;
	/**
	 * Passed by reference to the adapter, so every clear and add here changes what the list shows
	 * after the next notifyDataSetChanged.
	 */
	private List<WvrSearchDeviceModel> listData = new ArrayList<WvrSearchDeviceModel>();
	private WvrSearchTerminalAdapter searchTerminalAdapter;
	private PullToRefreshListView listView;
	private LinearLayout toast_view;
	private ProgressBar progressBar;
	private TextView toast_item;
	private Map<Integer, JSONObject> deviceMap = new HashMap<Integer, JSONObject>();
	/**
	 * The sit extra; dividing by 4 gives the index into the zone's terminal data, e.g. sit 6 gives
	 * index 1.
	 */
	private int controlSit = 0;
	/**
	 * Created with the activity on the UI thread, so the listener callbacks post here instead of
	 * touching views directly. Message 0 ends a search and message 2 carries a set result.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Arrives both right after a reply is parsed and from the 10-second timeout, so it can
			// run twice for one search.
			if (msg.what == 0) {
				listView.onRefreshComplete();
				if (listData.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					toast_view.setVisibility(View.GONE);
					searchTerminalAdapter.notifyDataSetChanged();
				} else {
					// The list is shown even when empty, so pull-to-refresh stays usable after a
					// search that found nothing.
					listView.setVisibility(View.VISIBLE);
					toast_view.setVisibility(View.GONE);
					showToast(getString(R.string.search_none_lable));
				}

			} else if (msg.what == 2) {
				hideProgressDialog();
				// arg1 holds the device's result: 0 shows the failure toast, 1 is success, and any
				// other value only closes the progress dialog.
				if (msg.arg1 == 0) {
					showToast(getResources().getString(
							R.string.alias_setting_failes));
				} else if (msg.arg1 == 1) {
					// Before leaving in mount mode, every current mount object is destroyed and
					// the map emptied, then 8450 is requested again, the same first request
					// onCreate sends in this mode.
					if (type == 1) {
						Map<Integer, MountDevice> map = device
								.getWvrMountDeviceMap();
						for (Map.Entry<Integer, MountDevice> entry : map.entrySet()) {
							MountDevice deviceModel = entry.getValue();
							deviceModel.destoryWvrMountDevice();
						}
						device.getWvrMountDeviceMap().clear();
						device.getWvrDeviceParam(8450);
						Intent intent = new Intent(
								WvrSearchTerminalActivity.this,
								WvrDeviceTerminalActivity.class);
						intent.putExtra("did", device.getDeviceModel()
								.getDevID());
						// CLEAR_TOP brings back an existing instance of the target screen rather
						// than stacking a new copy above it.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else if (type == 2) {
						int index = controlSit / 4;
						Intent intent = new Intent(
								WvrSearchTerminalActivity.this,
								WvrControlerSetActivity.class);
						intent.putExtra("did", device.getDeviceModel()
								.getDevID());
						intent.putExtra("name", name);
						intent.putExtra("tag", 2);
						intent.putExtra("index", index);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						Intent intent = new Intent(
								WvrSearchTerminalActivity.this,
								WvrDeviceTerminalActivity.class);
						intent.putExtra("did", device.getDeviceModel()
								.getDevID());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					showToast(getResources().getString(
							R.string.alias_setting_success));
					// Runs after every successful result, whichever screen was opened.
					finish();
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_search_terminal_screen);
		// The listener is registered before the device lookup, so a missing device must also clear
		// it again before finishing.
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setWvrDeviceSettingListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		if (device == null) {
			deviceManager.setWvrDeviceSettingListener(null);
			finish();
			return;
		}
		type = getIntent().getIntExtra("type", 0);
		name = getIntent().getStringExtra("name");
		controlSit = getIntent().getIntExtra("sit", 0);
		initView();
		// Mount mode asks for 8450 and then 8467, whose reply is the Cameras list; other modes ask
		// only for 8478, whose reply is alarm_device_list.
		if (type == 1) {
			device.getWvrDeviceParam(8450);
			device.getWvrDeviceParam(8467);
		} else {
			hideFunction();
			device.getWvrDeviceParam(8478);
		}
		// A timeout so the refresh spinner stops and the empty case shows even when no reply
		// comes.
		handler.sendEmptyMessageDelayed(0, 10000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is dropped on pause and set again in onResume, so replies that arrive
		// while another screen is in front are not received here.
		deviceManager.setWvrDeviceSettingListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		deviceManager.setWvrDeviceSettingListener(this);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.search_terminal_lable));
		setBackText(getResources().getString(R.string.back));

		listView = (PullToRefreshListView) findViewById(R.id.search_list_view);
		listView.setonRefreshListener(this);
		searchTerminalAdapter = new WvrSearchTerminalAdapter(this, listData,
				type);
		listView.setAdapter(searchTerminalAdapter);
		// Kept hidden until the first message 0 makes it visible.
		listView.setVisibility(View.GONE);
		toast_view = (LinearLayout) findViewById(R.id.toast_view);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		toast_item = (TextView) findViewById(R.id.toast_item);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				WvrSearchDeviceModel model = (WvrSearchDeviceModel) parent
						.getItemAtPosition(position);
				if (type == 1) {
					// Selection is capped at four. With three checked, a fourth tap checks the
					// item; with four checked, a further tap only shows the toast.
					if (model.isChecked() == false) {
						int checked = 0;
						for (WvrSearchDeviceModel m : listData) {
							if (m.isChecked())
								checked++;
						}

						if (checked < 4)
							model.setChecked(true);
						else
							Toast.makeText(WvrSearchTerminalActivity.this,
									"已经选中4个设备", Toast.LENGTH_SHORT).show();
					} else
						model.setChecked(false);
					searchTerminalAdapter.notifyDataSetChanged();
				} else {
					renameDialog(model);
				}
			}

		});
	}

	/**
	 * Opens a dialog prefilled with the current name; confirming sends 8220 with the device's
	 * KeyValue, the alias, the zone and a slot number.
	 */
	private void renameDialog(final WvrSearchDeviceModel model) {
		View view = LayoutInflater.from(this)
				.inflate(R.layout.rename_dialog, null);
		final EditText nameItem = (EditText) view
				.findViewById(R.id.rename_et);
		Button ok = (Button) view.findViewById(R.id.ok_btn);
		Button cancel = (Button) view.findViewById(R.id.cancel_btn);
		String nameText = "";
		if (type == 2) {
			// Needs name to be a key of the zone map. The zone's terminal data sits one place
			// after the zone number in the device list, e.g. zone 0 is element 1.
			int zone = device.getWvrZoneMap().get(name);
			TerminalModel terminalModel = device.getListData().get(zone + 1);
			int index = controlSit / 4;
			SitModel s = (SitModel) terminalModel.getData().get(index);
			// An empty slot has no alias yet, so the found device's generated alias is shown
			// instead.
			if (s != null) {
				nameText = s.getAlias();
			} else {
				nameText = model.getAlias();
			}
		} else {
			nameText = model.getAlias();
		}
		nameItem.setText(nameText);
		final Dialog dialog = new Dialog(this, R.style.dialog_sty);
		dialog.setCancelable(true);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setCanceledOnTouchOutside(true);
		dialog.addContentView(view, new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT));
		dialog.show();

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String alias = nameItem.getText().toString();
				// Empty input does nothing and leaves the dialog open.
				if (!TextUtils.isEmpty(alias)) {
					dialog.dismiss();
					if (type == 2) {
						int zone = device.getWvrZoneMap().get(name);
						TerminalModel terminalModel = device.getListData().get(
								zone + 1);
						int index = controlSit / 4;
						SitModel s = (SitModel) terminalModel.getData().get(index);
						// When the slot is already filled, its stored alias is sent rather than
						// the typed text.
						if (s != null) {
							alias = s.getAlias();
						}
						showProgressDialog(getStringText(R.string.wvr_set_channel_lable));
						JSONObject obj = new JSONObject();
						try {
							obj.put("CodeValue", model.getKeyValue());
							obj.put("alias", alias);
							obj.put("zone", zone);
							// The full sit value from the intent is sent here, not the divided
							// index.
							obj.put("sit", controlSit);
							obj.put("clear_flag", 0);
							device.setWvrDeviceParam(8220, obj.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						int zone = device.getWvrZoneMap().get(name);
						TerminalModel terminalModel = device.getListData().get(
								zone + 1);
						// use the first free slot of the zone
						int sit = 0;
						SitModel s0 = (SitModel) terminalModel.getData().get(0);
						SitModel s1 = (SitModel) terminalModel.getData().get(1);
						SitModel s2 = (SitModel) terminalModel.getData().get(2);
						SitModel s3 = (SitModel) terminalModel.getData().get(3);
						if (s0 == null) {
							sit = 0;
						} else if (s1 == null) {
							sit = 1;
						} else if (s2 == null) {
							sit = 2;
						} else if (s3 == null) {
							sit = 3;
						} else {
							// all four slots of the zone are taken: pairing here would replace slot 0
							showToast(getResources().getString(R.string.alias_setting_failes));
							return;
						}
						showProgressDialog(getStringText(R.string.wvr_set_channel_lable));
						JSONObject obj = new JSONObject();
						try {
							obj.put("CodeValue", model.getKeyValue());
							obj.put("alias", alias);
							obj.put("zone", zone);
							obj.put("sit", sit);
							obj.put("clear_flag", 0);
							device.setWvrDeviceParam(8220, obj.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void function() {
		// Does nothing outside mount mode or when the search returned nothing.
		if (listData.size() != 0 && type == 1) {
			Map<Integer, WvrSearchDeviceModel> tempMap = new HashMap<Integer, WvrSearchDeviceModel>();
			List<WvrSearchDeviceModel> tempList = new ArrayList<WvrSearchDeviceModel>();
			WvrSearchDeviceModel model;
			JSONObject obj = new JSONObject();
			JSONArray arr = new JSONArray();
			for (int i = 0; i < listData.size(); i++) {
				model = listData.get(i);
				if (model.isChecked()) {
					// A checked camera whose MAC matches a mounted device keeps that device's
					// channel; unmatched ones are queued in tempList.
					boolean isExits = false;
					Map<Integer, MountDevice> map = device
							.getWvrMountDeviceMap();
					for (Map.Entry<Integer, MountDevice> entry : map.entrySet()) {
						MountDevice deviceModel = entry.getValue();
						if (deviceModel.getMac().equals(model.getMac())) {
							isExits = true;
							tempMap.put(deviceModel.getChannel(), model);
							break;
						}
					}
					if (!isExits) {
						tempList.add(model);
					}
				}
			}

			// newly checked cameras take the free channels 0..3
			if (tempList.size() > 0) {
				for (WvrSearchDeviceModel m : tempList) {
					WvrSearchDeviceModel m0 = tempMap.get(0);
					WvrSearchDeviceModel m1 = tempMap.get(1);
					WvrSearchDeviceModel m2 = tempMap.get(2);
					WvrSearchDeviceModel m3 = tempMap.get(3);
					if (m0 == null) {
						tempMap.put(0, m);
						continue;
					}
					if (m1 == null) {
						tempMap.put(1, m);
						continue;
					}
					if (m2 == null) {
						tempMap.put(2, m);
						continue;
					}
					// Once channels 0 to 3 are all taken, later cameras in tempList match none of
					// the checks and are not added to tempMap, so they are left out of the
					// request.
					if (m3 == null) {
						tempMap.put(3, m);
						continue;
					}
				}
			}

			// Each channel and camera pair becomes one mount_camras entry. For example, camera A
			// already on channel 2 plus new camera B produces entries for channel 2 and channel 0.
			for (Map.Entry<Integer, WvrSearchDeviceModel> entry : tempMap
					.entrySet()) {
				model = entry.getValue();
				int key = entry.getKey();
				try {
					JSONObject obj1 = new JSONObject();
					obj1.put("alias", model.getAlias());
					obj1.put("host", model.getIpaddr());
					obj1.put("MacAddr", model.getMac());
					obj1.put("port", model.getPort());
					obj1.put("channel", key);
					obj1.put("username", model.getUsername());
					obj1.put("password", model.getPassword());
					arr.put(obj1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// If nothing is checked, no request is sent and no progress dialog opens.
			if (arr.length() > 0) {
				showProgressDialog(getStringText(R.string.wvr_set_channel_lable));
				try {
					obj.put("mount_camras", arr);
					device.setWvrDeviceParam(8202, obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void callBackParams(int userid, String json, int type) {
		// Replies for other devices are ignored because the manager holds one listener for all of
		// them.
		if (userid == device.getUserid()) {
			if (type == 8467) {
				try {
					JSONObject obj = new JSONObject(json);
					JSONArray array = obj.getJSONArray("Cameras");
					// On a JSONException no message 0 is posted here; the delayed message from
					// onCreate or onRefresh still ends the refresh.
					listData.clear();
					for (int i = 0; i < array.length(); i++) {
						JSONObject sObj = array.getJSONObject(i);
						WvrSearchDeviceModel model = new WvrSearchDeviceModel();
						model.setAlias(sObj.getString("alias"));
						model.setDeviceid(sObj.getString("deviceid"));
						model.setDhcp_enable(sObj.getInt("dhcp_enable"));
						model.setIpaddr(sObj.getString("ipaddr"));
						model.setMac(sObj.getString("mac"));
						model.setPassword(sObj.getString("password"));
						model.setPort(sObj.getInt("port"));
						model.setStreamid(sObj.getInt("streamid"));
						model.setUsername(sObj.getString("username"));
						Map<Integer, MountDevice> map = device
								.getWvrMountDeviceMap();
						for (Map.Entry<Integer, MountDevice> entry : map.entrySet()) {
							MountDevice deviceModel = entry.getValue();
							// Cameras that are already mounted start out checked, so function()
							// keeps them on their current channels.
							if (model.getMac().equals(deviceModel.getMac())) {
								model.setChecked(true);
								break;
							}
						}
						listData.add(model);
					}
					handler.sendEmptyMessage(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (type == 8478) {
				listData.clear();
				try {
					JSONObject obj = new JSONObject(json);
					JSONArray arr = obj.getJSONArray("alarm_device_list");
					// Starts as the zone name; in slot mode it becomes the slot's stored alias
					// when that slot is filled.
					String alias = name;
					if (this.type == 2) {
						int zone = device.getWvrZoneMap().get(name);
						TerminalModel model = device.getListData()
								.get(zone + 1);
						int index = controlSit / 4;
						SitModel s = (SitModel) model.getData().get(index);
						if (s != null)
							alias = s.getAlias();
					}

					for (int j = 0; j < arr.length(); j++) {
						JSONObject o = arr.getJSONObject(j);
						int keyValue = o.getInt("KeyValue");
						WvrSearchDeviceModel model = new WvrSearchDeviceModel();
						String tempAlias;
						// Generated names are numbered from 1. With name "Door" and two results
						// they become "Door1" and "Door2". In slot mode with the stored alias
						// "Hall", every entry is named "Hall".
						if (this.type != 2) {
							tempAlias = alias + (j + 1);
						} else if (alias.equals(name)) {
							tempAlias = alias + (j + 1);
						} else {
							tempAlias = alias;
						}
						model.setAlias(tempAlias);
						model.setKeyValue(keyValue);
						listData.add(model);
					}
					handler.sendEmptyMessage(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void callBackSetResult(int userid, int result) {
		if (userid == device.getUserid()) {
			// The result goes into both arg1 and arg2; the handler reads only arg1.
			Message msg = handler.obtainMessage(2, result, result);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onRefresh() {
		// Sends the same requests as onCreate for the current mode and sets a new 10-second
		// timeout.
		if (type == 1) {
			device.getWvrDeviceParam(8450);
			device.getWvrDeviceParam(8467);
		} else {
			device.getWvrDeviceParam(8478);
		}
		handler.sendEmptyMessageDelayed(0, 10000);
	}

	/**
	 * These interface methods need no action on this screen.
	 */
	@Override
	public void onListViewTouch() {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
