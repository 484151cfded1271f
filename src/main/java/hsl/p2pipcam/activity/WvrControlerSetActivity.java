/*
 * Lets the user pick one of four slots of a terminal and opens WvrDeviceBindActivity for the
 * chosen one. onCreate finds the device by the "did" extra and the terminal model through the
 * device's zone map, then initView draws the four image views. In tag 0 every slot is plain and
 * clickable; otherwise each filled slot in the current group of four of getData1 shows its "add"
 * icon and only empty slots take clicks. With tag 2 the activity also requests the device
 * parameters, parses the reply into the terminal model at list position 1, and redraws the views
 * through freshHandler, which closes the progress dialog.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import hsl.p2pipcam.bean.SitModel;
import hsl.p2pipcam.bean.TerminalModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.SmartAlarmSetListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class WvrControlerSetActivity extends BaseActivity implements
		View.OnClickListener, SmartAlarmSetListener {

	private DeviceManager deviceManager;
	private Device device;
	private String name;
	
	private ImageView bufang_item;
	private ImageView cefang_item;
	private ImageView open_lock_item;
	private ImageView alarm_item;
	
	/**
	 * Terminal chosen in onCreate from the device list at zone + 1, and the source of the slot
	 * data for initView and onClick.
	 */
	private TerminalModel model;
	/**
	 * Display mode from the "tag" extra: 0 reads getData slots 0 to 3, any other value reads
	 * getData1 by group, and 2 also triggers the parameter request and the return to
	 * WvrDeviceTerminalActivity.
	 */
	private int tag = 0;
	/**
	 * Group of four slots being edited; slot numbers are index * 4 + position, so index 2 covers
	 * slots 8 to 11.
	 */
	private int index = 0;
	/**
	 * Position 0 to 3 of the last clicked view, passed on as the "selected" extra.
	 */
	private int selected = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_controler_set_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setSmartAlarmSetListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		if (device != null) {
			name = getIntent().getStringExtra("name");
			tag = getIntent().getIntExtra("tag", 0);
			index = getIntent().getIntExtra("index", 0);
			// The name must be a key of the zone map, because the looked-up Integer is unboxed
			// into an int here.
			int zone = device.getWvrZoneMap().get(name);
			model = device.getListData().get(zone + 1);
			initView();
			
			if (tag == 2) {
				showProgressDialog1(getResources().getString(R.string.load_str));
				// Request the smart alarm parameters; the result arrives in smartAlarmCodeGetParamsResult
				device.getWvrDeviceParam(8474);
			}
			
		} else {
			finish();
		}
	}
	
	@Override
	protected void back() {
		// With CLEAR_TOP, an existing WvrDeviceTerminalActivity is brought forward and the
		// activities above it are removed before this one finishes.
		if (tag == 2) {
			Intent intent = new Intent(this, WvrDeviceTerminalActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} 
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same navigation as back(), so the hardware back key and the header back button both lead
		// to the same place.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tag == 2) {
				Intent intent = new Intent(this,
						WvrDeviceTerminalActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.search_terminal_lable));
		setBackText(getResources().getString(R.string.back));
		hideFunction();

		bufang_item = (ImageView) findViewById(R.id.bufang_item);
		cefang_item = (ImageView) findViewById(R.id.cefang_item);
		open_lock_item = (ImageView) findViewById(R.id.open_lock_item);
		alarm_item = (ImageView) findViewById(R.id.alarm_item);
		
		// In tag 0, index is set to the first of the four getData slots that is null. If all four
		// are filled, the value from the intent is kept. For example, with slots 0 and 1 filled
		// and slot 2 empty, index becomes 2.
		if (tag == 0) {
			SitModel model0 = (SitModel) model.getData().get(0);
			SitModel model1 = (SitModel) model.getData().get(1);
			SitModel model2 = (SitModel) model.getData().get(2);
			SitModel model3 = (SitModel) model.getData().get(3);
			if (model0 == null) {
				index = 0;
			} else if (model1 == null) {
				index = 1;
			} else if (model2 == null) {
				index = 2;
			} else if (model3 == null) {
				index = 3;
			}
			
			bufang_item.setImageResource(R.drawable.wvr_control_bf_icon);
			cefang_item.setImageResource(R.drawable.wvr_control_cf_icon);
			open_lock_item.setImageResource(R.drawable.wvr_control_lock_icon);
			alarm_item.setImageResource(R.drawable.wvr_control_alarm_icon);
			
			bufang_item.setOnClickListener(this);
			cefang_item.setOnClickListener(this);
			open_lock_item.setOnClickListener(this);
			alarm_item.setOnClickListener(this);
		} else {
			// Each group owns four consecutive getData1 keys; with index 1 these are keys 4, 5, 6
			// and 7, matching the slot numbers onClick sends.
			int firstSlot = index * 4;
			SitModel model0 = (SitModel) model.getData1().get(firstSlot);
			SitModel model1 = (SitModel) model.getData1().get(firstSlot+1);
			SitModel model2 = (SitModel) model.getData1().get(firstSlot+2);
			SitModel model3 = (SitModel) model.getData1().get(firstSlot+3);
			// A filled slot shows the "add" icon and gets no listener here, so only empty slots
			// can be clicked in this mode.
			if (model0 != null) {
				bufang_item.setImageResource(R.drawable.wvr_control_bf_add_icon);
			} else {
				bufang_item.setImageResource(R.drawable.wvr_control_bf_icon);
				bufang_item.setOnClickListener(this);
			}
			if (model1 != null) {
				cefang_item.setImageResource(R.drawable.wvr_control_cf_add_icon);
			} else {
				cefang_item.setImageResource(R.drawable.wvr_control_cf_icon);
				cefang_item.setOnClickListener(this);
			}
			if (model2 != null) {
				open_lock_item.setImageResource(R.drawable.wvr_control_lock_add_icon);
			} else {
				open_lock_item.setImageResource(R.drawable.wvr_control_lock_icon);
				open_lock_item.setOnClickListener(this);
			}
			if (model3 != null) {
				alarm_item.setImageResource(R.drawable.wvr_control_alarm_add_icon);
			} else {
				alarm_item.setImageResource(R.drawable.wvr_control_alarm_icon);
				alarm_item.setOnClickListener(this);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// If the id matches none of the four views, sit stays 0 and selected keeps its earlier
		// value.
		int sit = 0;
		if (id == R.id.bufang_item) {
			sit = index * 4;
			selected = 0;
		} else if (id == R.id.cefang_item) {
			sit = index * 4 + 1;
			selected = 1;
		} else if (id == R.id.open_lock_item) {
			sit = index * 4 + 2;
			selected = 2;
		} else if (id == R.id.alarm_item) {
			sit = index * 4 + 3;
			selected = 3;
		}
		// The bind screen is opened with the terminal's own name, so it may differ from the "name"
		// extra this activity received.
		Intent intent = new Intent(this, WvrDeviceBindActivity.class);
		intent.putExtra("did", device.getDeviceModel().getDevID());
		intent.putExtra("name", model.getName());
		intent.putExtra("sit", sit);
		intent.putExtra("selected", selected);
		startActivity(intent);
	}
	
	/**
	 * The handler is built when the activity is constructed, so it belongs to that thread's
	 * looper. Results from the device listener are redrawn there rather than on the thread that
	 * delivered them.
	 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				TerminalModel model = (TerminalModel) msg.obj;
				// This repeats initView's non-zero tag drawing, but reads the model carried in the
				// message.
				int firstSlot = index * 4;
				SitModel model0 = (SitModel) model.getData1().get(firstSlot);
				SitModel model1 = (SitModel) model.getData1().get(firstSlot+1);
				SitModel model2 = (SitModel) model.getData1().get(firstSlot+2);
				SitModel model3 = (SitModel) model.getData1().get(firstSlot+3);
				if (model0 != null) {
					bufang_item.setImageResource(R.drawable.wvr_control_bf_add_icon);
				} else {
					bufang_item.setImageResource(R.drawable.wvr_control_bf_icon);
					bufang_item.setOnClickListener(WvrControlerSetActivity.this);
				}
				if (model1 != null) {
					cefang_item.setImageResource(R.drawable.wvr_control_cf_add_icon);
				} else {
					cefang_item.setImageResource(R.drawable.wvr_control_cf_icon);
					cefang_item.setOnClickListener(WvrControlerSetActivity.this);
				}
				if (model2 != null) {
					open_lock_item.setImageResource(R.drawable.wvr_control_lock_add_icon);
				} else {
					open_lock_item.setImageResource(R.drawable.wvr_control_lock_icon);
					open_lock_item.setOnClickListener(WvrControlerSetActivity.this);
				}
				if (model3 != null) {
					alarm_item.setImageResource(R.drawable.wvr_control_alarm_add_icon);
				} else {
					alarm_item.setImageResource(R.drawable.wvr_control_alarm_icon);
					alarm_item.setOnClickListener(WvrControlerSetActivity.this);
				}
				hideProgressDialog();
			}
		};
	};
	@Override
	public void smartAlarmCodeGetParamsResult(long deviceId, String json) {
		// Replies are matched by the device's user id. Replies for any other id are ignored and
		// send no message, so the progress dialog stays open.
		long userid = device.getUserid();
		try {
			if (deviceId == userid) {
				// The reply is always written into list position 1, whatever zone onCreate used to
				// choose the model.
				TerminalModel gatways = device.getListData().get(1);
				JSONObject obj = new JSONObject(json);
				JSONArray zones = obj.getJSONArray("zone");
				for (int i = 0; i < zones.length(); i++) {
					// Only the first zone entry is read. Because of the break, the i == 0 test
					// inside the loop always holds.
					if (i == 1) {
						break;
					}
					// Both maps are cleared before refilling, so a slot missing from the reply
					// becomes null and is shown as empty.
					gatways.getData().clear();
					gatways.getData1().clear();
					gatways.setIndex(i);
					JSONObject object = zones.getJSONObject(i);
					int alarm_audio = object.getInt("alarm_audio");
					gatways.setAudioStatus(alarm_audio);
					JSONArray array = object.getJSONArray("sit");
					for (int j = 0; j < array.length(); j++) {
						if (i == 0) {
							JSONObject jsonObject = array.getJSONObject(j);
							int code = jsonObject.getInt("code");

							// Only entries whose code is 2 are stored; every other entry leaves
							// its slot empty.
							if (code == 2) {
								String alias = jsonObject.getString("alias");
								int key = jsonObject.getInt("key");
								int link_channel = jsonObject
										.getInt("link_channel");
								int ptz = jsonObject.getInt("ptz");
								// The first sixteen sit entries fall into four groups of four,
								// each summarised in getData under keys 0 to 3. For example, j = 5
								// lands in key 1. An empty alias gets the gateway name plus the
								// group number, so "G" becomes "G2".
								if (j < 4) {
									if (TextUtils.isEmpty(alias)) {
										alias = gatways.getName() + 1;
									}
									SitModel sitModel = new SitModel();
									sitModel.setCode(code);
									sitModel.setAlias(alias);
									sitModel.setKey(key);
									sitModel.setLink_channel(link_channel);
									sitModel.setPtz(ptz);
									sitModel.setSit(0);

									SitModel sitModel0 = (SitModel) gatways.getData().get(
											0);
									// Within a group, the first stored entry takes the key. A
									// later entry replaces it only while the stored one reports
									// alarm_bound 0.
									if (sitModel0 == null) {
										gatways.getData().put(0, sitModel);
									} else if (sitModel0.getAlarm_bound() == 0) {
										gatways.getData().put(0, sitModel);
									}
								} else if (j < 8) {
									if (TextUtils.isEmpty(alias)) {
										alias = gatways.getName() + 2;
									}
									SitModel sitModel = new SitModel();
									sitModel.setCode(code);
									sitModel.setAlias(alias);
									sitModel.setKey(key);
									sitModel.setLink_channel(link_channel);
									sitModel.setPtz(ptz);
									sitModel.setSit(1);

									SitModel sitModel0 = (SitModel) gatways.getData().get(
											1);
									if (sitModel0 == null) {
										gatways.getData().put(1, sitModel);
									} else if (sitModel0.getAlarm_bound() == 0) {
										gatways.getData().put(1, sitModel);
									}
								} else if (j < 12) {
									if (TextUtils.isEmpty(alias)) {
										alias = gatways.getName() + 3;
									}
									SitModel sitModel = new SitModel();
									sitModel.setCode(code);
									sitModel.setAlias(alias);
									sitModel.setKey(key);
									sitModel.setLink_channel(link_channel);
									sitModel.setPtz(ptz);
									sitModel.setSit(2);

									SitModel sitModel0 = (SitModel) gatways.getData().get(
											2);
									if (sitModel0 == null) {
										gatways.getData().put(2, sitModel);
									} else if (sitModel0.getAlarm_bound() == 0) {
										gatways.getData().put(2, sitModel);
									}
								} else if (j < 16) {
									if (TextUtils.isEmpty(alias)) {
										alias = gatways.getName() + 4;
									}
									SitModel sitModel = new SitModel();
									sitModel.setCode(code);
									sitModel.setAlias(alias);
									sitModel.setKey(key);
									sitModel.setLink_channel(link_channel);
									sitModel.setPtz(ptz);
									sitModel.setSit(3);

									SitModel sitModel0 = (SitModel) gatways.getData().get(
											3);
									if (sitModel0 == null) {
										gatways.getData().put(3, sitModel);
									} else if (sitModel0.getAlarm_bound() == 0) {
										gatways.getData().put(3, sitModel);
									}
								}
								// Every code-2 entry is also kept per slot in getData1 under its
								// own index j. Its alias is defaulted only when j is below 16.
								SitModel sitModel = new SitModel();
								sitModel.setCode(code);
								sitModel.setAlias(alias);
								sitModel.setKey(key);
								sitModel.setLink_channel(link_channel);
								sitModel.setPtz(ptz);
								sitModel.setSit(j);
								gatways.getData1().put(j, sitModel);
							}
						}
					}
				}
				// obtainMessage uses what 0, which is the only value the handler acts on.
				Message msg = freshHandler.obtainMessage(0, gatways);
				freshHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			// A malformed reply still redraws what was read, so the progress dialog closes.
			e.printStackTrace();
			// This sends whatever model sits at list position 1, however much of it was filled
			// before the parse failed.
			freshHandler.sendMessage(freshHandler.obtainMessage(0, device.getListData().get(1)));
		}
	}

	@Override
	public void setSmartAlarmCodeParamsResult(long deviceId, long code,
			int result) {
		
	}

}
