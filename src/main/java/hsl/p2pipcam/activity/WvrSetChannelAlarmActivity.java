/*
 * Lets the user create or edit a scene on one channel of a device while watching that channel's
 * live stream. onCreate resolves the device and its mounted channel from intent extras, attaches a
 * GL renderer and starts the stream. The user picks one of eight scene tiles, can choose a device
 * to bind in WvrSelectedDeviceActivity, and can nudge the camera with the arrow buttons.
 * function() sends the scene as JSON through setWvrDeviceParam. The reply comes back through
 * callBackSetResult and the handler, which either returns RESULT_OK and finishes or shows a
 * failure toast.
 */
package hsl.p2pipcam.activity;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hsl.p2pipcam.bean.SceneModel;
import hsl.p2pipcam.bean.SitModel;
import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.MountDevice;
import hsl.p2pipcam.manager.listener.WvrDeviceSettingListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class WvrSetChannelAlarmActivity extends BaseActivity implements
		android.view.View.OnClickListener, WvrDeviceSettingListener{

	private DeviceManager deviceManager;
	private MountDevice mountDevice;
	private Device device;
	private FrameLayout selected_view;
	private ImageButton selected_item;
	private TextView name_item;
	private ImageView left;
	private ImageView right;
	private ImageView up;
	private ImageView down;
	/**
	 * Channel index from the "channel" extra, default 0. It is the key into getWvrMountDeviceMap
	 * and is sent as "channel" in every saved scene.
	 */
	private int channel;
	private LinearLayout yard_gate;
	private LinearLayout yard;
	private LinearLayout corridor;
	private LinearLayout hall;
	private LinearLayout window;
	private LinearLayout balcony;
	private LinearLayout bedroom;
	private LinearLayout kitchen;
	/**
	 * Index 0 to 7 of the highlighted scene tile. It stays 0 for a new scene, so the first tile
	 * starts selected; setValue and SelectedImageListener overwrite it.
	 */
	private int scene_type = 0;
	/**
	 * Null means a new scene is being added; non-null means an existing scene is being edited and
	 * its number is reused when saving.
	 */
	private SceneModel sceneModel;
	private EditText scene_name_item;
	/**
	 * Set only by onActivityResult. When non-null, the saved scene is bound to this selection's
	 * type and sit.
	 */
	private SitModel sitModel;
	private GLSurfaceView glSurfaceView;
	private MyRender myRender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_set_channel_alarm_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// The listener is registered before the lookups, so each early exit below must clear it
		// again before finishing.
		deviceManager.setWvrDeviceSettingListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		if (device == null) {
			deviceManager.setWvrDeviceSettingListener(null);
			finish();
			return;
		}
		sceneModel = (SceneModel) getIntent().getSerializableExtra("scenemodel");
		channel = getIntent().getIntExtra("channel", 0);
		mountDevice = device.getWvrMountDeviceMap().get(channel);
		if (mountDevice == null) {
			deviceManager.setWvrDeviceSettingListener(null);
			finish();
			return;
		}
		// initView must run first, because setValue writes into its views and myRender is only
		// created there; the renderer is attached before the stream starts.
		initView();
		setValue();
		mountDevice.setWvrRender(myRender);
		mountDevice.startPlayWvrStream(1);
	}

	private void setValue(){
		// Fills the form from an existing scene. The alias is shown only when the scene is bound
		// (bound == 1).
		if (sceneModel != null) {
			scene_name_item.setText(sceneModel.getName());
			if (sceneModel.getBound() == 1) {
				name_item.setText(sceneModel.getAlias());
			}
			scene_type = sceneModel.getScene_type();
		}
		// Highlights the tile that matches scene_type; a value outside 0 to 7 highlights no tile.
		if (scene_type == 0) {
			yard_gate.setBackgroundResource(R.drawable.cell_item_bg_pressed);
		} else if (scene_type == 1) {
			yard.setBackgroundResource(R.drawable.cell_item_bg_pressed);
		} else if (scene_type == 2) {
			corridor.setBackgroundResource(R.drawable.cell_item_bg_pressed);
		} else if (scene_type == 3) {
			hall.setBackgroundResource(R.drawable.cell_item_bg_pressed);
		} else if (scene_type == 4) {
			window.setBackgroundResource(R.drawable.cell_item_bg_pressed);
		} else if (scene_type == 5) {
			balcony.setBackgroundResource(R.drawable.cell_item_bg_pressed);
		} else if (scene_type == 6) {
			bedroom.setBackgroundResource(R.drawable.cell_item_bg_pressed);
		} else if (scene_type == 7) {
			kitchen.setBackgroundResource(R.drawable.cell_item_bg_pressed);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mountDevice is null when onCreate finished early, so there is no stream to stop.
		if (mountDevice != null) {
			mountDevice.stopPlayWvrStream();
		}
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(
				R.string.wvr_scene_add_title_lable));
		setBackText(getResources().getString(R.string.back));
		glSurfaceView = (GLSurfaceView) findViewById(R.id.myglsurfaceview);
	    myRender=new MyRender(glSurfaceView);
	    glSurfaceView.setRenderer(myRender);
		selected_view = (FrameLayout) findViewById(R.id.selected_view);
		// Opens the device picker on ACTION_DOWN. Returning false leaves the touch unconsumed, so
		// the view's normal touch handling still runs.
		selected_view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent intent = new Intent(WvrSetChannelAlarmActivity.this,
							WvrSelectedDeviceActivity.class);
					intent.putExtra("did", device.getDeviceModel().getDevID());
					intent.putExtra("channel", channel);
					startActivityForResult(intent, 1);
				}
				return false;
			}
		});
		selected_item = (ImageButton) findViewById(R.id.selected_item);
		scene_name_item = (EditText) findViewById(R.id.scene_name_item);
		name_item = (TextView) findViewById(R.id.name_item);
		left = (ImageView) findViewById(R.id.left);
		right = (ImageView) findViewById(R.id.right);
		up = (ImageView) findViewById(R.id.up);
		down = (ImageView) findViewById(R.id.down);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		up.setOnClickListener(this);
		down.setOnClickListener(this);
		yard_gate = (LinearLayout) findViewById(R.id.yard_gate);
		yard = (LinearLayout) findViewById(R.id.yard);
		corridor = (LinearLayout) findViewById(R.id.corridor);
		hall = (LinearLayout) findViewById(R.id.hall);
		window = (LinearLayout) findViewById(R.id.window);
		balcony = (LinearLayout) findViewById(R.id.balcony);
		bedroom = (LinearLayout) findViewById(R.id.bedroom);
		kitchen = (LinearLayout) findViewById(R.id.kitchen);

		// Each listener carries its tile index, and these indexes match the scene_type values that
		// setValue checks.
		yard_gate.setOnClickListener(new SelectedImageListener(0));
		yard.setOnClickListener(new SelectedImageListener(1));
		corridor.setOnClickListener(new SelectedImageListener(2));
		hall.setOnClickListener(new SelectedImageListener(3));
		window.setOnClickListener(new SelectedImageListener(4));
		balcony.setOnClickListener(new SelectedImageListener(5));
		bedroom.setOnClickListener(new SelectedImageListener(6));
		kitchen.setOnClickListener(new SelectedImageListener(7));

	}

	@Override
	protected void function() {
		final String name = scene_name_item.getText().toString();
		// An empty name only shows a toast; no progress dialog is shown and nothing is sent.
		if (TextUtils.isEmpty(name)) {
			showToast("请输入场景名称");
		} else {
			// The dialog stays up until the handler receives a result of 1 or 0.
			showProgressDialog(getText(R.string.wvr_scene_add_toast_lable)
					.toString());
			// New scene: it takes the first free slot from getNumber. For example, channel 2,
			// scene_type 3 and no picked device give
			// {"clear":0,"number":N,"channel":2,"name":…,"scene_type":3,"bound":0,"alertor_type":0,"alertor_sit":0}.
			if (sceneModel == null) {
				int number = getNumber();
				JSONObject obj = new JSONObject();
				try {
					obj.put("clear", 0);
					obj.put("number", number);
					obj.put("channel", channel);
					obj.put("name", name);
					obj.put("scene_type", scene_type);
					if (sitModel != null) {
						obj.put("bound", 1);
						obj.put("alertor_type", sitModel.getType());
						obj.put("alertor_sit", sitModel.getSit());
					} else {
						obj.put("bound", 0);
						obj.put("alertor_type", 0);
						obj.put("alertor_sit", 0);
					}
					device.setWvrDeviceParam(
							8221,
							obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Editing with a newly picked device: the scene keeps its existing number but is
				// bound to sitModel.
				if (sitModel != null) {
					// 修改
					getNumber();
					JSONObject obj = new JSONObject();
					try {
						obj.put("clear", 0);
						obj.put("number", sceneModel.getNumber());
						obj.put("channel", channel);
						obj.put("name", name);
						obj.put("scene_type", scene_type);
						if (sitModel != null) {
							obj.put("bound", 1);
							obj.put("alertor_type", sitModel.getType());
							obj.put("alertor_sit", sitModel.getSit());
						} else {
							obj.put("bound", 0);
							obj.put("alertor_type", 0);
							obj.put("alertor_sit", 0);
						}
						device.setWvrDeviceParam(
								8221,
								obj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Editing with no new pick: bound, type and sit are copied from the existing
					// scene, so its current binding is kept.
					JSONObject obj = new JSONObject();
					try {
						obj.put("clear", 0);
						obj.put("number", sceneModel.getNumber());
						obj.put("channel", channel);
						obj.put("name", name);
						obj.put("scene_type", scene_type);
						obj.put("bound", sceneModel.getBound());
						obj.put("alertor_type", sceneModel.getType());
						obj.put("alertor_sit", sceneModel.getSit());
						device.setWvrDeviceParam(
								8221,
								obj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Scans slots 0 to 31 of device.getSceneMap() and returns the first index with no entry. For
	 * example, with 0, 1 and 3 taken it returns 2. If all 32 are taken, no slot is found and 0 is
	 * returned.
	 */
	private int getNumber() {
		int number = 0;
		SceneModel sceneModel = null;
		for (int i = 0; i < 32; i++) {
			sceneModel = device.getSceneMap().get(i);
			if (sceneModel == null) {
				number = i;
				break;
			}
		}
		return number;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK result is taken as a picked device, whatever the request code. The alias
		// is shown at once, and the binding is applied on the next save.
		if (resultCode == Activity.RESULT_OK) {
			sitModel = (SitModel) data.getSerializableExtra("sitmodel");
			name_item.setText(sitModel.getAlias());
		}
	}

	@Override
	public void onClick(View view) {
		// Each arrow starts one task with its own command code: left 4, right 6, up 0, down 2.
		switch (view.getId()) {
		case R.id.selected_view:
			Intent intent = new Intent(WvrSetChannelAlarmActivity.this,
					WvrSelectedDeviceActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			intent.putExtra("channel", channel);
			startActivityForResult(intent, 1);
			break;

		case R.id.left:
			new ControlDeviceTask(4).execute();

			break;
		case R.id.right:

			new ControlDeviceTask(6).execute();

			break;
		case R.id.up:

			new ControlDeviceTask(0).execute();
			break;
		case R.id.down:

			new ControlDeviceTask(2).execute();
			break;
		}
	}

	/**
	 * Runs off the UI thread because doInBackground sleeps for one second between two commands;
	 * doing that on the main thread would freeze the screen.
	 */
	private class ControlDeviceTask extends AsyncTask<Void, Void, Integer> {

		private int type;

		public ControlDeviceTask(int t) {
			type = t;
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// For each of the four types t, command t is sent, then command t + 1 one second
			// later. An interrupted sleep is logged and the second command is still sent.
			if (type == 6) {
				if (mountDevice != null) {
					mountDevice.ptzControlWvrDevice(6);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mountDevice.ptzControlWvrDevice(7);
				}
			} else if (type == 4) {
				if (mountDevice != null) {
					mountDevice.ptzControlWvrDevice(4);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mountDevice.ptzControlWvrDevice(5);
				}
			} else if (type == 0) {
				if (mountDevice != null) {
					mountDevice.ptzControlWvrDevice(0);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mountDevice.ptzControlWvrDevice(1);
				}
			} else if (type == 2) {
				if (mountDevice != null) {
					mountDevice.ptzControlWvrDevice(2);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mountDevice.ptzControlWvrDevice(3);
				}
			}
			// The result is ignored, and onPostExecute does nothing beyond the default.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Click handler for one scene tile. It stores the tile's index in scene_type and highlights
	 * only that tile.
	 */
	private class SelectedImageListener implements View.OnClickListener {

		int type = 0;

		public SelectedImageListener(int type) {
			this.type = type;
		}

		@Override
		public void onClick(View arg0) {
			scene_type = type;
			// Every branch highlights its own tile and clears the backgrounds of the other seven,
			// so exactly one tile looks selected.
			if (type == 0) {
				yard_gate.setBackgroundResource(R.drawable.cell_item_bg_pressed);
				yard.setBackground(null);
				corridor.setBackground(null);
				hall.setBackground(null);
				window.setBackground(null);
				balcony.setBackground(null);
				bedroom.setBackground(null);
				kitchen.setBackground(null);
			} else if (type == 1) {
				yard_gate.setBackground(null);
				yard.setBackgroundResource(R.drawable.cell_item_bg_pressed);
				corridor.setBackground(null);
				hall.setBackground(null);
				window.setBackground(null);
				balcony.setBackground(null);
				bedroom.setBackground(null);
				kitchen.setBackground(null);

			} else if (type == 2) {
				yard_gate.setBackground(null);
				yard.setBackground(null);
				corridor.setBackgroundResource(R.drawable.cell_item_bg_pressed);
				hall.setBackground(null);
				window.setBackground(null);
				balcony.setBackground(null);
				bedroom.setBackground(null);
				kitchen.setBackground(null);

			} else if (type == 3) {
				yard_gate.setBackground(null);
				yard.setBackground(null);
				corridor.setBackground(null);
				hall.setBackgroundResource(R.drawable.cell_item_bg_pressed);
				window.setBackground(null);
				balcony.setBackground(null);
				bedroom.setBackground(null);
				kitchen.setBackground(null);

			} else if (type == 4) {
				yard_gate.setBackground(null);
				yard.setBackground(null);
				corridor.setBackground(null);
				hall.setBackground(null);
				window.setBackgroundResource(R.drawable.cell_item_bg_pressed);
				balcony.setBackground(null);
				bedroom.setBackground(null);
				kitchen.setBackground(null);

			} else if (type == 5) {
				yard_gate.setBackground(null);
				yard.setBackground(null);
				corridor.setBackground(null);
				hall.setBackground(null);
				window.setBackground(null);
				balcony.setBackgroundResource(R.drawable.cell_item_bg_pressed);
				bedroom.setBackground(null);
				kitchen.setBackground(null);

			} else if (type == 6) {
				yard_gate.setBackground(null);
				yard.setBackground(null);
				corridor.setBackground(null);
				hall.setBackground(null);
				window.setBackground(null);
				balcony.setBackground(null);
				bedroom.setBackgroundResource(R.drawable.cell_item_bg_pressed);
				kitchen.setBackground(null);

			} else if (type == 7) {
				yard_gate.setBackground(null);
				yard.setBackground(null);
				corridor.setBackground(null);
				hall.setBackground(null);
				window.setBackground(null);
				balcony.setBackground(null);
				bedroom.setBackground(null);
				kitchen.setBackgroundResource(R.drawable.cell_item_bg_pressed);
			}
		}

	}

	/**
	 * Left empty; this screen only needs set results from the listener interface.
	 */
	@Override
	public void callBackParams(int userid, String params, int type) {

	}

	@Override
	public void callBackSetResult(int userid, int resultType) {
		// The manager may report results for other devices, so only this device's userid is
		// accepted. The result code goes through the handler, so the UI work runs on the thread
		// that created it.
		if (userid ==device.getUserid()) {
			handler.sendEmptyMessage(resultType);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 1 means success: the listener is unregistered before finishing, and RESULT_OK is
			// returned to the caller. 0 means failure: the user stays on the screen and can retry.
			// Any other code is ignored, and the dialog stays up.
			if (msg.what == 1) {
				hideProgressDialog();
				deviceManager.setWvrDeviceSettingListener(null);
				Intent intent = new Intent(
						WvrSetChannelAlarmActivity.this,
						WvrSmartAlarmIndexActivity.class);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else if (msg.what == 0) {
				hideProgressDialog();
				showToast(getText(R.string.wvr_scene_add_toast_fail_lable).toString());
			}
		}

	};

}
